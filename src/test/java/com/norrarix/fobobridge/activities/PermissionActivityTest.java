/*
 * Robolectric test that walks the permission screen row by row. It checks that each row asks for
 * its own group of runtime permissions and that each row shows Enabled and disables itself once
 * the answer comes back. Do-not-disturb access goes through the system settings screen and is only
 * noticed when the activity resumes. Continue stays disabled until every row, including that last
 * one, is granted; it then starts FoboMainActivity.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J3: each permission row turns to Enabled once granted; Continue opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void rowsShowEnabledOnceGrantedAndContinueOpensMain() {
        // Removes any start already queued on the application, so that start cannot be mistaken
        // for one made by the screen.
        shadowOf(FoboApplication.instance).getNextStartedActivity();
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity screen = controller.get();
        ShadowActivity shadow = shadowOf(screen);
        assertNull(shadow.getNextStartedActivity());
        assertFalse(screen.findViewById(R.id.bt_Continue).isEnabled());

        String[][] rows = {
                {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                {Manifest.permission.CAMERA},
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                {Manifest.permission.RECORD_AUDIO}};
        // Parallel to rows: ids[i] is the text view whose tap requests rows[i].
        int[] ids = {R.id.tvEnableLocation, R.id.tvEnableCamera, R.id.tvEnableStorage, R.id.tvEnableAudio};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screen.getString(R.string.label_text_enable), text(screen, ids[i]));
            screen.findViewById(ids[i]).performClick();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertEquals(String.join(",", rows[i]), String.join(",", request.requestedPermissions));
            // The grant goes onto the shadow application before the result is delivered, so a
            // permission check made while handling the result already sees it granted.
            shadowOf(FoboApplication.instance).grantPermissions(rows[i]);
            // the system answers the request: all granted (PERMISSION_GRANTED is 0)
            screen.onRequestPermissionsResult(request.requestCode, rows[i], new int[rows[i].length]);
            assertEquals(screen.getString(R.string.label_text_enabled), text(screen, ids[i]));
            assertFalse(screen.findViewById(ids[i]).isEnabled());
        }
        // All four runtime rows are done, but Continue is still off because the do-not-disturb row
        // is pending.
        assertFalse(screen.findViewById(R.id.bt_Continue).isEnabled());

        // do-not-disturb access is granted in the system's settings screen
        screen.findViewById(R.id.tvEnableRinger).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadow.getNextStartedActivity().getAction());
        shadowOf(screen.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        // Pausing and resuming is what makes the screen check policy access again; without it the
        // row would keep showing Enable.
        controller.pause().resume();
        assertEquals(screen.getString(R.string.label_text_enabled), text(screen, R.id.tvEnableRinger));
        assertTrue(screen.findViewById(R.id.bt_Continue).isEnabled());

        screen.findViewById(R.id.bt_Continue).performClick();
        assertEquals(FoboMainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads the current label of a row so it can be compared with the Enable/Enabled strings.
     */
    private static String text(PermissionActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
