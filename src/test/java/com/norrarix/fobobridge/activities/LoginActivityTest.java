/*
 * Tests app start and sign-in, starting the way the launcher does through the manifest's launch
 * intent. The @Before method starts the gateway for one account and keeps the first activity the
 * application started on its own. One test goes from the signed-out screen through a simulated
 * restart while signed in, the foreground service, the permission and main screens, and a
 * notification link. The other tests type emails into the login form and check where each one
 * leads or which warning it shows. After each test the database helper is closed before the
 * gateway.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.gateway.Gateway;
import com.norrarix.fobobridge.services.FoboService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1 app start and J2 sign in, from the manifest's launcher against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The only account the gateway starts with, so any other email is refused.
     */
    private static final String EMAIL = "ana@mail.test";
    private Gateway gateway;
    private Intent firstStarted;

    @Before
    public void startGateway() throws Exception {
        gateway = Gateway.start(EMAIL);
        // Read before any test code runs, so it is the screen the application opened by itself at
        // start.
        firstStarted = shadowOf(FoboApplication.instance).getNextStartedActivity();
    }

    @After
    public void stopGateway() throws Exception {
        // the session's sync threads would outlive this test and sign the next one out
        FoboApplication.instance.getDatabaseHelper().close();
        gateway.close();
    }

    @Test
    public void startShowsLoginSignedOutAndServiceAndMainSignedIn() throws Exception {
        FoboApplication app = FoboApplication.instance;
        assertEquals(LoginActivity.class.getName(), firstStarted.getComponent().getClassName());
        // The application context is not an activity, so starting a screen from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((firstStarted.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        LoginActivity login = launch();
        assertEquals(app.getString(R.string.label_title_login), ((TextView) login.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(login.findViewById(R.id.button_login).isShown());
        // While signed out, the login screen stays and starts nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        TestSupport.grantAllPermissions();
        // With every permission and notification policy access granted, the permission screen
        // later passes straight on to the main screen.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        TestSupport.signIn(EMAIL);
        // a new process: the database stays on disk, the app starts again from its manifest
        app.getDatabaseHelper().getDatabase().close();
        app.onCreate();
        // A signed-in start launches FoboService first.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FoboService.class.getName(), service.getComponent().getClassName());
        // The start command is sent with flags 0 and start id 1.
        FoboService running = Robolectric.buildService(FoboService.class, service).create().startCommand(0, 1).get();
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals("FOBO TAG Service", notification.extras.getString(Notification.EXTRA_TITLE));

        login = launch();
        // Signed in, the launcher's login screen finishes at once and hands on to the permission
        // screen.
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
        next = shadowOf(permissions).getNextStartedActivity();
        assertEquals(FoboMainActivity.class.getName(), next.getComponent().getClassName());
        FoboMainActivity main = Robolectric.buildActivity(FoboMainActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.label_title_home), ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        // The tag pager is a static field of FoboMainActivity, and it holds one page here.
        assertEquals(1, FoboMainActivity.tagPager.getAdapter().getCount());

        // a screen opened from a helper notification sends the signed-in user to that message
        Intent notified = new Intent(app, FoboMainActivity.class).putExtra("messageType", "helper")
                .putExtra("title", "Helper").putExtra("body", "Bo accepted").putExtra("page", "1");
        main = Robolectric.buildActivity(FoboMainActivity.class, notified).setup().get();
        // The main screen first sends the notification extras on to the login screen.
        next = shadowOf(main).getNextStartedActivity();
        // the login screen finishes in onCreate, so it is only created
        login = Robolectric.buildActivity(LoginActivity.class, next).create().get();
        assertEquals(HelperActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInThroughLoginScreenSyncsUserAndOpensPermissions() throws Exception {
        LoginActivity login = launch();
        // A mixed-case email is accepted and stored in lower case, as the email check below shows.
        login(login, "Ana@Mail.test");
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 30000));
        assertEquals(PermissionActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(FoboService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        assertEquals(EMAIL, FoboApplication.instance.getAuthHelper().getEmail());
        // The gateway's user document must show the app version and a lastLogin once sync has run.
        assertTrue(TestSupport.idleUntil(() -> {
            JSONObject user = TestSupport.gatewayDoc(EMAIL, EMAIL);
            return user != null && "1.0".equals(user.optString("appVersion")) && user.has("lastLogin");
        }, 20000));
    }

    @Test
    public void emptyOrInvalidEmailAndRefusedAccountWarn() throws Exception {
        LoginActivity login = launch();
        // An email made only of spaces counts as empty.
        login(login, "  ");
        assertEquals(login.getString(R.string.error_empty_email), warning(login));
        // A domain with no dot is refused as invalid.
        login(login, "ana@mail");
        assertEquals(login.getString(R.string.error_invalid_email), warning(login));
        // An account the gateway does not know is refused with the activation message, and the
        // user stays signed out.
        login(login, "eve@mail.test");
        assertTrue(TestSupport.idleUntil(() -> login.getString(R.string.error_message_activation).equals(warning(login)), 20000));
        assertFalse(FoboApplication.instance.getAuthHelper().isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static LoginActivity launch() {
        // The manifest's launch intent, as the home screen would send it.
        Intent launcher = FoboApplication.instance.getPackageManager().getLaunchIntentForPackage(FoboApplication.instance.getPackageName());
        return (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static void login(LoginActivity login, String email) {
        ((TextView) login.findViewById(R.id.autoComplete_email)).setText(email);
        login.findViewById(R.id.button_login).performClick();
        // Short idle so the click's dialog or work is posted before the caller checks.
        TestSupport.idleUntil(() -> false, 50);
    }

    private static String warning(Activity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WarningInfoDialog");
        // Reads the text without dismissing the dialog; null when the fragment or its dialog is
        // absent.
        return dialog == null || dialog.getDialog() == null ? null : ((TextView) dialog.getDialog().findViewById(R.id.textView_warning_message)).getText().toString();
    }
}
