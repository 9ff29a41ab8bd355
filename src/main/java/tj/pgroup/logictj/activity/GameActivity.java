/*
 * Runs one puzzle screen. It loads a puzzle by the id passed in the launching Intent, shows its
 * text, hint, stars and the score, and checks typed answers against it. Scores, stars, history and
 * unlock state all go through QuizController. The activity keeps only the current Exemple, which
 * each showItem call replaces. Every outcome is shown in a title-less Dialog whose buttons load
 * another puzzle, reload this one or finish the activity. The options menu resizes the puzzle
 * text, shares it, toggles the key row and opens a hint shop that spends score points.
 */
package tj.pgroup.logictj.activity;

import app.glide.QuizController;
import app.glide.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

import com.cleversolutions.ads.android.CASBannerView;
import tj.pgroup.logictj.R;

import app.model.Exemple;

import java.util.Locale;

import tj.pgroup.logictj.app.App;

public class GameActivity extends AppCompatActivity {
    private EditText answerInput;
    private TextView puzzleText;
    private TextView hintText;
    private TextView scoreText;
    private RatingBar ratingBar;
    /**
     * Controller made in onCreate and used by checkAnswer and the point charges; some score reads
     * elsewhere go through QuizController.create instead.
     */
    private QuizController store;
    /**
     * Puzzle currently on screen, set only by showItem; checkAnswer, the next/retry buttons and
     * the result dialog all read its id, answer, hint, status and stars.
     */
    private Exemple currentItem;
    private LinearLayout keysLayout;
    /**
     * Score price of revealing the answer in the hint shop; with 100, the reveal button is
     * disabled for any score of 99 or less.
     */
    private int unlockCost = 100;


    /**
     * Each key button appends a fixed string resource to the answer. The button ids and string
     * names are not paired by number: bt_world_hint5 appends item_name_1, and bt_world_hint1
     * appends item_name_4.
     */
    void bindHintButtons() {

        (findViewById(R.id.bt_world_hint5)).setOnClickListener(this::appendHintOne);

        (findViewById(R.id.bt_world_hint4)).setOnClickListener(this::appendHintTwo);

        (findViewById(R.id.bt_world_hint1)).setOnClickListener(this::appendHintThree);

        (findViewById(R.id.bt_world_hint2)).setOnClickListener(this::appendHintFour);

        (findViewById(R.id.bt_world_hint3)).setOnClickListener(this::appendHintFive);

        (findViewById(R.id.bt_world_hint6)).setOnClickListener(this::appendHintSix);
    }

    /**
     * Reads the score fresh from the controller so the label matches any change just made by
     * addScore.
     */
    public void refreshScore() {
        scoreText.setText(String.valueOf(QuizController.create(this).getScore()));
    }

