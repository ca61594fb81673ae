/*
 * Robolectric tests for the general settings screen, run with a gateway started for one account.
 * The @Before method signs in, builds the activity and drains every intent started so far, so each
 * later getNextStartedActivity call returns only what the test itself triggered. The tests drive
 * the preference list through click, which taps the row holding a given preference. open reads the
 * intent that tap started, and sendFeedback unwraps the mail intent from the feedback chooser.
 * After each test, stop halts sync and closes the gateway.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.dialogs.DataLogger;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

/** J17: the general settings screen. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingActivityTest {

    /**
     * The one account used throughout; the email preference summary and the feedback mail text are
     * both checked against it.
     */
    private static final String EMAIL = "ana@mail.example";
    private Gateway gateway;
    private GeneralSettingActivity activity;
    private PreferenceFragment settings;

    @Before
    public void signIn() throws Exception {
        // Started with only this account and closed again in stop().
        gateway = Gateway.start(EMAIL);
        // FileProvider caches the roots it read in a static map; each test has its own files directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is not public, so reflection has to open it before it can be read and
        // cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The shadow default Bluetooth adapter is switched on before the screen is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.signIn(EMAIL);
        // setup() takes the activity through create, start and resume, so the settings fragment
        // exists once it returns.
        activity = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
        // The condition never holds, so this call is used only to let posted work run for the
        // whole limit; its result is ignored.
        TestSupport.idleUntil(() -> false, 100);
        // The preferences live in the fragment placed in R.id.content, which every helper below
        // reads through this field.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        // getNextStartedActivity removes the intent it returns, so the loop ends once the queue is
        // empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the login screen the app opened at its start, before the test signed in
        }
    }

    @After
    public void stop() throws Exception {
        // Sync is stopped before the gateway it talks to is closed.
        TestSupport.stopSync();
        gateway.close();
    }

    @Test
    public void settingsShowAccountVersionMailZippedLogsOpenScreensAndSignOut() throws Exception {
        assertEquals(EMAIL, settings.findPreference("preference_email").getSummary());
        assertEquals("1.0", settings.findPreference("preference_build_version").getSummary());
        // With no logs written yet, the mail carries an empty attachment list and a toast reports
        // the missing log.
        assertTrue(sendFeedback().getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
        assertEquals(activity.getString(R.string.error_log_file), ShadowToast.getTextOfLatestToast());
        // Two logs under different names, so the archive below must hold two entries.
        DataLogger.appendLog("1700000000,Connection parameter saved.", "T1ConnectionParameter");
        DataLogger.appendLog("1700000001,Connection parameter wrote.", "T2ConnectionParameter");

        Intent mail = sendFeedback();
        // The multiple-send action is used even though a single zip is attached.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Email: " + EMAIL + "\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0\n"));
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both logs go into one archive rather than being attached separately.
        assertEquals(1, files.size());
        try (ZipInputStream zip = openZip(files.get(0))) {
            String first = zip.getNextEntry().getName();
            String second = zip.getNextEntry().getName();
            // The order of entries is not fixed, so the two names are joined in sorted order. If
            // T2 comes first, compareTo is positive and second + first still gives the T1 then T2
            // string.
            assertEquals("T1ConnectionParameter.csvT2ConnectionParameter.csv",
                    first.compareTo(second) < 0 ? first + second : second + first);
        }
        // Once zipped, the loose log is removed from the external files directory.
        assertFalse(FoboApplication.getExternalFile("T1ConnectionParameter.csv").exists());

        // Each open() taps a row and returns the intent it started; the component class shows
        // which screen was opened.
        assertEquals(TimeZoneActivity.class.getName(), open("preference_timezone").getComponent().getClassName());
        assertEquals(RingtoneSettingActivity.class.getName(), open("preference_alarm_tone").getComponent().getClassName());
        Intent zones = open("preference_safezone");
        assertEquals(SafezoneActivity_Obselete.class.getName(), zones.getComponent().getClassName());
        // Only the presence of the location extras is checked, not their values.
        assertTrue(zones.hasExtra("latitude") && zones.hasExtra("accuracy"));
        assertEquals(LoginActivity.class.getName(), open("preference_logout").getComponent().getClassName());
        // The sign-out row both opens the login screen and ends the session.
        assertFalse(FoboApplication.instance.getAuthHelper().isLoggedIn());
    }

    @Test
    public void logsAreKeptWhenZippingThemFails() throws Exception {
        DataLogger.appendLog("1700000000,Connection parameter saved.", "T1ConnectionParameter");
        // A log of the same name in a subfolder: the flat archive cannot hold both.
        File older = new File(FoboApplication.getExternalFile("old"), "T1ConnectionParameter.csv");
        // The subfolder must exist before the older log can be written into it.
        older.getParentFile().mkdirs();
        Files.write(older.toPath(), "1600000000,Connection parameter saved.\n".getBytes());
        // The mail itself is not checked here, only what happens to the files.
        sendFeedback();
        // Zipping failed, so neither log was deleted.
        assertTrue(FoboApplication.getExternalFile("T1ConnectionParameter.csv").exists());
        assertTrue(older.exists());
    }

    @Test
    public void angelModeOffAsksToKeepItYesKeepsItNoTurnsItOff() {
        SwitchPreference angel = (SwitchPreference) settings.findPreference("preference_angel_mode");
        // Angel mode starts switched on for this signed-in account.
        assertTrue(angel.isChecked());
        // Tapping the checked switch asks for confirmation before changing anything.
        click("preference_angel_mode");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.preference_angel_off_message),
                ((TextView) dialog.findViewById(R.id.textView_confirm_message)).getText().toString());
        assertEquals("YES", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> false, 50);
        assertTrue(angel.isChecked());
        // The default passed is false, so true here can only come from the stored value.
        assertTrue(FoboApplication.instance.getBooleanPreference("preference_angel_mode", false));

        click("preference_angel_mode");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> false, 50);
        assertFalse(angel.isChecked());
        // The default passed is true, so false here proves that false was stored.
        assertFalse(FoboApplication.instance.getBooleanPreference("preference_angel_mode", true));
    }

    /**
     * Rows are matched by identity (==) against the preference object, and the position doubles as
     * the item id. A key with no shown row fails the test.
     */
    private void click(String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                // A fresh row view is built from the adapter just to pass to performItemClick.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                TestSupport.idleUntil(() -> false, 50);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Returns null if the tap started no activity.
     */
    private Intent open(String key) {
        click(key);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The feedback row starts a chooser, and the mail intent travels inside it as EXTRA_INTENT.
     */
    private Intent sendFeedback() {
        Intent chooser = open("preference_feedback");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The zip a mail app reads through the FileProvider's URI (its name and size as the provider gives them). */
    private ZipInputStream openZip(Uri uri) throws Exception {
        // Querying the provider URI yields one row with the OpenableColumns name and size.
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            String name = row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            // The size the provider reports must equal the length of the file it names.
            assertEquals(FoboApplication.getExternalFile(name).length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
            // The cursor is closed when this block ends; the caller's try-with-resources closes
            // the returned stream.
            return new ZipInputStream(new FileInputStream(FoboApplication.getExternalFile(name)));
        }
    }
}
