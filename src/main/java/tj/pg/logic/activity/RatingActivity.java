/*
 * Shows a screen with two tabs over one RecyclerView: a server leaderboard and the locally stored
 * score history. Switching tabs swaps which adapter the list uses. Rating rows come from an
 * ApiClient request whose reply arrives in onResponse, while history rows are read from
 * Preferences on a background thread. On start, any unsent history of a signed-in user is
 * uploaded, then the rating is fetched, and the showRating flag makes pull-to-refresh reload only
 * the rating tab. An interstitial ad is loaded at creation and shown, if ready, when Back is
 * pressed.
 */
package tj.pg.logic.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.logic.NetworkUtils;
import app.logic.Preferences;
import tj.pg.logic.app.ApiClient;
import tj.pg.logic.app.ApiMethod;
import tj.pg.logic.app.ApiParams;
import tj.pg.logic.model.HistoryItem;
import tj.pg.logic.model.RatingItem;
import tj.pgroup.logictj.R;

public class RatingActivity extends AppCompatActivity implements ApiClient.ResponseListener {

    /**
     * Stays null until initializeAd runs at the end of onCreate, which is why showAd checks for
     * null.
     */
    private InterstitialAd interstitialAd;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Both are disabled while a rating request is in flight and re-enabled when its reply arrives,
     * so the tab cannot change mid-request.
     */
    private AppCompatButton btnRating, btnHistory;
    private Preferences prefs;

    private RatingAdapter ratingAdapter;
    private HistoryAdapter historyAdapter;
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    /**
     * Holds the entries sent in the last upload, so that the ADD_HISTORY reply marks exactly those
     * entries as sent.
     */
    private ArrayList<HistoryItem> pendingHistory = new ArrayList<>();
    private ArrayList<RatingItem> ratingItems = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    /**
     * True while the rating tab is selected; the refresh listener reads it to decide whether a
     * pull reloads anything.
     */
    private boolean showRating=true;

    /**
     * Binds HistoryItem rows from the activity's historyItems field, which is read at bind time
     * rather than captured, so a replaced list takes effect on the next notify.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
        HistoryAdapter() {
            setHasStableIds(true);
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView historyText, attemptText;
            RatingBar ratingBar;

            HistoryViewHolder(View view) {
                super(view);
                historyText = view.findViewById(R.id.tv_history);
                attemptText = view.findViewById(R.id.tv_attempt);
                ratingBar = view.findViewById(R.id.rating_history);
            }
        }

        /**
         * Returns the position as the id; the lists here are only refreshed whole with
         * notifyDataSetChanged, never by per-item notifications.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = getLayoutInflater().inflate(R.layout.item_history,viewGroup,false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            HistoryItem item = historyItems.get(position);
            holder.historyText.setText(String.valueOf(item.getScore()));
            // Joins the localized attempt label and the attempt value with a single space.
            holder.attemptText.setText(String.format("%s %s",getString(R.string.attempt),item.getAttempt()));
            holder.ratingBar.setRating(item.getStars());
        }

        @Override
        public int getItemCount() {
            return historyItems.size();
        }
    }

    /**
     * Binds RatingItem rows from ratingItems, which loadRating empties and onResponse fills.
     */
    public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.RatingViewHolder> {
        RatingAdapter() {
            setHasStableIds(true);
        }

        class RatingViewHolder extends RecyclerView.ViewHolder {
            TextView userName, number, score;
            FrameLayout frame;

            RatingViewHolder(View view) {
                super(view);
                userName = view.findViewById(R.id.rating_user_name);
                userName.setSelected(true);
                number = view.findViewById(R.id.rating_number);
                score = view.findViewById(R.id.rating_score);
                frame = view.findViewById(R.id.rating_frame);
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public RatingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_rating, parent, false);
            return new RatingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RatingViewHolder holder, int position) {
            RatingItem item = ratingItems.get(position);
            holder.number.setText(String.valueOf(item.getOrder()));
            holder.userName.setText(item.getFullName());
            holder.score.setText(String.valueOf(item.getScore()));
            // The highlight is applied only for signed-in users: their own entry gets circle_add
            // and the others get circle. For guests this method leaves the background as inflated.
            if (prefs.isAuthorized()){
                holder.frame.setBackgroundResource(item.isUser() ? R.drawable.circle_add : R.drawable.circle);
            }
        }

        @Override
        public int getItemCount() {
            return ratingItems.size();
        }
    }

