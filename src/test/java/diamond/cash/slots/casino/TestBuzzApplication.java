/*
 * Test application that starts a local PushServer once and points the push library and Branch at
 * loopback before BuzzApplication.onCreate runs. Its static helpers read the test's evidence:
 * Unity messages from the log and request bodies from the server. waitFor drives the main looper
 * while asynchronous work lands.
 */
package diamond.cash.slots.casino;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.branch.referral.Branch;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

/**
 * The app as tests start it: the push server stand-in runs on loopback with two locations in
 * Dublin, and the push library and Branch are pointed at it before BuzzApplication.onCreate.
 */
public class TestBuzzApplication extends BuzzApplication {
    /**
     * Shared by every application instance created later, which reuse it instead of starting
     * another.
     */
    public static PushServer server;
    /**
     * A free port found once and then released, used as Branch's target.
     */
    private static int closedPort;

    @Override
    public void onCreate() {
        try {
            // Only the first onCreate starts the server; port 0 lets the system pick a free port
            // for it.
            if (server == null) {
                server = new PushServer(0, "1,53.3498,-6.2603,150", "2,53.3440,-6.2672,200");
                // The socket closes at the end of the try block, so the port is left unbound.
                try (ServerSocket socket = new ServerSocket(0)) {
                    closedPort = socket.getLocalPort();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Written before super.onCreate so the push library finds the server URL when the app
        // starts it. commit() makes the write immediate.
        getSharedPreferences("gcmlib_pref", 0).edit().putString("server_url", server.url()).commit();
        // Branch takes only an https URL: its requests go to a loopback port that nothing holds.
        Branch.setAPIUrl("https://127.0.0.1:" + closedPort + "/");
        // Called last, after both endpoints are set.
        super.onCreate();
    }

    /** What reached Unity, as "object method argument". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Keeps only UnitySendMessage lines, minus that prefix, leaving "object method
            // argument".
            if (item.msg.startsWith("UnitySendMessage ")) {
                messages.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    /** The push server's requests to the path, bodies only. */
    public static List<String> requests(String path) {
        List<String> bodies = new ArrayList<>();
        // Locks the list itself, since the server's threads add to it while tests read.
        synchronized (server.requests) {
            for (String request : server.requests) {
                // Entries are "path body". Matching on path plus a space keeps one path from
                // matching a longer one that starts with it.
                if (request.startsWith(path + " ")) {
                    bodies.add(request.substring(path.length() + 1));
                }
            }
        }
        return bodies;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle and 20 ms sleep, ten seconds. Nothing is thrown if the
        // condition never holds; the caller's assertions fail instead.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle so work queued by the last round also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
