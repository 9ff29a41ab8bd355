/*
 * Home screen of the quiz, shown in full screen. On creation it connects six buttons to a single
 * click handler and shows the profile name. If the device is online, it also sends an example-list
 * request, and the successful reply is passed to the store for an asynchronous update. The store
 * field is assigned in onCreate before any other method reads it. onResume reads the name again,
 * so a login or edit made on another screen shows up when the user returns.
 */
package tj.pgroup.logictj.activity;

import app.api.ApiClient;
import app.api.RequestJson;
import app.api.ResponseCodes;
import app.glide.AppUtils;
import app.glide.QuizController;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tj.pgroup.logictj.R;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, ApiClient.ResponseListener {

	public static final String TAG = MainActivity.class.getSimpleName();

	private QuizController store;
	private TextView nameView;

	/**
	 * Nothing is sent when offline. The request carries the profile's update date, and the reply
	 * arrives in onResult tagged with EXAMPLE_LIST_REQUEST.
	 */
	private void fetchExampleList() {
		if (AppUtils.isNetworkConnected(this)) {
			ApiClient.create(this)
				.sendAsync(
					ResponseCodes.EXAMPLE_LIST_REQUEST,
					"https://quiz-server.example/index.php/api/Logic/GetListExample",
					RequestJson.dateJson(
						store.getProfile().getDateUpdate()
					)
				);
		}
	}

	@Override
	public void onResult(int code, boolean success, String response) {
		// Only a successful, non-null reply to the example-list request is used; other codes and
		// failed replies are ignored.
		if (code == ResponseCodes.EXAMPLE_LIST_REQUEST && success && response != null) {
			store.updateExemplesAsync(response);
		}
	}
	
	void showUserName() {
		// Without a profile the label is cleared, so a signed-out user never sees a name left over
		// from an earlier call.
		if (store.getProfile() != null && store.getProfile().getFullName()!=null) {
			nameView.setText(store.getProfile().getName());
		} else {
			nameView.setText("");
		}
	}

    @Override
    public void onClick(View v) {
        // Each id is one of the views registered in onCreate; any other id falls through and does
        // nothing.
        switch (v.getId()) {
            case R.id.b_listvoprosov:
                startActivity(
					new Intent(
						this,
						ListActivity.class
					)
				);
                break;
            case R.id.b_rating:
				startActivity(
					new Intent(
						this,
						RatingActivity.class
					)
				);
                break;
            case R.id.exit:
                finish();
                break;
			case R.id.about:
				startActivity(
					new Intent(
						this,
						AboutActivity.class
					)
				);
				break;
			case R.id.profile:
				// A stored profile leads to the profile screen; otherwise the user is sent to log
				// in first.
				boolean hasProfile = store.hasProfile();
				if (hasProfile) {
					startActivity(
						new Intent(
							this,
							ProfileActivty.class
						)
					);
				} else {
					startActivity(
						new Intent(
							this,
							LoginActivty.class
						)
					);
				}
				break;
			case R.id.tv_show_ad:
				// The ad screen opens only when the network check passes; offline the tap does
				// nothing.
				if (AppUtils.isNetworkConnected(this)) {
					AdActivity.start(this);
				}
				break;
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Must be assigned before showUserName and fetchExampleList, which both read the store.
        this.store = QuizController.create(this);
        findViewById(R.id.b_listvoprosov).setOnClickListener(this);
        findViewById(R.id.exit).setOnClickListener(this);
        findViewById(R.id.b_rating).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
		findViewById(R.id.profile).setOnClickListener(this);
		findViewById(R.id.tv_show_ad).setOnClickListener(this);
		this.nameView = findViewById(R.id.text_user_fullname);
		showUserName();
		fetchExampleList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
	protected void onResume() {
		super.onResume();
		showUserName();
	}
}