    /**
     * Hint shop: bt_ok pays unlockCost and reveals the answer, and bt_cancel pays five points and
     * shows the hint. The menu opens it only when the score is at least 5, and the reveal button
     * is blocked below unlockCost.
     */
    public void showHintShopDialog() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.hint_shop_dialog);
        // Example: a score of 60 with unlockCost 100 disables bt_ok and paints the cost red,
        // leaving only the five-point hint.
        if (QuizController.create(this).getScore() < unlockCost) {
            dialog.findViewById(R.id.bt_ok).setEnabled(false);
            TextView costText = dialog.findViewById(R.id.tv_unlock_cost);
            costText.setTextColor(Color.RED);
        }

        dialog.findViewById(R.id.bt_ok).setOnClickListener((view) -> deductUnlockCost(dialog, view));
        dialog.findViewById(R.id.bt_cancel).setOnClickListener((view) -> deductFivePoints(dialog, view));

        (dialog.getWindow().getAttributes()).windowAnimations = R.style.DialogAnim;
        dialog.show();
    }


    /**
     * Shown after a correct answer while puzzles remain. It cannot be cancelled, so the player
     * must either move to the next puzzle or leave the screen.
     */
    public void showCorrectAnswerDialog() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);


        dialog.setContentView(R.layout.popup_wrong_answer);


        dialog.findViewById(R.id.bt_positive).setOnClickListener((view) -> goToNextItem(dialog, view));


        dialog.findViewById(R.id.bt_negative).setOnClickListener((view) -> dismissAndExitOnly(dialog, view));

        (dialog.getWindow().getAttributes()).windowAnimations = R.style.DialogAnim;
        dialog.show();
    }


    /**
     * Views are bound before showItem runs, because showItem writes into puzzleText, hintText,
     * answerInput, ratingBar and scoreText.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game);

        store = new QuizController(this);
        setTitle("");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(this::goBack);

        answerInput = findViewById(R.id.et_name);
        puzzleText = findViewById(R.id.tv_puzzle);
        scoreText = findViewById(R.id.tv_score);
        hintText = findViewById(R.id.tv_title);
        Button checkButton = findViewById(R.id.bt_check);
        ratingBar = findViewById(R.id.ratingBar);
        keysLayout = findViewById(R.id.keys_layout);


        checkButton.setOnClickListener((view) -> checkAnswer(view));


        // Loads the puzzle whose id came with the Intent, falling back to id 1 when the extra is
        // absent.
        showItem(getIntent().getIntExtra("id", 1));

        // Touching the background hides the soft keyboard.
        findViewById(R.id.parent)

                .setOnTouchListener(this::hideKeyboardOnTouch);
        bindHintButtons();
        initAds();
    }

    private void goBack(View view) {
        onBackPressed();
    }

    /**
     * Compares the trimmed, lower-cased input with the trimmed, lower-cased stored answer, so "
     * Apple " matches "apple"; empty input does nothing. A correct answer on a status-1 puzzle
     * marks it solved and adds its star count to the score. A wrong guess on such a puzzle costs
     * one star while any remain. History is recorded only under the same status-1 check.
     */
    private void checkAnswer(View view) {
        String userAnswer = answerInput.getText().toString().trim().toLowerCase();

        if (userAnswer.length() > 0) {
            boolean answerCorrect = userAnswer.equals(currentItem.getAnswer().trim().toLowerCase());

            if (answerCorrect) {
                // Only unsolved puzzles (status 1) award points
                if (currentItem.getStatus() == 1) {
                    store.markSolved(currentItem.getId());
                    store.addScore(currentItem.getStar());
                    refreshScore();
                }
                // The game-over dialog appears when both the unopened and the open counts are
                // zero. Otherwise, for a status-1 puzzle with unopened ones left, unblockExemple
                // is called before the success dialog.
                if (store.getUnopenedCount() == 0 && store.getOpenCount() == 0) {
                    showGameOverDialog();
                } else {
                    if (store.getUnopenedCount() > 0 && currentItem.getStatus() == 1) {
                        store.unblockExemple();
                    }
                    showCorrectAnswerDialog();
                }
            } else {
                // The star > 0 check keeps this path from taking the star count below zero.
                if (currentItem.getStar() > 0 && currentItem.getStatus() == 1) {
                    store.decrementStar(currentItem.getId());
                }
                showWrongGuessDialog();
            }
            if (currentItem.getStatus() == 1) {
                store.addHistory(currentItem.getId(), currentItem.getStar(), currentItem.getNum());
            }
        }
    }

    /**
     * Returning true consumes the touch on the parent view; a failure to hide the keyboard is only
     * logged.
     */
    private boolean hideKeyboardOnTouch(View v, MotionEvent event) {
        try {
            if (getCurrentFocus() != null)
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Without a network connection the dialog just closes and no ad screen opens.
     */
    private void onWatchAdConfirmed(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (AppUtils.isNetworkConnected(this))
            AdActivity.start(this);
    }


    private static void dismissDialogListener(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Each appender keeps the text already typed and moves the cursor to the end through
     * setInputText.
     */
    private void appendHintOne(View view) {
        setInputText(this.answerInput.getText().toString() + getString(R.string.item_name_1));
    }

    private void appendHintTwo(View view) {
        setInputText(this.answerInput.getText().toString() + getString(R.string.item_name_3));
    }

    private void appendHintThree(View view) {
        setInputText(this.answerInput.getText().toString() + getString(R.string.item_name_4));
    }

    private void appendHintFour(View view) {
        setInputText(this.answerInput.getText().toString() + getString(R.string.item_name_2));
    }

    private void appendHintFive(View view) {
        setInputText(this.answerInput.getText().toString() + getString(R.string.item_name_5));
    }

    private void appendHintSix(View view) {
        setInputText(this.answerInput.getText().toString() + getString(R.string.item_name_6));
    }


    /**
     * The hint shop's bt_cancel button charges five points, refreshes the score label, and then
     * shows the puzzle's hint through showResultDialog(false).
     */
    private void deductFivePoints(Dialog dialog, View view) {
        store.addScore(-5);
        refreshScore();
        dialog.dismiss();
        showAdIfReady();
        showResultDialog(false);
    }

    /**
     * Charges unlockCost, so a score of 130 drops to 30, then reveals the answer through
     * showResultDialog(true).
     */
    private void deductUnlockCost(Dialog dialog, View view) {
        store.addScore(-unlockCost);
        refreshScore();
        dialog.dismiss();
        showAdIfReady();
        showResultDialog(true);
    }

    /**
     * Asks the controller which puzzle follows the current id, loads it, and clears focus from the
     * answer field.
     */
    private void goToNextItem(Dialog dialog, View view) {
        int currentId = currentItem.getId();
        showItem(store.getNextId(currentId));
        answerInput.clearFocus();
        dialog.dismiss();
    }

    private void dismissAndExitOnly(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Re-reads the puzzle from the controller, so stars or status changed by earlier calls appear
     * on screen. The title is the label, the number and a colon, then a blank line and the puzzle
     * text; number 7 gives "<label> 7:" above the text.
     */
    private void showItem(int id) {
        currentItem = QuizController.create(this).getExemple(id);
        String formattedTitle = String.format(Locale.getDefault(), "%s %d:\n \n%s", getString(R.string.item_label), currentItem.getNum(), currentItem.getText());
        puzzleText.setText(formattedTitle);
        hintText.setText(String.format("%s: %s", getString(R.string.hint_label), currentItem.getHint()));
        // Clears any earlier answer so a new or reloaded puzzle starts empty.
        answerInput.setText("");
        ratingBar.setRating(currentItem.getStar());
        scoreText.setText(String.valueOf(QuizController.create(this).getScore()));
    }

    private void setInputText(String text) {
        this.answerInput.setText(text);
        // Places the cursor after the last character so the next key press appends.
        this.answerInput.setSelection(this.answerInput.getText().length());
    }

    private void dismissAndFinish(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Retry button after a wrong guess: it reloads the same id, which also refreshes the star
     * rating after the star deduction.
     */
    private void resetAndLoadItem(Dialog dialog, View view) {
        showItem(currentItem.getId());
        dialog.dismiss();
        answerInput.clearFocus();
        answerInput.setText("");
    }

    private void dismissAndExit(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void showAdIfReady() {
        if (App.getInstance().adManager.i())
            App.getInstance().adManager.d(this, null);
    }

    private void initAds() {
        App.getInstance().adManager.f();
        ((CASBannerView) findViewById(R.id.casBanner)).setManager(App.getInstance().adManager);
    }

    /**
     * Converts pixels to whole scale-independent pixels; for example, 42 px at a scaled density of
     * 2.625 gives 16 sp.
     */
    public int pxToSp(float px) {
        return Math.round(px / this.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_items, menu);
        // The key row follows the layout by default and is hidden only when the stored preference
        // is false.
        boolean showKeys = App.getInstance().getBoolean("tjk_keys_pref", true);
        if (showKeys) {
            menu.findItem(R.id.menu_show_keys).setChecked(true);
        } else {
            keysLayout.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_item_reduce_size: {
                // Shrinks in 2 sp steps and stops once the size is 10 sp or less, so 12 becomes 10
                // and 10 stays.
                float textSize = this.pxToSp(this.puzzleText.getTextSize());
                if (textSize > 10.0f) {
                    this.puzzleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 2.0f);
                }
                break;
            }
            case R.id.menu_item_increase_size: {
                float textSize = this.pxToSp(this.puzzleText.getTextSize());
                // Grows in 2 sp steps only while the size is 26 sp or less, so 26 becomes 28 and
                // 28 stays.
                if (textSize <= 26.0f) {
                    this.puzzleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2.0f);
                }
                break;
            }
            case R.id.menu_item_share: {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Shares the puzzle's displayed text, with the download label appended after a
                // blank line.
                sendIntent.putExtra(Intent.EXTRA_TEXT, this.puzzleText.getText() + "\n\n" + this.getString(R.string.download_label));
                this.startActivity(Intent.createChooser(sendIntent, this.getString(R.string.share_label)));
                break;
            }

            case R.id.menu_hint: {
                // Five points is the cheapest hint-shop purchase, so below that the player is
                // offered an ad screen instead.
                if (store.getScore() >= 5) {
                    showHintShopDialog();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.msg_not_enough_point);
                    builder.setPositiveButton(R.string.btn_next,
                            (dialogInterface, i) -> onWatchAdConfirmed(dialogInterface, i));
                    builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dismissDialogListener(dialogInterface, i));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
            }
            case R.id.menu_show_keys: {
                // Flips the stored preference, the key row's visibility and the menu check mark
                // together so they stay in step.
                if (!menuItem.isChecked()) {
                    App.getInstance().putBoolean("tjk_keys_pref", true);
                    keysLayout.setVisibility(View.VISIBLE);
                    menuItem.setChecked(true);
                } else {
                    App.getInstance().putBoolean("tjk_keys_pref", false);
                    keysLayout.setVisibility(View.GONE);
                    menuItem.setChecked(false);
                }
                break;
            }
            default:
                break;
        }
        // Every branch falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shown when no puzzles are left; its only button closes the screen.
     */
    public void showGameOverDialog() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);


        dialog.setContentView(R.layout.popup_game_over);


        dialog.findViewById(R.id.bt_positive).setOnClickListener((view) -> dismissAndFinish(dialog, view));


        (dialog.getWindow().getAttributes()).windowAnimations = R.style.DialogAnim;
        dialog.show();
    }

    /**
     * Wrong-guess dialog: the positive button retries the same puzzle, and the negative one leaves
     * the screen.
     */
    public void showWrongGuessDialog() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);


        dialog.setContentView(R.layout.popup_wrong_guess);


        dialog.findViewById(R.id.bt_positive).setOnClickListener((view) -> resetAndLoadItem(dialog, view));


        dialog.findViewById(R.id.bt_negative).setOnClickListener((view) -> dismissAndExit(dialog, view));

        (dialog.getWindow().getAttributes()).windowAnimations = R.style.DialogAnim;
        dialog.show();
    }

    /**
     * When purchased is true the answer appears under the purchased label; otherwise only the
     * puzzle's hint is shown.
     */
    public void showResultDialog(boolean purchased) {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.popup_result, null);
        dialog.setContentView(view);


        TextView hintView = dialog.findViewById(R.id.tv_hint_desc);
        if (purchased) {
            String combinedText = getString(R.string.msg_hint_purchased_label) + "\n" + currentItem.getAnswer();
            hintView.setText(combinedText);
        } else {
            hintView.setText(currentItem.getHint());
        }


        dialog.findViewById(R.id.bt_close).setOnClickListener((v) -> dismissDialog(dialog, v));


        (dialog.getWindow().getAttributes())
                .windowAnimations = R.style.DialogAnim;
        dialog.show();
    }
}
