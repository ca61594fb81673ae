/*
 * One Robolectric test of the main screen for a signed-in user: two Max tags are paired through
 * the add-tag settings screen with simulated fobs, and a second user writes a shared tag and its
 * share document through the gateway, so the pager holds four pages. It then opens the grid
 * overlay, which must be measured and laid out before its cells exist, and checks that tapping a
 * cell moves the pager, that connection state and rings are per page, and that a reopened grid is
 * a single grid. Finally it disconnects a fob until its alert is pending and restarts the gateway
 * to see the server-down icon follow each resume's check. The gateway is replaced mid-test, so
 * cleanup closes whichever one is current.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.fob.KeyFob;
import com.norrarix.fobobridge.gateway.Gateway;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** J4: the main screen's pages (owned, shared, add), the grid overlay and the server-down icon. */
@RunWith(RobolectricTestRunner.class)
public class FoboMainActivityTest {

    private static final String ANA = "ana@mail.example";
    private static final String BOB = "bob@mail.example";
    /**
     * Started inside the test rather than in a setup method, and replaced after it is closed
     * mid-test.
     */
    private Gateway gateway;

    @After
    public void stopGateway() throws Exception {
        // the session's sync threads would outlive this test and sign the next one out
        FoboApplication.instance.getDatabaseHelper().close();
        // Closes the gateway last assigned, which is the restarted one when the test ran to its
        // end.
        gateway.close();
    }

    @Test
    public void pagesPerOwnedAndSharedTagGridJumpsAndServerDownIcon() throws Exception {
        gateway = Gateway.start(ANA, BOB);
        TestSupport.grantAllPermissions();
        TestSupport.signIn(ANA);
        // two Max tags paired on the add-tag screen, as the QR scanner opens it
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        KeyFob[] fobs = new KeyFob[2];
        for (int i = 0; i < fobs.length; i++) {
            // Ids differ only in the last digit: i = 0 gives address 00:15:88:0A:00:01 and airpair
            // MX00000000000001, i = 1 ends in 02.
            fobs[i] = new KeyFob("00:15:88:0A:00:0" + (i + 1), "MX0000000000000" + (i + 1), true, 90);
            Intent add = new Intent(FoboApplication.instance, SettingActivity.class).putExtra("isNew", true)
                    .putExtra("type", "max").putExtra("airpair", "MX0000000000000" + (i + 1));
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, add).setup().get();
            // The fob advertises after the add screen is set up; the screen finishing within 5000
            // ms marks the pairing as done.
            fobs[i].advertise();
            assertTrue(TestSupport.idleUntil(setting::isFinishing, 5000));
        }
        // Bob shares his tag with Ana from his own phone
        TestSupport.gatewaySignIn(BOB, "bob-phone");
        // Bob's tag document names Ana in its shareList.
        TestSupport.gatewayPut(BOB, "bob-phone", "BOBTAG0000000003", new JSONObject().put("type", "bridge").put("owner", BOB)
                .put("airpair", "BOBTAG0000000003").put("bda", "BEEF00000003").put("name", "Bob bag").put("color", "red")
                .put("shareList", new JSONArray().put(ANA)));
        // The share document id has the form "SHARE::" + airpair + "::" + sharee; lastConnected is
        // given in seconds.
        TestSupport.gatewayPut(BOB, "bob-phone", "SHARE::BOBTAG0000000003::" + ANA, new JSONObject().put("type", "share")
                .put("owner", BOB).put("sharee", ANA).put("airpair", "BOBTAG0000000003").put("bda", "BEEF00000003").put("lastConnected", System.currentTimeMillis() / 1000));
        // The main screen is built only after Ana's side has the shared tag and Bob's tag document
        // has replicated locally.
        assertTrue(TestSupport.idleUntil(() -> ShareeTag.getTags().size() == 1
                && FoboApplication.instance.getDatabaseHelper().getDatabase().getExistingDocument("BOBTAG0000000003") != null, 20000));

        ActivityController<FoboMainActivity> controller = Robolectric.buildActivity(FoboMainActivity.class).setup();
        FoboMainActivity main = controller.get();
        TestSupport.idleUntil(() -> false, 200);
        // Four pages: the two paired tags, Bob's shared tag and, by this count, one further page;
        // tagPager is read as a static field.
        assertEquals(4, FoboMainActivity.tagPager.getAdapter().getCount());

