/*
 * Robolectric tests of the puzzle screen. Each test opens GameActivity for a puzzle number passed
 * as the "id" extra. It then drives the screen by typing into the answer field, tapping check and
 * the dialog buttons, or picking toolbar menu items, and checks the views and the QuizController
 * store. One test covers how DatabaseHelper answers failed queries and a missing file. Others
 * cover the text size bounds, sharing and the hint shop.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tj.pgroup.logictj.Screens.dialog;
import static tj.pgroup.logictj.Screens.pickMenu;
import static tj.pgroup.logictj.Screens.tapAlertButton;
import static tj.pgroup.logictj.Screens.tapInDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.glide.DatabaseHelper;
import app.glide.QuizController;
import tj.pgroup.logictj.activity.AdActivity;
import tj.pgroup.logictj.activity.GameActivity;
import tj.pgroup.logictj.app.App;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private final QuizController store = QuizController.create(RuntimeEnvironment.getApplication());

    private static GameActivity open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("id", id);
        // Runs setup and makes the activity visible, so its dialogs and toolbar menu can be used.
        return Robolectric.buildActivity(GameActivity.class, intent).setup().visible().get();
    }

    private static void answer(GameActivity game, String text) {
        ((EditText) game.findViewById(R.id.et_name)).setText(text);
        game.findViewById(R.id.bt_check).performClick();
    }

    private static String text(GameActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static String dialogButton(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void aFailedQueryOrAMissingStoreGivesNoRows() {
        // The bundled database holds 12 puzzle rows; a query on a table that does not exist gives
        // null, not an empty array.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "logic_tj_v5.db", false);
        assertEquals(12, helper.queryRows("select id from exemples").length);
        assertNull(helper.queryRows("select id from nowhere"));

        DatabaseHelper missing = new DatabaseHelper(RuntimeEnvironment.getApplication(), "missing.db", false);
        // A database file that is missing also gives null for any query.
        assertNull(missing.queryRows("select 1"));
    }

    @Test
    public void rightAnswerPaysStarsOnceSolvesAndUnlocksTheNext() {
        GameActivity game = open(1);
        assertTrue(text(game, R.id.tv_puzzle).startsWith("Савол 1:\n \nПадари Ҳасан панҷ писар дорад"));
        assertEquals("Ёрӣ: Ҷавоб — номи одам аст", text(game, R.id.tv_title));
        assertEquals(5f, ((RatingBar) game.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals("Реклама", text(game, R.id.casBanner));

        // Surrounding spaces and upper case still count as the right answer.
        answer(game, "  ҲАСАН ");
        assertEquals(5, store.getScore());
        assertEquals("5", text(game, R.id.tv_score));
        assertEquals(2, store.getExemple(1).getStatus());
        assertEquals(1, store.getExemple(6).getStatus());
        assertEquals(5, store.getOpenCount());
        assertEquals(1, store.getHistory().size());
        assertEquals("Саволи навбатӣ", dialogButton(R.id.bt_positive));
        assertEquals(R.style.DialogAnim, dialog().getWindow().getAttributes().windowAnimations);
        tapInDialog(R.id.bt_positive);
        assertTrue(text(game, R.id.tv_puzzle).startsWith("Савол 2:"));

        // Answering the solved puzzle again, on a new screen, pays nothing and opens no further
        // puzzles.
        answer(open(1), "ҳасан");
        assertEquals(5, store.getScore());
        assertEquals(5, store.getOpenCount());
    }

    @Test
    public void nextPuzzleIsTheFollowingOpenOneElseTheFirstOpen() {
        // With puzzle 3 already solved, the screen after puzzle 2 is expected to be puzzle 1, the
        // first open one.
        store.markSolved(3);
        GameActivity game = open(2);
        answer(game, "32");
        tapInDialog(R.id.bt_positive);
        assertTrue(text(game, R.id.tv_puzzle).startsWith("Савол 1:"));
    }

    @Test
    public void wrongAnswerTakesAStarButNeverBelowZero() {
        GameActivity game = open(1);
        // Starting from 5 stars, five wrong answers reach 0 and the sixth must not push the count
        // below zero.
        for (int i = 0; i < 6; i++) {
            answer(game, "Даврон");
            assertEquals("Боз кӯшиш", dialogButton(R.id.bt_positive));
            tapInDialog(R.id.bt_positive);
        }
        assertEquals(0, store.getExemple(1).getStar());
        assertEquals(0f, ((RatingBar) game.findViewById(R.id.ratingBar)).getRating(), 0f);
        // Solving at 0 stars pays nothing; the history records 7 attempts, the six wrong ones plus
        // this one.
        answer(game, "Ҳасан");
        assertEquals(0, store.getScore());
        assertEquals(7, store.getHistory().get(0).getAttempt());

        answer(game, "Даврон");
        // The negative button of the retry dialog closes the game screen.
        tapInDialog(R.id.bt_negative);
        assertTrue(game.isFinishing());
    }

    @Test
    public void solvingTheLastPuzzleEndsTheGame() {
        // Solves puzzles 1 to 11 and reopens 12, so the last puzzle is the one left to solve.
        for (int id = 1; id <= 11; id++) store.markSolved(id);
        store.reopenExemple(12);
        GameActivity game = open(12);
        answer(game, "0");
        assertEquals("Хуб", dialogButton(R.id.bt_positive));
        tapInDialog(R.id.bt_positive);
        assertTrue(game.isFinishing());
    }

    @Test
    public void letterKeysTypeAndTheirToggleIsRemembered() {
        GameActivity game = open(1);
        game.findViewById(R.id.bt_world_hint2).performClick();
        game.findViewById(R.id.bt_world_hint5).performClick();
        // Each letter key appends its letter to the answer field.
        assertEquals("ҳғ", text(game, R.id.et_name));

        pickMenu(game, R.id.toolbar, R.id.menu_show_keys);
        assertEquals(View.GONE, game.findViewById(R.id.keys_layout).getVisibility());
        // A new screen starts with the keys still hidden, and picking the hint item does not show
        // them.
        GameActivity next = open(2);
        pickMenu(next, R.id.toolbar, R.id.menu_hint);
        assertEquals(View.GONE, next.findViewById(R.id.keys_layout).getVisibility());
        pickMenu(next, R.id.toolbar, R.id.menu_show_keys);
        assertEquals(View.VISIBLE, next.findViewById(R.id.keys_layout).getVisibility());
    }

    @Test
    public void textSizeGrowsAndShrinksWithinItsBounds() {
        GameActivity game = open(1);
        TextView puzzle = game.findViewById(R.id.tv_puzzle);
        pickMenu(game, R.id.toolbar, R.id.menu_item_increase_size);
        // One step up gives 20 sp; ten more steps stop at 28 sp, and twenty steps down stop at 10
        // sp.
        assertEquals(20f, sp(puzzle), 0.01f);
        for (int i = 0; i < 10; i++) pickMenu(game, R.id.toolbar, R.id.menu_item_increase_size);
        assertEquals(28f, sp(puzzle), 0.01f);
        for (int i = 0; i < 20; i++) pickMenu(game, R.id.toolbar, R.id.menu_item_reduce_size);
        assertEquals(10f, sp(puzzle), 0.01f);
    }

    private static float sp(TextView view) {
        // Converts pixels back to sp by dividing by the pixel size of 1 sp on this display.
        return view.getTextSize() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, view.getResources().getDisplayMetrics());
    }

    @Test
    public void shareSendsThePuzzleText() {
        GameActivity game = open(1);
        pickMenu(game, R.id.toolbar, R.id.menu_item_share);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Падари Ҳасан"));
    }

    @Test
    public void hintShopSellsTheAnswerForAHundredAndTheHintForFive() {
        // 120 points pay 100 for the answer, leaving 20, and then 5 for the hint, leaving 15.
        store.updateScore(120);
        GameActivity game = open(1);
        assertTrue(App.getInstance().adManager.i());
        pickMenu(game, R.id.toolbar, R.id.menu_hint);
        tapInDialog(R.id.bt_ok);
        assertEquals(20, store.getScore());
        assertEquals("Ҷавоб:\nҲасан", ((TextView) dialog().findViewById(R.id.tv_hint_desc)).getText().toString());
        assertFalse("the interstitial was shown", App.getInstance().adManager.i());
        tapInDialog(R.id.bt_close);

        pickMenu(game, R.id.toolbar, R.id.menu_hint);
        // With 20 points left, below the answer's price of 100, its button is disabled.
        assertFalse(dialog().findViewById(R.id.bt_ok).isEnabled());
        tapInDialog(R.id.bt_cancel);
        assertEquals(15, store.getScore());
        assertEquals("Ҷавоб — номи одам аст", ((TextView) dialog().findViewById(R.id.tv_hint_desc)).getText().toString());
    }

    @Test
    public void underFivePointsTheHintOffersEarningPoints() {
        // With no points, the hint item brings up an alert whose positive button must start
        // AdActivity.
        GameActivity game = open(1);
        pickMenu(game, R.id.toolbar, R.id.menu_hint);
        tapAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AdActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }
}
