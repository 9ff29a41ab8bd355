/*
 * Drives the app from standard input inside a Robolectric test. run sets up the environment and
 * opens the launcher activity, then loops: it reads one action per line, passes it to act, lets
 * time pass with settle and prints the screen with print. The shared state is the stack deque of
 * activity controllers, newest on top. open and follow push onto it, follow also pops finishing
 * activities, and top, act and print read its head. Views are found through all, a depth-first
 * walk of visible views, and find, which matches resource entry names before texts.
 */
package tj.pgroup.logictj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The device's part when the app is started from the README: Robolectric launches the manifest's
 * launcher activity, and each line on standard input is one user action. After each action the
 * screen is printed (activity, title, visible texts with their id names, an open dialog, a toast)
 * and saved as a PNG picture under target/screens.
 *
 * Actions: tap ID|TEXT, type ID TEXT, menu ID|TITLE, swipe ID, back, wait [SECONDS], screen, quit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceConsole {
    /**
     * Activity controllers in launch order, with the head on screen; the input loop in run and the
     * stepping in settle stop as soon as it empties.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * A relative path, so it resolves against the working directory of the run.
     */
    private final File screens = new File("target/screens");
    /**
     * Pictures saved so far; print increments it before use, so file names start at 001.
     */
    private int pictures;
    /**
     * Toast count already reported; print compares ShadowToast.shownToastCount() with it, so a
     * toast is printed only when the count has grown since the last print.
     */
    private int toasts;

    /**
     * Runs the class through JUnitCore rather than calling run directly, so the Robolectric runner
     * sets up the Android environment first; the exit code is 0 only on success, and each
     * failure's trace is printed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DeviceConsole.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // mkdirs returns false when the folder already exists; the result is ignored, and save
        // fails later if the folder could not be made.
        screens.mkdirs();
        // the local store opens a connection per query and leaves the first one to the collector:
        // their stack traces would drown the screen
        dalvik.system.CloseGuard.setEnabled(false);
        // draw frames and run view animations as a device does (pull to refresh ends in one)
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        Application app = RuntimeEnvironment.getApplication();
        // a device has an id; the app sends it with each request
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // getLaunchIntentForPackage resolves the manifest's launcher activity; open needs the
        // intent's component to name a loadable class.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher);
        // Lets startup work post back before the first screen is printed.
        settle(0.6);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // The stack check comes first, so no line is read once the app has closed; end of input
        // also ends the loop.
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed, so an input
            // file can carry its own notes.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits at the first whitespace run only: "type et_name two words" gives action
            // "type" and argument "et_name two words".
            String[] words = line.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                // act returns false only for quit, which ends the loop without settling or
                // printing again.
                if (!act(words[0], arg)) break;
            } catch (RuntimeException e) {
                System.out.println("  ! " + e.getMessage());
            }
            // wait with no argument lets 1.5 s pass and "wait 10" lets 10 s pass; every other
            // action lets 0.6 s pass.
            settle(words[0].equals("wait") ? (arg.isEmpty() ? 1.5 : Double.parseDouble(arg)) : 0.6);
            // settle may have popped the last activity, for example after back on the launcher
            // screen, and print needs a non-empty stack.
            if (stack.isEmpty()) {
                System.out.println("== the app is closed");
                break;
            }
            print();
        }
    }

    /**
     * Runs one action against the decor view of a showing dialog, if there is one, or else of the
     * top activity, so taps and typing reach the dialog first. Returns false only for quit.
     * Unknown actions and bad arguments throw IllegalArgumentException, which run reports.
     */
    private boolean act(String action, String arg) {
        Activity activity = top();
        Dialog dialog = openDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        switch (action) {
            case "tap":
                View view = find(root, arg);
                // Climbs from the matched view to its nearest clickable ancestor, so tapping a
                // label inside a clickable row clicks the row; a parent that is not a View ends
                // the climb with null.
                while (view != null && !view.isClickable()) {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                if (view == null) throw new IllegalArgumentException("nothing to tap: " + arg);
                if (!view.isEnabled()) throw new IllegalArgumentException("disabled: " + arg);
                view.performClick();
                break;
            case "type":
                // The first word names the field and the rest, spaces included, is the text; with
                // no text the field is cleared.
                String[] parts = arg.split("\\s+", 2);
                View field = find(root, parts[0]);
                if (!(field instanceof EditText)) throw new IllegalArgumentException("no text field: " + parts[0]);
                ((EditText) field).setText(parts.length > 1 ? parts[1] : "");
                break;
            case "menu":
                // Menu items are looked up on the activity's toolbars even while a dialog is open.
                menu(activity, arg);
                break;
            case "swipe":
                // find throws before pullDown is reached when the name matches nothing on screen.
                Screens.pullDown(find(root, arg));
                break;
            case "back":
                // A showing dialog is cancelled first, as on a device; otherwise the activity
                // handles back, and follow pops it during settle if it finishes.
                if (dialog != null) {
                    dialog.cancel();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "wait":
            // Both only lead to a print; for wait, run passes the argument on to settle.
            case "screen":
                break;
            case "quit":
                return false;
            default:
                throw new IllegalArgumentException("unknown action: " + action);
        }
        return true;
    }

    /**
     * Walks every visible Toolbar in the activity's window and fires the first item, in toolbar
     * then menu order, whose resource entry name or title equals name. Throws when no toolbar item
     * matches.
     */
    private void menu(Activity activity, String name) {
        for (View view : all(activity.getWindow().getDecorView())) {
            if (!(view instanceof Toolbar)) continue;
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // contentEquals compares the CharSequence title as text, so a styled title still
                // matches its plain characters.
                if (name.equals(idName(item.getItemId())) || name.contentEquals(item.getTitle())) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no menu item: " + name);
    }

    /**
     * Lets the app's time pass: the main looper's clock moves on by the given seconds, while
     * background work (at most 3 s of real time) posts back; then follows the app's screen changes.
     */
    private void settle(double seconds) throws InterruptedException {
        // Steps are 50 ms of real sleep each, capped at 3 s of sleep: 0.6 s gives 12 steps of 50
        // ms clock time; 10 s gives 60 steps of 166 ms clock time; 0 gives one step of 1 ms,
        // because both values are at least 1.
        int steps = (int) Math.max(1, Math.min(seconds, 3) * 20);
        long step = Math.max(1, (long) (seconds * 1000 / steps));
        for (int i = 0; i < steps && !stack.isEmpty(); i++) {
            // The real sleep gives background threads time to post their results to the main
            // looper before it is idled.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            // follow runs after every step, so started or finished activities update the stack at
            // once; the loop stops early if the stack empties.
            follow();
        }
    }

    /**
     * Keeps stack in line with the app. Each activity the app started since the last call is
     * opened on top: the one below is paused, and it is stopped unless it is finishing. Intents
     * with no component or for another package are only printed. Then finishing activities are
     * popped and destroyed from the top down, and the first remaining one that is not finishing is
     * restarted, resumed and shown.
     */
    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedActivity removes each intent from the queue, so every started intent is
        // handled once.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("  (sent to another app: " + intent + " " + intent.getExtras() + ")");
                continue;
            }
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null) below.pause();
            open(intent);
            // An activity that finished itself while starting the next one is left paused here;
            // the loop below pops it.
            if (below != null && !below.get().isFinishing()) below.stop();
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                if (top().isFinishing()) continue;
                // After this the top is not finishing, so the loop condition fails and ends the
                // loop.
                stack.peek().restart().resume().visible();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(type, intent).setup().visible());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * On an empty stack peek returns null and get throws; run only reaches act and print while the
     * stack is non-empty.
     */
    private Activity top() {
        return stack.peek().get();
    }

    /**
     * Scans shown dialogs newest first and returns the first that is still showing, so a dialog
     * stacked over another wins; returns null when none is showing.
     */
    private static Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /**
     * Prints the activity's class name and title, its visible views, each toolbar menu with check
     * marks for checkable items, an open dialog and a toast new since the last print, then saves a
     * picture of the screen with the dialog over it.
     */
    private void print() throws Exception {
        Activity activity = top();
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        describe(activity.getWindow().getDecorView(), "  ");
        for (View view : all(activity.getWindow().getDecorView())) {
            if (!(view instanceof Toolbar)) continue;
            Menu menu = ((Toolbar) view).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                items.append(" ").append(idName(item.getItemId())).append("=\"").append(item.getTitle())
                        .append(item.isCheckable() ? (item.isChecked() ? " [x]" : " [ ]") : "").append("\"");
            }
            // A toolbar with an empty menu prints no menu line.
            if (items.length() > 0) System.out.println("  menu:" + items);
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("  -- dialog");
            describe(dialog.getWindow().getDecorView(), "    ");
        }
        // Only the latest toast's text is printed, even if several appeared since the last print.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Names sort in printing order: the third picture, taken on MainActivity, is
        // 003-MainActivity.png.
        File picture = new File(screens, String.format("%03d-%s.png", ++pictures, activity.getClass().getSimpleName()));
        save(activity.getWindow().getDecorView(), dialog == null ? null : dialog.getWindow().getDecorView(), picture);
        System.out.println("  picture: " + picture.getPath());
    }

    /**
     * Prints one line for each visible view that has something to show. Text fields appear as
     * [text], with the hint when empty and any error. Non-empty text views have newlines shown as
     * " / " and sit in parentheses when they or a small clickable parent take taps. Rating bars
     * show their stars and images their drawable's resource name. Any view also gets a background
     * drawable from the app's own package. A view with an id has its id name in front.
     */
    private static void describe(View root, String indent) {
        for (View view : all(root)) {
            String text = null;
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                text = "[" + field.getText() + "]" + (field.length() == 0 && field.getHint() != null ? " (" + field.getHint() + ")" : "")
                        + (field.getError() != null ? " error: " + field.getError() : "");
            } else if (view instanceof TextView && ((TextView) view).length() > 0) {
                text = ((TextView) view).getText().toString().replace("\n", " / ");
                if (view.isClickable() || clickableParent(view)) text = "(" + text + ")" + (view.isEnabled() ? "" : " disabled");
            } else if (view instanceof RatingBar) {
                text = "stars " + ((RatingBar) view).getRating();
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                // A drawable without a positive resource id leaves the line as just "image ".
                int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                text = "image " + (image > 0 ? idName(image) : "");
            }
            int background = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
            // Backgrounds from other packages, such as the framework's, are left out, so only the
            // app's own drawables are named.
            if (background > 0 && view.getResources().getResourcePackageName(background).equals(view.getContext().getPackageName())) {
                text = (text == null ? "" : text + " ") + "on " + idName(background);
            }
            if (text != null) System.out.println(indent + (view.getId() > 0 ? idName(view.getId()) + ": " : "") + text);
        }
    }

    /**
     * A text counts as tappable through its parent only when the parent is clickable and has fewer
     * than five children. A label in a small clickable group is marked; one inside a large
     * clickable container is not.
     */
    private static boolean clickableParent(View view) {
        return view.getParent() instanceof View && ((View) view.getParent()).isClickable() && ((ViewGroup) view.getParent()).getChildCount() < 5;
    }

    /**
     * Walks visible views in tree order. The first view whose id entry name equals name is
     * returned at once; otherwise it returns the first text view whose text equals name. An id
     * match later in the tree therefore beats an earlier text match. Throws when neither matches,
     * so callers never get null.
     */
    private static View find(View root, String name) {
        View byText = null;
        for (View view : all(root)) {
            if (view.getId() > 0 && name.equals(idName(view.getId()))) return view;
            if (byText == null && view instanceof TextView && name.contentEquals(((TextView) view).getText())) byText = view;
        }
        if (byText == null) throw new IllegalArgumentException("not on screen: " + name);
        return byText;
    }

    /**
     * Depth-first, parent before children; a view that is not VISIBLE is left out together with
     * its whole subtree.
     */
    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return views;
        views.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) views.addAll(all(group.getChildAt(i)));
        }
        return views;
    }

    /**
     * Gives the resource entry name, the part after R.id. or R.drawable.; an id with no resource
     * behind it, such as a generated view id, falls back to its number as text.
     */
    private static String idName(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    /**
     * Draws the screen into an ARGB_8888 bitmap of its own size, then draws the dialog's decor
     * view centred on it, and writes a PNG at full quality. A dialog that has no width yet is left
     * out. Example: a 720 px wide screen and a 600 px wide dialog shift the dialog (720 − 600) / 2
     * = 60 px right.
     */
    private static void save(View screen, View dialog, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.getWidth() > 0) {
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
