/*
 * Exercises the rating screen against the local quiz server that the ServerStandIn rule starts for
 * each test. It covers the leaderboard rows and their highlight, pull to refresh, the tab of the
 * user's solved puzzles, uploading unsent history, and the offline case. Tests that need an
 * account call server.logIn first, which returns once the token has changed. openRating then
 * builds the activity and waits for the given number of rows.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tj.pgroup.logictj.Screens.dialog;
import static tj.pgroup.logictj.Screens.idleFor;
import static tj.pgroup.logictj.Screens.idleUntil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import app.glide.QuizController;
import tj.pgroup.logictj.activity.RatingActivity;
import tj.pgroup.logictj.app.App;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RatingTest {
    /**
     * The rule starts the server before each test and stops it after, and it records which API
     * methods were requested.
     */
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private final QuizController store = QuizController.create(RuntimeEnvironment.getApplication());
    private RatingActivity rating;
    private RecyclerView list;

    // pull to refresh ends in a view animation, which runs only where frames are drawn
    @Before
    public void drawFrames() {
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawingFrames() {
        // Turning both switches off again keeps real animations and draw traversals from leaking
        // into the next test.
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
    }

    private void openRating(int rows) {
        rating = Robolectric.buildActivity(RatingActivity.class).setup().visible().get();
        list = rating.findViewById(R.id.rating_list);
        // The adapter is null until the list is attached, so the first check guards the count.
        // rows - 1 is the last row; waiting for its holder makes text() and background() usable on
        // every row.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && list.findViewHolderForAdapterPosition(rows - 1) != null);
    }

    private String text(int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private int background(int row) {
        // Returns the resource id that the user_info background drawable was created from, which
        // tells a highlighted row from a plain one.
        return shadowOf(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.user_info).getBackground()).getCreatedFromResId();
    }

    @Test
    public void leaderboardMarksTheUsersRowAndRefreshesOnPull() {
        server.logIn("farhod@example.tj", "farhod123");
        // After login the score syncs from the server; 5 is the value the server's data gives this
        // account.
        idleUntil(() -> store.getScore() == 5);
        openRating(2);
        assertEquals("Нигина Раҳимова", text(0, R.id.user_fullname));
        assertEquals("Фарҳод Саидов", text(1, R.id.user_fullname));
        assertEquals("5", text(1, R.id.user_score));
        // Row 1 is the logged-in user's own row and carries bg_user_info_true, while the other row
        // carries bg_user_info_balace.
        assertEquals(R.drawable.bg_user_info_true, background(1));
        assertEquals(R.drawable.bg_user_info_balace, background(0));

        // Raising the local score to 50 and refreshing moves the user's row from second place to
        // first, with order 1 and score 50.
        store.updateScore(50);
        // The refresh starts only because @Before made frames and animations real.
        Screens.pullDown(rating.findViewById(R.id.refresh_layout));
        // The holder at position 0 can be null while the list rebinds, so the check comes before
        // reading its text.
        idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null && text(0, R.id.user_fullname).equals("Фарҳод Саидов"));
        assertEquals("1", text(0, R.id.user_order));
        assertEquals("50", text(0, R.id.user_score));
    }

    @Test
    public void myTabListsTheSolvedPuzzles() {
        // No login happens here, yet the leaderboard still loads its two rows.
        openRating(2);
        rating.findViewById(R.id.b_my).performClick();
        idleUntil(() -> rating.findViewById(R.id.empty_message).getVisibility() == View.VISIBLE);
        assertEquals(rating.getString(R.string.empty), ((TextView) rating.findViewById(R.id.empty_message)).getText().toString());

        store.markSolved(4);
        // The same history entry is added twice, and the row below counts two attempts.
        store.addHistory(4, 2, 4);
        store.addHistory(4, 2, 4);
        // Switching to the other tab and back reloads the my tab. Waiting for 2 rows first makes
        // sure the first switch has finished.
        rating.findViewById(R.id.b_all_users).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        rating.findViewById(R.id.b_my).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("4", text(0, R.id.quiz_title));
        assertEquals("Кӯшишҳо: 2", text(0, R.id.quiz_completed_count));
        RatingBar stars = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.quiz_rate);
        // A delta of 0 demands exactly two stars.
        assertEquals(2f, stars.getRating(), 0f);
        assertEquals(View.GONE, rating.findViewById(R.id.empty_message).getVisibility());
    }

    @Test
    public void unsentHistoryIsMarkedSentOnlyWhenTheServerTakesIt() {
        server.logIn("farhod@example.tj", "farhod123");
        // Logging in leaves two history entries pending.
        idleUntil(() -> store.getPendingHistory().size() == 2);
        String token = App.getInstance().getAuthToken();

        // With a stale token the server refuses AddHistory. idleFor then gives any reply time to
        // be handled, and both entries must stay pending.
        App.getInstance().setAuthToken("stale");
        openRating(2);
        idleUntil(() -> server.requests().contains("AddHistory"));
        idleFor(500);
        assertEquals(2, store.getPendingHistory().size());

        // With the real token restored, a fresh screen sends the history again and the pending
        // list empties.
        App.getInstance().setAuthToken(token);
        openRating(2);
        idleUntil(() -> store.getPendingHistory().isEmpty());
    }

    @Test
    public void offlineTheScreenSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
        assertEquals(rating.getString(R.string.newtwork_not_found), ((TextView) rating.findViewById(R.id.empty_message)).getText().toString());
        assertEquals(rating.getString(R.string.connection_warn),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Offline, the screen sends no request at all, though the server is running.
        assertEquals(0, server.requests().size());
    }
}
