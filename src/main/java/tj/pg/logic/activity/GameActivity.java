/*
 * Runs one puzzle screen: it loads a question from the Preferences store by the id passed in the
 * launching intent, shows its text, author and star rating, and checks typed answers against the
 * stored answer. A correct answer marks the question solved, adds its stars to the score and may
 * unlock another question, while a wrong one lowers the question's stars. Each result opens a
 * modal dialog that either reloads a question into the same views or finishes the activity. Points
 * can be spent on a hint or on the answer through a star dialog, and banner and interstitial ads
 * load alongside.
 */
package tj.pg.logic.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

import app.logic.NetworkUtils;
import app.logic.Preferences;
import tj.pg.logic.app.App;
import tj.pg.logic.model.Question;
import tj.pgroup.logictj.R;

public class GameActivity extends AppCompatActivity {
    /**
     * The question currently on screen; loadQuestion replaces it, and after a wrong answer it is
     * re-read from the store so its star count is current.
     */
    private Question question;
    /**
     * Store used for every score and progress change; onCreate builds it with the constructor,
     * while loadQuestion and updateScoreView read through Preferences.getInstance instead.
     */
    private Preferences progressStore;
    private EditText answerInput;
    private TextView questionView;
    private TextView scoreView;
    private TextView authorView;
    private RatingBar ratingBar;
    /**
     * Row of extra letter buttons whose visibility follows the boolean preference toggled from the
     * menu.
     */
    private LinearLayout buttonLayout;
    /**
     * Interstitial ad, reloaded after each close so one is ready the next time the hint menu item
     * is used.
     */
    private InterstitialAd interstitialAd;
    /**
     * Points taken for revealing the full answer; the star dialog disables that option while the
     * score is below this value.
     */
    private int answerCost = 100;

    /**
     * Reads the question for id from the store and redraws every view tied to it, emptying the
     * input and setting the rating to the current stars; for example, number 7 renders as the ask
     * label, 7, a colon, a blank line and then the text.
     */
    private void loadQuestion(int id) {
        question = Preferences.getInstance(this).getQuestion(id);
        questionView.setText(String.format(Locale.getDefault(), "%s %d:\n \n%s", getString(R.string.ask), question.getNumber(), question.getText()));
        authorView.setText(String.format("%s: %s", getString(R.string.author), question.getAuthor()));
        answerInput.setText("");
        ratingBar.setRating(question.getStars());
        scoreView.setText(String.valueOf(Preferences.getInstance(this).getScore()));
    }

    /**
     * Replaces the input and moves the cursor to the end, so the next letter button or keystroke
     * appends instead of inserting at position 0.
     */
    private void setAnswerText(String text) {
        answerInput.setText(text);
        answerInput.setSelection(answerInput.getText().length());
    }

