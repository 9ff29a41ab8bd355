/*
 * Signs a user in. The login button checks connectivity and that both trimmed fields are
 * non-empty, shows a blocking progress dialog and posts the credentials as a LOG_IN request.
 * onResponse stores the returned token, saves the user and, when still online, sends a GET_HISTORY
 * request. Only after that second response is the history saved, the screen finished and
 * prefs.afterLogin called. The register link instead starts EditOrRegisterActivty and closes this
 * screen.
 */
package tj.pg.logic.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;

import app.logic.NetworkUtils;
import app.logic.Preferences;
import tj.pg.logic.app.ApiClient;
import tj.pg.logic.app.ApiMethod;
import tj.pg.logic.app.ApiParams;
import tj.pg.logic.app.App;
import tj.pgroup.logictj.R;

public class LoginActivty extends AppCompatActivity implements ApiClient.ResponseListener{

    private Preferences prefs;
    private ProgressDialog progressDialog;

    /**
     * Captured at click time so that onResponse, which runs later, saves the same values the
     * request used.
     */
    private String login, password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);

        prefs = Preferences.getInstance(this);
         progressDialog = NetworkUtils.createProgressDialog(this, false);

        Toolbar toolbar = findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final TextView loginInput = findViewById(R.id.login_log);
        final TextView passwordInput = findViewById(R.id.password_log);

        Button btnLogin = findViewById(R.id.btn_login);
        TextView registerText = findViewById(R.id.tv_registr);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When checkConnection reports no connection, this click does nothing further
                // here.
                if(NetworkUtils.checkConnection(LoginActivty.this)) {
                    login = loginInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();

                    if(login.isEmpty() || password.isEmpty()) {
                        NetworkUtils.showMessage(LoginActivty.this, getString(R.string.enter_log_pass));
                    }
                    else {
                        // The dialog stays up until onResponse dismisses it in the LOG_IN branch.
                        progressDialog.show();

                        ApiClient.getInstance(LoginActivty.this).send(ApiMethod.LOG_IN, "https://server.example/index.php/api/Logic/LogIn", ApiParams.forLogIn(login, password));
                    }
                }
            }
        });

        registerText.setText(Html.fromHtml(getString(R.string.register_underline)));
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing right after starting the register screen takes login off the back
                // stack, so pressing back from registration does not return here.
                EditOrRegisterActivty.start(LoginActivty.this, 1);

                LoginActivty.this.finish();
            }
        });

        findViewById(R.id.login_scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Hides the keyboard whenever the scroll area is touched while a view has focus;
                // returning false leaves the touch unconsumed, so scrolling still works.
                if (LoginActivty.this.getCurrentFocus() != null)
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(LoginActivty.this.getCurrentFocus().getWindowToken(), 0);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen, and the item still falls through to super.
        if(item.getItemId() == android.R.id.home)
            finish();
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(int method, boolean isSuccess, String response) {
        if(method == ApiMethod.LOG_IN) {
            // Dismissed first in every LOG_IN case; on a failed or null response nothing else
            // happens, so no message is shown.
            progressDialog.dismiss();

            if(isSuccess && response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The token is stored before IsUser is checked, so it is kept even when the
                    // server reports no such user.
                    App.getInstance().setToken(json.getString("token"));

                    if (json.getBoolean("IsUser")) {
                        String name = json.getString("firstname");
                        String surname = json.getString("lastname");
                        // Read only as a check: a missing or non-numeric score throws
                        // JSONException and ends in the catch below. The user is then saved with a
                        // score of 0 and the already stored user id.
                        json.getInt("score");

                        ///////////// save ///////////////
                        prefs.saveUser(name, surname, login, password,
                                                        prefs.getUserId(), 0);
                        ///////////// save ///////////////

                        if(NetworkUtils.isConnected(LoginActivty.this)) {
                            // Shown again for the history request, and dismissed in the
                            // GET_HISTORY branch. If the device is offline at this point, no
                            // request is sent, so the screen stays open and afterLogin is not
                            // called.
                            progressDialog.show();

                            ApiClient.getInstance(LoginActivty.this)
                                    .send(ApiMethod.GET_HISTORY,
                                            "https://server.example/index.php/api/Logic/GetHistory",
                                            "{}");

                        }
                    }else {
                        NetworkUtils.showMessage(LoginActivty.this, getString(R.string.auth_error));
                    }

                } catch (Exception e) {
                    progressDialog.dismiss();

                    // When parsing fails, the raw server response is shown as the message.
                    NetworkUtils.showMessage(LoginActivty.this, response);
                    e.printStackTrace();
                }
            }
        }else if(method == ApiMethod.GET_HISTORY) {
            // History is saved only on success, but the screen finishes either way.
            if(isSuccess && response != null)
                prefs.saveHistory(response);

            progressDialog.dismiss();

            finish();

            // finish() only marks the activity to close, so this call still runs with a valid
            // context.
            prefs.afterLogin(LoginActivty.this);
        }
    }
}
