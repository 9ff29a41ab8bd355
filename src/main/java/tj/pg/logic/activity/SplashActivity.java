/*
 * Shows the splash layout fullscreen with a version label, then after a short delay opens
 * MainActivity.
 */
package tj.pg.logic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tj.pgroup.logictj.R;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created on the UI thread, so the delayed runnable runs there; onDestroy removes it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        TextView tvVersion = findViewById(R.id.splash_version);
        // The version text is the localized label followed by a fixed "2.3".
        tvVersion.setText(String.format("%s %s", getString(R.string.version), "2.3"));
        // After 1200 ms the splash opens MainActivity and finishes itself, so Back doesn't return
        // to it. Leaving the splash first cancels it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }, 1200);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
