/*
 * Read-only profile view. updateProfile reads the stored user from Preferences and fills the title
 * and four labelled text fields. It runs again in onResume, so changes made in
 * EditOrRegisterActivty appear on return. The toolbar menu offers an edit item, and the up arrow
 * closes the screen.
 */
package tj.pg.logic.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import app.logic.Preferences;
import tj.pg.logic.model.User;
import tj.pgroup.logictj.R;

public class ProfileActivty extends AppCompatActivity{

    private TextView nameText, surnameText, loginText, scoreText;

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

        nameText = findViewById(R.id.pro_name);
        surnameText = findViewById(R.id.pro_surname);
        loginText = findViewById(R.id.pro_login);
        scoreText = findViewById(R.id.pro_score);

        AppCompatButton btnLogout = findViewById(R.id.log_out);

        updateProfile();
    }

    private void updateProfile() {
        // There is no null check, so this screen expects a stored user to exist.
        User user = Preferences.getInstance(this).getUser();

        setTitle(user.getDisplayName());

        nameText.setText(String.format("%s: %s", getString(R.string.name), user.getFirstName()));
        surnameText.setText(String.format("%s: %s", getString(R.string.surname), user.getLastName()));
        loginText.setText(String.format("%s: %s", getString(R.string.login), user.getLogin()));
        // Each line is the localized label, a colon and the value; with label L and score 15 this
        // gives "L: 15". The default locale controls how the number is formatted.
        scoreText.setText(String.format(Locale.getDefault(), "%s: %d", getString(R.string.score), user.getScore()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts the editor with argument 2 and keeps this screen on the back stack. Both branches
        // still pass the item on to super.
        if(item.getItemId() == R.id.profile_edit)
            EditOrRegisterActivty.start(this, 2);

        else if(item.getItemId() == android.R.id.home)
            finish();

        // Returning super's result leaves unhandled items to the framework.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateProfile();
    }
}
