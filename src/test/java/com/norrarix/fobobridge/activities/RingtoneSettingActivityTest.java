/*
 * Robolectric test of the alarm tone screen. It covers previewing a tone, choosing how long the
 * alarm plays, saving on back, and reading the choice back in the general settings summary and in
 * a reopened screen. Setup registers a 2000 ms length for each raw tone with ShadowMediaPlayer and
 * records the shadow of every media player created, so a test can check the newest player's source
 * and state. A second test checks that each new preview ends the one before it. It also checks
 * that a choice equal to the starting tone does not write notificationSound at all.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.dialogs.RingtonePlayer;
import com.norrarix.fobobridge.gateway.Gateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J18: the alarm tone screen. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneSettingActivityTest {

    private static final String EMAIL = "tone@mail.example";
    private Gateway gateway;
    /**
     * Filled by the create listener in creation order, so the last element is always the player of
     * the most recent preview.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        gateway = Gateway.start(EMAIL);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.signIn(EMAIL);
        // The raw tones play on Robolectric's media player, which must be told each source's length.
        for (int tone : new int[]{R.raw.fobo_future, R.raw.fobo_classic, R.raw.fobo_chime, R.raw.fobo_digital, R.raw.fobo_softbell}) {
            // The URI is built from the numeric resource id. It has to match the data source the
            // app sets, or the shadow player has no media info for it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.norrarix.fobobridge/" + tone),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // The listener is static on ShadowMediaPlayer, so each test's setup registers it again
        // with that test's own list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
        gateway.close();
    }

    @Test
    public void chosenToneIsPlayedAndSavedWithTheDuration() throws Exception {
        RingtoneSettingActivity screen = Robolectric.buildActivity(RingtoneSettingActivity.class).setup().get();
        // With no saved sound, Future is the tone selected on open.
        assertTrue(tone(screen, "Future").isChecked());
        tone(screen, "Soft Bell").performClick();
        assertTrue(RingtonePlayer.isSoundPlaying());
        assertEquals(R.raw.fobo_softbell, players.get(players.size() - 1).getSourceResId());
        screen.findViewById(R.id.tv30).performClick();
        // A chosen duration is shown by disabling its button, so disabled here means 30 is
        // selected.
        assertFalse(screen.findViewById(R.id.tv30).isEnabled());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // The tone is saved under its raw resource name when the user leaves with back.
        assertEquals("fobo_softbell", FoboApplication.instance.getAuthHelper().getDatabase().getProperty("notificationSound"));
        // Sync is polled for up to 20 s until the user's document on the gateway carries the same
        // value.
        assertTrue("synced", TestSupport.idleUntil(() -> {
            JSONObject user = TestSupport.gatewayDoc(EMAIL, EMAIL);
            return user != null && "fobo_softbell".equals(user.optString("notificationSound"));
        }, 20000));

        GeneralSettingActivity settings = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
        // The condition never holds, so this just lets 100 ms of work run before the summary is
        // read.
        TestSupport.idleUntil(() -> false, 100);
        assertEquals("Soft Bell", ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content))
                .findPreference("preference_alarm_tone").getSummary());
        RingtoneSettingActivity again = Robolectric.buildActivity(RingtoneSettingActivity.class).setup().get();
        assertTrue(tone(again, "Soft Bell").isChecked());
        // The reopened screen restores the 30 selection (disabled) and leaves other durations such
        // as 10 enabled.
        assertFalse(again.findViewById(R.id.tv30).isEnabled());
        assertTrue(again.findViewById(R.id.tv10).isEnabled());
    }

    @Test
    public void oneToneAtATimeAndOnlyAChangedToneIsWritten() {
        RingtoneSettingActivity screen = Robolectric.buildActivity(RingtoneSettingActivity.class).setup().get();
        tone(screen, "Classic").performClick();
        ShadowMediaPlayer first = players.get(players.size() - 1);
        tone(screen, "Chime").performClick();
        // Starting Chime released the Classic player (state END) instead of letting the two play
        // at once.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(R.raw.fobo_chime, players.get(players.size() - 1).getSourceResId());
        // Chime plays to its end (2 s) before the next tone: its player is released too.
        ShadowMediaPlayer chime = players.get(players.size() - 1);
        // Idling 2500 ms is longer than the 2000 ms registered for the tone, so Chime reaches
        // PLAYBACK_COMPLETED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, chime.getState());

        tone(screen, "Future").performClick();
        // Even a player that already finished is released when the next preview starts.
        assertEquals(ShadowMediaPlayer.State.END, chime.getState());
        screen.findViewById(R.id.tvNonStop).performClick();
        screen.onBackPressed();
        // Non-stop is stored as -1 in the int preference. The fallback 10 is returned only if
        // nothing was written.
        assertEquals(-1, FoboApplication.instance.getIntPreference("duration", 10));
        // Future was the starting tone, so picking it again counts as no change and
        // notificationSound stays unset.
        assertNull(FoboApplication.instance.getAuthHelper().getDatabase().getProperty("notificationSound"));
        RingtoneSettingActivity again = Robolectric.buildActivity(RingtoneSettingActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.tvNonStop).isEnabled());
    }

    /**
     * Looks up a tone button by its visible label and fails the test with an AssertionError if no
     * button has that label.
     */
    private static RadioButton tone(RingtoneSettingActivity screen, String name) {
        RadioGroup group = (RadioGroup) screen.findViewById(R.id.ringtoneRadioGroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(name)) return button;
        }
        throw new AssertionError("no tone " + name);
    }
}
