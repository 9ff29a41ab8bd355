/*
 * Home screen. onCreate wires every menu button to one onClick dispatcher, shows a welcome line,
 * fetches the example list and prepares an interstitial ad. onClick maps each button id to a
 * target activity, and sends the profile button to login when nobody is signed in. A loaded
 * interstitial is shown from onDestroy, so it appears when this screen closes, for example through
 * the exit button.
 */
package tj.pg.logic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import app.logic.NetworkUtils;
import app.logic.Preferences;
import tj.pg.logic.app.ApiClient;
import tj.pg.logic.app.ApiMethod;
import tj.pg.logic.app.ApiParams;
import tj.pgroup.logictj.R;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, ApiClient.ResponseListener{

    private Preferences prefs; // преференс

    private TextView welcomeText;

    private InterstitialAd interstitialAd;

    /**
     * Skipped with no message when offline; the reply is handled in onResponse under
     * GET_LIST_EXAMPLE. It reads prefs.getUser().getId() with no null check, so it relies on a
     * stored user being present.
     */
    private void loadExamples() {
        // загрузка примеров
        if(NetworkUtils.isConnected(this)) {
            ApiClient.getInstance(MainActivity.this).send(ApiMethod.GET_LIST_EXAMPLE, "https://server.example/index.php/api/Logic/GetListExample",
                    ApiParams.forListExample(prefs.getUser().getId()));
        }
    }

    private void loadAds() {
        // загрузка интер-истальной рекламы

        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void showInterstitialIfLoaded() {
        // Shows the ad only if it has finished loading; otherwise closing the screen shows
        // nothing.
        if (interstitialAd != null && interstitialAd.isLoaded())
            interstitialAd.show();
    }

    @Override
    public void onResponse(int method, boolean isSuccess, String response) {
        // Other method codes are ignored, and a failed reply leaves the stored examples untouched.
        if(method == ApiMethod.GET_LIST_EXAMPLE) {
            if(isSuccess && response != null)
                prefs.saveExamples(response);
        }
    }

    @Override
    public void onClick(View view) {
        // Cases that launch a screen set intent and break to the shared startActivity. Exit, the
        // ad button and unknown ids return early, so startActivity never gets null.
        Intent intent = null;

        switch (view.getId()) {
            case R.id.btn_start:
                // в активность списков примеров
                intent = new Intent(this, ListActivity.class);
                break;

            case R.id.btn_about:
                // активность о приложении
                intent = new Intent(this, AboutActivity.class);
                break;

            case R.id.btn_rating:
                // рейтинг всех пользователей
                intent = new Intent(this, RatingActivity.class);
                break;

            case R.id.btn_profile:
                // профиль пользователя,
                // если он уже вошал, сразу к профилю, иначе, на логин активность
                intent = prefs.isLoggedIn() ? new Intent(this, ProfileActivty.class)
                        : new Intent(this, LoginActivty.class);
                break;

            case R.id.btn_exit:
                finish();
                return;

            case R.id.btn_latifa:
                // рекламные анкеты
                intent = new Intent(this, ProgAdsActivity.class);
                break;

            case R.id.btn_new:
                // вывод интер-истальной реклымы
                if(NetworkUtils.isConnected(this))
                    AdActivity.start(this);
                return;

            default:
                return;
        }

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        prefs = Preferences.getInstance(this);

        findViewById(R.id.btn_start).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
        findViewById(R.id.btn_rating).setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);
        findViewById(R.id.btn_profile).setOnClickListener(this);
        findViewById(R.id.btn_latifa).setOnClickListener(this);
        findViewById(R.id.btn_new).setOnClickListener(this);

        welcomeText = findViewById(R.id.tv_welcome);
        // The text is set here and again in onResume, so it reflects a user who signed in or
        // edited the profile on another screen.
        updateWelcome();

        // загрузка примеров
        loadExamples();

        // инициализация рекламы
        MobileAds.initialize(this, getString(R.string.appid));

        // интер-истальная реклама
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstat));

        // загрузка рекламы
        loadAds();
    }

    @Override
    protected void onDestroy() {
        // Shown before super.onDestroy, while this activity is being closed.
        showInterstitialIfLoaded();
        super.onDestroy();
    }

    void updateWelcome() {
        // The text is empty unless a stored user has a first name; in that case the display name
        // is shown.
        welcomeText.setText((prefs.getUser() != null &&
                                prefs.getUser().getFirstName() != null) ? prefs.getUser().getDisplayName() : "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateWelcome();
    }
}
