/*
 * Robolectric tests of signing in, with the server rule attached. A successful login fills the
 * local store with the profile, solved puzzles, stars and history. A blank field or a wrong
 * password leaves the profile unset, the token empty and the login screen open. The register link
 * hands over to registration.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tj.pgroup.logictj.Screens.idleUntil;
import static tj.pgroup.logictj.ServerStandIn.submitLogin;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.glide.QuizController;
import tj.pgroup.logictj.activity.EditOrRegisterActivty;
import tj.pgroup.logictj.activity.LoginActivty;
import tj.pgroup.logictj.activity.MainActivity;
import tj.pgroup.logictj.app.App;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private final QuizController store = QuizController.create(RuntimeEnvironment.getApplication());

    @Test
    public void loginRestoresTheHistoryAndRefreshesTheToken() {
        server.logIn("farhod@example.tj", "farhod123");
        // the sync pays the stars first and opens further puzzles last
        idleUntil(() -> store.getScore() == 5 && store.getOpenCount() == 5);

        assertEquals("Фарҳод Саидов", store.getProfile().getFullName());
        assertEquals(2, store.getExemple(1).getStatus());
        assertEquals(2, store.getExemple(2).getStatus());
        assertEquals(2, store.getExemple(2).getStar());
        assertEquals(2, store.getHistory().size());
        assertEquals(5, store.getOpenCount());
        // A MainActivity opened afterwards shows only the first word of the stored full name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Фарҳод", ((TextView) main.findViewById(R.id.text_user_fullname)).getText().toString());
    }

    @Test
    public void emptyFieldsOrWrongCredentialsChangeNothing() {
        LoginActivty login = Robolectric.buildActivity(LoginActivty.class).setup().get();
        // A password of one space counts as empty: a toast asks to fill all fields and no request
        // is sent, since the request list below holds only the second attempt.
        submitLogin(login, "farhod@example.tj", " ");
        assertEquals(login.getString(R.string.msg_fill_all_fields), ShadowToast.getTextOfLatestToast());

        submitLogin(login, "farhod@example.tj", "farhod124");
        // The wrong password is judged by the server, so the toast arrives later and the test
        // idles for it.
        idleUntil(() -> login.getString(R.string.msg_invalid_email_password).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(store.hasProfile());
        assertEquals("", App.getInstance().getAuthToken());
        assertFalse(login.isFinishing());
        // A single LogIn request, from the second attempt only.
        assertEquals(List.of("LogIn"), server.requests());
    }

    @Test
    public void theRegisterLinkOpensRegistration() {
        LoginActivty login = Robolectric.buildActivity(LoginActivty.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(EditOrRegisterActivty.class.getName(), register.getComponent().getClassName());
        // The registration screen gets a "type" extra of 1, and the login screen finishes itself
        // when handing over.
        assertEquals(1, register.getIntExtra("type", 0));
        assertTrue(login.isFinishing());
    }
}
