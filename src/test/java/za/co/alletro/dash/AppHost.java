package za.co.alletro.dash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * The host's part in the tests: the device the app runs on and the servers it talks to.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Starts the stand-in servers with fresh seed data. Retrofit and OkHttp read java.vm.name to
     * tell a device from a desktop JVM; on a device they deliver callbacks on the main looper.
     */
    public static void start() {
        System.setProperty("java.vm.name", "Dalvik");
        try {
            StandInServer.start();
            StandInServer.reset();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, as the device would, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
