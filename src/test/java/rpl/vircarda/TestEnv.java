package rpl.vircarda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The running stand-in server, and waiting for the app's background work to reach the main thread. */
public final class TestEnv {
    private TestEnv() {
    }

    public static StubServer server() {
        return AppTestRunner.server;
    }

    /** Runs the main looper, with its clock, until the condition holds; background threads post their results to it. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }
}
