/*
 * Shows every question as a numbered cell in a three-column grid, with one extra add cell after
 * the last question. The list and the score are read from the Preferences store on every resume,
 * so changes made in GameActivity appear on return. Tapping a question in state 1 or 2 starts
 * GameActivity with its id. Tapping one in any other state offers to unlock it for 50 points, or
 * an ad screen when the score is lower.
 */
package tj.pg.logic.activity;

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

import java.util.ArrayList;

import app.logic.ImageLoader;
import app.logic.NetworkUtils;
import app.logic.Preferences;
import tj.pg.logic.app.ApiClient;
import tj.pg.logic.app.ApiMethod;
import tj.pg.logic.app.ApiParams;
import tj.pg.logic.app.App;
import tj.pg.logic.model.Question;
import tj.pgroup.logictj.R;

public class ListActivity extends AppCompatActivity {
    /**
     * Adapter over items; it always reports one more cell than there are questions.
     */
    private ItemAdapter adapter;
    private Preferences progressStore;
    /**
     * Questions currently shown; refreshList replaces this reference with the newly loaded list
     * rather than filling the existing one.
     */
    private ArrayList<Question> items = new ArrayList<>();
    private TextView scoreView;

    /**
     * The store read runs on a background thread. The list is swapped, the adapter notified and
     * the score redrawn back on the UI thread.
     */
    void refreshList() {
        // Clearing first leaves only the add cell visible while the background read runs.
        items.clear();
        adapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Question> loaded = progressStore.getQuestions();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items = loaded;
                        adapter.notifyDataSetChanged();
                        scoreView.setText(String.valueOf(progressStore.getScore()));
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.list_layout);

        // Shared store instance, also used by the adapter's click handlers.
        progressStore = Preferences.getInstance(this);

        Toolbar toolbar = findViewById(R.id.list_tool);
        scoreView = findViewById(R.id.tv_score);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.choose);

        RecyclerView recyclerView = findViewById(R.id.recycleview);
        // Three cells per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first, since onCreate itself loads no questions.
        refreshList();
    }

    /**
     * Binds questions by position; the position equal to items.size() is the add cell.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
        ItemAdapter() {
            // Item ids are not stable; getItemId just returns the position.
            setHasStableIds(false);
        }

        @Override
        public void onViewRecycled(ItemViewHolder holder) {
            super.onViewRecycled(holder);
            Glide.with(App.getInstance()).clear(holder.newIcon);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView lockIcon;
            ImageView newIcon;
            FrameLayout background;

            ItemViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_list);
                lockIcon = itemView.findViewById(R.id.img_lock);
                newIcon = itemView.findViewById(R.id.img_new);
                background = itemView.findViewById(R.id.bg_layout);
            }
        }


        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // At the last position the add cell hides both icons. When tapped, it goes to the add
            // screen only if the user is logged in with at least 10 solved; with fewer a message
            // is shown, and without a login the login screen opens.
            if (position == items.size()) {
                holder.titleView.setText("+");
                holder.background.setBackgroundResource(R.drawable.circle_add);
                holder.lockIcon.setVisibility(View.GONE);
                holder.newIcon.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (progressStore.isLoggedIn()) {
                            if (progressStore.getSolvedCount() >= 10) {
                                AddOrUpdateActivity.start(ListActivity.this, 2, 111);
                            } else {
                                NetworkUtils.showMessage(view, R.string.not_resolved);
                            }
                        } else {
                            startActivity(new Intent(ListActivity.this, LoginActivty.class));
                        }
                    }
                });
            } else {
               final Question question = items.get(position);
                holder.titleView.setText(String.valueOf(question.getNumber()));
                // Each bind resets the icon and background because holders are reused: state 1
                // shows no icon, state 2 the success image and any other state the red lock.
                holder.lockIcon.setImageResource(R.drawable.ic_lock_red_24dp);
                holder.background.setBackgroundResource(R.drawable.circle);
                holder.lockIcon.setVisibility(View.GONE);
                if (question.getState() == 1) {
                    holder.lockIcon.setVisibility(View.GONE);
                } else {
                    if (question.getState() == 2) {
                        holder.lockIcon.setImageResource(R.drawable.ic_success);
                    }
                    holder.lockIcon.setVisibility(View.VISIBLE);
                }
                // The animated marker is loaded only for new questions and hidden otherwise, so a
                // reused cell never keeps another question's marker.
                if (question.isNew()) {
                    ImageLoader.with(App.getInstance())
                            .asGif()
                            .load(R.drawable.new_anime)
                            .into(holder.newIcon);
                    holder.newIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.newIcon.setVisibility(View.GONE);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // States 1 and 2 open the game with the question id; any other state asks
                        // whether to unlock it.
                        if (question.getState() == 1 || question.getState() == 2) {
                            Intent intent = new Intent(v.getContext(), GameActivity.class);
                            intent.putExtra("id", question.getId());
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setMessage(R.string.for_open);
                            builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int score = progressStore.getScore();
                                    dialog.dismiss();
                                    // Below 50 points the unlock cannot be paid for, so an ad
                                    // prompt is shown instead; for example, 70 points pass and
                                    // drop to 20 after the unlock.
                                    if (score < 50) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                        builder.setMessage(R.string.dial_ad_desc);
                                        builder.setPositiveButton(R.string.zarab, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if (NetworkUtils.isOnline(App.getInstance())) {
                                                    AdActivity.start(ListActivity.this);
                                                }
                                            }
                                        });

                                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.create().show();
                                    } else {
                                        // When offline, nothing happens and no points are taken.
                                        // With a token, a MinusScore request for 50 is also sent
                                        // before the local deduction, unlock and reload.
                                        if (NetworkUtils.isOnline(App.getInstance())) {
                                            if (!TextUtils.isEmpty(App.getInstance().getToken())) {
                                                ApiClient.getInstance(null).request(
                                                        ApiMethod.MINUS_SCORE,
                                                        "https://api.quiz.example/index.php/api/Logic/MinusScore",
                                                        ApiParams.score(50));
                                            }
                                            // refreshList then re-reads the store, so the cell
                                            // loses its lock and the header shows the lowered
                                            // score.
                                            progressStore.addScore(-50);
                                            progressStore.unlock(question.getId());
                                            refreshList();
                                        }
                                    }
                                }
                            });

                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // One extra cell for the add entry, so an empty list still shows one cell.
            return items.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, which lets the grid apply the layout
            // params.
            View itemView = getLayoutInflater().inflate(R.layout.item_view, parent, false);
            return new ItemViewHolder(itemView);
        }
    }
}
