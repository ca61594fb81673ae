/*
 * Robolectric tests of the tag button-action screen, reached the way a user reaches it: tag
 * settings are built for the saved tag, the button-action row is clicked, and the started intent
 * builds the screen. Setup starts a local gateway for the owner and a helper, enables Bluetooth,
 * signs the owner in, saves a bridge tag under the airpair id, and installs a package labelled
 * "Waze" so the app picker has a row to pick. Choices are committed with the save menu item, which
 * must start tag settings again for the same airpair. Results are read back from the tag's
 * "foboButton" map, and the SOS test also drives a helper request through the gateway until the
 * helper accepts it.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.gateway.Gateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** J19: the tag button's action (camera, SOS, silent, open app) chosen from the tag's settings and saved to the tag. */
@RunWith(RobolectricTestRunner.class)
public class FoboButtonActivityTest {

    private static final String OWNER = "cy@mail.example";
    private static final String HELPER = "di@mail.example";
    /**
     * Serves both as the local tag id passed to getTag and as the gateway document id polled in
     * the sync checks.
     */
    private static final String AIRPAIR = "BR00000000000077";
    /**
     * Assigned in signIn and closed in stop, so each test gets its own gateway.
     */
    private Gateway gateway;

    @Before
    public void signIn() throws Exception {
        // Both accounts are registered so the helper can later sign in on its own device and write
        // to the owner's request document.
        gateway = Gateway.start(OWNER, HELPER);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.signIn(OWNER);
        TagListDocument tags = FoboApplication.instance.getAuthHelper().getDatabase();
        // Properties set here take effect only once tags.save() runs; openFromTagSettings finds
        // the tag by this airpair.
        TagModel tag = tags.getTag(AIRPAIR, true);
        tag.setProperty("airpair", AIRPAIR);
        tag.setProperty("bda", "001588010277");
        tag.setProperty("type", "bridge");
        tag.setProperty("owner", OWNER);
        tag.setProperty("name", "FOBO Bridge");
        tags.save();
        // A fake installed app whose label the picker rows show; note that the saved appName is
        // asserted as "waze" while appPackage stays "com.waze".
        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        waze.applicationInfo = new ApplicationInfo();
        waze.applicationInfo.packageName = "com.waze";
        waze.applicationInfo.nonLocalizedLabel = "Waze";
        // Without this install the picker has no Waze row and pickApp throws its AssertionError.
        shadowOf(FoboApplication.instance.getPackageManager()).installPackage(waze);
    }

    @After
    public void stop() throws Exception {
        // Sync is stopped before the gateway closes.
        TestSupport.stopSync();
        gateway.close();
    }

    @Test
    public void actionsChosenOnTheButtonScreenAreSavedToTheTag() throws Exception {
        FoboButtonActivity screen = openFromTagSettings();
        // No "foboButton" map has been saved yet, so the screen starts on the no-action text.
        assertEquals(screen.getString(R.string.fobo_button_noaction), actionText(screen));
        screen.findViewById(R.id.ivCamera).performClick();
        // The selection mark shows at once, before anything is saved.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivCameraSelected).getVisibility());
        save(screen);
        assertEquals("camera", buttonAction().get("action"));
        // Local saving is proven above; this polls the gateway copy for up to 20000 ms until its
        // foboButton action reads "camera".
        assertTrue("synced", TestSupport.idleUntil(() -> {
            JSONObject tag = TestSupport.gatewayDoc(OWNER, AIRPAIR);
            return tag != null && tag.has("foboButton") && "camera".equals(tag.optJSONObject("foboButton").optString("action"));
        }, 20000));

        screen = openFromTagSettings();
        // A fresh screen reads the saved action back from the tag, so it opens on the camera text.
        assertEquals(screen.getString(R.string.fobo_button_camera), actionText(screen));
        screen.findViewById(R.id.ivSilent).performClick();
        save(screen);
        // The silent icon is stored under the action name "ringerMode", not "silent".
        assertEquals("ringerMode", buttonAction().get("action"));

        screen = openFromTagSettings();
        pickApp(screen, "Waze");
        assertEquals("Open Waze", actionText(screen));
        save(screen);
        assertEquals("openApp", buttonAction().get("action"));
        assertEquals("waze", buttonAction().get("appName"));
        assertEquals("com.waze", buttonAction().get("appPackage"));
        // Reopening and saving without picking again must keep the stored app, so the screen
        // restores the open-app choice from the tag.
        screen = openFromTagSettings();
        assertEquals("Open Waze", actionText(screen));
        save(screen);
        assertEquals("waze", buttonAction().get("appName"));
    }

