/*
 * Shows the stored profile read-only. The title is the profile name, followed by four labelled
 * lines: full name, phone, the login under the email label, and score. bindProfile reads the
 * profile fresh on every call and runs from both onCreate and onResume, so changes made on the
 * edit screen appear on return. The menu offers an edit action and the toolbar arrow closes the
 * screen.
 */
package tj.pgroup.logictj.activity;

import app.glide.QuizController;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import app.model.Profile;

import java.util.Locale;

import tj.pgroup.logictj.R;

public class ProfileActivty extends AppCompatActivity {

	private TextView nameText;
	private TextView phoneText;
	private TextView emailText;
	private TextView scoreText;

	/**
	 * Dereferences the profile without a null check. MainActivity opens this screen only when
	 * hasProfile is true.
	 */
	private void bindProfile() {
		Profile info = QuizController.create(this).getProfile();
		setTitle(info.getName());

		nameText.setText(String.format(
			"%s: %s",
			getString(R.string.text_fullname),
			info.getFullName()
		));
		phoneText.setText(String.format(
			"%s: %s",
			getString(R.string.text_phone),
			info.getPhone()
		));
		emailText.setText(String.format(
			"%s: %s",
			getString(R.string.text_email),
			info.getLogin()
		));
		// Uses the device locale for the number, unlike the other lines. For example, a label L
		// with score 42 gives "L: 42".
		scoreText.setText(String.format(
			Locale.getDefault(),
			"%s: %d",
			getString(R.string.text_score),
			info.getScore()
		));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_profile);
		Toolbar toolbar = findViewById(R.id.profile_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.nameText = findViewById(R.id.tv_name);
		this.phoneText = findViewById(R.id.tv_phone);
		this.emailText = findViewById(R.id.tv_email);
		this.scoreText = findViewById(R.id.tv_score);
		AppCompatButton btnEdit = findViewById(R.id.b_edit);
		bindProfile();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.edit) {
			// Passes 2 to EditOrRegisterActivty.start. Both branches still fall through to the
			// superclass handler.
			EditOrRegisterActivty.start(this, 2);
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on every resume, so values edited elsewhere replace the ones bound in
		// onCreate.
		bindProfile();
	}
}
