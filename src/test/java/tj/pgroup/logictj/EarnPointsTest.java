/*
 * Robolectric tests of the points-for-ads screen with the server rule attached. Each test opens
 * AdActivity, shows the ad and taps it, then checks the shown score, the score kept by
 * QuizController, the button state and the countdown text, both logged out and logged in.
 */
package tj.pgroup.logictj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tj.pgroup.logictj.Screens.dialog;
import static tj.pgroup.logictj.Screens.idleUntil;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.glide.QuizController;
import tj.pgroup.logictj.activity.AdActivity;
import tj.pgroup.logictj.app.App;

@RunWith(RobolectricTestRunner.class)
public class EarnPointsTest {
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /**
     * Reads the same local store the app writes, so the tests see the points the screen paid.
     */
    private final QuizController store = QuizController.create(RuntimeEnvironment.getApplication());
    private AdActivity screen;

    private void open() {
        screen = Robolectric.buildActivity(AdActivity.class).setup().get();
        // The top text being filled marks that the screen has finished loading.
        idleUntil(() -> ((TextView) screen.findViewById(R.id.tv_ad_top)).length() > 0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Shows the ad and taps it: the stand-in's placeholder is the first view of its screen. */
    private void watchAndClickTheAd() {
        screen.findViewById(R.id.show_ad_btn).performClick();
        ViewGroup ad = (ViewGroup) dialog().findViewById(android.R.id.content);
        ((ViewGroup) ad.getChildAt(0)).getChildAt(0).performClick();
    }

    @Test
    public void clickingTheAdPaysTenThenTheCountdownRunsOut() {
        open();
        assertEquals("Ҳар 1 соат рекламаро тамошо карда, 10 хол гиред.", text(R.id.tv_ad_top));
        assertEquals("Холҳои шумо: 0", text(R.id.tv_ad_star));
        assertTrue(screen.showAdButton.isEnabled());

        watchAndClickTheAd();
        // Runs the work the click posted before the score is read.
        ShadowLooper.idleMainLooper();
        assertEquals(10, store.getScore());
        assertEquals("Холҳои шумо: 10", text(R.id.tv_ad_star));
        assertFalse(screen.showAdButton.isEnabled());
        assertEquals("Рекламаи навбатӣ баъд аз 1 соату, 0 дақиқаву, 0 сония", text(R.id.tv_ad_bottom));
        // While logged out the reward stays local: no SeeAds request reaches the server.
        assertFalse(server.requests().contains("SeeAds"));

        // 3601 s is one hour and one second, just past the one-hour countdown shown above.
        ShadowLooper.idleMainLooper(3601, TimeUnit.SECONDS);
        assertTrue(screen.showAdButton.isEnabled());
        assertEquals("Рекламаро кушоед ва ба он пахш кунед, то 10 хол гиред.", text(R.id.tv_ad_bottom));
    }

    @Test
    public void theCountdownGoesOnFromTheKeptTime() {
        // Keeps a last view ten minutes ago, in seconds. The expected text allows 50 min 0 s or 49
        // min 5x s, because a second may pass before the screen reads the clock.
        App.getInstance().putLong("ad_pref", System.currentTimeMillis() / 1000 - 600);
        open();
        assertFalse(screen.showAdButton.isEnabled());
        assertTrue(text(R.id.tv_ad_bottom), text(R.id.tv_ad_bottom).matches("Рекламаи навбатӣ баъд аз (50 дақиқаву, 0|49 дақиқаву, 5\\d) сония"));
    }

    @Test
    public void loggedInTheServerPaysAndItsScoreBecomesTheLocalOne() {
        server.logIn("nigina@example.tj", "nigina123");
        open();
        // Once logged in, the server's score of 42 is shown and also kept locally in place of the
        // local score.
        assertEquals("Холҳои шумо: 42", text(R.id.tv_ad_star));
        assertEquals(42, store.getScore());
        watchAndClickTheAd();
        // The paid score comes back from the server asynchronously, so the test idles until the
        // text shows 42 + 10.
        idleUntil(() -> text(R.id.tv_ad_star).equals("Холҳои шумо: 52"));
        assertEquals(52, store.getScore());
        // Exactly one SeeAds request, so the reward is reported only once.
        assertEquals(1, Collections.frequency(server.requests(), "SeeAds"));
        assertFalse(screen.showAdButton.isEnabled());
        assertTrue(text(R.id.tv_ad_bottom).startsWith("Рекламаи навбатӣ баъд аз"));
    }
}
