package com.torvitix.driver;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.torvitix.driver.utility.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test steps: the backend replacement on this machine, permissions, and waiting for OkHttp callbacks. */
public final class TestSupport {

    public static final String SEED_EMAIL = "driver@example.com";
    public static final String SEED_PASSWORD = "secret123";
    public static final String SEED_DRIVER_ID = "D1001";

    private TestSupport() {
    }

    public static StubServer server() {
        return StubServer.start(Integer.getInteger("stub.port", 8088));
    }

    /** The backend replacement started again from its seed data, so a test does not see another test's changes. */
    public static StubServer freshServer() {
        server().stop();
        return server();
    }

    /** Logs the seed driver in through the login screen, as a driver would; the session is then stored. */
    public static void loginAsSeedDriver() throws Exception {
        grantPermissions();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.etEmail_splashAct)).setText(SEED_EMAIL);
        ((EditText) splash.findViewById(R.id.etPassword_splashAct)).setText(SEED_PASSWORD);
        splash.findViewById(R.id.btnLogin_splashAct).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new SessionManager(splash).getIsDriverLoggedIn();
            }
        });
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper until the condition holds (network callbacks arrive from other threads). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
