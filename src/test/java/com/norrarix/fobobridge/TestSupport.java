package com.norrarix.fobobridge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.norrarix.fobobridge.dialogs.LoginManager;

import java.util.function.BooleanSupplier;

/**
 * Shared steps of the job tests: wait on the app's background work and sign in through the
 * app's own LoginManager against the gateway stand-in (stubs/host, started by the test).
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void grantAllPermissions() {
        shadowOf(FoboApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Signs in as the gateway's account and waits until the user document has arrived. */
    public static void signIn(String email) {
        final boolean[] done = new boolean[1];
        FoboApplication.instance.getAuthHelper().login(email, new LoginManager.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                done[0] = true;
            }

            @Override
            public void onLoginError(int errorTextId) {
            }

            @Override
            public void onLoginDenied(boolean deviceConflict) {
            }

            @Override
            public void onLogout() {
            }
        });
        assertTrue("signed in as " + email, idleUntil(() -> done[0], 20000));
    }
}
