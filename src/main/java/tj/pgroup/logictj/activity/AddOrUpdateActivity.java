/*
 * Lets the user add a question with its answer, or edit the text of an existing one, and sends it
 * to the server. The launch extras choose the mode and question id; in edit mode the question
 * comes from the QuizController store and prefills the text field. The save button checks the
 * input for the mode and calls saveQuestion, which posts the data. onResult closes the screen on a
 * successful reply, or shows an error toast, calling requestNewToken as well when the request
 * failed.
 */
package tj.pgroup.logictj.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.RequestJson;
import app.api.ResponseCodes;
import app.glide.AppUtils;
import app.glide.QuizController;
import app.model.Exemple;
import tj.pgroup.logictj.R;

public class AddOrUpdateActivity extends AppCompatActivity implements ApiClient.ResponseListener {
    private QuizController store;
    /**
     * Set only in edit mode and only when the store finds the id; while it is null, saving in edit
     * mode always shows the error toast.
     */
    private Exemple currentQuestion;
    private AppCompatEditText questionEdit, answerEdit;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit_new);
        store = QuizController.create(this);
        progressDialog = AppUtils.createProgressDialog(AddOrUpdateActivity.this, false);
        Toolbar toolbar = findViewById(R.id.edit_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        AppCompatButton sendButton = findViewById(R.id.btn_save_new);
        questionEdit = findViewById(R.id.edt_new_exemple);
        answerEdit = findViewById(R.id.edt_new_answer);
        answerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            // Trims the answer once a second space appears and the text has leading or trailing
            // whitespace: "a b " reaches its second space at the end, differs from its trim and
            // becomes "a b" with the cursor at the end. "a b c" keeps its inner spaces, and the
            // setText call fires this watcher again but changes nothing, because the trimmed text
            // equals its own trim.
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                //trim two space
                String text = answerEdit.getText().toString();
                if (!text.isEmpty()) {
                    int spaceCount = 0;
                    for (int index = 0; index < text.length(); index++) {
                        if (text.substring(index, index + 1).equals(" ")) {
                            spaceCount += 1;
                            if (spaceCount == 2 && !text.equals(text.trim())) {
                                answerEdit.setText(text.trim());
                                answerEdit.setSelection(text.trim().length());
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        Intent intent = getIntent();
        // Mode 1 edits; any other value, including the default 2 when the extra is missing, shows
        // the add title, but the save button acts only on 1 and 2.
        int editMode = intent.getIntExtra("EDIT_EXTRA", 2);
        if (editMode == 1) {
            setTitle(R.string.edit_exemple);
            int id = intent.getIntExtra("NEW_EXTRA", 0);
            currentQuestion = store.getExemple(id);
            if (currentQuestion != null) {
                questionEdit.setText(currentQuestion.getText());
                questionEdit.setSelection(currentQuestion.getText().length());
            }
        } else
            setTitle(R.string.add_exemple);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline taps do nothing and show no message.
                if (AppUtils.isNetworkConnected(AddOrUpdateActivity.this)) {
                    switch (editMode) {
                        case 2:
                            String text = questionEdit.getText().toString().trim();
                            String answer = answerEdit.getText().toString().trim();
                            // Both question and answer are required when adding, and id 0 is sent
                            // for a new question.
                            if (text.isEmpty() || answer.isEmpty()) {
                                AppUtils.showToast(view.getContext(), getString(R.string.enter_question));
                                return;
                            }
                            saveQuestion(0, text, answer);
                            break;
                        case 1:
                            text = questionEdit.getText().toString().trim();
                            // The new text must be longer than the old length minus 10: with an
                            // original of 30 characters it needs at least 21.
                            if (currentQuestion != null && !text.isEmpty() && text.length() > currentQuestion.getText().length() - 10) {
                                // Edits send only the existing id and the new text, with a null
                                // answer.
                                saveQuestion(currentQuestion.getId(), text, null);
                            } else {
                                AppUtils.showToast(view.getContext(), getString(R.string.enter_question));
                            }
                            break;
                    }
                }
            }
        });
        store.requestNewToken(this);
    }


    /**
     * edit is the mode (1 edit, 2 add) and id is the question to load in edit mode.
     */
    public static void start(Activity activity, int edit, int id) {
        Intent intent = new Intent(activity, AddOrUpdateActivity.class);
        intent.putExtra("EDIT_EXTRA", edit);
        intent.putExtra("NEW_EXTRA", id);
        activity.startActivity(intent);
    }


    private void saveQuestion(int id, String text, String answer) {
        if (AppUtils.isNetworkConnected(this)) {
            progressDialog.show();
            ApiClient.create(this).sendAsync(ResponseCodes.ADD_OR_UPDATE_QUESTION, "https://api.server.example/index.php/api/Logic/AddOrUpdateQuestion", RequestJson.answerJson(id, text, answer));
        }
    }


    @Override
    public void onResult(int requestCode, boolean success, String data) {
        // Dismissed before the request code check, so a reply with any code closes the dialog.
        progressDialog.dismiss();
        if (requestCode == ResponseCodes.ADD_OR_UPDATE_QUESTION) {
            // A reply that parses but lacks successful true, or fails to parse, falls through to
            // the no_saved toast and keeps the screen open.
            if (success) {
                try {
                    JSONObject json = new JSONObject(data);
                    boolean isSuccessful = json.getBoolean("successful");
                    if (isSuccessful) {
                        AppUtils.showToast(AddOrUpdateActivity.this, getString(R.string.saved));
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppUtils.showToast(AddOrUpdateActivity.this, getString(R.string.no_saved));
            } else {
                AppUtils.showToast(AddOrUpdateActivity.this, getString(R.string.no_saved));
                // A failed request also calls requestNewToken before the user can retry.
                store.requestNewToken(AddOrUpdateActivity.this);
            }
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
