/*
 * Shows two tabs over one list: an all-users rating fetched from the server, and the user's own
 * history read from the store. On creation, when the network check passes, it uploads any pending
 * history (only with a profile) and requests the rating. Both replies arrive in onResult, told
 * apart by request code. While a rating request is in flight, both tab buttons are disabled, and
 * any rating reply enables them again. History loads on a worker thread and is posted back to the
 * UI thread. ratingMode records the visible tab, so pull-to-refresh refetches only on the rating
 * tab.
 */
package tj.pgroup.logictj.activity;

import app.api.ApiClient;
import app.api.RequestJson;
import app.api.ResponseCodes;
import app.glide.AppUtils;
import app.glide.QuizController;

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

import app.model.HistoryEntry;
import app.model.RatingEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tj.pgroup.logictj.R;

public class RatingActivity extends AppCompatActivity implements ApiClient.ResponseListener {

	private QuizController store;
	private ArrayList<HistoryEntry> historyEntries = new ArrayList<>();
	/**
	 * Snapshot taken by sendHistory of entries not yet on the server. After a confirmed upload it
	 * is passed to markHistorySynced, then cleared.
	 */
	private ArrayList<HistoryEntry> pendingHistory = new ArrayList<>();
	private ArrayList<RatingEntry> ratingEntries = new ArrayList<>();
	private RecyclerView recyclerView;
	private RatingActivity.HistoryAdapter historyAdapter;
	private RatingActivity.RatingAdapter ratingAdapter;
	private SwipeRefreshLayout refreshLayout;
	// true while the all-users rating tab is shown
	private boolean ratingMode=true;
	private AppCompatButton historyTabButton;
	private AppCompatButton ratingTabButton;
	private ProgressBar loadingBar;
	private TextView emptyText;

