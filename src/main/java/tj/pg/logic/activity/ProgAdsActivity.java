/*
 * Shows a scrolling list of promoted apps. onCreate fetches the list with GET_PROGRAM_ADS when
 * online, or otherwise falls back to what Preferences already holds. onResponse saves the server
 * reply on a worker thread and then refreshes the list on the UI thread. The inner adapter reads
 * the activity's ads field directly, so refreshList only has to replace that field and notify.
 * Each row loads its picture from the server and opens the app's store page when the picture is
 * tapped.
 */
package tj.pg.logic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import app.logic.ImageLoader;
import app.logic.NetworkUtils;
import app.logic.Preferences;
import tj.pg.logic.app.ApiClient;
import tj.pg.logic.app.ApiMethod;
import tj.pg.logic.app.App;
import tj.pg.logic.app.ProgramAd;
import tj.pgroup.logictj.R;

public class ProgAdsActivity extends AppCompatActivity implements ApiClient.ResponseListener{

    private Preferences prefs;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Shared with AdsAdapter, which reads it on every count and bind; refreshList replaces it
     * rather than filling it.
     */
    private List<ProgramAd> ads = new ArrayList<>();

    @Override
    public void onResponse(int method, boolean isSuccess, String response) {
        if(method == ApiMethod.GET_PROGRAM_ADS) {
            if(isSuccess && response != null) {
                // The save runs off the main thread. Only the list refresh and the progress bar
                // change are posted back with App.runOnUi, because views must be touched on the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        prefs.saveProgramAds(response);

                        App.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ProgAdsActivity.this.refreshList();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
            } else {
                // On failure, the list is rebuilt from previously stored ads.
                refreshList();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    void refreshList() {
        ads.clear();
        // The adapter sees the new list through this field. It is notified only when the stored
        // list has at least one entry.
        ads = prefs.getProgramAds();

        if(ads.size() > 0) recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_ads);
        setTitle(getString(R.string.reklama));

        prefs = Preferences.getInstance(this);

        Toolbar toolbar = findViewById(R.id.ad_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressBar = findViewById(R.id.ad_progress);
        recyclerView = findViewById(R.id.ad_recycler);
        // Fixed size tells RecyclerView that content changes do not resize the view itself, so it
        // can skip full relayouts.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // анимация списка
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(getApplication(), R.anim.list_control);
        // The layout animation plays as the list first lays out its rows.
        recyclerView.setLayoutAnimation(animationController);

        AdsAdapter adapter = new AdsAdapter();
        recyclerView.setAdapter(adapter);

        // Offline, no progress bar is shown and the list comes straight from stored ads.
        if(NetworkUtils.isConnected(this)) {
            progressBar.setVisibility(View.VISIBLE);

            ApiClient.getInstance(this).
                    send(ApiMethod.GET_PROGRAM_ADS,
                            "https://server.example/index.php/api/Logic/GetProgramAds","{}");
        }else
            refreshList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    class AdsAdapter extends RecyclerView.Adapter<AdsAdapter.ViewHolder> {


        @Override
        public void onViewRecycled(AdsAdapter.ViewHolder holder) {
            super.onViewRecycled(holder);

            // Cancels any pending Glide load for the recycled view and clears its image, so a
            // reused row does not show a picture from an earlier item.
            Glide.with(ProgAdsActivity.this).clear(holder.imageView);
        }

        @Override
        public void onBindViewHolder(AdsAdapter.ViewHolder holder, int position) {

            try {
                // Any exception during binding is caught and printed below, and the row stays as
                // far as it was filled.
                final ProgramAd item = ProgAdsActivity.this.ads.get(position);

                // картинка
                ImageLoader.with(ProgAdsActivity.this)
                        .asBitmap().diskCacheStrategy(DiskCacheStrategy.c)
                        .placeholder(R.drawable.ic_image_black_24dp)
                        .load(String.format("https://server.example/assets/images/program/%s", item.image))
                        .into(holder.imageView);

                // имя программы
                holder.nameText.setText(item.getName());
                holder.infoText.setText(item.getInfo());

                // переход на страницу в плей-маркете
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the store page built from the app package; the try catches
                        // failures such as no activity being able to handle the link.
                        try {
                            ProgAdsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(String.format("https://play.google.com/store/apps/details?id=%s", item.getAppPackage()))));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the current ads field, so it changes as soon as refreshList
            // reassigns it.
            return ProgAdsActivity.this.ads.size();
        }

        @Override
        public AdsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View view = ProgAdsActivity.this.getLayoutInflater()
                            .inflate(R.layout.item_card_ads, parent, false);
            return new AdsAdapter.ViewHolder(view);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView nameText, infoText;

            /**
             * Looks up the three row views once, so binding does not search the layout again.
             */
            ViewHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.ProgName);
                infoText = itemView.findViewById(R.id.ProgInfo);
                imageView = itemView.findViewById(R.id.ProgImage);
            }
        }
    }
}