    @Test
    public void sosNeedsAnAcceptedHelper() throws Exception {
        FoboButtonActivity screen = openFromTagSettings();
        // An app is picked first so that the later save can show whether the refused SOS replaced
        // it.
        pickApp(screen, "Waze");
        screen.findViewById(R.id.ivSos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent addHelper = shadowOf(screen).getNextStartedActivity();
        // Skips other started activities until the HelperActivity intent appears; if none was
        // started the loop reaches a null intent and the test stops with an exception.
        while (!HelperActivity.class.getName().equals(addHelper.getComponent().getClassName())) {
            addHelper = shadowOf(screen).getNextStartedActivity();
        }
        save(screen);
        // SOS was not taken, so the saved action is still the Waze choice from before.
        assertEquals("com.waze", buttonAction().get("appPackage"));

        screen = openFromTagSettings();
        screen.findViewById(R.id.ivSos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog noHelper = (AlertDialog) ShadowDialog.getLatestDialog();
        // The same dialog now carries the no-helper message; its negative button leaves the action
        // unchanged.
        assertEquals(screen.getString(R.string.sos_no_helper),
                ((TextView) noHelper.findViewById(R.id.textView_confirm_message)).getText().toString());
        noHelper.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.fobo_button_noaction), actionText(screen));

        // The helper accepts on their own phone: their app writes the request document back through the gateway.
        assertTrue(FoboApplication.instance.getSosHelper().sendHelperRequest(HELPER, "Di"));
        String request = OWNER + "::" + HELPER;
        assertTrue(TestSupport.idleUntil(() -> TestSupport.gatewayDoc(OWNER, request) != null, 20000));
        screen.findViewById(R.id.ivSos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A request that exists but is not accepted still does not let SOS become the action.
        assertFalse("a request not yet accepted", screen.getString(R.string.fobo_button_sos).equals(actionText(screen)));
        // The helper signs in from a separate device name, so its write reaches the owner only
        // through the gateway.
        TestSupport.gatewaySignIn(HELPER, "helper-phone");
        TestSupport.gatewayPut(HELPER, "helper-phone", request, new JSONObject().put("status", "accepted"));
        // Waits for the accepted status to replicate into the owner's local document before
        // reopening the screen.
        assertTrue(TestSupport.idleUntil(() -> "accepted".equals(
                FoboApplication.instance.getDatabaseHelper().getDocument(request).getProperty("status")), 20000));

        screen = openFromTagSettings();
        screen.findViewById(R.id.ivSos).performClick();
        // With an accepted helper the SOS text is set directly, without any dialog.
        assertEquals(screen.getString(R.string.fobo_button_sos), actionText(screen));
        save(screen);
        assertEquals("sos", buttonAction().get("action"));
    }

    @Test
    public void cancelledPickKeepsNoActionAndLeavingUnsavedAsks() {
        FoboButtonActivity screen = openFromTagSettings();
        screen.findViewById(R.id.ivOpenApps).performClick();
        // The picker dialog appears only after a delay; 1400 ms of main-looper time lets it show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        // Cancelling the picker leaves the action at no action.
        assertEquals(screen.getString(R.string.fobo_button_noaction), actionText(screen));

        screen.findViewById(R.id.ivSilent).performClick();
        // Silent was chosen but not saved, so leaving asks; the positive button finishes the
        // screen without saving.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Nothing reached the tag, so the foboButton property is still absent.
        assertNull(buttonAction());
    }

    @Test
    public void pickerOpenWhenTheScreenTurnsClosesAndTheTurnedScreenPicksAgain() {
        // The controller is kept so the same screen can be recreated, as when the phone turns.
        ActivityController<FoboButtonActivity> turning = Robolectric.buildActivity(FoboButtonActivity.class, openFromTagSettings().getIntent()).setup();
        turning.get().findViewById(R.id.ivOpenApps).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        turning.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker fragment open before the turn is not restored on the new instance.
        assertNull(turning.get().getFragmentManager().findFragmentByTag("InstalledAppsDialog"));
        // The recreated screen still opens the picker and takes a pick.
        pickApp(turning.get(), "Waze");
        assertEquals("Open Waze", actionText(turning.get()));
    }

    /** Tag settings' button-action row, as the user opens it. */
    private static FoboButtonActivity openFromTagSettings() {
        Bundle extras = new Bundle();
        // The extras settings needs to open an existing, owned tag: its airpair and both flags
        // false.
        extras.putString("airpair", AIRPAIR);
        extras.putBoolean("isNew", false);
        extras.putBoolean("isShareeTag", false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent().putExtras(extras)).setup().get();
        settings.findViewById(R.id.tvButtonAction).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // Settings may start other activities first; they are skipped until the FoboButtonActivity
        // intent.
        while (!FoboButtonActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(settings).getNextStartedActivity();
        }
        // The screen is built from the exact intent settings started, so it gets whatever extras
        // settings passed.
        return Robolectric.buildActivity(FoboButtonActivity.class, intent).setup().get();
    }

    private static void save(FoboButtonActivity screen) {
        // Saving must send the user back to settings for the same airpair; both checks fail
        // otherwise.
        shadowOf(screen).clickMenuItem(R.id.main_save);
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(AIRPAIR, back.getStringExtra("airpair"));
    }

    private static void pickApp(FoboButtonActivity screen, String label) {
        screen.findViewById(R.id.ivOpenApps).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        // Only rows the RecyclerView has laid out are searched, so the wanted app must be among
        // them.
        RecyclerView apps = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rvApps);
        for (int i = 0; i < apps.getChildCount(); i++) {
            View row = apps.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.tvAppName)).getText().toString())) {
                // The click goes to the row's llApp view; idling then lets the choice reach the
                // screen.
                row.findViewById(R.id.llApp).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no app " + label + " among " + apps.getChildCount());
    }

    private static String actionText(FoboButtonActivity screen) {
        return ((TextView) screen.findViewById(R.id.tvCurrentAction)).getText().toString();
    }

    private static Map<?, ?> buttonAction() {
        // Reads the local tag, not the gateway copy; null while no action has been saved.
        return (Map<?, ?>) FoboApplication.instance.getAuthHelper().getDatabase().getTag(AIRPAIR, false).getProperty("foboButton");
    }
}
