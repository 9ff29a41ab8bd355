/*
 * Checks that unlocking puzzle 9 with points costs 50 points from the local score, and that a
 * logged-in user is also charged on the server through MinusScore. Without a login no MinusScore
 * or GetRating request is sent. unlockTheNinth drives the list: it taps cell 8, confirms the
 * alert, waits for the lock icon to disappear and then checks the stored status.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tj.pgroup.logictj.Screens.idleFor;
import static tj.pgroup.logictj.Screens.idleUntil;
import static tj.pgroup.logictj.Screens.tapAlertButton;
import static tj.pgroup.logictj.Screens.tapCell;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.glide.QuizController;
import tj.pgroup.logictj.activity.ListActivity;

@RunWith(RobolectricTestRunner.class)
public class UnlockForPointsTest {
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private final QuizController store = QuizController.create(RuntimeEnvironment.getApplication());

    /** Unlocks puzzle 9 (cell 8), locked before and after a login, and waits for the list to show it open. */
    private void unlockTheNinth() {
        // Each call builds a fresh ListActivity, which shows the score already set in the store.
        RecyclerView grid = Robolectric.buildActivity(ListActivity.class).setup().visible().get().findViewById(R.id.rv_items);
        tapCell(grid, 8);
        tapAlertButton(DialogInterface.BUTTON_POSITIVE);
        // Waiting for the lock to go GONE shows that the list redrew the cell after the unlock.
        idleUntil(() -> grid.findViewHolderForAdapterPosition(8) != null
                && grid.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.iv_locked).getVisibility() == View.GONE);
        assertEquals(1, store.getExemple(9).getStatus());
    }

    @Test
    public void loggedInTheUnlockIsChargedOnTheServerToo() {
        server.logIn("farhod@example.tj", "farhod123");
        idleUntil(() -> store.getScore() == 5);
        // 60 minus the 50-point charge leaves the 10 asserted below.
        store.updateScore(60);
        unlockTheNinth();
        assertEquals(10, store.getScore());
        idleUntil(() -> server.requests().contains("MinusScore"));
    }

    @Test
    public void withoutALoginTheUnlockIsChargedHereOnly() {
        // 55 minus the same 50-point charge leaves 5.
        store.updateScore(55);
        unlockTheNinth();
        assertEquals(5, store.getScore());
        // Waiting 300 ms gives any background request time to arrive, so the absence checks below
        // are meaningful.
        idleFor(300);
        assertFalse(server.requests().contains("MinusScore"));
        assertTrue(server.requests().stream().noneMatch(method -> method.equals("GetRating")));
    }
}
