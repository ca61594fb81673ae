/*
 * Robolectric tests of sharing a paired Max tag with a friend. Setup starts a gateway for the
 * owner and the friend, signs the owner in and pairs the tag the way a user does, through the
 * add-tag settings screen while a simulated fob advertises. Each test reaches the share screen
 * from the tag's settings, fills the sharee dialog fragment and checks the sharee list, the add
 * button, toasts and the owner's gateway documents, then logs out and signs in as the friend to
 * see what the friend's main screen shows. The share document id has the form "SHARE::" + airpair
 * + "::" + friend email, and the dialog is expected to close rather than come back when the screen
 * is recreated.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.documents.ShareeTag;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FoboShareActivityTest {

    /**
     * The friend address is lower case; the first test types it padded and in mixed case and still
     * expects the share document under this exact id.
     */
    private static final String OWNER = "owner@x.com", FRIEND = "friend@x.com";
    private static final String AIRPAIR = "FB0000000000A1B2";
    /**
     * Id of the share document polled on the gateway for the owner and for the friend.
     */
    private static final String SHARE = "SHARE::" + AIRPAIR + "::" + FRIEND;
    private Gateway gateway;

    @Before
    public void start() throws Exception {
        gateway = Gateway.start(OWNER, FRIEND);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantAllPermissions();
        TestSupport.signIn(OWNER);
        // The Max is paired as a user pairs it (its scanned id, then the tag in range) and has not connected since.
        Intent pair = new Intent(FoboApplication.instance, SettingActivity.class).putExtra("isNew", true)
                .putExtra("type", "max").putExtra("airpair", AIRPAIR);
        SettingActivity pairing = Robolectric.buildActivity(SettingActivity.class, pair).setup().get();
        // The fob only advertises here, so the tag has not connected since pairing.
        new KeyFob("C0:FF:EE:00:A1:B2", AIRPAIR, true, 80).advertise();
        assertTrue(TestSupport.idleUntil(pairing::isFinishing, 5000));
    }

    @After
    public void stop() throws Exception {
        // Logs out whichever user the test last signed in, owner or friend, before the gateway
        // closes.
        FoboApplication.instance.getAuthHelper().logout();
        gateway.close();
    }

    @Test
    public void sharedTagReachesTheFriendsMainScreen() throws Exception {
        FoboShareActivity share = openShareScreen();
        // The email is typed with spaces and capitals; the saved share uses the trimmed,
        // lower-case address.
        shareeDialog(share, share.findViewById(R.id.fab), "Friend", " Friend@X.com ");
        assertEquals(share.getString(R.string.sharee_add), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((RecyclerView) share.findViewById(R.id.rvSharee)).getAdapter().getItemCount());
        // With one sharee the add button hides; the remove test shows it again once the list is
        // empty.
        assertEquals(View.GONE, share.findViewById(R.id.fab).getVisibility());
        // Waits for both the share document and the owner's tag document naming the friend on the
        // gateway.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.gatewayDoc(OWNER, SHARE) != null
                && TestSupport.gatewayDoc(OWNER, AIRPAIR).toString().contains(FRIEND), 15000));
        // The tag has not connected since pairing: the owner's page and the friend's arrival still show it.
        assertEquals("FOBO Max", ((TextView) mainScreenPages().getChildAt(0).findViewById(R.id.tvName)).getText().toString());

        switchUser(FRIEND);
        assertTrue(TestSupport.idleUntil(() -> ShareeTag.getTags().size() == 1, 15000));
        ViewPager pager = mainScreenPages();
        // The friend's pager has two pages, the first being the shared tag.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("FOBO Max", ((TextView) pager.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        JSONObject doc = TestSupport.gatewayDoc(FRIEND, SHARE);
        // The nickname typed by the owner is stored in the share document as "name", with the
        // owner's email as "owner".
        assertEquals("Friend", doc.getString("name"));
        assertEquals(OWNER, doc.getString("owner"));
    }

    @Test
    public void addRefusesBadInputAndEditAndRemoveReachTheFriend() throws Exception {
        FoboShareActivity share = openShareScreen();
        View fab = share.findViewById(R.id.fab);
        // Three refused inputs: the owner's own email, an address without a dotted domain, and an
        // empty nickname with a valid email; each shows the invalid-email warning and adds
        // nothing.
        for (String[] entry : new String[][]{{"Me", OWNER}, {"Friend", "friend@x"}, {"", FRIEND}}) {
            shareeDialog(share, fab, entry[0], entry[1]);
            assertEquals(share.getString(R.string.email_invalid_message), warning());
            assertEquals(0, ((RecyclerView) share.findViewById(R.id.rvSharee)).getAdapter().getItemCount());
        }
        shareeDialog(share, fab, "Friend", FRIEND);

        // A fresh share screen lists the sharee added above, so it was persisted.
        share = openShareScreen();
        RecyclerView list = (RecyclerView) share.findViewById(R.id.rvSharee);
        assertEquals(1, list.getAdapter().getItemCount());
        // Passing null for the email leaves the email field as the dialog filled it, so only the
        // nickname changes.
        shareeDialog(share, list.getChildAt(0).findViewById(R.id.rlSharee), "Buddy", null);
        assertEquals(share.getString(R.string.sharee_save), ShadowToast.getTextOfLatestToast());
        assertEquals("Buddy", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // Waits until the gateway copy of the share document carries the new name.
        assertTrue(TestSupport.idleUntil(() -> "Buddy".equals(TestSupport.gatewayDocOrEmpty(OWNER, SHARE).optString("name")), 15000));

        list.getChildAt(0).findViewById(R.id.rlSharee).performClick();
        TestSupport.idleUntil(() -> false, 50);
        ((DialogFragment) share.getFragmentManager().findFragmentByTag("FoboShareDialog")).getView()
                .findViewById(R.id.tvNegative).performClick();
        TestSupport.idleUntil(() -> false, 50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> false, 50);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, share.findViewById(R.id.fab).getVisibility());
        // Waits until the owner's tag document on the gateway no longer names the friend.
        assertTrue(TestSupport.idleUntil(() -> !TestSupport.gatewayDoc(OWNER, AIRPAIR).toString().contains(FRIEND), 15000));

        switchUser(FRIEND);
        // The tag document itself still reaches the friend's database, so this wait shows
        // replication has run.
        assertTrue(TestSupport.idleUntil(() -> FoboApplication.instance.getDatabaseHelper().getDatabase()
                .getExistingDocument(AIRPAIR) != null, 15000));
        // The extra 500 ms gives the removal time to arrive before the counts are read.
        TestSupport.idleUntil(() -> false, 500);
        assertEquals(1, mainScreenPages().getAdapter().getCount());
        // The friend ends with one page and no shared tags.
        assertEquals(0, ShareeTag.getTags().size());
    }

    @Test
    public void shareeFormOpenWhenTheScreenTurnsClosesAndTheTurnedScreenAdds() {
        // A second share screen is built from the first one's intent so its controller can
        // recreate it, as when the phone turns.
        ActivityController<FoboShareActivity> turning = Robolectric.buildActivity(FoboShareActivity.class, openShareScreen().getIntent()).setup();
        turning.get().findViewById(R.id.fab).performClick();
        TestSupport.idleUntil(() -> false, 50);
        turning.recreate();
        TestSupport.idleUntil(() -> false, 50);
        // The sharee dialog open before the turn is not restored.
        assertNull(turning.get().getFragmentManager().findFragmentByTag("FoboShareDialog"));
        // The recreated screen still adds a sharee through a newly opened dialog.
        shareeDialog(turning.get(), turning.get().findViewById(R.id.fab), "Friend", FRIEND);
        assertEquals(1, ((RecyclerView) turning.get().findViewById(R.id.rvSharee)).getAdapter().getItemCount());
    }

    private ViewPager mainScreenPages() {
        // Each call builds a new main screen for the signed-in user and idles 300 ms so its pages
        // are filled.
        FoboMainActivity main = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        TestSupport.idleUntil(() -> false, 300);
        return (ViewPager) main.findViewById(R.id.viewPager);
    }

    private String warning() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_warning_message)).getText().toString();
    }

    private FoboShareActivity openShareScreen() {
        // Only airpair and type are set, so settings opens the existing paired tag rather than
        // adding one.
        Intent intent = new Intent(FoboApplication.instance, SettingActivity.class).putExtra("airpair", AIRPAIR).putExtra("type", "max");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        settings.findViewById(R.id.tvShare).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // Tapping Share must start the share screen; it is then built from that very intent.
        assertEquals(FoboShareActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FoboShareActivity.class, next).setup().get();
    }

    /** Opens the sharee dialog with the given view, fills it in and presses its positive button. */
    private void shareeDialog(FoboShareActivity share, View opener, String name, String email) {
        opener.performClick();
        // Idling lets the dialog fragment be added, so findFragmentByTag finds it and its view
        // exists.
        TestSupport.idleUntil(() -> false, 50);
        View dialog = ((DialogFragment) share.getFragmentManager().findFragmentByTag("FoboShareDialog")).getView();
        ((EditText) dialog.findViewById(R.id.etNickname)).setText(name);
        // The nickname is always overwritten; the email only when one is given.
        if (email != null) ((EditText) dialog.findViewById(R.id.etEmail)).setText(email);
        dialog.findViewById(R.id.tvPositive).performClick();
        TestSupport.idleUntil(() -> false, 50);
    }

    private void switchUser(String email) throws Exception {
        // Logs the current user out before signing the other in, so the main screen is built for
        // that user alone.
        FoboApplication.instance.getAuthHelper().logout();
        TestSupport.signIn(email);
    }
}
