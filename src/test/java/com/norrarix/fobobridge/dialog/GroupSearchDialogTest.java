/*
 * Tests the group search for a lost tag using one local gateway with three accounts. An owner, a
 * helper and a sharee sign in and out of the single app in turn. Setup makes FRIEND the owner's
 * helper through a request that is then accepted, and stores the owner's tag with a last known
 * place, shared with SIS. Each test starts a search from the owner's map. The owner's search is
 * kept in the "GSM" document, and each asked user gets a "GS" document ending in their email. The
 * test then signs in as the asked users, answers the request dialog on their main screen, and acts
 * on the map. Status changes are checked in the gateway's copies of these documents. The last
 * map's controller is kept in a field, so the tests can pause and resume it.
 */
package com.norrarix.fobobridge.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.activities.FoboMainActivity;
import com.norrarix.fobobridge.activities.MapActivity;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.documents.WatchedDocument;
import com.norrarix.fobobridge.fob.KeyFob;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupSearchDialogTest {

    /**
     * The three accounts are the tag's owner, a helper and the user the tag is shared with.
     */
    private static final String OWNER = "owner@x.com", FRIEND = "friend@x.com", SIS = "sis@x.com";
    private static final String AIRPAIR = "FB0000000000A1B2", BDA = "C0FFEE00A1B2";
    /**
     * GSM is the owner's record of the search for the tag. GS needs the asked user's email
     * appended to it.
     */
    private static final String GSM = "GSM::" + AIRPAIR + "::" + OWNER, GS = "GS::" + AIRPAIR + "::";
    private Gateway gateway;

    @Before
    public void start() throws Exception {
        // The gateway is started with all three accounts, so each one can sign in later.
        gateway = Gateway.start(OWNER, FRIEND, SIS);
        TestSupport.grantAllPermissions();
        TestSupport.signIn(OWNER);
        // Setup links FRIEND as the owner's helper. Each step waits until the request document is
        // on the gateway, or in the local database, before the other side acts on it.
        FoboApplication.instance.getSosHelper().sendHelperRequest(FRIEND, "Friend");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.gatewayDoc(OWNER, OWNER + "::" + FRIEND) != null, 15000));
        switchUser(FRIEND);
        assertTrue(TestSupport.idleUntil(() -> FoboApplication.instance.getDatabaseHelper().getDatabase().getExistingDocument(OWNER + "::" + FRIEND) != null, 15000));
        assertTrue(FoboApplication.instance.getSosHelper().acceptRequest(OWNER));
        // Acceptance counts only once FRIEND's copy on the gateway says "accepted".
        assertTrue(TestSupport.idleUntil(() -> "accepted".equals(TestSupport.gatewayDocOrEmpty(FRIEND, OWNER + "::" + FRIEND).optString("status")), 15000));
        switchUser(OWNER);
        // The owner must see the accepted link locally before a search can offer FRIEND.
        assertTrue(TestSupport.idleUntil(() -> FoboApplication.instance.getDatabaseHelper().getDatabase().getExistingDocument(OWNER + "::" + FRIEND) != null, 15000));

        // the owner's tag, last seen at a place, shared with SIS the way the share dialog writes it
        TagListDocument tags = FoboApplication.instance.getAuthHelper().getDatabase();
        TagModel tag = tags.getTag(AIRPAIR, true);
        tag.setProperty("airpair", AIRPAIR);
        tag.setProperty("bda", BDA);
        tag.setProperty("type", "bridge");
        tag.setProperty("owner", OWNER);
        tag.setProperty("name", "Keys");
        // This last known place becomes the search's position and the helper's map marker.
        tag.setProperty("lastLat", 48.2082);
        tag.setProperty("lastLng", 16.3738);
        tag.setProperty("lastAccuracy", 25);
        // The tag was last disconnected ten minutes ago.
        tag.setProperty("lastDisconnected", System.currentTimeMillis() / 1000 - 600);
        // The share list and the SHARE document below together make SIS a sharee who is asked to
        // search.
        tag.setProperty("shareList", new ArrayList<>(Arrays.asList(SIS)));
        tags.save();
        WatchedDocument share = new WatchedDocument("SHARE::" + AIRPAIR + "::" + SIS);
        share.setProperty("airpair", AIRPAIR);
        share.setProperty("bda", BDA);
        share.setProperty("owner", OWNER);
        share.setProperty("sharee", SIS);
        share.setProperty("name", "Sis");
        share.setProperty("type", "share");
        share.setProperty("lastConnected", System.currentTimeMillis() / 1000);
        share.save();
    }

    @After
    public void stop() throws Exception {
        // Logging out ends the signed-in user's session before the gateway closes.
        FoboApplication.instance.getAuthHelper().logout();
        gateway.close();
    }

    @Test
    public void helperAcceptsSeesTheOwnersLastPlaceAndHearsTheCancel() throws Exception {
        startSearch();
        JSONObject request = TestSupport.gatewayDoc(OWNER, GS + FRIEND);
        assertEquals("requested", request.getString("status"));
        // The short tag is the last eight characters of the BDA "C0FFEE00A1B2".
        assertEquals("EE00A1B2", request.getString("shortTag"));
        assertEquals(48.2082, request.getDouble("lastLat"), 1e-9);

        switchUser(FRIEND);
        // FRIEND accepts the request, and the intent that opens the map is returned.
        MapActivity helperMap = openMap(answerRequest(GS + FRIEND, DialogInterface.BUTTON_POSITIVE));
        GoogleMap googleMap = TestSupport.googleMap(helperMap);
        // The helper's map shows the owner's last place as a single marker.
        assertTrue(TestSupport.idleUntil(() -> googleMap.getMarkers().size() == 1, 3000));
        assertEquals(48.2082, googleMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(16.3738, googleMap.getMarkers().get(0).getPosition().longitude, 1e-9);
        googleMap.performMarkerClick(googleMap.getMarkers().get(0));
        helperMap.findViewById(R.id.ivNavigate).performClick();
        // After the marker is selected, the navigate button opens a maps link with its coordinates
        // and the tag's name.
        assertEquals("http://maps.google.com/maps?q=loc:48.2082,16.3738 (Keys)", shadowOf(helperMap).getNextStartedActivity().getData().toString());
        // The acceptance also reaches the gateway.
        assertTrue(TestSupport.idleUntil(() -> "accepted".equals(TestSupport.gatewayDocOrEmpty(FRIEND, GS + FRIEND).optString("status")), 15000));

        // the owner cancels from their phone while the helper searches
        TestSupport.gatewaySignIn(OWNER, "owner-phone");
        // The owner writes "cancelled" to GSM from a second device. The helper learns of it only
        // through sync.
        TestSupport.gatewayPut(OWNER, "owner-phone", GSM, new JSONObject().put("status", "cancelled"));
        // The helper is shown the cancel message, filled in with the tag's name.
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && String.format(helperMap.getString(
                R.string.message_cancel), "Keys").equals(message(ShadowDialog.getLatestDialog())), 15000));
        // After the cancel, the helper's request document is deleted.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.gatewayDocOrEmpty(FRIEND, GS + FRIEND).optBoolean("_deleted"), 15000));
    }

    @Test
    public void shareeRejectsAndTheHelperStopsSearching() throws Exception {
        startSearch();
        switchUser(SIS);
        // Rejecting starts no activity, so no intent comes back.
        assertNull(answerRequest(GS + SIS, DialogInterface.BUTTON_NEGATIVE));
        assertTrue(TestSupport.idleUntil(() -> "rejected".equals(TestSupport.gatewayDocOrEmpty(SIS, GS + SIS).optString("status")), 15000));

        switchUser(FRIEND);
        MapActivity helperMap = openMap(answerRequest(GS + FRIEND, DialogInterface.BUTTON_POSITIVE));
        // The helper has not found the tag, so the first action offered is "stop searching".
        TextView stop = searchAction(helperMap);
        assertEquals(helperMap.getString(R.string.text_stopSearching), stop.getText().toString());
        stop.performClick();
        TestSupport.idleUntil(() -> false, 100);
        // Stopping takes the helper back to the main screen.
        assertEquals(FoboMainActivity.class.getName(), shadowOf(helperMap).getNextStartedActivity().getComponent().getClassName());
        // Only FRIEND's request is marked cancelled; the owner's GSM stays "requested", so one
        // helper stopping does not end the search.
        assertTrue(TestSupport.idleUntil(() -> "cancelled".equals(TestSupport.gatewayDocOrEmpty(OWNER, GS + FRIEND).optString("status")), 15000));
        assertEquals("requested", TestSupport.gatewayDoc(FRIEND, GSM).getString("status"));
    }

    @Test
    public void helperInReachOfTheTagMarksItFoundAndTheOwnerHearsIt() throws Exception {
        startSearch();
        shown.pause(); // the owner leaves the map before another user signs in
        switchUser(FRIEND);
        // Bluetooth must be on for the helper's phone to connect to the fob.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MapActivity helperMap = openMap(answerRequest(GS + FRIEND, DialogInterface.BUTTON_POSITIVE));
        KeyFob fob = new KeyFob("C0:FF:EE:00:A1:B2", AIRPAIR, false, 3000);
        // the first link drops before the tag is ready; the tag is heard again
        fob.advertise();
        // The first GATT link is run until it connects and then dropped, so the tag must be heard
        // again before the map enables its beep button.
        BluetoothGatt link = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:A1:B2")).getBluetoothGatts().get(0);
        while (!shadowOf(link).isConnected()) shadowOf(Looper.getMainLooper()).runOneTask();
        fob.disconnect();
        fob.advertise();
        // The beep button becomes enabled once the tag is connected again.
        assertTrue(TestSupport.idleUntil(() -> helperMap.findViewById(R.id.btnBeep).isEnabled(), 5000));
        TextView found = searchAction(helperMap);
        // With the tag in reach, the first action becomes "found".
        assertEquals(helperMap.getString(R.string.text_found), found.getText().toString());
        found.performClick();
        TestSupport.idleUntil(() -> false, 100);
        assertEquals(FoboMainActivity.class.getName(), shadowOf(helperMap).getNextStartedActivity().getComponent().getClassName());
        // The helper's map is paused before the user changes.
        shown.pause();
        // The "found" status must reach the gateway before the owner signs in.
        assertTrue(TestSupport.idleUntil(() -> "found".equals(TestSupport.gatewayDocOrEmpty(FRIEND, GS + FRIEND).optString("status")), 15000));

        // the owner, back on the tag's map, is told who found it and the search ends for everyone
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        switchUser(OWNER);
        // The helper's "found" reaches the owner's local database first.
        assertTrue(TestSupport.idleUntil(() -> "found".equals(FoboApplication.instance.getDatabaseHelper().getDatabase()
                .getExistingDocument(GS + FRIEND).getProperty("status")), 15000));
        openMap(new Intent().putExtra("airpair", AIRPAIR).putExtra("bda", BDA).putExtra("type", "bridge"));
        // Opening the map leads to the owner's GSM being set to "found".
        assertTrue(TestSupport.idleUntil(() -> "found".equals(TestSupport.gatewayDocOrEmpty(OWNER, GSM).optString("status")), 15000));
        shown.pause().resume(); // told when they come back to the screen
        // The message uses the tag's name and the helper's name "Friend", which was given when the
        // helper was asked.
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && "Keys was found by Friend.".equals(message(ShadowDialog.getLatestDialog())), 3000));
    }

    @Test
    public void moreHelpersThanTheListShowsAndSelectAllOffAsksOnlyTheSharee() throws Exception {
        // Eight more helpers are asked, h0 to h7, so the dialog has more helpers than FRIEND
        // alone.
        for (int i = 0; i < 8; i++) FoboApplication.instance.getSosHelper().sendHelperRequest("h" + i + "@x.com", "H" + i);
        android.app.Dialog dialog = openSearchDialog();
        // The test name says select-all is off after this tap, and only the sharee is then asked.
        dialog.findViewById(R.id.cbCheckAll).performClick();
        TestSupport.idleUntil(() -> false, 100);
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Only SIS's request is created. Neither FRIEND nor the last extra helper gets one.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.gatewayDoc(OWNER, GS + SIS) != null, 15000));
        assertNull(FoboApplication.instance.getDatabaseHelper().getDatabase().getExistingDocument(GS + FRIEND));
        assertNull(FoboApplication.instance.getDatabaseHelper().getDatabase().getExistingDocument(GS + "h7@x.com"));
    }

    /** The owner opens the map of the tag and asks the helper and the sharee to search. */
    private void startSearch() {
        // With the dialog's default selection, confirming asks both FRIEND and SIS, and the wait
        // covers both request documents.
        openSearchDialog().findViewById(R.id.btnConfirm).performClick();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.gatewayDoc(OWNER, GS + FRIEND) != null && TestSupport.gatewayDoc(OWNER, GS + SIS) != null, 15000));
    }

    /** The signed-in helper's main screen asks about the request; the answer's button is pressed. */
    /** The owner opens the map of the tag and its group search dialog. */
    private android.app.Dialog openSearchDialog() {
        // The dialog is found through its fragment tag after a 300 ms idle.
        MapActivity map = openMap(new Intent().putExtra("airpair", AIRPAIR).putExtra("bda", BDA).putExtra("type", "bridge"));
        map.findViewById(R.id.ivGroupSearch).performClick();
        TestSupport.idleUntil(() -> false, 300);
        return ((DialogFragment) map.getFragmentManager().findFragmentByTag("GroupSearchDialog")).getDialog();
    }

    private Intent answerRequest(String id, int button) {
        // Waits until the request has synced into the signed-in user's database, so the main
        // screen has something to ask about.
        assertTrue(TestSupport.idleUntil(() -> FoboApplication.instance.getDatabaseHelper().getDatabase().getExistingDocument(id) != null, 15000));
        FoboMainActivity main = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        TestSupport.idleUntil(() -> false, 300);
        // The main screen shows the request as a dialog fragment, and its message names the tag.
        AlertDialog request = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("GroupSearchRequestDialog")).getDialog();
        assertTrue(message(request).contains(String.format(main.getString(R.string.notification_groupsearch_request_message), "Keys")));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        request.getButton(button).performClick();
        TestSupport.idleUntil(() -> false, 100);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Tries the confirm message view first and then the warning message view. Returns null if the
     * dialog has neither.
     */
    private static String message(android.app.Dialog dialog) {
        View text = dialog.findViewById(R.id.textView_confirm_message);
        if (text == null) text = dialog.findViewById(R.id.textView_warning_message);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /**
     * Holds the controller of the map opened last. The tests pause and resume it to move that
     * screen through its lifecycle.
     */
    private ActivityController<MapActivity> shown;

    private MapActivity openMap(Intent intent) {
        // Every caller's intent is aimed at MapActivity here, so callers only add extras.
        intent.setClass(FoboApplication.instance, MapActivity.class);
        MapActivity map = (shown = Robolectric.buildActivity(MapActivity.class, intent).setup()).get();
        TestSupport.idleUntil(() -> false, 300);
        return map;
    }

    /**
     * Logs out before signing in, so only one user's data is live at a time.
     */
    private void switchUser(String email) throws Exception {
        FoboApplication.instance.getAuthHelper().logout();
        TestSupport.signIn(email);
    }

    /** The helper's search button on the map opens the action picker: its first action. */
    private static TextView searchAction(MapActivity map) {
        // The text of the first action depends on the search state, for example "stop searching"
        // or "found".
        map.findViewById(R.id.ivSearch).performClick();
        TestSupport.idleUntil(() -> false, 100);
        return (TextView) ((DialogFragment) map.getFragmentManager().findFragmentByTag("GroupSearchActionPickerDialog"))
                .getDialog().findViewById(R.id.bt_button1);
    }
}
