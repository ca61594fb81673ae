/*
 * Runs the SOS flow under Robolectric against a local gateway holding the helpee and helper
 * accounts. A helpee with an accepted helper and a paired tag opens the SOS dialog from the tag
 * page, which starts FoboServiceExtra, records a clip and syncs an sos document; the helper then
 * signs in, lists the alert and plays it. The static helpers build this shared state and poll app
 * singletons. Teardown stops any SOS, destroys the service if one was built and logs out before
 * closing the gateway.
 */
package com.norrarix.fobobridge.dialog;

import static com.norrarix.fobobridge.activities.HelperActivityTest.HELPEE;
import static com.norrarix.fobobridge.activities.HelperActivityTest.HELPER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.activities.FoboMainActivity;
import com.norrarix.fobobridge.activities.HelpeeSosListActivity;
import com.norrarix.fobobridge.activities.HelperActivity;
import com.norrarix.fobobridge.activities.HelperActivityTest;
import com.norrarix.fobobridge.activities.TagDetailFragment;
import com.norrarix.fobobridge.dialogs.SosHelper;
import com.norrarix.fobobridge.documents.SoundDocument;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.fob.KeyFob;
import com.norrarix.fobobridge.gateway.Gateway;
import com.norrarix.fobobridge.services.FoboServiceExtra;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * J13: a helpee raises an SOS from the tag page; the recorded clip and the SOS document reach the
 * accepted helper, who lists and plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class SosDialogTest {

    /**
     * Tag id shared by the tag saved in helpeeWithHelperAndTag and the KeyFob that advertises in
     * the countdown test, so the advertisement matches the saved tag.
     */
    private static final String AIRPAIR = "AIRPAIR000000001";
    /**
     * Bytes used as the recorded clip; the helper's saved copy must equal them byte for byte.
     */
    private static final byte[] CLIP = "recorded sos clip".getBytes();
    private Gateway gateway;
    /**
     * Set only by tests that build FoboServiceExtra; it stays null otherwise, which stopGateway
     * checks before destroying it.
     */
    private ServiceController<FoboServiceExtra> extra;

    @Before
    public void startGateway() throws Exception {
        gateway = Gateway.start(HELPEE, HELPER);
    }

    @After
    public void stopGateway() throws Exception {
        // Any SOS still running is stopped first, before the service is destroyed and the user
        // logged out.
        FoboApplication.instance.getSosHelper().stopSos(3);
        if (extra != null) extra.destroy();
        FoboApplication.instance.getAuthHelper().logout();
        gateway.close();
    }

    @Test
    public void sosNowSendsTheClipToTheHelperWhoPlaysIt() throws Exception {
        helpeeWithHelperAndTag();
        SosDialog sos = openSos();
        // Tapping the SOS image starts an SOS at once; Robolectric records the service start
        // instead of running it, so the test builds the service from that intent.
        sos.sosImage.performClick();
        Intent start = shadowOf(FoboApplication.instance).getNextStartedService();
        assertEquals(FoboServiceExtra.class.getName(), start.getComponent().getClassName());
        extra = Robolectric.buildService(FoboServiceExtra.class, start);
        FoboServiceExtra service = extra.create().get();

        // The recorder writes no file here: the clip is put where the app told it to record.
        MediaRecorder recorder = recorder();
        // getOutputPath is the path the app set on the recorder, so the app later reads CLIP from
        // there as its recording.
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), CLIP);
        // Polls up to 30 s for a document of type sos among the helpee's gateway documents;
        // gatewayHas gives false on a read error, so polling just goes on.
        assertTrue("sos sent", TestSupport.idleUntil(() -> gatewayHas(HELPEE, "\"type\":\"sos\""), 30000));
        // A second tap ends the SOS: after a 100 ms idle the SOS type is back to 0 and the service
        // has left the foreground.
        sos.sosImage.performClick();
        TestSupport.idleUntil(() -> false, 100);
        assertEquals(0, FoboApplication.instance.getSosHelper().getSosType());
        assertTrue(shadowOf(service).isForegroundStopped());

        FoboApplication.instance.getAuthHelper().logout();
        TestSupport.signIn(HELPER);
        // Signed in as the helper, the alert must arrive from the gateway within 10 s, leaving
        // exactly one row in the helpee SOS view.
        assertTrue(TestSupport.idleUntil(() -> sosCount() == 1, 10000));
        HelperActivity helper = HelperActivityTest.open();
        // Tapping row 1 starts HelpeeSosListActivity, whose intent is then taken from the helper
        // activity's shadow.
        HelperActivityTest.row(helper, 1).performClick();
        MediaPlayer[] player = new MediaPlayer[1];
        // The listener captures the MediaPlayer the list creates, and every source reports a 10000
        // ms duration with no preparation delay, so playback can start.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        HelpeeSosListActivity list = Robolectric.buildActivity(HelpeeSosListActivity.class,
                shadowOf(helper).getNextStartedActivity()).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rvSosList);
        assertTrue(TestSupport.idleUntil(() -> rows.getAdapter().getItemCount() == 1, 100));
        // The list has no child views until it is laid out, so a 480x800 layout is needed before
        // row 0 can be found.
        rows.layout(0, 0, 480, 800);
        View play = rows.getChildAt(0).findViewById(R.id.llPlay);
        assertTrue(play.isEnabled());
        play.performClick();
        assertTrue(TestSupport.idleUntil(() -> player[0].isPlaying(), 100));
        // Playing also leaves a copy in public Documents whose name starts with the helpee's
        // profile name; exactly one must exist, holding CLIP.
        File[] copies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                .listFiles((dir, name) -> name.startsWith("Hanna-"));
        assertEquals(1, copies.length);
        assertArrayEquals(CLIP, Files.readAllBytes(copies[0].toPath()));
    }

    @Test
    public void playMarksTheTappedRowOfAScrolledList() throws Exception {
        TestSupport.signIn(HELPER);
        File clip = File.createTempFile("clip", ".mp3");
        Files.write(clip.toPath(), CLIP);
        // Seconds since the epoch; alert i is stamped now - i, so i = 0 is the newest alert and i
        // = 29 the oldest.
        long now = System.currentTimeMillis() / 1000;
        // SOS alerts of the helpee, as they arrive from the gateway.
        for (int i = 0; i < 30; i++) {
            // The id joins SOS, the helpee and the timestamp, so all 30 ids differ.
            SoundDocument alert = new SoundDocument("SOS::" + HELPEE + "::" + (now - i));
            alert.setProperty("email", HELPEE);
            alert.setProperty("emails", new ArrayList<>(List.of(HELPER)));
            alert.setProperty("lastRequested", now - i);
            alert.setProperty("lastLat", 52.37);
            alert.setProperty("lastLng", 4.89);
            alert.setProperty("type", "sos");
            alert.setAttachment("sound", Uri.fromFile(clip), "sound/mpeg");
            alert.save();
        }
        HelpeeSosListActivity list = Robolectric.buildActivity(HelpeeSosListActivity.class,
                new Intent().putExtra("email", HELPEE).putExtra("name", "Hanna")).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rvSosList);
        rows.layout(0, 0, 480, 800);
        // Scrolling far past the content leaves the list at its end, so the last child on screen
        // must be adapter position 29, and its play tap must show the playing marker on that same
        // row.
        rows.scrollBy(0, 100000);
        View last = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals(29, rows.getChildAdapterPosition(last));
        last.findViewById(R.id.llPlay).performClick();
        assertEquals(View.VISIBLE, last.findViewById(R.id.ivPlaying).getVisibility());
    }

    @Test
    public void countdownNeedsTheTagThenRaisesTheSosWhichTheNotificationStops() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantAllPermissions();
        helpeeWithHelperAndTag();
        SosDialog sos = openSos();
        // The root view of the dialog's Start button is used to find the pickers and the button.
        View dialog = sos.getDialog().findViewById(R.id.btStart).getRootView();
        dialog.findViewById(R.id.btStart).performClick();
        assertEquals("SOS needs the tag to be connected.", HelperActivityTest.warning(sos.getActivity()));

        TagModel tag = FoboApplication.instance.getAuthHelper().getDatabase().getTag(AIRPAIR, false);
        new KeyFob("0A:1B:2C:3D:4E:5F", AIRPAIR, false, 3000).advertise();
        // Polls up to 10 s until the saved TagModel reports the fob connected.
        assertTrue("tag connected", TestSupport.idleUntil(tag::isConnected, 10000));
        ((NumberPicker) dialog.findViewById(R.id.minutesPicker)).setValue(0);
        ((NumberPicker) dialog.findViewById(R.id.secondPicker)).setValue(30);
        // With 0 minutes and 30 seconds, Start stores a deadline in milliseconds under the
        // helpee's _SOSTIMER key; read right after, the time left is just under 30000, and down to
        // 25000 is allowed for time spent between click and read.
        dialog.findViewById(R.id.btStart).performClick();
        String timerKey = HELPEE + "_SOSTIMER";
        long left = FoboApplication.instance.getLongPreference(timerKey, 0) - System.currentTimeMillis();
        assertTrue(left > 25000 && left <= 30000);

        // Clearing the recorded starts makes the next started service the one the countdown
        // starts.
        shadowOf(FoboApplication.instance).clearStartedServices();
        // Advancing the main looper 31 s runs past the 30 s countdown: the SOS type becomes 2 and
        // the timer preference is reset to 0.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(2, FoboApplication.instance.getSosHelper().getSosType());
        assertEquals(0, FoboApplication.instance.getLongPreference(timerKey, 0));
        extra = Robolectric.buildService(FoboServiceExtra.class, shadowOf(FoboApplication.instance).getNextStartedService());
        FoboServiceExtra service = extra.create().get();
        // The notification's Disable action stops the SOS; both its intents are immutable, as Android 12+ requires.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(shadowOf(notification.contentIntent).isImmutable() && shadowOf(notification.actions[0].actionIntent).isImmutable());
        // Broadcasting the Disable action's saved intent does what tapping it does, and the SOS
        // type falls back to 0.
        FoboApplication.instance.sendBroadcast(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        TestSupport.idleUntil(() -> false, 100);
        assertEquals(0, FoboApplication.instance.getSosHelper().getSosType());
    }

    /** The helpee saves a profile, asks the helper, who accepts; the helpee pairs a tag. Ends signed in as the helpee. */
    static void helpeeWithHelperAndTag() throws Exception {
        TestSupport.signIn(HELPEE);
        HelperActivityTest.addHelper(HelperActivityTest.saveProfileAndOpen("Hanna", "Help me"), "Hal", HELPER);
        // The helper accepts by pressing bt_button1 on row 1 of the helper list; the helpee then
        // signs back in.
        HelperActivityTest.switchUser(HELPER, "requested");
        HelperActivityTest.choose(HelperActivityTest.open(), 1, R.id.bt_button1);
        HelperActivityTest.switchUser(HELPEE, "accepted");
        // As SettingActivity saves a newly paired tag, once it has connected.
        TagListDocument tags = FoboApplication.instance.getAuthHelper().getDatabase();
        TagModel tag = tags.getTag(AIRPAIR, true);
        tag.setProperty("airpair", AIRPAIR);
        tag.setProperty("bda", "0A1B2C3D4E5F");
        tag.setProperty("type", "bridge");
        tag.setProperty("owner", HELPEE);
        tag.setProperty("name", "Keys");
        // Stored in seconds, like the alert timestamps.
        tag.setProperty("lastConnected", System.currentTimeMillis() / 1000);
        tags.save();
    }

    /** The tag page's SosMe button opens the SOS dialog once there is an accepted helper. */
    static SosDialog openSos() {
        FoboMainActivity main = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        // A 300 ms idle lets the main activity fill its tag pager before page 0 is read.
        TestSupport.idleUntil(() -> false, 300);
        TagDetailFragment page = (TagDetailFragment) FoboMainActivity.tagPager.getAdapter().instantiateItem(FoboMainActivity.tagPager, 0);
        page.getView().findViewById(R.id.iv_sosme).performClick();
        TestSupport.idleUntil(() -> false, 300);
        // The dialog is looked up by its fragment tag; null here fails assertNotNull.
        SosDialog sos = (SosDialog) main.getFragmentManager().findFragmentByTag("SosDialog");
        assertNotNull(sos);
        return sos;
    }

    /**
     * Reads SosHelper's private recorder field by reflection, polling up to 5 s until it is set;
     * an access error counts as not yet set.
     */
    static MediaRecorder recorder() throws Exception {
        Field field = SosHelper.class.getDeclaredField("recorder");
        field.setAccessible(true);
        assertTrue(TestSupport.idleUntil(() -> {
            try {
                return field.get(FoboApplication.instance.getSosHelper()) != null;
            } catch (IllegalAccessException e) {
                return false;
            }
        }, 5000));
        return (MediaRecorder) field.get(FoboApplication.instance.getSosHelper());
    }

    static int sosCount() {
        try {
            // Any query error returns -1, which never equals the count a caller waits for, so
            // polling goes on.
            return FoboApplication.instance.getDatabaseHelper().getHelpeeSosView().createQuery().run().getCount();
        } catch (Exception e) {
            return -1;
        }
    }

    static boolean gatewayHas(String email, String text) {
        try {
            return TestSupport.gatewayDocuments(email).contains(text);
        } catch (Exception e) {
            return false;
        }
    }
}
