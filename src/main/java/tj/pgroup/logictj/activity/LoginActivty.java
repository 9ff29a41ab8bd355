/*
 * Signs a user in with email and password through two chained server calls. The login button
 * validates the fields and sends the login request. onResult receives the reply, stores the auth
 * token and, for a known user, saves the profile locally and then requests the user's history. The
 * history reply is synced into the controller, after which the screen closes and a new token is
 * requested. A progress dialog is shown while either request is pending.
 */
package tj.pgroup.logictj.activity;

import app.glide.QuizController;
import app.glide.AppUtils;
import app.api.ApiClient;
import app.api.RequestJson;
import app.api.ResponseCodes;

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

import tj.pgroup.logictj.R;

import org.json.JSONObject;

import tj.pgroup.logictj.app.App;

public class LoginActivty extends AppCompatActivity implements ApiClient.ResponseListener {
    private QuizController store;
    /**
     * Kept in fields because the login reply handler saves them into the profile after the request
     * returns.
     */
    private String emailInput;
    private String passwordInput;
    private ProgressDialog progressDialog;

    /**
     * checkNetworkAndWarn gates the whole attempt. Fields that are empty after trimming show a
     * toast and send nothing.
     */
    private void attemptLogin(TextView emailField, TextView passwordField, View v) {
        if (AppUtils.checkNetworkAndWarn(this)) {
            this.emailInput = emailField.getText().toString().trim();
            this.passwordInput = passwordField.getText().toString().trim();
            if (this.emailInput.isEmpty() || this.passwordInput.isEmpty()) {
                AppUtils.showToast(this, this.getString(R.string.msg_fill_all_fields));
                return;
            }

            progressDialog.show();
            ApiClient.create(this).sendAsync(ResponseCodes.LOGIN, "https://admin.quizserver.example/index.php/api/Logic/LogIn", RequestJson.credentialsJson(emailInput, passwordInput));
        }

    }

    /**
     * Finishing here removes the login screen from the back stack once registration opens.
     */
    private void openRegister(View v) {
        EditOrRegisterActivty.start(this, 1);
        this.finish();
    }

    /**
     * Returning false lets the touch continue to other handlers after the keyboard is hidden.
     */
    private boolean hideKeyboardOnTouch(View v, MotionEvent event) {
        if (this.getCurrentFocus() != null)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        return false;
    }

    @Override
    public void onResult(int code, boolean success, String response) {
        // Each reply is routed by its request code. A LOGIN reply may start a GET_HISTORY request,
        // and only that second reply closes the screen.
        if (code == ResponseCodes.LOGIN) {
            progressDialog.dismiss();
            // A failed or empty reply only closes the progress dialog, leaving the user on this
            // screen to retry.
            if (success && response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    App.getInstance().setAuthToken(json.getString("token"));
                    boolean isUser = json.getBoolean("IsUser");
                    if (isUser) {
                        String firstName = json.getString("firstname");
                        String lastName = json.getString("lastname");
                        int score = json.getInt("score");
                        // Saves the names with the entered email and password and with the score
                        // the local controller already holds.
                        store.setProfile(firstName, lastName, emailInput, passwordInput, store.getScore(), 0);
                        // Without a network connection the profile stays saved, but no history is
                        // fetched and the screen stays open.
                        if (AppUtils.isNetworkConnected(this)) {
                            progressDialog.show();
                            ApiClient.create(this).sendAsync(ResponseCodes.GET_HISTORY, "https://admin.quizserver.example/index.php/api/Logic/GetHistory", "{}");
                        }
                    } else {
                        AppUtils.showToast(this, this.getString(R.string.msg_invalid_email_password));
                    }
                } catch (Exception e) {
                    // A missing key or malformed JSON shows the raw reply as a toast.
                    progressDialog.dismiss();
                    AppUtils.showToast(this, response);
                    e.printStackTrace();
                }
            }
        } else if (code == ResponseCodes.GET_HISTORY) {
            // The screen closes and a new token is requested even when the history reply failed.
            if (success && response != null)
                store.syncHistoryAsync(response);
            progressDialog.dismiss();
            this.finish();
            store.requestNewToken(this);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_login);
        this.store = QuizController.create(this);
        this.progressDialog = AppUtils.createProgressDialog(this, false);
        Toolbar toolbar = this.findViewById(R.id.login_toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView emailField = this.findViewById(R.id.et_email);
        TextView passwordField = this.findViewById(R.id.et_password);
        Button loginButton = this.findViewById(R.id.bt_login);
        TextView registerText = this.findViewById(R.id.tv_register);
        loginButton.setOnClickListener((v) -> this.attemptLogin(emailField, passwordField, v));

        registerText.setText(Html.fromHtml(getString(R.string.hint_new_user_label)));
        registerText.setOnClickListener((v) -> this.openRegister(v));
        this.findViewById(R.id.root).setOnTouchListener(this::hideKeyboardOnTouch);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }


}
