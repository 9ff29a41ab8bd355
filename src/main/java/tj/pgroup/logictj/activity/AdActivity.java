package tj.pg.logic.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.d;
import com.google.android.gms.ads.h;
import com.google.android.gms.ads.i;

import org.json.JSONException;
import org.json.JSONObject;

import app.logic.NetworkUtils;
import app.logic.Preferences;
import tj.pg.logic.app.ApiClient;
import tj.pg.logic.app.ApiMethod;
import tj.pg.logic.app.App;
import tj.pgroup.logictj.R;

public class AdActivity extends AppCompatActivity implements ApiClient.ResponseListener {
    public static final String TAG = AdActivity.class.getSimpleName();
    private static h interstitialAd;
    private ProgressDialog progressDialog;
    private CountDownTimer countDownTimer;
    public Button showAdButton;
    private TextView topText, bottomText, starText;
    private int costAds = 0, intervalAds = 0;
    private long remainingSeconds = 0;

    public static void start2(Activity activity){
        activity.startActivity(new Intent(activity,AdActivity.class));
    }

    private void fetchFullInfo() {
        if (NetworkUtils.isOnline(this)) {
            progressDialog.show();
            ApiClient.getInstance(this).request(ApiMethod.FULL_INFO, "http://api.server.example/index.php/api/Logic/GetFullInfoUser", "");
        }
    }

    private void loadAd() {
        d adRequest = new d.a_2().a();
        interstitialAd.a(adRequest);
    }


    private void showAd() {
        if (interstitialAd.b()) {
            interstitialAd.c();
        } else {
            NetworkUtils.showToast(this, R.string.wait);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ad);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait));
        Toolbar toolbar = findViewById(R.id.ad_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        showAdButton = findViewById(R.id.show_ad_btn);
        topText = findViewById(R.id.tv_ad_top);
        starText=findViewById(R.id.tv_ad_star);
        bottomText = findViewById(R.id.tv_ad_bottom);
        showAdButton.setBackgroundResource(R.drawable.btn_grey);
        showAdButton.setEnabled(false);
        showAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isOnline(AdActivity.this)) {
                    showAd();
                }
            }
        });

        i.a(this, getString(R.string.appid));
        interstitialAd = new h(this);
        interstitialAd.a(getString(R.string.interstat));
        loadAd();
        interstitialAd.a(new b_2() {
            @Override
            public void e() {
                Log.d(TAG, "onAdOpened: ");
            }

            @Override
            public void a(int errorCode) {
                Log.e(TAG, "onAdFailedToLoad: " + errorCode);
            }

            @Override
            public void c() {
                Log.d(TAG, "USER_CLICKED_AD");
                if (!TextUtils.isEmpty(App.getInstance().getToken())) {
                    //sent server if logged
                    if (NetworkUtils.isOnline(AdActivity.this)) {
                        ApiClient.getInstance(AdActivity.this).request(ApiMethod.SEE_ADS, "http://api.server.example/index.php/api/Logic/SeeAds", "");
                    }
                } else {
                    //add 10 score if not is logged
                    App.getInstance().putLong("ad_pref", System.currentTimeMillis() / 1000);
                    Preferences.getInstance(AdActivity.this).addScore(10);
                    applyInfo(null);
                }
                showAdButton.setBackgroundResource(R.drawable.btn_grey);
                showAdButton.setEnabled(false);
            }

            @Override
            public void d() {
                Log.d(TAG, "onAdLoaded: ");
            }

            @Override
            public void a() {
                Log.d(TAG, "USER_CLOSE_AD: ");
            }

        });
        fetchFullInfo();
    }

    @Override
    protected void onDestroy() {
        if (interstitialAd != null)
            interstitialAd.a((b_2) null);
        if(countDownTimer!=null)
            countDownTimer.cancel();

        super.onDestroy();
    }

    @Override
    public void onResponse(int requestCode, boolean success, String data) {
        if (requestCode == ApiMethod.FULL_INFO) {
            progressDialog.dismiss();
            if (data != null) {
                try {
                    JSONObject json = new JSONObject(data);
                    boolean isSuccessful = json.getBoolean("successful");
                    if (isSuccessful) {
                        JSONObject result = json.getJSONObject("result");
                        applyInfo(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == ApiMethod.SEE_ADS) {
            fetchFullInfo();
        }
    }


    void applyInfo(JSONObject data) {
        remainingSeconds = 0;
        try {
            if (data != null) {
                int score = data.getInt("score");
                intervalAds = data.getInt("intervalAds");
                costAds = data.getInt("costAds");
                if (!TextUtils.isEmpty(App.getInstance().getToken())) {
                    remainingSeconds = data.getInt("second");
                } else {
                    long pushTime = App.getInstance().getLong("ad_pref", 0);
                    if (pushTime > 0 && (System.currentTimeMillis() / 1000 - pushTime) < intervalAds) {
                        remainingSeconds = intervalAds - (System.currentTimeMillis() / 1000 - pushTime);
                    } else {
                        remainingSeconds = 0;
                    }
                }
                if (score > 0) {
                    Preferences.getInstance(AdActivity.this).setScore(score);
                }
            } else {
                long pushTime = App.getInstance().getLong("ad_pref", 0);
                if (pushTime > 0 && (System.currentTimeMillis() / 1000 - pushTime) < intervalAds) {
                    remainingSeconds = intervalAds - (System.currentTimeMillis() / 1000 - pushTime);
                } else {
                    remainingSeconds = 0;
                }
            }
            if (remainingSeconds <= 0) {
                showAdButton.setBackgroundResource(R.drawable.btn_default);
                showAdButton.setEnabled(true);
                bottomText.setText(String.format(getString(R.string.ad_info_click), costAds));
            } else {
                showAdButton.setBackgroundResource(R.drawable.btn_grey);
                showAdButton.setEnabled(false);
                startCountdown();
            }
            topText.setText(String.format(getString(R.string.ad_info), intervalAds / 3600, costAds));
        } catch (Exception e) {
            e.printStackTrace();
        }
        starText.setText(String.format(getString(R.string.you_score), Preferences.getInstance(AdActivity.this).getScore()));
    }

    void startCountdown() {

        countDownTimer = new CountDownTimer(remainingSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                String time = NetworkUtils.formatTime(millisUntilFinished / 1000);
                bottomText.setText(String.format(getString(R.string.ad_time), time));
            }

            @Override
            protected Object clone() throws CloneNotSupportedException {
                return super.clone();
            }

            public void onFinish() {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                showAdButton.setBackgroundResource(R.drawable.btn_default);
                showAdButton.setEnabled(true);
                bottomText.setText(String.format(getString(R.string.ad_info_click), costAds));
            }
        }.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(mi);
    }
}
