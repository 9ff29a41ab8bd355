/*
 * Checks the launch screen. The manifest's launcher is SplashActivity; it shows the version, and
 * after the paused clock advances 1200 ms it starts MainActivity and finishes itself. A splash
 * recreated as if rotated starts the menu only once. A splash that is paused, stopped and
 * destroyed before the delay starts nothing.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tj.pgroup.logictj.activity.MainActivity;
import tj.pgroup.logictj.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashShowsVersionThenOpensMainMenu() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals("Версия 2.5.0", ((TextView) splash.findViewById(R.id.app_version)).getText().toString());
        // Robolectric's paused looper runs delayed posts only when its clock is advanced, so 1200
        // ms must cover the splash delay.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aRotatedSplashOpensTheMenuOnceAndALeftOneNever() {
        Application app = RuntimeEnvironment.getApplication();
        // recreate() destroys the splash and builds a new one, as on rotation.
        Robolectric.buildActivity(SplashActivity.class).setup().recreate();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // The application shadow records starts from any activity. One non-null intent followed by
        // null means exactly one start.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());

        // This splash is left before its delay runs out.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
