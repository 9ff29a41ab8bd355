package tj.pgroup.logictj;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** What the tests do as a user does it: wait for the screen, tap a cell, pick a menu item, read a dialog. */
final class Screens {
    private Screens() {
    }

    /** Runs the main looper, with time for background threads, until the condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen never got there");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper, with time for background threads, for the given real time. */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** A finger pulled down the middle of the view (pull to refresh). */
    static void pullDown(View view) {
        float x = view.getWidth() / 2f;
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 600; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 700, MotionEvent.ACTION_UP, x, 600, 0));
    }

    static void tapCell(RecyclerView list, int position) {
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void pickMenu(Activity activity, int toolbar, int item) {
        Toolbar bar = activity.findViewById(toolbar);
        idleUntil(() -> bar.getMenu().findItem(item) != null);
        bar.getMenu().performIdentifierAction(item, 0);
    }

    static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button of an alert: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    static void tapAlertButton(int which) {
        Dialog alert = dialog();
        View button = alert instanceof AlertDialog ? ((AlertDialog) alert).getButton(which)
                : ((android.app.AlertDialog) alert).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tapInDialog(int id) {
        View view = dialog().findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
