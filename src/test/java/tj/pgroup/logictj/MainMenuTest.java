/*
 * Robolectric test that taps each main-menu button in turn and checks which activity it starts. It
 * then builds that activity from the same intent, so a crash during its setup fails the test.
 * Last, the exit button must finish the menu.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tj.pgroup.logictj.activity.AboutActivity;
import tj.pgroup.logictj.activity.AdActivity;
import tj.pgroup.logictj.activity.ListActivity;
import tj.pgroup.logictj.activity.LoginActivty;
import tj.pgroup.logictj.activity.MainActivity;
import tj.pgroup.logictj.activity.RatingActivity;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Parallel arrays: index i pairs a button with the activity it has to start.
        int[] buttons = {R.id.b_listvoprosov, R.id.b_rating, R.id.profile, R.id.about, R.id.tv_show_ad};
        Class<?>[] screens = {ListActivity.class, RatingActivity.class, LoginActivty.class, AboutActivity.class, AdActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own button started.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup();
        }
        main.findViewById(R.id.exit).performClick();
        assertTrue(main.isFinishing());
    }
}
