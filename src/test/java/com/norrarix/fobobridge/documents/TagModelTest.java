/*
 * Covers a paired Max tag connecting through a BLE scan. The setup signs in against a local
 * Gateway with Bluetooth on, permissions granted and a fake media duration for alert tones.
 * pairedMax writes a tag into the signed-in user's tag list, and a simulated KeyFob with the
 * matching address advertises while FoboMainActivity is open. The test checks the session's stored
 * properties and the battery, signal and time views. A repeated advertisement must keep the
 * session. After a disconnect the status resets and a disconnect notification must appear within
 * 31 s of looper time.
 */
package com.norrarix.fobobridge.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.activities.FoboMainActivity;
import com.norrarix.fobobridge.fob.KeyFob;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** J7 tag connection: the scan finds the tag, the session comes up and shows on the tag page; a lost link alerts. */
@RunWith(RobolectricTestRunner.class)
public class TagModelTest {

    private static final String EMAIL = "cy@mail.example";
    private static final String MAX_ID = "MX00000000005678";
    private Gateway gateway;

    @Before
    public void signIn() throws Exception {
        gateway = Gateway.start(EMAIL);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantAllPermissions();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestSupport.signIn(EMAIL);
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
        gateway.close();
    }

    /** A Max paired earlier (as SettingActivity leaves it), saved in the user's tag list. */
    static TagModel pairedMax(String id, String bda, String email) throws Exception {
        // Tags are read and saved through the signed-in user's tag list. Properties set on the
        // model take effect only after the save below.
        TagListDocument tags = FoboApplication.instance.getAuthHelper().getDatabase();
        TagModel tag = tags.getTag(id, true);
        tag.setProperty("airpair", id);
        tag.setProperty("bda", bda);
        tag.setProperty("type", "max");
        tag.setProperty("owner", email);
        tag.setProperty("name", "Keys");
        // Stored in seconds, set an hour back, so a later "now" label on the page comes from the
        // new connection and not this value.
        tag.setProperty("lastConnected", System.currentTimeMillis() / 1000 - 3600);
        tags.save();
        return tag;
    }

    private static int drawn(ImageView view) {
        // Compares by the resource id the drawable was made from, so the checks match R.drawable
        // constants rather than bitmaps.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanConnectsTagShownOnPageAndLostLinkAlerts() throws Exception {
        // The bda is the fob's Bluetooth address without colons, which is how the scan result is
        // matched to this tag.
        TagModel tag = pairedMax(MAX_ID, "001588010206", EMAIL);
        // The last argument, 60, is the battery level later read back from the tag's "battery"
        // property.
        KeyFob fob = new KeyFob("00:15:88:01:02:06", MAX_ID, true, 60);
        fob.setRssi(-65);
        FoboMainActivity main = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        // The page's views exist only once the activity has laid out the tag page, so the test
        // waits up to 2 s before looking them up.
        TestSupport.idleUntil(() -> main.findViewById(R.id.ivBattery) != null, 2000);
        ImageView battery = (ImageView) main.findViewById(R.id.ivBattery);
        ImageView signal = (ImageView) main.findViewById(R.id.ivSignal);
        TextView time = (TextView) main.findViewById(R.id.tvTime);

        fob.advertise();
        // tag::isConnected is polled until the scan has found the advertisement and the session is
        // up, for at most 5 s.
        assertTrue(TestSupport.idleUntil(tag::isConnected, 5000));
        // The signal is polled every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The RSSI set on the fob reads back only after a poll has run, which the 2 s of idling
        // allows.
        assertEquals(-65, tag.getRssi());
        assertEquals(60, tag.getProperty("battery"));
        assertEquals(1, tag.getProperty("connectionStatus"));
        assertEquals(EMAIL, tag.getProperty("connectedBy"));
        // A battery of 60 is shown with the btr_75 drawable and an RSSI of -65 with bar_3.
        assertEquals(R.drawable.btr_75, drawn(battery));
        assertEquals(R.drawable.bar_3, drawn(signal));
        assertEquals(main.getString(R.string.label_text_now), time.getText().toString());

        // A second advertisement while connected opens no second session.
        fob.advertise();
        // The loopers run for 100 ms so that a second session, if one opened, would show before
        // the check.
        TestSupport.idleUntil(() -> false, 100);
        assertTrue(tag.isConnected());

        fob.disconnect();
        TestSupport.idleUntil(() -> false, 100);
        assertFalse(tag.isConnected());
        assertEquals(0, tag.getProperty("connectionStatus"));
        // With no link the battery icon falls back to the gray drawable.
        assertEquals(R.drawable.btr_gray, drawn(battery));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counted only to report, in the failure message, how many notifications were added.
        int before = shadowOf(notifications).size();
        // Looper time advances 31 s, long enough for the disconnect alert to be posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        boolean alerted = false;
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // Any one notification whose text equals the formatted disconnect string for "Keys" is
            // enough to pass.
            alerted |= String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .equals(String.format(main.getString(R.string.error_disconnect), "Keys"));
        }
        assertTrue("disconnect alert among " + (shadowOf(notifications).size() - before) + " new", alerted);
    }
}
