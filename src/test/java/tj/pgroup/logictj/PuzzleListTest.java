/*
 * Drives the puzzle list screen and checks what its grid of 13 cells shows and which screen or
 * dialog each tap leads to. Each test first writes its state into the shared QuizController store:
 * score, solved puzzles or profile. openList then builds the activity and waits until every cell
 * is bound, so cell, image and startedScreen work only after it. Positions are zero-based and
 * puzzle ids start at 1, so cell 0 opens id 1 and cell 5 is puzzle 6.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tj.pgroup.logictj.Screens.dialog;
import static tj.pgroup.logictj.Screens.idleUntil;
import static tj.pgroup.logictj.Screens.tapAlertButton;
import static tj.pgroup.logictj.Screens.tapCell;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.glide.QuizController;
import tj.pgroup.logictj.activity.AdActivity;
import tj.pgroup.logictj.activity.AddOrUpdateActivity;
import tj.pgroup.logictj.activity.GameActivity;
import tj.pgroup.logictj.activity.ListActivity;
import tj.pgroup.logictj.activity.LoginActivty;

@RunWith(RobolectricTestRunner.class)
public class PuzzleListTest {
    /**
     * The tests write to this store before openList, so the screen comes up showing that state.
     */
    private final QuizController store = QuizController.create(RuntimeEnvironment.getApplication());

    private ListActivity list;
    private RecyclerView grid;

    private void openList() {
        list = Robolectric.buildActivity(ListActivity.class).setup().visible().get();
        grid = list.findViewById(R.id.rv_items);
        // The adapter is filled after setup returns, and findViewHolderForAdapterPosition gives
        // null for a cell not yet laid out. Waiting for both the count and the last holder keeps
        // cell() from throwing on any of positions 0 to 12.
        idleUntil(() -> grid.getAdapter().getItemCount() == 13 && grid.findViewHolderForAdapterPosition(12) != null);
    }

    private View cell(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int image(View cell, int id) {
        ImageView view = cell.findViewById(id);
        // A hidden icon (GONE or INVISIBLE) yields 0, so asserting 0 means no icon is shown.
        // Otherwise this is the resource id the drawable was created from.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
    }

    private String startedScreen() {
        // getNextStartedActivity takes the oldest queued intent off the queue, so each call sees
        // the next start. With nothing started it returns null and this line throws.
        Intent intent = shadowOf(list).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void gridShowsTheStatesAndOpensAnOpenPuzzle() {
        store.updateScore(7);
        store.markSolved(2);
        openList();
        assertEquals("7", ((TextView) list.findViewById(R.id.tv_points)).getText().toString());
        assertEquals("1", ((TextView) cell(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(0, image(cell(0), R.id.iv_locked));
        // Cell 1 is puzzle 2, marked solved above, and shows the orange lock. Cell 5 (puzzle 6)
        // shows the blank drawable, and cell 0 shows no lock icon at all.
        assertEquals(R.drawable.ic_lock_orange, image(cell(1), R.id.iv_locked));
        assertEquals(R.drawable.ic_blank, image(cell(5), R.id.iv_locked));
        assertEquals(View.VISIBLE, cell(3).findViewById(R.id.iv_new).getVisibility());
        assertEquals(View.GONE, cell(0).findViewById(R.id.iv_new).getVisibility());
        // Position 12 is the add cell labelled "+", not a puzzle.
        assertEquals("+", ((TextView) cell(12).findViewById(R.id.tv_name)).getText().toString());

        tapCell(grid, 0);
        Intent game = shadowOf(list).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // The "id" extra carries the 1-based puzzle id; the default 0 would reveal a missing
        // extra.
        assertEquals(1, game.getIntExtra("id", 0));
    }

    @Test
    public void aLockedPuzzleShortOfPointsOffersEarningThem() {
        openList();
        tapCell(grid, 5);
        assertEquals(list.getString(R.string.msg_unlock_puzzle), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming the unlock with the default score leads to a second alert saying the points
        // are short, and confirming that one opens the ad screen.
        tapAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.msg_not_enough_point), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        tapAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AdActivity.class.getName(), startedScreen());
        // Puzzle 6 keeps status 0, so nothing was unlocked on the way.
        assertEquals(0, store.getExemple(6).getStatus());
    }

    @Test
    public void addingAPuzzleNeedsALoginAndTenSolved() {
        openList();
        tapCell(grid, 12);
        // Without a profile the add cell sends the user to log in.
        assertEquals(LoginActivty.class.getName(), startedScreen());

        store.setProfile("Алӣ", "Валиев", "ali@example.tj", "secret", 0, 0);
        tapCell(grid, 12);
        // The snackbar enters the view tree only after the looper runs, so the test waits for its
        // text view to appear.
        idleUntil(() -> list.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(list.getString(R.string.msg_profile_not_loaded),
                ((TextView) list.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        // Solving ids 1 to 10 lifts the block the snackbar showed, and the add cell then opens the
        // editor.
        for (int id = 1; id <= 10; id++) store.markSolved(id);
        tapCell(grid, 12);
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(AddOrUpdateActivity.class.getName(), add.getComponent().getClassName());
        // An EDIT_EXTRA of 0 would mean the extra is absent.
        assertEquals(2, add.getIntExtra("EDIT_EXTRA", 0));
    }
}
