package tj.pgroup.logictj;

import android.provider.Settings;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the quiz server's stand-in (stubs/server) on a free port of this machine, with the state
 * its data file gives, and points the app's requests at it; stops it after the test.
 */
public class ServerStandIn extends ExternalResource {
    private Process process;

    @Override
    protected void before() throws Throwable {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        process = new ProcessBuilder("python3", "stubs/server/quiz_server.py", "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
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
}
