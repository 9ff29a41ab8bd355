/*
 * Offers a score reward for an ad and shows when the next one is allowed. On create the button is
 * disabled and the screen requests the user's full info; that reply, or a click time saved
 * locally, feeds applyInfo, which either enables the button or starts a countdown that enables it
 * when done. Clicking a shown ad either reports it to the server, whose reply triggers a fresh
 * info fetch, or, without an auth token, records the time and adds 10 points locally.
 */
package tj.pgroup.logictj.activity;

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

import com.cleversolutions.ads.AdCallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.api.ResponseCodes;
import app.glide.AppUtils;
import app.glide.QuizController;
import tj.pgroup.logictj.app.App;
import tj.pgroup.logictj.R;

public class AdActivity extends AppCompatActivity implements ApiClient.ResponseListener {
    public static final String TAG = AdActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private CountDownTimer countDownTimer;
    public Button showAdButton;
    private TextView topText, bottomText, starText;
    /**
     * These keep the values from the last successful info reply and stay 0 until one arrives;
     * applyInfo(null) reuses that earlier intervalAds.
     */
    private int costAds = 0, intervalAds = 0;
    private long remainingSeconds = 0;

    public static void start(Activity activity){
        activity.startActivity(new Intent(activity,AdActivity.class));
    }

    /**
     * Offline this does nothing, so the button stays disabled and grey as set in onCreate;
     * otherwise the dialog shows until onResult handles the FULL_INFO reply.
     */
    private void fetchFullInfo() {
        if (AppUtils.isNetworkConnected(this)) {
            progressDialog.show();
            ApiClient.create(this).sendAsync(ResponseCodes.FULL_INFO, "https://api.server.example/index.php/api/Logic/GetFullInfoUser", "");
        }
    }

    private void loadAd() {
        App.getInstance().adManager.f();
    }


    private void showAd() {
        if (App.getInstance().adManager.i()) {
            App.getInstance().adManager.d(this, adCallback);
        } else {
            AppUtils.showToast(this, R.string.wait);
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
                if (AppUtils.isNetworkConnected(AdActivity.this)) {
                    showAd();
                }
            }
        });

        loadAd();
        fetchFullInfo();
    }

    private final AdCallback adCallback = new AdCallback() {
        @Override
        public void onShown() {
            Log.d(TAG, "onAdOpened: ");
        }

        @Override
        public void onClicked() {
            Log.d(TAG, "USER_CLICKED_AD");
            // A non-empty auth token sends the reward through the server; its SEE_ADS reply makes
            // onResult fetch full info again, which refreshes the score and remaining seconds.
            if (!TextUtils.isEmpty(App.getInstance().getAuthToken())) {
                //sent server if logged
                if (AppUtils.isNetworkConnected(AdActivity.this)) {
                    ApiClient.create(AdActivity.this).sendAsync(ResponseCodes.SEE_ADS, "https://api.server.example/index.php/api/Logic/SeeAds", "");
                }
            } else {
                //add 10 score if not is logged
                App.getInstance().putLong("ad_pref", System.currentTimeMillis() / 1000);
                // The click time in epoch seconds was just saved under ad_pref so applyInfo can
                // measure the interval without the server, and the points go only to the local
                // score.
                QuizController.create(AdActivity.this).addScore(10);
                applyInfo(null);
            }
            // Disabled at once so a second click cannot count before applyInfo or the timer
            // re-enables it.
            showAdButton.setBackgroundResource(R.drawable.btn_grey);
            showAdButton.setEnabled(false);
        }

        @Override
        public void onClosed() {
            Log.d(TAG, "USER_CLOSE_AD: ");
        }

    };

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from updating views of a destroyed screen.
        if(countDownTimer!=null)
            countDownTimer.cancel();

        super.onDestroy();
    }

    @Override
    public void onResult(int requestCode, boolean success, String data) {
        // The dialog is dismissed only for FULL_INFO; a reply without successful true leaves the
        // screen unchanged, and a parse error is only printed.
        if (requestCode == ResponseCodes.FULL_INFO) {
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
        } else if (requestCode == ResponseCodes.SEE_ADS) {
            // The SEE_ADS result is not inspected; any reply, success or not, triggers a full
            // refresh.
            fetchFullInfo();
        }
    }


    /**
     * Logged-in users take the wait straight from the server's second field. For a logged-out user
     * with intervalAds 3600 and ad_pref 1000 seconds ago, remainingSeconds is 3600 - 1000 = 2600
     * and the countdown starts; with no ad_pref (0) or after 3600 seconds it is 0 and the button
     * is enabled.
     */
    void applyInfo(JSONObject data) {
        remainingSeconds = 0;
        try {
            if (data != null) {
                int score = data.getInt("score");
                intervalAds = data.getInt("intervalAds");
                costAds = data.getInt("costAds");
                if (!TextUtils.isEmpty(App.getInstance().getAuthToken())) {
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
                    QuizController.create(AdActivity.this).updateScore(score);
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
            // Integer division by 3600, so intervalAds 5400 shows 1 and anything below 3600 shows
            // 0.
            topText.setText(String.format(getString(R.string.ad_info), intervalAds / 3600, costAds));
        } catch (Exception e) {
            // A missing JSON key or other failure is only printed and leaves the button as it was,
            // while the score line below still updates.
            e.printStackTrace();
        }
        starText.setText(String.format(getString(R.string.you_score), QuizController.create(AdActivity.this).getScore()));
    }

    void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Any earlier timer was cancelled above, so only one countdown writes bottomText; it ticks
        // every second, and 2600 seconds gives a 2,600,000 ms timer.
        countDownTimer = new CountDownTimer(remainingSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                String time = AppUtils.formatDuration(millisUntilFinished / 1000);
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