    private void loadInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial only once one has finished loading; otherwise it does nothing and the
     * caller carries on.
     */
    private void showInterstitialIfLoaded() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Converts a pixel size to whole sp by dividing by the scaled density and rounding; for
     * example, 48 px at a scaled density of 3 gives 16.
     */
    public int pixelsToSp(float px) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        return Math.round(px / scaledDensity);
    }

    /**
     * Shows the answer when watching is true, prefixed by the answer label, or the hint when it is
     * false; the dialog cannot be cancelled, so only its button closes it.
     */
    public void showAnswerDialog(boolean watching) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        View inflatedView = getLayoutInflater().inflate(R.layout.info_dialog, null);
        dialog.setContentView(inflatedView);

        TextView dialogText = dialog.findViewById(R.id.tv_dial_info);
        dialogText.setText(watching ? String.format("%s\n%s", getString(R.string.answer), question.getAnswer()) : question.getHint());

        dialog.findViewById(R.id.dial_see).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        dialog.show();
    }

    /**
     * Shown when nothing is left to solve or unlock; its only button closes the dialog and
     * finishes the activity, returning to the previous screen.
     */
    public void showEndDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.end_dialog);
        dialog.findViewById(R.id.dial_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                GameActivity.this.finish();
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        dialog.show();
    }

    /**
     * Shown after a wrong answer: continue reloads the same question from the store, which brings
     * in any lowered star count, and empties the input, while the other button finishes the
     * activity.
     */
    public void showErrorDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_dialog);
        dialog.findViewById(R.id.dial_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadQuestion(question.getId());
                dialog.dismiss();
                answerInput.clearFocus();
                answerInput.setText("");
            }
        });

        dialog.findViewById(R.id.dial_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                GameActivity.this.finish();
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        dialog.show();
    }

    /**
     * Wires each letter button to append its string resource to the typed answer through
     * setAnswerText.
     */
    void setupLetterButtons() {
        findViewById(R.id.btn_g).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAnswerText(answerInput.getText().toString() + getString(R.string.g));
            }
        });
        findViewById(R.id.btn_h).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAnswerText(answerInput.getText().toString() + getString(R.string.h));
            }
        });
        findViewById(R.id.btn_u).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAnswerText(answerInput.getText().toString() + getString(R.string.u));
            }
        });
        findViewById(R.id.btn_j).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAnswerText(answerInput.getText().toString() + getString(R.string.j));
            }
        });
        findViewById(R.id.btn_i).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAnswerText(answerInput.getText().toString() + getString(R.string.i));
            }
        });
        findViewById(R.id.btn_q).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAnswerText(answerInput.getText().toString() + getString(R.string.q));
            }
        });
    }

    public void updateScoreView() {
        scoreView.setText(String.valueOf(Preferences.getInstance(this).getScore()));
    }

    /**
     * Offers the paid options, the answer for answerCost points or the hint for 5. Unlike the
     * other dialogs it can be dismissed with back or an outside tap, which costs nothing.
     */
    public void showStarDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.star_dialog);

        // Only the answer option is gated here; for example, a score of 80 disables it and colours
        // it red. The 5-point hint minimum is checked by the menu handler before this dialog
        // opens.
        if (Preferences.getInstance(this).getScore() < answerCost) {
            dialog.findViewById(R.id.btn_dial_answer).setEnabled(false);

            ((Button) dialog.findViewById(R.id.btn_dial_answer)).setTextColor(android.graphics.Color.RED);
        }

        dialog.findViewById(R.id.btn_dial_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Points are taken before the answer is shown, and the score view is refreshed so
                // the deduction is visible at once.
                progressStore.addScore(-answerCost);
                updateScoreView();
                dialog.dismiss();
                showAnswerDialog(true);
            }
        });

        dialog.findViewById(R.id.btn_dial_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressStore.addScore(-5);
                updateScoreView();
                dialog.dismiss();
                showAnswerDialog(false);
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        dialog.show();
    }

    /**
     * Shown after a correct answer when something remains: continue loads the id the store gives
     * as next after the current one, while the other button finishes the activity.
     */
    public void showSuccessDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.success_dialog);
        dialog.findViewById(R.id.dial_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadQuestion(progressStore.getNextQuestionId(question.getId()));
                answerInput.clearFocus();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dial_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                GameActivity.this.finish();
            }
        });
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        dialog.show();
    }

    /**
     * Window features are requested before setContentView, as Android requires. Then views are
     * bound, the answer check is wired, the question for the intent's id extra is loaded (1 if
     * absent) and ads are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game);

        progressStore = new Preferences(this);

        setTitle("");

        Toolbar toolbar = findViewById(R.id.game_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's up arrow behaves like the back key and leaves this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        answerInput = findViewById(R.id.edt_ask);
        questionView = findViewById(R.id.tvText);
        scoreView = findViewById(R.id.tv_score_game);
        authorView = findViewById(R.id.tv_author);
        Button okButton = findViewById(R.id.btn_ok);
        ratingBar = findViewById(R.id.stars);
        AdView adView = findViewById(R.id.adView);
        buttonLayout = findViewById(R.id.btn_lay);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputAnswer = answerInput.getText().toString().trim().toLowerCase();// считывание полученного ответа от пользователя

                // Both sides are trimmed and lowercased before comparing, so " Word " matches
                // "word"; an empty or all-space entry does nothing.
                if (inputAnswer.length() > 0) {
                    if (inputAnswer.equals(question.getAnswer().trim().toLowerCase())) {
                        if (question.getState() == 1) { // если вопрос ещё не решен, то добавим к кол-ву решенных и баллам
                            progressStore.markSolved(question.getId());
                            // The score rises by the stars left on the question; for example, a
                            // question reduced to 2 stars by wrong tries adds 2.
                            progressStore.addScore(question.getStars());
                            updateScoreView();
                        }
                        if (progressStore.getLockedCount() == 0 && progressStore.getUnsolvedCount() == 0) {
                            showEndDialog(); // если больше нет вариантов на выбор, то выведем наш результат
                        } else {
                            // The question object is not reloaded after markSolved, so state 1
                            // here means it was unsolved before this answer; answering an already
                            // solved question again unlocks nothing.
                            if (progressStore.getLockedCount() > 0 && question.getState() == 1) { // если есть ещё не вскрытые слова, то вскроем их
                                progressStore.unlockNext();
                            }
                            showSuccessDialog(); // если ответ успешный, то показываем диалог
                        }
                    } else {
                        // A wrong try lowers the stars only while some remain and the question
                        // still has state 1; the question is re-read so the rating and the later
                        // save use the new count.
                        if (question.getStars() > 0 && question.getState() == 1) {
                            progressStore.decreaseStars(question.getId());
                            question = progressStore.getQuestion(question.getId());
                        }
                        showErrorDialog();
                    }
                    // Persists the question's stars and number whenever the in-memory object still
                    // has state 1, which after a correct answer is the state before the answer.
                    if (question.getState() == 1) {
                        progressStore.saveQuestion(question.getId(), question.getStars(), question.getNumber());
                    }
                }
            }
        });

        loadQuestion(getIntent().getIntExtra("id", 1));

        // The banner is made visible and requested only when a connection is available.
        if (NetworkUtils.isOnline(this)) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        }

        // Tapping the background hides the soft keyboard; returning true consumes the touch, and
        // any failure is only printed.
        findViewById(R.id.game_lyt).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    if (GameActivity.this.getCurrentFocus() != null) {
                        ((InputMethodManager) GameActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(GameActivity.this.getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        setupLetterButtons();

        MobileAds.initialize(this, getString(R.string.appid));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstat));
        // Reloading on close keeps an interstitial ready for the next showInterstitialIfLoaded; a
        // failed load is only logged with its error code and is not retried here.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("GameActivity", "onAdFailedToLoad: " + i);
            }
        });
        loadInterstitial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.game_menu, menu);

        // The preference defaults to true, which checks the menu item and leaves the letter row as
        // laid out; false hides the row.
        if (App.getInstance().getBoolean("tjk_keys_pref", true)) {
            menu.findItem(R.id.menu_tjk).setChecked(true);
        } else {
            buttonLayout.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call at the end, whose result is returned.
        switch (item.getItemId()) {
            case R.id.menu_share:
                // Shares the question text as displayed, followed by the app link string, through
                // a chooser.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, questionView.getText() + "\n\n" + getString(R.string.app_url));
                startActivity(Intent.createChooser(intent, getString(R.string.via)));
                break;
            case R.id.menu_plus:
                // Grows the question text by 2 sp, but only from 26 sp or less, so it tops out at
                // 28.
                float cSize = pixelsToSp(questionView.getTextSize());
                if (cSize <= 26) {
                    questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cSize + 2);
                }
                break;
            case R.id.menu_min:
                // Shrinks by 2 sp only from above 10, so the smallest result is 9 or 10 sp.
                float c_size = pixelsToSp(questionView.getTextSize());
                if (c_size > 10) {
                    questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, c_size - 2);
                }
                break;
            case R.id.menu_info: {
                // A ready interstitial is shown first. With 5 or more points the star dialog then
                // opens; otherwise a prompt offers the ad screen, which starts only when online.
                showInterstitialIfLoaded();
                if (progressStore.getScore() >= 5) {
                    showStarDialog();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.dial_ad_desc);
                    builder.setPositiveButton(R.string.zarab, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (NetworkUtils.isOnline(GameActivity.this)) {
                                AdActivity.start(GameActivity.this);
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
            break;
            case R.id.menu_tjk:
                // Toggles the preference, the letter row and the check mark together so they stay
                // in step.
                if (!item.isChecked()) {
                    App.getInstance().putBoolean("tjk_keys_pref", true);
                    buttonLayout.setVisibility(View.VISIBLE);
                    item.setChecked(true);
                } else {
                    App.getInstance().putBoolean("tjk_keys_pref", false);
                    buttonLayout.setVisibility(View.GONE);
                    item.setChecked(false);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
