/*
 * Robolectric tests for adding a tag and for tag settings. A Bridge is added from the main
 * screen's add button and a Max through the QR scanner; in both cases SettingActivity pairs with
 * whichever simulated KeyFob is advertising and then finishes back to FoboMainActivity. The Max
 * case also checks that a fob with a different id is refused with an error, and that a Bridge in
 * range is ignored. The settings test checks blank-name validation and the intents each row
 * starts, and that a valid name is saved to the tag's document. Each test gets its own gateway and
 * signed-in user from setup; teardown stops sync before closing the gateway.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;

import me.dm7.barcodescanner.zbar.Result;

/** J5 add a tag (Bridge from the add page, Max through the QR scanner) and J6 tag settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private static final String EMAIL = "bo@mail.example";
    private static final String MAX_ID = "MX00000000001234";
    private Gateway gateway;

    @Before
    public void signIn() throws Exception {
        gateway = Gateway.start(EMAIL);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantAllPermissions();
        TestSupport.signIn(EMAIL);
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
        gateway.close();
    }

    /**
     * The signed-in user's tag list, read again on each call from the auth helper.
     */
    private static TagListDocument tags() {
        return FoboApplication.instance.getAuthHelper().getDatabase();
    }

    @Test
    public void bridgeFromAddPagePairsIntoTagListAndGateway() throws Exception {
        // The fob is created before any screen exists but only advertises once the add screen is
        // running.
        KeyFob fob = new KeyFob("00:15:88:01:02:03", "BR00000000000042", false, 3000);
        FoboMainActivity main = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        TestSupport.idleUntil(() -> main.findViewById(R.id.iv_foboTag) != null, 2000);
        main.findViewById(R.id.iv_foboTag).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), add.getComponent().getClassName());
        // The add button opens SettingActivity in new-tag mode for a Bridge.
        assertTrue(add.getBooleanExtra("isNew", false));
        assertEquals("bridge", add.getStringExtra("type"));

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, add).setup().get();
        fob.advertise();
        // Pairing ends by finishing the add screen, so isFinishing is the signal that pairing is
        // done.
        assertTrue(TestSupport.idleUntil(setting::isFinishing, 5000));
        TagModel tag = tags().getTag("BR00000000000042", false);
        assertEquals("bridge", tag.getProperty("type"));
        // The bda is stored without colons: "00:15:88:01:02:03" becomes "001588010203".
        assertEquals("001588010203", tag.getBda());
        assertEquals(EMAIL, tag.getProperty("owner"));
        Intent home = shadowOf(setting).getNextStartedActivity();
        assertEquals(FoboMainActivity.class.getName(), home.getComponent().getClassName());
        FoboMainActivity after = Robolectric.buildActivity(FoboMainActivity.class, home).setup().get();
        TestSupport.idleUntil(() -> after.findViewById(R.id.tvName) != null, 2000);
        // The reopened main screen shows the default Bridge name, since no name was typed.
        assertEquals("FOBO Bridge", ((TextView) after.findViewById(R.id.tvName)).getText().toString());
        // The tag and the list's short id reach the gateway by sync.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.gatewayDoc(EMAIL, "BR00000000000042") != null
                && TestSupport.gatewayDoc(EMAIL, EMAIL).optJSONArray("shortTags").toString().equals("[\"88010203\"]"), 15000));
    }

    @Test
    public void maxFromQrPairsAndWrongTagWarns() {
        // The scanner hands its QR result to the add-tag screen.
        ZXingScannerActivity scanner = Robolectric.buildActivity(ZXingScannerActivity.class).setup().get();
        Result result = new Result();
        result.setContents("MX00000000009999");
        // handleResult starts the add screen with the scanned contents, and the test checks only
        // the type that intent carries.
        scanner.handleResult(result);
        Intent add = shadowOf(scanner).getNextStartedActivity();
        assertEquals("max", add.getStringExtra("type"));

        // The Max in range is another one: it refuses the scanned id.
        KeyFob other = new KeyFob("00:15:88:01:02:04", MAX_ID, true, 80);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, add).setup().get();
        other.advertise();
        // The fob in range advertises MAX_ID, not the scanned 9999 id. The screen is expected to
        // show an alert and the not-your-tag status, and to store nothing.
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertEquals(setting.getString(R.string.error_not_your_tag),
                ((TextView) setting.findViewById(R.id.tvPairingStatus)).getText().toString());
        assertNull(tags().getTag("MX00000000009999", false));

        // Scanning the right code pairs it; a Bridge in range is not taken for a Max.
        KeyFob bridge = new KeyFob("00:15:88:01:02:05", "BR00000000000043", false, 3000);
        // The extra is put on the same intent, so the second screen pairs against MAX_ID.
        add.putExtra("airpair", MAX_ID);
        setting = Robolectric.buildActivity(SettingActivity.class, add).setup().get();
        // The Bridge advertises first, yet only the Max is paired and no tag for the Bridge id
        // appears.
        bridge.advertise();
        other.advertise();
        assertTrue(TestSupport.idleUntil(setting::isFinishing, 5000));
        assertEquals("max", tags().getTag(MAX_ID, false).getProperty("type"));
        assertNull(tags().getTag("BR00000000000043", false));
    }

    @Test
    public void settingsSaveNameAndOpenRows() {
        TagModel tag = tags().getTag(MAX_ID, true);
        tag.setProperty("airpair", MAX_ID);
        tag.setProperty("bda", "001588010204");
        tag.setProperty("type", "max");
        tag.setProperty("owner", EMAIL);
        Intent intent = new Intent(FoboApplication.instance, SettingActivity.class)
                .putExtra("airpair", MAX_ID).putExtra("type", "max").putExtra("isShareeTag", false);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();

        EditText name = (EditText) setting.findViewById(R.id.etTagName);
        // A name of a single space counts as empty: the field gets the error text and the screen
        // stays open.
        name.setText(" ");
        setting.findViewById(R.id.btSaveTag).performClick();
        assertEquals(setting.getString(R.string.error_tag_name_empty), name.getError().toString());
        assertFalse(setting.isFinishing());

        setting.findViewById(R.id.tvShare).performClick();
        Intent share = shadowOf(setting).getNextStartedActivity();
        assertEquals(FoboShareActivity.class.getName(), share.getComponent().getClassName());
        // The share row passes the tag's bda, and the safe zone row below passes its airpair id.
        assertEquals("001588010204", share.getStringExtra("bda"));
        setting.findViewById(R.id.tvSafeZone).performClick();
        Intent zones = shadowOf(setting).getNextStartedActivity();
        assertEquals(SafeZoneActivity.class.getName(), zones.getComponent().getClassName());
        assertEquals(MAX_ID, zones.getStringExtra("airpair"));
        setting.findViewById(R.id.tvButtonAction).performClick();
        Intent button = shadowOf(setting).getNextStartedActivity();
        assertEquals(FoboButtonActivity.class.getName(), button.getComponent().getClassName());
        // The default in this call is true, so a false result means the intent really carried
        // isShareeTag false.
        assertFalse(button.getBooleanExtra("isShareeTag", true));

        name.setText("Keys");
        // A valid name saves, finishes the screen, returns to the main screen, and is written to
        // the document whose id is the tag's airpair.
        setting.findViewById(R.id.btSaveTag).performClick();
        assertTrue(setting.isFinishing());
        assertEquals(FoboMainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Keys", FoboApplication.instance.getDatabaseHelper().getDocument(MAX_ID).getProperty("name"));
    }
}
