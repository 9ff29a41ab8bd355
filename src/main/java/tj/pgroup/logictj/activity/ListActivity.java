/*
 * Shows every puzzle as a numbered cell in a three-column grid, plus a final "+" cell for adding a
 * puzzle. Each time the screen resumes, the list is reloaded from QuizController on a background
 * thread and swapped in on the main thread together with the score label. Tapping a puzzle of
 * status 1 or 2 starts GameActivity with its id. Tapping any other puzzle offers to unlock it for
 * 50 points, and the charge is also reported to the server when a token is held. The add cell
 * requires a profile and at least ten solved puzzles.
 */
package tj.pgroup.logictj.activity;

import app.glide.ImageLoader;
import app.glide.AppUtils;
import app.glide.QuizController;
import app.api.ApiClient;
import app.api.RequestJson;
import app.api.ResponseCodes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import tj.pgroup.logictj.R;

import app.model.Exemple;

import java.util.ArrayList;

import tj.pgroup.logictj.app.App;

public class ListActivity extends AppCompatActivity {
    private QuizController store;
    /**
     * Replaced, not mutated, by loadItems. The adapter reads this field on every call, so the new
     * list is picked up after notifyDataSetChanged.
     */
    private ArrayList<Exemple> items;
    private ItemAdapter adapter;
    private TextView scoreText;

