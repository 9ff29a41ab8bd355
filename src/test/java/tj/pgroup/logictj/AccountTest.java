/*
 * Drives the registration and profile screens under Robolectric with the ServerStandIn rule, whose
 * requests() list shows what was sent. form builds the register/edit activity with a type extra,
 * fill types name, surname, login, password and repeat in that order and presses register, and the
 * tests check field errors, toasts, the local store and the auth token kept in App.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tj.pgroup.logictj.Screens.idleFor;
import static tj.pgroup.logictj.Screens.idleUntil;
import static tj.pgroup.logictj.Screens.pickMenu;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.glide.QuizController;
import tj.pgroup.logictj.activity.EditOrRegisterActivty;
import tj.pgroup.logictj.activity.ProfileActivty;
import tj.pgroup.logictj.app.App;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private final QuizController store = QuizController.create(RuntimeEnvironment.getApplication());

    /**
     * Type 1 opens the form for a new account; the edit path below arrives with type 2.
     */
    private static EditOrRegisterActivty form(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditOrRegisterActivty.class).putExtra("type", type);
        return Robolectric.buildActivity(EditOrRegisterActivty.class, intent).setup().get();
    }

    private static void fill(EditOrRegisterActivty form, String name, String surname, String login, String password, String repeat) {
        int[] fields = {R.id.edt_name, R.id.edt_surname, R.id.edt_login, R.id.edt_password, R.id.edt_repate_pass};
        String[] values = {name, surname, login, password, repeat};
        for (int i = 0; i < fields.length; i++) ((EditText) form.findViewById(fields[i])).setText(values[i]);
        form.findViewById(R.id.btn_register).performClick();
    }

    private static CharSequence error(EditOrRegisterActivty form, int field) {
        return ((EditText) form.findViewById(field)).getError();
    }

    private static String text(ProfileActivty profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void fieldChecksComeBeforeAnyRequest() {
        EditOrRegisterActivty form = form(1);
        fill(form, "", "Каримов", "karim@example.tj", "pass1", "pass1");
        assertEquals(form.getString(R.string.set_name), error(form, R.id.edt_name).toString());
        // This fill has a valid name, so only the password mismatch can fail, and its error lands
        // on the repeat field.
        fill(form, "Карим", "Каримов", "karim@example.tj", "pass1", "pass2");
        assertEquals(form.getString(R.string.pass_not), error(form, R.id.edt_repate_pass).toString());
        // Idling first means the check below also catches a request queued by either click.
        idleFor(300);
        assertFalse(server.requests().contains("ValidateLogin") || server.requests().contains("Registration"));
        assertFalse(store.hasProfile());
    }

    @Test
    public void registrationRefusesATakenLogin() {
        EditOrRegisterActivty form = form(1);
        fill(form, "Карим", "Каримов", "nigina@example.tj", "pass1", "pass1");
        // The login_isset toast is the sign that the server's refusal has come back, so the checks
        // after it see the final state.
        idleUntil(() -> form.getString(R.string.login_isset).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(store.hasProfile());
        assertFalse(form.isFinishing());
    }

    @Test
    public void registerThenSeeAndEditTheProfile() {
        // Set before registering; the profile screen later shows "Хол: 12", so the stored score is
        // kept when the profile is created.
        store.updateScore(12);
        EditOrRegisterActivty form = form(1);
        fill(form, "Карим", "Каримов", "karim@example.tj", "pass1", "pass1");
        idleUntil(form::isFinishing);
        assertEquals(form.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals("karim@example.tj", store.getProfile().getLogin());
        // The token may be saved after the form finishes, so the test waits for it instead of
        // reading it at once.
        idleUntil(() -> !App.getInstance().getAuthToken().isEmpty());

        ProfileActivty profile = Robolectric.buildActivity(ProfileActivty.class).setup().get();
        // The title shows only the first name, while tv_name shows name and surname.
        assertEquals("Карим", profile.getTitle().toString());
        assertEquals("Ному насаб: Карим Каримов", text(profile, R.id.tv_name));
        // The form has no phone field and a profile's phone starts as "", so the line ends right
        // after the label.
        assertEquals("Телефон: ", text(profile, R.id.tv_phone));
        assertEquals("Почтаи электронӣ: karim@example.tj", text(profile, R.id.tv_email));
        assertEquals("Хол: 12", text(profile, R.id.tv_score));

        pickMenu(profile, R.id.profile_toolbar, R.id.edit);
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(2, edit.getIntExtra("type", 0));
        // Read before the edit form is built so the wait below can tell when the form has replaced
        // it.
        String token = App.getInstance().getAuthToken();
        EditOrRegisterActivty editForm = Robolectric.buildActivity(EditOrRegisterActivty.class, edit).setup().get();
        // the form refreshes the token as it opens; the server honours only the newest one, so the
        // update below goes through only if the refreshed token is the one sent
        idleUntil(() -> !App.getInstance().getAuthToken().equals(token));
        assertEquals("Каримов", ((EditText) editForm.findViewById(R.id.edt_surname)).getText().toString());
        // Keeps the name but changes surname, login and password, so the checks below see the new
        // full name and login in the local store.
        fill(editForm, "Карим", "Раҳимов", "karim.r@example.tj", "pass2", "pass2");
        idleUntil(editForm::isFinishing);
        assertEquals(editForm.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Карим Раҳимов", store.getProfile().getFullName());
        assertEquals("karim.r@example.tj", store.getProfile().getLogin());
    }
}