        main.findViewById(R.id.ivGrid).performClick();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.rvTagList);
        // A fixed 1080 by 1920 measure and layout make the RecyclerView create its cells;
        // getChildAt would return null otherwise.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        assertEquals(4, grid.getAdapter().getItemCount());
        // the second tag connects while the first page shows; its page shows that when jumped to
        fobs[1].advertise();
        TagModel second = FoboApplication.instance.getAuthHelper().getDatabase().getTag("MX00000000000002", false);
        assertTrue(TestSupport.idleUntil(second::isConnected, 5000));
        // Grid cell 2 jumps to pager item 1 here, and cell 3 to item 2 below, so cells sit one
        // place after their pages.
        grid.getChildAt(2).findViewById(R.id.ivTag).performClick();
        TestSupport.idleUntil(() -> false, 100);
        assertEquals(1, FoboMainActivity.tagPager.getCurrentItem());
        View page = null, firstPage = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast to TagDetailFragment; the page views are matched by airpair,
            // not by position.
            if ("MX00000000000002".equals(((TagDetailFragment) fragment).getAirpair())) page = fragment.getView();
            if ("MX00000000000001".equals(((TagDetailFragment) fragment).getAirpair())) firstPage = fragment.getView();
        }
        // The second tag connected while another page was showing, yet its page shows the "now"
        // text once jumped to.
        assertEquals(main.getString(R.string.label_text_now), text(page, R.id.tvTime));
        // each page has its own ring, so the connected tag's stroke leaves the first page's ring alone
        assertNotSame(firstPage.findViewById(R.id.isMaxStatus).getBackground().getConstantState(),
                page.findViewById(R.id.isMaxStatus).getBackground().getConstantState());
        main.findViewById(R.id.ivGrid).performClick();
        assertEquals("Bob bag", text(grid.getChildAt(3), R.id.tvTagName));
        // The shared tag's cell shows Bob's name and the shared marker.
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.ivSharedTag).getVisibility());
        grid.getChildAt(3).findViewById(R.id.ivTag).performClick();
        TestSupport.idleUntil(() -> false, 100);
        assertEquals(2, FoboMainActivity.tagPager.getCurrentItem());
        // Jumping from a cell also hides the grid overlay.
        assertEquals(View.GONE, main.findViewById(R.id.rlTagList).getVisibility());
        // the grid closed with its cancel button and opened again is one grid, each cell with its own border
        ViewGroup container = (ViewGroup) main.findViewById(R.id.rlTagList);
        main.findViewById(R.id.ivGrid).performClick();
        container.findViewById(R.id.ivCancel).performClick();
        main.findViewById(R.id.ivGrid).performClick();
        // After cancel and reopen the container holds one child, so opening again reuses or
        // replaces the grid instead of stacking another.
        assertEquals(1, container.getChildCount());
        RecyclerView again = (RecyclerView) container.findViewById(R.id.rvTagList);
        again.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        again.layout(0, 0, 1080, 1920);
        // Two cells' borders must not share a drawable state either.
        assertNotSame(again.getChildAt(1).findViewById(R.id.ivTag).getBackground().getConstantState(),
                again.getChildAt(2).findViewById(R.id.ivTag).getBackground().getConstantState());
        container.findViewById(R.id.ivCancel).performClick();

        // the second tag stays away: its alert shows on the grid icon, also back on the screen
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        fobs[1].disconnect();
        // 31 seconds of main-looper time after the disconnect is enough for the alert to become
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(second.isAlertPending());
        controller.pause().resume();
        // After pause and resume the grid icon is the alert drawable, checked by the resource it
        // was created from.
        assertEquals(R.drawable.grid_icon_alert, shadowOf(((ImageView) main.findViewById(R.id.ivGrid)).getDrawable()).getCreatedFromResId());

        View serverDown = main.findViewById(R.id.ivServerDown);
        // With the gateway up, the server-down icon ends hidden within 15000 ms.
        assertTrue(TestSupport.idleUntil(() -> serverDown.getVisibility() == View.GONE, 15000));
        // each resume checks the server and the icon shows that check's result
        gateway.close();
        // After the gateway closes, the next resume's check shows the icon.
        controller.pause().resume();
        assertTrue("server down shown", TestSupport.idleUntil(() -> serverDown.getVisibility() == View.VISIBLE, 15000));
        gateway = Gateway.start(ANA, BOB);
        // A fresh gateway and another resume hide the icon again, so the icon follows each check
        // and does not latch.
        controller.pause().resume();
        assertTrue(TestSupport.idleUntil(() -> serverDown.getVisibility() == View.GONE, 15000));
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
