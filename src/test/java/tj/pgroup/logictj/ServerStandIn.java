package tj.pgroup.logictj;

import android.provider.Settings;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tj.pgroup.logictj.activity.LoginActivty;
import tj.pgroup.logictj.app.App;

/**
 * Starts the quiz server's stand-in (stubs/server) on a free port of this machine, with the state
 * its data file gives, and points the app's requests at it; stops it after the test. The methods
 * the stand-in was asked for are read from its log.
 */
public class ServerStandIn extends ExternalResource {
    private static final Pattern REQUEST = Pattern.compile("POST /index.php/api/Logic/(\\w+)");

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private Process process;

    @Override
    protected void before() throws Throwable {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        process = new ProcessBuilder("python3", "stubs/server/quiz_server.py", "--port", String.valueOf(port))
                .redirectErrorStream(true).start();
        Thread log = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    Matcher request = REQUEST.matcher(line);
                    if (request.find()) requests.add(request.group(1));
                }
            } catch (IOException stopped) {
                // the stand-in was stopped
            }
        });
        log.setDaemon(true);
        log.start();
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException("the stand-in did not start");
                Thread.sleep(50);
            }
        }
        System.setProperty("logic.server", "http://127.0.0.1:" + port);
        // a device has an id; the app sends it with each request
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    @Override
    protected void after() {
        System.clearProperty("logic.server");
        process.destroy();
    }

    /** The methods asked for so far, in the order the stand-in answered them. */
    List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    static void submitLogin(LoginActivty login, String email, String password) {
        ((TextView) login.findViewById(R.id.et_email)).setText(email);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
    }

    /** Logs in through the login screen; returns once the history is asked for and the token refreshed. */
    void logIn(String email, String password) {
        LoginActivty login = Robolectric.buildActivity(LoginActivty.class).setup().get();
        submitLogin(login, email, password);
        Screens.idleUntil(login::isFinishing);
        String loginToken = App.getInstance().getAuthToken();
        Screens.idleUntil(() -> !App.getInstance().getAuthToken().equals(loginToken));
    }
}
