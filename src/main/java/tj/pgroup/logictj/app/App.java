/*
 * Keeps the process-wide application object and one private preferences file named "logic_prefs";
 * getInstance returns null until onCreate has run, and every getter and setter goes through that
 * file. Writes use apply, so they reach disk in the background while later reads in the process
 * already see them.
 */
package tj.pgroup.logictj.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.cleversolutions.ads.AdsManager;

public class App extends Application {
	private static App instance;

	public AdsManager adManager;
	private SharedPreferences preferences;

	public static App getInstance() {
		return instance;
	}

	public static void runOnMainThread(Runnable runnable) {
		// Always posts, even when called on the main thread, so the runnable runs later rather
		// than inline.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = getSharedPreferences("logic_prefs", MODE_PRIVATE);
		adManager = new AdsManager();
	}

	// the token is kept across restarts; an empty one means no session
	public String getAuthToken() {
		return preferences.getString("auth_token", "");
	}

	public void setAuthToken(String token) {
		preferences.edit().putString("auth_token", token == null ? "" : token).apply();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).apply();
	}
}
