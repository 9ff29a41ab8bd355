/*
 * Shows a splash screen with a version label, then after 1200 ms opens the main screen and
 * finishes itself, so Back from the main screen does not return here. onDestroy removes the
 * pending callback, so leaving early never launches the main screen from a destroyed activity.
 */
package tj.pgroup.logictj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import tj.pgroup.logictj.R;

public class SplashActivity extends AppCompatActivity {

	private final Handler handler = new Handler();

	private void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_screen);
		((TextView) findViewById(R.id.app_version)).setText(String.format("%s %s", getString(R.string.label_app_version), "2.5.0"));
		handler.postDelayed(this::openMain, 1200);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
