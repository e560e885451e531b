package com.brineno.app.charge;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * JUnit rule for tests: starts the in-process stand-in server (stubs.StubServer) once, on a free
 * port, and points the app at it through the system property server.url.
 * Use: {@code @Rule public StubServerRule stub = new StubServerRule();} then {@code stub.server}.
 */
public class StubServerRule extends ExternalResource {

    private static StubServer shared;
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        if (shared == null) {
            shared = StubServer.start(0);
        }
        server = shared;
        System.setProperty("server.url", server.url());
    }

    /** Runs the main looper until the condition holds (answers arrive on other threads); fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
