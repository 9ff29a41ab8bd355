/*
 * Static helpers for an Android app: the current date as text, device identity strings, a progress
 * dialog, a readable duration, hex-to-text decoding, connectivity checks with an optional warning
 * dialog, and Toast and Snackbar messages. The methods are independent and keep no state between
 * calls. The only shared data is the SUFFIXES table, filled once when the class loads.
 */
package app.glide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import tj.pgroup.logictj.R;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.TreeMap;

public class AppUtils {
    /**
     * Sorted by key, so the thresholds rise in steps of a thousand from 1,000 up to 10^18, which
     * still fits in a long.
     */
    private static final NavigableMap<Long, String> SUFFIXES = new TreeMap<>();
    static {
        SUFFIXES.put(1_000L, "k");
        SUFFIXES.put(1_000_000L, "M");
        SUFFIXES.put(1_000_000_000L, "G");
        SUFFIXES.put(1_000_000_000_000L, "T");
        SUFFIXES.put(1_000_000_000_000_000L, "P");
        SUFFIXES.put(1_000_000_000_000_000_000L, "E");
    }

    public static String getCurrentDate() {
        // A new formatter on each call, since SimpleDateFormat keeps mutable state and is not safe
        // to share across threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());

        return simpleDateFormat.format(new Date());
    }

     @SuppressLint("HardwareIds")
     public static String getAndroidId(Context context){
         // Any exception from the lookup becomes the fixed fallback string, so callers never see
         // an exception from here.
         try {
             return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
         }catch (Exception ex){
             return "device_id_not_found";
         }
     }

    public static String getDeviceName(){
         try {
             // Gives the upper-cased brand, a space, the model, and then the OS release in
             // parentheses; any exception gives a fixed placeholder instead.
             return  String.format("%s %s(%s)", Build.BRAND.toUpperCase(), Build.MODEL, Build.VERSION.RELEASE);
         }catch (Exception exception){
             return "EmptyDevice";
         }
    }

    public static ProgressDialog createProgressDialog(Context context, boolean closable){
        // Returned unshown, so the caller must call show(); closable decides whether the back key
        // can dismiss it.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.download_progress_title));
        dialog.setCancelable(closable);
        return dialog;
    }

    public static String formatDuration(long seconds){
        long day = 60 * 60 * 24;
        long hour = 60 * 60;
        long minute = 60;

        String result = "";

        // Larger units are taken off first by division, and the remainder is carried on: 90061
        // gives 1 day with 3661 left, then 1 hour with 61 left, then 1 minute and 1 second.
        if (seconds >= day){

            long dayValue = seconds / day;
            seconds = seconds % day;

            result = dayValue + " рузу, ";
        }

        if (seconds >= hour){
            long hourValue = seconds / hour;
            seconds = seconds % hour;

            result = result + hourValue + " соату, ";
        } else if (!result.isEmpty()) {
            result = result + "0 соату, ";
        }

        if (seconds >= minute){
            long minuteValue = seconds/minute;
            seconds = seconds % minute;

            result = result + minuteValue + " дақиқаву, ";
        } else if (!result.isEmpty()) {
            result = result + "0 дақиқаву, ";
        }

        // Seconds are always appended, so 0 still yields a seconds part, and a negative input
        // skips every branch and keeps its sign.
        result = result + seconds + " сония";

        return result;
    }

    // Decodes a hex string and returns its bytes as a string
    static String hexStringToBytes(String hex) {
        // Each pair of characters becomes one byte, with the first digit as the high nibble: "4a"
        // gives (4 << 4) + 10 = 74. An odd length makes charAt(i+1) run past the end and throw.
        // The bytes become text in the platform default charset.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }

        return new String(data);
    }

    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Network is present and connected
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean checkNetworkAndWarn(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Same test as isNetworkConnected. On failure a warning with one OK button is shown and
        // false is returned at once, without waiting for the user.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.connection_warn);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton("OK", (dialog, which) -> onDialogCancel(dialog, which));
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
    }

    /**
     * Bound as the OK button's listener; cancelling the dialog also dismisses it.
     */
    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public static void showToast(Context context, int resourceId){
        Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showSnackbar(View view, int resourceId){
        Snackbar.make(view, resourceId, Snackbar.LENGTH_SHORT).show();
    }
}
