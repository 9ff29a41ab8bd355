/*
 * Robolectric test, with the server rule attached, that opening the main menu downloads puzzles
 * newer than the profile's last update into the local store, and that the list screen then shows
 * them.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tj.pgroup.logictj.Screens.idleUntil;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.glide.AppUtils;
import app.glide.QuizController;
import app.model.Exemple;
import tj.pgroup.logictj.activity.ListActivity;
import tj.pgroup.logictj.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PuzzleDownloadTest {
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private final QuizController store = QuizController.create(RuntimeEnvironment.getApplication());

    @Test
    public void theMainMenuDownloadsPuzzlesAddedSinceTheLastUpdate() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The download runs in the background, so the test idles until the store holds 16 puzzles,
        // four more than the bundled 12.
        idleUntil(() -> store.getExemples().size() == 16);
        // The open count stays 5, so the downloaded puzzles arrive closed, with status 0 and
        // marked new.
        assertEquals(5, store.getOpenCount());
        Exemple added = store.getExemple(15);
        assertEquals(15, added.getNum());
        assertEquals(0, added.getStatus());
        assertTrue(added.isNew());
        assertTrue(added.getText().startsWith("Модари Зарина се духтар дорад"));
        assertEquals("Зарина", added.getAnswer());
        // The profile's update date is set to today's date once the download has finished.
        assertEquals(AppUtils.getCurrentDate(), store.getProfile().getDateUpdate());

        RecyclerView grid = Robolectric.buildActivity(ListActivity.class).setup().visible().get().findViewById(R.id.rv_items);
        // The grid shows 17 items for 16 puzzles, so its adapter holds one item besides the
        // puzzles.
        idleUntil(() -> grid.getAdapter().getItemCount() == 17);
    }
}