	/**
	 * Runs only on the UI thread, via loadHistory. It shows the empty message when the history
	 * list has no rows.
	 */
	private void refreshList() {
		historyAdapter.notifyDataSetChanged();

		if (historyEntries.size() > 0) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setText(R.string.empty);
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called on a worker thread from showHistoryList, so the store read stays off the UI thread.
	 * The list swap and the adapter notification are posted together to the main thread, so the
	 * adapter always sees the list it was notified about.
	 */
	private void loadHistory() {
		ArrayList<HistoryEntry> entries = QuizController.create(this).getHistory();
		runOnUiThread(() -> {
			historyEntries = entries;
			refreshList();
		});
	}

	/**
	 * The clicked button arrives as view and gets the tab background, while the other tab button's
	 * background is removed.
	 */
	private void showRatingTab(View view) {
		requestRatings();
		view.setBackgroundResource(R.drawable.bg_button_tab);
		historyTabButton.setBackgroundResource(0);
		ratingMode = true;
	}

	private void showHistoryTab(View view) {
		showHistoryList();
		view.setBackgroundResource(R.drawable.bg_button_tab);
		ratingTabButton.setBackgroundResource(0);
		ratingMode = false;
	}

	/**
	 * History is not refetched on pull, so in that mode the spinner is just stopped.
	 */
	private void onRefreshRequested() {
		if (ratingMode) {
			requestRatings();
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	private void showHistoryList() {
		recyclerView.setAdapter(historyAdapter);
		new Thread(this::loadHistory).start();
	}

	/**
	 * When online, both tabs are locked and the old rows are cleared behind the loading bar until
	 * onResult unlocks them. When offline, the list is detached, a no-network message is shown and
	 * the refresh spinner is stopped.
	 */
	private void requestRatings() {
		if (AppUtils.isNetworkConnected(this)) {
			historyTabButton.setEnabled(false);
			ratingTabButton.setEnabled(false);
			emptyText.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
			// Clearing and notifying before sending ensures old rows never show while the new
			// rating loads.
			ratingEntries.clear();
			recyclerView.setAdapter(ratingAdapter);
			ratingAdapter.notifyDataSetChanged();
			ApiClient.create(RatingActivity.this)
				.sendAsync(
					ResponseCodes.RATING_REQUEST,
					"https://quiz-server.example/index.php/api/Logic/GetRating",
					RequestJson.userScoreJson(
						store.hasProfile(),
						store.getScore()
					)
				);
		} else {
			recyclerView.setAdapter(null);
			emptyText.setText(R.string.newtwork_not_found);
			emptyText.setVisibility(View.VISIBLE);
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onResult(int code, boolean success, String response) {
		// The snapshot is marked as synced only when the reply parses and reports successful. It
		// is cleared after any parsed reply, but a parse exception leaves it in place.
		if (code == ResponseCodes.ADD_HISTORY_REQUEST) {
			if (success) {
				try {
					JSONObject res = new JSONObject(response);
					if (res.getBoolean("successful")) {
						store.markHistorySynced(pendingHistory);
					}
					pendingHistory.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (code == ResponseCodes.RATING_REQUEST) {
			// The loading bar and refresh spinner stop for every rating reply, including failures.
			loadingBar.setVisibility(View.GONE);
			refreshLayout.setRefreshing(false);
			if (success && response != null) {
				try {
					JSONObject jsonResponse = new JSONObject(response);
					if (jsonResponse.getBoolean(
						"successful"
					)) {
						JSONArray jsonArray = jsonResponse.getJSONArray("result");
						// Each item maps order, fullname, score, and IsUser, where 1 means true.
						// For example, {"order":3,"fullname":"A","score":120,"IsUser":1} becomes
						// row 3, A, 120, marked as the current user.
						for (int i = 0; i < jsonArray.length(); i++) {
							RatingEntry rate = new RatingEntry();
							JSONObject item = jsonArray.getJSONObject(i);
							rate.setOrder(item.getInt("order"));
							rate.setFullName(item.getString("fullname"));
							rate.setScore(item.getInt("score"));
							rate.setUser(item.getInt("IsUser") == 1);
							ratingEntries.add(rate);
						}
						ratingAdapter.notifyDataSetChanged();
					} else {
						emptyText.setText("not ratings");
						emptyText.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Log.e("Rating", "onResult: " + e.getMessage());
				}
			}
			// These run after the try/catch, so the tabs come back for every rating reply, even
			// one that fails to parse.
			ratingTabButton.setEnabled(true);
			historyTabButton.setEnabled(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_rating);
		this.store = QuizController.create(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.loadingBar = findViewById(R.id.loading_view);
		this.ratingTabButton = findViewById(R.id.b_all_users);
		this.ratingTabButton.setOnClickListener(this::showRatingTab);
		this.historyTabButton = findViewById(R.id.b_my);
		this.historyTabButton.setOnClickListener(this::showHistoryTab);
		this.recyclerView = findViewById(R.id.rating_list);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
		this.recyclerView.setHasFixedSize(true);
		((TextView) findViewById(R.id.tv_user_score)).setText(
			String.valueOf(
					QuizController.create(this).getScore()
		));
		this.emptyText = findViewById(R.id.empty_message);
		this.historyAdapter = new RatingActivity.HistoryAdapter();
		this.ratingAdapter = new RatingActivity.RatingAdapter();

		// Upload and rating request go out only when this check passes. Otherwise a no-network
		// message stays until the user pulls to refresh.
		if (AppUtils.checkNetworkAndWarn(this)) {
			sendHistory();
			requestRatings();
		} else {
			emptyText.setText(R.string.newtwork_not_found);
			emptyText.setVisibility(View.VISIBLE);
		}
		this.refreshLayout = findViewById(R.id.refresh_layout);
		this.refreshLayout.setColorSchemeColors(
			Color.RED,
			Color.GREEN,
			Color.BLUE,
			Color.CYAN
		);
		this.refreshLayout.setOnRefreshListener(this::onRefreshRequested);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends only when a profile exists, there are pending entries and the network is up. The
	 * snapshot kept in pendingHistory is what onResult marks as synced.
	 */
	void sendHistory() {
		if (store.hasProfile()) {
			this.pendingHistory = store.getPendingHistory();
			if (this.pendingHistory.size() > 0) {

				if (AppUtils.isNetworkConnected(this)) {
					ApiClient.create(RatingActivity.this)
						.sendAsync(
							ResponseCodes.ADD_HISTORY_REQUEST,
							"https://quiz-server.example/index.php/api/Logic/AddHistory",
							RequestJson.historyJson(
								store.getPendingHistory()
							)
						);
				}
			}
		}
	}

	/**
	 * Binds each history entry as its exercise number, a labelled attempt count and a star rating.
	 */
	public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
		HistoryAdapter() {
			this.setHasStableIds(true);
		}

		@Override
		public void onBindViewHolder(HistoryViewHolder holder, int position) {
			// Reads the activity's current list at bind time, so a list swapped in by loadHistory
			// is used after the next notify.
			HistoryEntry entry = historyEntries.get(position);
			holder.titleView.setText(
				String.valueOf(
					entry.getExempleNum()
			));
			holder.countView.setText(String.format(
				"%s %s",
				getString(R.string.label_opened),
				entry.getAttempt()
			));
			holder.ratingBar.setRating(entry.getStar());
		}

		@Override
		public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = getLayoutInflater().inflate(R.layout.item_rate_item, parent, false);
			return new HistoryViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return historyEntries.size();
		}

		/**
		 * Ids are the positions themselves, so an id stays stable only while the list is
		 * unchanged.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		class HistoryViewHolder extends RecyclerView.ViewHolder {
			TextView titleView;
			TextView countView;
			RatingBar ratingBar;

			HistoryViewHolder(View itemView) {
				super(itemView);
				this.titleView = itemView.findViewById(R.id.quiz_title);
				this.countView = itemView.findViewById(R.id.quiz_completed_count);
				this.ratingBar = itemView.findViewById(R.id.quiz_rate);
			}
		}
	}

	public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.RatingViewHolder> {
		RatingAdapter() {
			this.setHasStableIds(true);
		}

		@Override
		public void onBindViewHolder(RatingAdapter.RatingViewHolder holder, int position) {
			// Highlighting applies only when a profile exists: the user's own row gets one
			// background and every other row another. Without a profile the background is left
			// untouched.
			RatingEntry rating = ratingEntries.get(position);
			holder.orderView.setText(String.valueOf(rating.getOrder()));
			holder.nameView.setText(rating.getFullName());
			holder.scoreView.setText(String.valueOf(rating.getScore()));

			if (store.hasProfile()) {

				if (rating.isUser()) {
					holder.highlightView.setBackgroundResource(R.drawable.bg_user_info_true);
				} else {
					holder.highlightView.setBackgroundResource(R.drawable.bg_user_info_balace);
				}
			}

		}

		@Override
		public RatingAdapter.RatingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = getLayoutInflater().inflate(R.layout.item_rating, parent, false);
			return new RatingAdapter.RatingViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return ratingEntries.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class RatingViewHolder extends RecyclerView.ViewHolder {
			TextView nameView;
			TextView orderView;
			TextView scoreView;
			FrameLayout highlightView;

			RatingViewHolder(View view) {
				super(view);
				this.nameView = view.findViewById(R.id.user_fullname);
				// Selecting the name view lets a marquee ellipsize setting in the layout scroll
				// long names.
				this.nameView.setSelected(true);
				this.orderView = view.findViewById(R.id.user_order);
				this.scoreView = view.findViewById(R.id.user_score);
				this.highlightView = view.findViewById(R.id.user_info);
			}
		}
	}
}
