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
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.dialog.SosProfileDialog;
import com.norrarix.fobobridge.dialogs.DataLogger;
import com.norrarix.fobobridge.documents.TagListDocument;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingActivityTest {

    private static final String EMAIL = "ana@mail.example";
    private Gateway gateway;
    private GeneralSettingActivity activity;

    @Before
    public void signIn() throws Exception {
        gateway = Gateway.start(EMAIL);
        // FileProvider keeps the roots it read in a static cache; each test has its own files directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.signIn(EMAIL);
        activity = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
        TestSupport.idleUntil(() -> false, 100);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the app's start opened the login screen before the test signed in
        }
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
        gateway.close();
    }

    @Test
    public void settingsShowAccountAndVersionMailLogsAndSignOut() throws Exception {
        assertEquals(EMAIL, preference("preference_email").getSummary());
        assertEquals("1.0", preference("preference_build_version").getSummary());
        DataLogger.appendLog("1700000000,Connection parameter saved.", "T1ConnectionParameter");
        DataLogger.appendLog("1700000001,Connection parameter wrote.", "T2ConnectionParameter");

        Intent mail = sendFeedback();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Email: " + EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0"));
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals(List.of("T1ConnectionParameter.csv", "T2ConnectionParameter.csv"), zipEntries(files.get(0)));
        assertFalse(FoboApplication.getExternalFile("T1ConnectionParameter.csv").exists());

        assertEquals(TimeZoneActivity.class.getName(), open("preference_timezone").getComponent().getClassName());
        assertEquals(RingtoneSettingActivity.class.getName(), open("preference_alarm_tone").getComponent().getClassName());
        Intent zones = open("preference_safezone");
        assertEquals(SafezoneActivity_Obselete.class.getName(), zones.getComponent().getClassName());
        assertTrue(zones.hasExtra("latitude") && zones.hasExtra("accuracy"));

        assertEquals(LoginActivity.class.getName(), open("preference_logout").getComponent().getClassName());
        assertFalse(FoboApplication.instance.getAuthHelper().isLoggedIn());
    }

    @Test
    public void angelModeOffAsksToKeepItYesKeepsItNoTurnsItOff() {
        SwitchPreference angel = (SwitchPreference) preference("preference_angel_mode");
        assertTrue(angel.isChecked());
        click("preference_angel_mode");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.preference_angel_off_message),
                ((TextView) dialog.findViewById(R.id.textView_confirm_message)).getText().toString());
        assertEquals("YES", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> false, 50);
        assertTrue(angel.isChecked());
        assertTrue(FoboApplication.instance.getBooleanPreference("preference_angel_mode", false));

        click("preference_angel_mode");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> false, 50);
        assertFalse(angel.isChecked());
        assertFalse(FoboApplication.instance.getBooleanPreference("preference_angel_mode", true));
    }

    @Test
    public void feedbackWithoutLogsWarnsAndEachLogLineIsZippedOnce() throws Exception {
        Intent mail = sendFeedback();
        assertEquals(activity.getString(R.string.error_log_file), ShadowToast.getTextOfLatestToast());
        assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());

        DataLogger.appendLog("1700000001,first", "T1ConnectionParameter");
        sendFeedback();
        Thread.sleep(5);
        DataLogger.appendLog("1700000002,second", "T1ConnectionParameter");
        List<Uri> files = sendFeedback().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        Uri newest = files.get(0);
        for (Uri file : files) {
            if (file.getLastPathSegment().compareTo(newest.getLastPathSegment()) > 0) newest = file;
        }
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile(newest)))) {
            assertEquals("T1ConnectionParameter.csv", zip.getNextEntry().getName());
            assertEquals("1700000002,second\n", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void helperScreenOpensOnlyWithAnSosProfile() {
        click("preference_sos_helper_helpee");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_blank_sos_profile),
                ((TextView) dialog.findViewById(R.id.textView_confirm_message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> false, 50);
        assertTrue(activity.getFragmentManager().findFragmentByTag("HelperDialog") instanceof SosProfileDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());

        TagListDocument profile = FoboApplication.instance.getAuthHelper().getDatabase();
        profile.setProperty("name", "Ana");
        profile.setProperty("sosMessage", "Call me");
        assertEquals(HelperActivity.class.getName(), open("preference_sos_helper_helpee").getComponent().getClassName());
    }

    private Preference preference(String key) {
        return fragment().findPreference(key);
    }

    private PreferenceFragment fragment() {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    private void click(String key) {
        ListView list = (ListView) fragment().getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                TestSupport.idleUntil(() -> false, 50);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private Intent open(String key) {
        click(key);
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent sendFeedback() {
        Intent chooser = open("preference_feedback");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The zip a mail app reads through the FileProvider's URI (its name and size as the provider gives them). */
    private File zipFile(Uri uri) {
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = FoboApplication.getExternalFile(row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
            return file;
        }
    }

    private List<String> zipEntries(Uri uri) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile(uri)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        names.sort(null);
        return names;
    }
}