    /**
     * Has one more position than there are puzzles, and the last position is the add cell.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
        ItemAdapter() {
            this.setHasStableIds(false);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, int i) {
            // The extra last cell opens the screen for adding a puzzle
            if (i == items.size()) {
                viewHolder.titleText.setText("+");
                viewHolder.cardFrame.setBackgroundResource(R.drawable.circle_blue);
                viewHolder.iconView.setVisibility(View.GONE);
                viewHolder.badgeView.setVisibility(View.GONE);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No profile sends the user to log in. A profile with fewer than ten
                        // solved puzzles only gets a snackbar; nine solved shows the message, and
                        // ten opens the add screen.
                        if (store.hasProfile()) {
                            if (store.getSolvedCount() >= 10) {
                                AddOrUpdateActivity.start(ListActivity.this, 2, 111);
                                return;
                            }
                            AppUtils.showSnackbar(v, R.string.msg_profile_not_loaded);
                        } else {
                            startActivity(new Intent(ListActivity.this, LoginActivty.class));
                        }

                    }
                });

            } else {
                final Exemple itemEntity = items.get(i);
                viewHolder.titleText.setText(String.valueOf(itemEntity.getNum()));
                // Icon, background and visibility are reset here because holders are reused;
                // without this, a recycled cell could keep another puzzle's lock icon.
                viewHolder.iconView.setImageResource(R.drawable.ic_blank);
                viewHolder.cardFrame.setBackgroundResource(R.drawable.circle_card);
                viewHolder.iconView.setVisibility(View.GONE);
                // Status 1 shows no icon, status 2 shows the orange lock, and any other status
                // shows the icon with the blank image set above.
                if (itemEntity.getStatus() == 1) {
                    viewHolder.iconView.setVisibility(View.GONE);
                } else if (itemEntity.getStatus() == 2) {
                    viewHolder.iconView.setImageResource(R.drawable.ic_lock_orange);
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                }
                if (itemEntity.isNew()) {
                    ImageLoader.with(App.getInstance()).asGif().load(R.drawable.ic_new).into(viewHolder.badgeView);
                    viewHolder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.badgeView.setVisibility(View.GONE);
                }
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Status 1 and 2 open the game screen directly; every other status goes
                        // through the unlock dialog.
                        if (itemEntity.getStatus() == 1 || itemEntity.getStatus() == 2) {
                            Intent intent = new Intent(v.getContext(), GameActivity.class);
                            intent.putExtra("id", itemEntity.getId());
                            startActivity(intent);
                        } else {
                            // Locked puzzle: offer to unlock it for 50 points
                            AlertDialog.Builder unlockBuilder = new AlertDialog.Builder(v.getContext());
                            unlockBuilder.setMessage(R.string.msg_unlock_puzzle);
                            unlockBuilder.setPositiveButton(R.string.btn_unlock, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Below 50 points the unlock is refused and an ad screen is
                                    // offered instead, opened only with a network connection.
                                    if (store.getScore() < 50) {
                                        dialogInterface.dismiss();
                                        AlertDialog.Builder noPointsBuilder = new AlertDialog.Builder(v.getContext());
                                        noPointsBuilder.setMessage(R.string.msg_not_enough_point);
                                        noPointsBuilder.setPositiveButton(R.string.btn_next, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                if (AppUtils.isNetworkConnected(App.getInstance()))
                                                    AdActivity.start(ListActivity.this);
                                            }
                                        });
                                        noPointsBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                                        AlertDialog noPointsDialog = noPointsBuilder.create();
                                        noPointsDialog.show();
                                    } else {
                                        dialogInterface.dismiss();
                                        // The local 50-point deduction and reopening happen only
                                        // with a network connection; offline, the dialog closes
                                        // and nothing changes. The server call is sent only when
                                        // an auth token exists and is given no listener, so its
                                        // result is not awaited.
                                        if (AppUtils.isNetworkConnected(App.getInstance())) {
                                            if (!TextUtils.isEmpty(App.getInstance().getAuthToken()))
                                                ApiClient.create(null).sendAsync(ResponseCodes.MINUS_SCORE, "https://admin.quizserver.example/index.php/api/Logic/MinusScore", RequestJson.scoreJson(50));

                                            store.addScore(-50);
                                            store.reopenExemple(itemEntity.getId());
                                            // Reloading redraws the grid so the reopened puzzle
                                            // and the lower score appear.
                                            loadItems();
                                        }


                                    }
                                }
                            });
                            unlockBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            AlertDialog unlockDialog = unlockBuilder.create();
                            unlockDialog.show();
                        }

                    }
                });
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View inflatedView = getLayoutInflater().inflate(R.layout.item_layout, parent, false);
            return new ItemViewHolder(inflatedView);
        }

        @Override
        public void onViewRecycled(ItemViewHolder viewHolder) {
            super.onViewRecycled(viewHolder);
            // Cancels the badge GIF load when a cell is recycled, so an old animation does not
            // land in the reused view.
            Glide.with(App.getInstance()).clear(viewHolder.badgeView);
        }

        @Override
        public int getItemCount() {
            // One extra position for the add cell, so an empty list still shows it.
            return items.size() + 1;
        }

        @Override
        public long getItemId(int i) {
            // Ids are plain positions, matching the adapter's choice of unstable ids.
            return i;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            ImageView iconView;
            ImageView badgeView;
            FrameLayout cardFrame;

            ItemViewHolder(View v) {
                super(v);
                this.titleText = v.findViewById(R.id.tv_name);
                this.iconView = v.findViewById(R.id.iv_locked);
                this.badgeView = v.findViewById(R.id.iv_new);
                this.cardFrame = v.findViewById(R.id.fl_container);
            }
        }
    }

    public ListActivity() {

        // Starts empty so the adapter can count before the first load finishes.
        this.items = new ArrayList<>();
    }


    /**
     * Empties the grid at once, leaving only the add cell, then fetches on a background thread.
     * The list field and the views are touched only inside runOnUiThread.
     */
    void loadItems() {
        items.clear();
        adapter.notifyDataSetChanged();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Exemple> loaded = store.getExemples();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items = loaded;
                        adapter.notifyDataSetChanged();
                        scoreText.setText(String.valueOf(store.getScore()));
                    }
                });
            }
        });
        thread.start();

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_items);
        this.store = QuizController.create(this);
        Toolbar toolbar = findViewById(R.id.toolbar1);
        scoreText = findViewById(R.id.tv_points);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.setTitle(R.string.items_label);
        RecyclerView recyclerView = findViewById(R.id.rv_items);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        this.adapter = new ItemAdapter();
        // Items are not loaded here; onResume, which follows onCreate, calls loadItems.
        recyclerView.setAdapter(this.adapter);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows changes made in GameActivity or by an unlock when the
        // user returns.
        loadItems();
    }
}
