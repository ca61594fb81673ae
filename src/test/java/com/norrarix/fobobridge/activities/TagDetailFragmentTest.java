package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.fob.KeyFob;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

/** J8 tag functions on the tag page, with the movement history of DontMoveMe. */
@RunWith(RobolectricTestRunner.class)
public class TagDetailFragmentTest {

    private static final String EMAIL = "di@mail.example";
    private static final String MAX_ID = "MX00000000002468";
    private Gateway gateway;
    private ActivityController<FoboMainActivity> controller;
    private FoboMainActivity main;
    private TagModel tag;
    private KeyFob fob;

    @Before
    public void connectedTagPage() throws Exception {
        gateway = Gateway.start(EMAIL);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantAllPermissions();
        // Robolectric's media player needs media info for every source it is given, or preparing a
        // sound fails. This gives each source 1000 ms of length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestSupport.signIn(EMAIL);
        TagListDocument tags = FoboApplication.instance.getAuthHelper().getDatabase();
        tag = tags.getTag(MAX_ID, true);
        tag.setProperty("airpair", MAX_ID);
        tag.setProperty("bda", "001588010207");
        tag.setProperty("type", "max");
        tag.setProperty("owner", EMAIL);
        tag.setProperty("name", "Bag");
        // lastConnected is in seconds since the epoch, so this is one minute ago.
        tag.setProperty("lastConnected", System.currentTimeMillis() / 1000 - 60);
        tags.save();
        // The address is the "bda" above with colons added.
        fob = new KeyFob("00:15:88:01:02:07", MAX_ID, true, 90);
        controller = Robolectric.buildActivity(FoboMainActivity.class).setup();
        main = controller.get();
        // The result is not checked. This only gives the page up to 2 s to lay out its function
        // icons before the fob advertises.
        TestSupport.idleUntil(() -> main.findViewById(R.id.iv_findme) != null, 2000);
        fob.advertise();
        // Functions are written to the tag, so the page must see it connected before any icon is
        // tapped.
        assertTrue(TestSupport.idleUntil(tag::isConnected, 5000));
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
        gateway.close();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // The condition is never true, so this just runs the looper for 100 ms and lets the
        // click's work finish.
        TestSupport.idleUntil(() -> false, 100);
    }

    /** A finger's tap at (x, y) on the view. */
    private static void tap(View view, float x, float y) {
        // Both events share one down time. The up comes 50 ms later, well under the long-press
        // timeout, so it counts as a tap.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void press(Dialog dialog, String label) {
        // Both buttons are checked because either one may carry the label. If neither matches,
        // nothing is clicked.
        for (int id : new int[]{R.id.btAction, R.id.btCancel}) {
            Button button = (Button) dialog.findViewById(id);
            if (button.getText().toString().equals(label)) button.performClick();
        }
    }

    @Test
    public void functionsWrittenToTagFindMeRingsDontMoveMeShowsHistory() throws Exception {
        click(R.id.iv_promptme);
        // PromptMe is stored as feature 3, as the label asserted next shows.
        assertEquals(3, tag.getFeature());
        assertEquals("PromptMe", ((TextView) main.findViewById(R.id.tvFunction)).getText().toString());
        click(R.id.tvFunction);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // FindMe on a connected tag offers the map or a ring; ringing is written to the tag and
        // FindMe again ends it, back to PromptMe.
        click(R.id.iv_findme);
        press(ShadowDialog.getLatestDialog(), main.getString(R.string.dialog_button_ring));
        TestSupport.idleUntil(() -> false, 100);
        assertEquals(1, tag.getFeature());
        assertTrue(fob.isRinging());
        click(R.id.iv_findme);
        assertFalse(fob.isRinging());
        assertEquals(3, tag.getFeature());

        click(R.id.iv_remindme);
        assertEquals(0, tag.getFeature());

        // FindMe on a tag out of range opens the map of its last places.
        fob.disconnect();
        click(R.id.iv_findme);
        press(ShadowDialog.getLatestDialog(), main.getString(R.string.dialog_button_map));
        // Taking the next started activity consumes it, so the map intent can be read only once.
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map is told the tag's bda without colons.
        assertEquals("001588010207", map.getStringExtra("bda"));

        fob.advertise();
        assertTrue(TestSupport.idleUntil(tag::isConnected, 5000));
        click(R.id.iv_dontmoveme);
        assertEquals(2, tag.getFeature());
        assertTrue(fob.isWatchingMoves());
        fob.move(1);
        fob.move(2);
        // Gives the two reported moves time to be logged.
        TestSupport.idleUntil(() -> false, 100);

        // The history screen, opened as the disconnect dialog's button opens it, shows the
        // moves the tag logged.
        tag.setFeature(2);
        Intent history = new Intent(main, DontMoveMeActivity.class).putExtra("airpair", MAX_ID).putExtra("isShareeTag", false);
        DontMoveMeActivity moves = Robolectric.buildActivity(DontMoveMeActivity.class, history).setup().get();
        ListView list = (ListView) moves.findViewById(R.id.lvHistory);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2, 3000));
        // The first row shows "1", the value of the first move.
        assertEquals("1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvHistory)).getText().toString().trim());
        // Pulled down, the list reloads; a tap on the rows it showed while it reloads is taken.
        assertTrue(TestSupport.idleUntil(() -> list.getChildCount() == 2, 1000));
        // (the pull's spinner calls the layout's refresh listener when its animation ends in a
        // drawn frame, and the host draws none)
        SwipeRefreshLayout pull = (SwipeRefreshLayout) moves.findViewById(R.id.swipeRefreshLayout_incar_list);
        // If the support library renames this private field, getDeclaredField throws and the test
        // fails here.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(pull)).onRefresh();
        // The adapter empties at once, while the list has not yet laid out again and still holds
        // its two old child rows.
        assertEquals(0, list.getAdapter().getCount());
        // The tap lands 5 px inside the first stale row, which now has no item behind it.
        tap(list, 20, list.getChildAt(0).getTop() + 5);
        assertTrue(TestSupport.idleUntil(() -> list.getChildCount() == 0, 1000));

        // Leaving DontMoveMe unlocks the tag and goes back to the function before it.
        click(R.id.iv_dontmovemex);
        // Unlocking goes through the fob, so both checks wait up to 3 s.
        assertTrue(TestSupport.idleUntil(() -> !fob.isWatchingMoves(), 3000));
        assertTrue(TestSupport.idleUntil(() -> tag.getFeature() == 0, 3000));

        // DontMoveMe asked for and the screen left at once: its 10-second check does not run on
        // the page that is gone.
        main.findViewById(R.id.iv_dontmoveme).performClick();
        // The page is destroyed before its 10-second check is due.
        controller.pause().stop().destroy();
        // Eleven seconds takes the clock past that check. The test passes only if nothing it
        // posted fails on the destroyed page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }
}
