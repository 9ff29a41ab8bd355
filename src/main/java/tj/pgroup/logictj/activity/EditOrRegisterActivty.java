/*
 * Registers a new account or edits the current profile, as chosen by the type extra. Submitting
 * validates the form, then asks the server whether the login is taken; when it is free, onResult
 * marks the login as checked and calls attemptSubmit again, which now sends the registration or
 * update. The loginChecked flag links these steps and is cleared whenever the login text changes.
 * On a successful reply the profile is saved in the QuizController store and the screen closes.
 */
package tj.pgroup.logictj.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.api.RequestJson;
import app.api.ResponseCodes;
import app.glide.AppUtils;
import app.glide.QuizController;
import app.model.Profile;
import tj.pgroup.logictj.R;

public class EditOrRegisterActivty extends AppCompatActivity implements ApiClient.ResponseListener {
    public static final String TAG = EditOrRegisterActivty.class.getName();

    private AppCompatEditText nameEdit, surnameEdit, loginEdit, passwordEdit, repeatPassEdit;
    /**
     * Trimmed values from the last attemptSubmit, kept so onResult stores exactly what was sent.
     */
    private String name, surname, login, password, repeatPass;
    private Button registerButton;
    /**
     * True only after the server reported the current login text as free.
     */
    private boolean  loginChecked = false;
    /**
     * 1 means registration; any other value opens the profile editor.
     */
    private int mode = 1;
    private Profile userInfo;
    private QuizController store;
    private ProgressDialog progressDialog;
    public static void start(Activity activity, int type) {
        Intent intent = new Intent(activity, EditOrRegisterActivty.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_register);
        store = QuizController.create(this);
        Toolbar toolbar = findViewById(R.id.registr_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        progressDialog = AppUtils.createProgressDialog(EditOrRegisterActivty.this, false);
        nameEdit = findViewById(R.id.edt_name);
        surnameEdit = findViewById(R.id.edt_surname);
        loginEdit = findViewById(R.id.edt_login);
        passwordEdit = findViewById(R.id.edt_password);
        repeatPassEdit = findViewById(R.id.edt_repate_pass);
        registerButton = findViewById(R.id.btn_register);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();

            }
        });
        loginEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag refers to the text that was checked, so any change, even retyping the
                // same login, requires a new check.
                if (loginChecked)
                    loginChecked = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        store.requestNewToken(this);

        // With no type extra the screen defaults to registration.
        mode = getIntent().getIntExtra("type", 1);

        if (mode == 1) {
            setTitle(R.string.register);

        } else {
            setTitle(R.string.edit_profile);
            // Name, surname and login are prefilled but not the password fields, so the user must
            // type the password twice again to save.
            userInfo = store.getProfile();
            loginEdit.setText(userInfo.getLogin());
            nameEdit.setText(userInfo.getName());
            surnameEdit.setText(userInfo.getSurname());
            registerButton.setText(R.string.save);
        }

    }

    /**
     * Shows the dialog even if attemptSubmit already showed it; onResult dismisses it for
     * VALIDATE_LOGIN.
     */
    private void validateLogin(String login) {
        if (AppUtils.isNetworkConnected(this)) {
            progressDialog.show();
            ApiClient.create(EditOrRegisterActivty.this).sendAsync(ResponseCodes.VALIDATE_LOGIN, "https://api.server.example/index.php/api/Logic/ValidateLogin", RequestJson.loginJson(login));
        }
    }


    private void attemptSubmit() {
        name = nameEdit.getText().toString().trim();
        surname = surnameEdit.getText().toString().trim();
        login = loginEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        repeatPass = repeatPassEdit.getText().toString().trim();
        // Only the first failing field gets an error, in the order name, surname, login, password;
        // the last branch covers an empty or mismatched repeat password.
        if (name.isEmpty() || surname.isEmpty() || login.isEmpty() || password.isEmpty() || repeatPass.isEmpty() || !password.equals(repeatPass)) {
            if (name.isEmpty()) {
                nameEdit.setError(getString(R.string.set_name));
            } else if (surname.isEmpty()) {
                surnameEdit.setError(getString(R.string.set_surname));
            } else if (login.isEmpty()) {
                loginEdit.setError(getString(R.string.set_login));
            } else if (password.isEmpty()) {
                passwordEdit.setError(getString(R.string.set_pass));
            } else {
                repeatPassEdit.setError(getString(R.string.pass_not));
            }
        } else {
            // Offline, valid input is ignored with no message.
            if (AppUtils.isNetworkConnected(this)) {
                progressDialog.show();
                if (mode == 1) {
                    // While the flag is false, register mode sends only the check, and the dialog
                    // stays up until its reply.
                    if (loginChecked) {
                        ApiClient.create(EditOrRegisterActivty.this).sendAsync(ResponseCodes.REGISTRATION, "https://api.server.example/index.php/api/Logic/Registration", RequestJson.registrationJson(name, surname, login, password));
                    } else {
                        validateLogin(login);
                    }
                } else {
                    // Keeping the current login skips the availability check, so a profile edit
                    // needs one request; a changed login goes through validateLogin first.
                    if (login.equals(userInfo.getLogin()) || loginChecked) {
                        // The update reuses the registration payload builder with the same four
                        // values.
                        ApiClient.create(EditOrRegisterActivty.this).sendAsync(ResponseCodes.UPDATE_USER_INFO, "https://api.server.example/index.php/api/Logic/UpdateUserInfo", RequestJson.registrationJson(name, surname, login, password));
                    } else {
                        validateLogin(login);
                    }
                }

            }

        }
    }

    @Override
    public void onResult(int requestCode, boolean success, String data) {
        if (requestCode == ResponseCodes.VALIDATE_LOGIN) {
            progressDialog.dismiss();
            // If the request failed or data is null, the dialog closes with no message and
            // loginChecked keeps its value.
            if (success) {
                if (data != null) {
                    boolean result;
                    try {
                        JSONObject json = new JSONObject(data);
                        result = json.getBoolean("hasLogin");
                        // hasLogin true means the login is taken; false leads to attemptSubmit,
                        // which rereads the fields and sends the real request.
                        if (result) {
                            AppUtils.showToast(this, R.string.login_isset);
                            loginChecked = false;
                        } else {
                            loginChecked = true;
                            attemptSubmit();
                        }

                    } catch (JSONException e) {
                        // A malformed reply shows the register or update error, depending on mode.
                        AppUtils.showToast(this, mode == 1 ? R.string.error_reg : R.string.error_upd);
                        e.printStackTrace();
                    }

                }
            }
        } else if (requestCode == ResponseCodes.REGISTRATION) {
            progressDialog.dismiss();
            if (success) {
                if (data != null) {
                    try {
                        JSONObject json = new JSONObject(data);
                        // A reply without the successful key counts as a failure.
                        if (json.has("successful") && json.getBoolean("successful")) {
                            // The new account keeps the current local score and gets profile id 0
                            // locally, and requestNewToken follows the profile update.
                            store.setProfile(name, surname, login, password, store.getScore(), 0);
                            store.requestNewToken(this);
                            AppUtils.showToast(this, R.string.success);
                            finish();
                        } else {
                            AppUtils.showToast(this, R.string.error_reg);
                        }
                    } catch (Exception e) {
                        AppUtils.showToast(this, R.string.error_reg);
                        Log.e(TAG, "onResult: " + e.getMessage());
                    }
                }
            }
        }else if (requestCode == ResponseCodes.UPDATE_USER_INFO) {
            progressDialog.dismiss();
            if (success) {
                if (data != null) {
                    try {
                        JSONObject json = new JSONObject(data);
                        if (json.has("successful") && json.getBoolean("successful")) {
                            // The existing profile id is kept while name, surname, login and
                            // password take the submitted values.
                            store.setProfile(name, surname, login, password, store.getScore(), store.getProfile().getId());
                            AppUtils.showToast(this, R.string.saved);
                            finish();
                        } else {
                            AppUtils.showToast(this, R.string.error_upd);
                        }
                    } catch (Exception e) {
                        AppUtils.showToast(this, R.string.error_upd);
                        Log.e(TAG, "onResult: " + e.getMessage());
                    }

                }
            }
            // Runs after every UPDATE_USER_INFO reply, successful or not.
            store.requestNewToken(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