    /**
     * Does nothing if the ad was not created yet or has not finished loading, so Back simply
     * closes the screen in that case.
     */
    private void showAd() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        }
    }

    /**
     * Requires interstitialAd to be set, which initializeAd does just before calling this.
     */
    private void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * With a connection, this locks both tab buttons, shows the spinner and sends GET_RATING with
     * the user's sign-in state and stored score; the reply is handled in onResponse. Without one,
     * it detaches any adapter, shows the no-internet message and ends a running pull-to-refresh.
     */
    private void loadRating() {
        if (NetworkUtils.isConnected(this)) {
            btnHistory.setEnabled(false);
            btnRating.setEnabled(false);
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The list is emptied before each request, and again by the reply that fills it, so
            // rows never repeat.
            ratingItems.clear();
            // Reattaching the rating adapter here also switches the list back from history when
            // this tab is chosen.
            recyclerView.setAdapter(ratingAdapter);
            ratingAdapter.notifyDataSetChanged();
            ApiClient.getInstance(this).request(ApiMethod.GET_RATING,
                    "https://admin.example-host.example/index.php/api/Logic/GetRating",
                    ApiParams.forRating(prefs.isAuthorized(),prefs.getScore()));
        } else {
            recyclerView.setAdapter(null);
            emptyView.setText(R.string.not_inet);
            emptyView.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Switches the list to the history adapter at once, then fills it once the stored history has
     * been read; an empty result shows the empty message instead.
     */
    private void loadHistory() {
        recyclerView.setAdapter(historyAdapter);
        // The stored history is read off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This swaps the list reference instead of filling the old list, on the UI thread
                // just before the notify. The adapter reads the historyItems field on every bind.
                ArrayList<HistoryItem> loaded = Preferences.getInstance(RatingActivity.this).getHistory();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        historyItems = loaded;
                        historyAdapter.notifyDataSetChanged();
                        if (historyItems.size()>0)
                            emptyView.setVisibility(View.GONE);
                        else {
                            emptyView.setText(R.string.empty);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Default Back handling runs first, closing this screen, and the interstitial is then
        // shown if it is ready.
        super.onBackPressed();
        showAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which Android enforces by throwing
        // otherwise; the flags make the window fullscreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_rating);
        prefs = Preferences.getInstance(this);


        final Toolbar toolbar = findViewById(R.id.history_toolbar);
        setSupportActionBar(toolbar);
        // Enables the toolbar's up arrow, whose android.R.id.home click onOptionsItemSelected
        // turns into finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressBar=findViewById(R.id.rating_progress);
        btnRating = findViewById(R.id.btn_his_rating);
        btnRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRating();
                // The selected tab gets the white background and the other has its background
                // cleared; the flag matters only for later pull-to-refresh.
                v.setBackgroundResource(R.drawable.btn_select_white);
                btnHistory.setBackgroundResource(0);
                showRating=true;
            }
        });
        btnHistory = findViewById(R.id.btn_his_history);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHistory();
                v.setBackgroundResource(R.drawable.btn_select_white);
                btnRating.setBackgroundResource(0);
                showRating=false;
            }
        });

        recyclerView = findViewById(R.id.history_recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        TextView score = findViewById(R.id.tv_score_his);
        // The header score is read once here and is not updated while the screen is open.
        score.setText(String.valueOf(Preferences.getInstance(this).getScore()));
        emptyView = findViewById(R.id.tv_empty);

        historyAdapter = new HistoryAdapter();
        ratingAdapter = new RatingAdapter();

        // The pending history upload is started before the rating request, and the two are sent as
        // separate ApiClient requests; offline, neither is sent and only the message is shown.
        if (NetworkUtils.isNetworkAvailable(this)) {
            sendHistory();
            loadRating();
        }
        else {
            emptyView.setText(R.string.not_inet);
            emptyView.setVisibility(View.VISIBLE);
        }

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On the history tab a pull only stops the spinner; history is reloaded by tapping
                // its tab.
                if (showRating)
                    loadRating();
                else
                    refreshLayout.setRefreshing(false);
            }
        });
        initializeAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; other items fall through to the default handling.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uploads unsent history only for a signed-in user with at least one pending entry and a
     * connection; otherwise nothing is sent. pendingHistory keeps the entries so onResponse can
     * mark them sent.
     */
    void sendHistory() {
        if (prefs.isAuthorized()) {
            pendingHistory = prefs.getUnsentHistory();
            if (pendingHistory.size() > 0) {
                if (NetworkUtils.isConnected(RatingActivity.this)) {
                    ApiClient.getInstance(this).request(ApiMethod.ADD_HISTORY,
                            "https://admin.example-host.example/index.php/api/Logic/AddHistory",
                            ApiParams.forHistory(prefs.getUnsentHistory()));
                }
            }
        }
    }

    private void initializeAd() {
        // Initializes Mobile Ads with the app id from resources, then creates the interstitial for
        // the unit id and starts loading it.
        MobileAds.initialize(this, getString(R.string.appid));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstat));
        loadAd();
    }

    @Override
    public void onResponse(int requestType, boolean isSuccessful, String response) {
        // Dispatches on request type, since both the history upload and the rating fetch report
        // here.
        if(requestType == ApiMethod.ADD_HISTORY) {
            if (isSuccessful) {
                try {
                    JSONObject status = new JSONObject(response);
                    // Entries are marked sent only when the server reports "successful" as true;
                    // once the reply has parsed, the pending list is cleared either way.
                    if(status.getBoolean("successful")) {
                        prefs.markHistorySent(pendingHistory);
                    }
                    pendingHistory.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(requestType == ApiMethod.GET_RATING) {
            // The spinner and refresh indicator stop for every rating reply, whether it failed or
            // not.
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            if (isSuccessful && response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    if(object.getBoolean("successful")) {
                        JSONArray array = object.getJSONArray("result");
                        ratingItems.clear();
                        for (int i = 0; i < array.length(); i++) {
                            RatingItem item = new RatingItem();
                            JSONObject entry = array.getJSONObject(i);
                            item.setOrder(entry.getInt("order"));
                            item.setFullName(entry.getString("fullname"));
                            item.setScore(entry.getInt("score"));
                            // For example,
                            // {"successful":true,"result":[{"order":1,"fullname":"Ann","score":50,"IsUser":1}]}
                            // gives one row numbered 1 with score 50, marked as the user's; any
                            // IsUser other than 1 gives false.
                            item.setUser(entry.getInt("IsUser")==1);
                            ratingItems.add(item);
                        }
                        ratingAdapter.notifyDataSetChanged();
                    } else {
                        emptyView.setText("not ratings");
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // A missing key or malformed JSON is logged and shown as no ratings. Rows
                    // parsed before the failure stay in ratingItems, but the adapter is not
                    // notified.
                    Log.e("Rating", "onResponse: " + e.getMessage());
                    emptyView.setText("not ratings");
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            // Buttons are re-enabled on every rating reply, including failures and a null
            // response.
            btnHistory.setEnabled(true);
            btnRating.setEnabled(true);
        }
    }
}
