/*
 * Checks FoboFirebaseMessagingService with the helper account signed in and the helpee's account
 * also on the local Gateway. An SOS push must post notification 1003 and a ConfirmDialog on the
 * open helper screen, and confirming it opens HelpeeSosListActivity. A helper push then posts
 * notification 1002 and a WarningInfoDialog on that list; its positive button opens HelperActivity
 * on the page named by the push. A token refresh through FoboFirebaseInstanceIDService must reach
 * the user document on the Gateway. The second test sends pushes missing fields, or sent after
 * logout, and expects no active notification.
 */
package com.norrarix.fobobridge.services;

import static com.norrarix.fobobridge.activities.HelperActivityTest.HELPEE;
import static com.norrarix.fobobridge.activities.HelperActivityTest.HELPER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.activities.HelpeeSosListActivity;
import com.norrarix.fobobridge.activities.HelperActivity;
import com.norrarix.fobobridge.activities.HelperActivityTest;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

/**
 * J14: push messages reach the signed-in helper as a notification and a dialog that leads to the
 * right screen; a new push token is saved to the user document.
 */
@RunWith(RobolectricTestRunner.class)
public class FoboFirebaseMessagingServiceTest {

    private Gateway gateway;
    private FoboFirebaseMessagingService push;

    @Before
    public void signIn() throws Exception {
        gateway = Gateway.start(HELPEE, HELPER);
        TestSupport.signIn(HELPER);
        // Notifications play the alarm tone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service is created but never started; the tests call onMessageReceived on it
        // directly.
        push = Robolectric.buildService(FoboFirebaseMessagingService.class).create().get();
    }

    @After
    public void stopGateway() throws Exception {
        // Logging out in teardown ends this test's session before the Gateway is closed.
        FoboApplication.instance.getAuthHelper().logout();
        gateway.close();
    }

    @Test
    public void sosAndHelperPushesOpenTheirScreensAndNewTokenIsSaved() throws Exception {
        HelperActivity screen = HelperActivityTest.open();
        // A complete SOS push carries messageType, name, helpee and message; the second test drops
        // fields from this set.
        push.onMessageReceived(new RemoteMessage(Map.of("messageType", "sos", "name", "Hanna",
                "helpee", HELPEE, "message", "Help me"), null));
        TestSupport.idleUntil(() -> false, 200);
        // Expected text: the name, " needs your help!", the helpee address in parentheses on its
        // own line, then "Message: " and the message.
        String content = "Hanna needs your help!\n( " + HELPEE + " )\nMessage: Help me";
        assertEquals(content, notification(1003).extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent must be immutable.
        assertTrue(shadowOf(notification(1003).contentIntent).isImmutable());
        AlertDialog dialog = (AlertDialog) HelperActivityTest.dialog(screen, "ConfirmDialog").getDialog();
        assertEquals(content, ((TextView) dialog.findViewById(R.id.textView_confirm_message)).getText().toString());
        // Clears earlier starts, so the next started activity is the one opened by the dialog's
        // button.
        shadowOf(screen).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> false, 100);
        Intent sosList = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpeeSosListActivity.class.getName(), sosList.getComponent().getClassName());
        // The list is built from the intent the dialog started, so any extras the dialog put in it
        // reach the list.
        HelpeeSosListActivity list = Robolectric.buildActivity(HelpeeSosListActivity.class, sosList).setup().get();
        // Already told in the dialog: the list opens without telling again.
        assertNull(HelperActivityTest.warning(list));
        assertEquals("No SOS messages.", ((TextView) list.findViewById(R.id.tvTitle)).getText().toString());

        // The notification part gives title and body keys plus one argument. The expected title
        // and body below show what the app displays for them, with the argument filled in.
        push.onMessageReceived(new RemoteMessage(Map.of("messageType", "helper", "page", "1"),
                new RemoteMessage.Notification("push_helper_request_title", "push_helper_request_body", new String[]{"Hanna"})));
        TestSupport.idleUntil(() -> false, 200);
        assertEquals("Helper request", notification(1002).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hanna asks you to be their helper.", notification(1002).extras.getString(Notification.EXTRA_TEXT));
        // The warning is shown on the SOS list, the activity in front when the push arrives.
        AlertDialog warning = (AlertDialog) HelperActivityTest.dialog(list, "WarningInfoDialog").getDialog();
        shadowOf(list).clearNextStartedActivities();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> false, 100);
        HelperActivity helpees = Robolectric.buildActivity(HelperActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.idleUntil(() -> false, 200);
        // The push's "page" value of "1" selects item 1 of the ViewPager.
        assertEquals(1, ((ViewPager) helpees.findViewById(R.id.viewpager)).getCurrentItem());
        assertNull(HelperActivityTest.warning(helpees));

        FirebaseInstanceId.getInstance().setToken("token-2");
        Robolectric.buildService(FoboFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The user document syncs to the Gateway asynchronously, so the test polls for up to 10 s
        // for the new token.
        assertTrue(TestSupport.idleUntil(() -> gatewayHas("\"token\":\"token-2\""), 10000));
    }

    @Test
    public void incompleteOrSignedOutPushesShowNothing() throws Exception {
        // An SOS push with no helpee must post nothing.
        push.onMessageReceived(new RemoteMessage(Map.of("messageType", "sos", "name", "Hanna"), null));
        // A push with no messageType must post nothing.
        push.onMessageReceived(new RemoteMessage(Map.of("name", "Hanna", "helpee", HELPEE), null));
        FoboApplication.instance.getAuthHelper().logout();
        // Complete, but the user is signed out by now.
        push.onMessageReceived(new RemoteMessage(Map.of("messageType", "sos", "name", "Hanna", "helpee", HELPEE), null));
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) FoboApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    private static boolean gatewayHas(String text) {
        try {
            // Failures reading the Gateway count as "not yet", so idleUntil keeps polling instead
            // of failing at once.
            return TestSupport.gatewayDocuments(HELPER).contains(text);
        } catch (Exception e) {
            return false;
        }
    }
}
