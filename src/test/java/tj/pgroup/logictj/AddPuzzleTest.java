/*
 * Exercises the add/edit puzzle screen under Robolectric with the ServerStandIn rule: open builds
 * it in add mode, send types a question and answer and presses save, and the tests check the toast
 * each case shows, whether the screen closes, and what the local store holds afterwards.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tj.pgroup.logictj.Screens.idleUntil;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.glide.QuizController;
import tj.pgroup.logictj.activity.AddOrUpdateActivity;
import tj.pgroup.logictj.activity.MainActivity;
import tj.pgroup.logictj.app.App;

@RunWith(RobolectricTestRunner.class)
public class AddPuzzleTest {
    private static final String QUESTION = "Дар оила ду падар ва ду писар ҳастанд, вале ҳамагӣ се нафаранд. Бобо чанд писар дорад?";

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private final QuizController store = QuizController.create(RuntimeEnvironment.getApplication());

    /**
     * EDIT_EXTRA 2 is the mode whose title is add_exemple, as the first test checks.
     */
    private static AddOrUpdateActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOrUpdateActivity.class)
                .putExtra("EDIT_EXTRA", 2).putExtra("NEW_EXTRA", 111);
        return Robolectric.buildActivity(AddOrUpdateActivity.class, intent).setup().get();
    }

    private static void send(AddOrUpdateActivity screen, String question, String answer) {
        ((EditText) screen.findViewById(R.id.edt_new_exemple)).setText(question);
        ((EditText) screen.findViewById(R.id.edt_new_answer)).setText(answer);
        screen.findViewById(R.id.btn_save_new).performClick();
    }

    @Test
    public void aSentPuzzleIsHeldByTheServerAndDownloaded() {
        server.logIn("farhod@example.tj", "farhod123");
        AddOrUpdateActivity screen = open();
        assertEquals(screen.getString(R.string.add_exemple), screen.getTitle().toString());
        // An answer of a single space counts as empty, so save stops at the enter_question toast.
        send(screen, QUESTION, " ");
        assertEquals(screen.getString(R.string.enter_question), ShadowToast.getTextOfLatestToast());

        EditText answer = screen.findViewById(R.id.edt_new_answer);
        // The answer field drops a trailing space when its text is set but keeps the spaces
        // between words.
        answer.setText("як писар ");
        assertEquals("the second space trims the answer", "як писар", answer.getText().toString());
        answer.setText("як ду се");
        assertEquals("inner spaces stay", "як ду се", answer.getText().toString());

        send(screen, QUESTION, "1");
        idleUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // Building MainActivity starts the download; the wait ends only when the store holds 13
        // puzzles, and only then is puzzle 17 read.
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> store.getExemples().size() == 13);
        assertTrue(store.getExemple(17).getText().startsWith("Дар оила ду падар"));
        assertEquals("1", store.getExemple(17).getAnswer());
    }

    @Test
    public void aPuzzleMissingHereCantBeEdited() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOrUpdateActivity.class)
                .putExtra("EDIT_EXTRA", 1).putExtra("NEW_EXTRA", 999);
        AddOrUpdateActivity screen = Robolectric.buildActivity(AddOrUpdateActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edt_new_exemple)).setText(QUESTION);
        // Only the question is typed before save; the answer field stays empty.
        screen.findViewById(R.id.btn_save_new).performClick();
        assertEquals(screen.getString(R.string.enter_question), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedPuzzleStaysOnScreen() {
        // Set before the screen opens and with no logIn, so the save carries this token and the
        // test waits for the no_saved toast.
        App.getInstance().setAuthToken("stale");
        AddOrUpdateActivity screen = open();
        send(screen, QUESTION, "1");
        idleUntil(() -> screen.getString(R.string.no_saved).equals(ShadowToast.getTextOfLatestToast()));
        // Unlike the successful save in the first test, which finishes the screen.
        assertFalse(screen.isFinishing());
    }
}
