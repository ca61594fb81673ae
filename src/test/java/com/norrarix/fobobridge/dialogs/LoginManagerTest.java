package com.norrarix.fobobridge.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.activities.FoboMainActivity;
import com.norrarix.fobobridge.activities.LoginActivity;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.gateway.Gateway;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J22 sign out when the account moves to another device, and the sign-in's rule that only own tags stay. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    private static final String ANA = "ana@mail.example";
    private static final String BOB = "bob@mail.example";
    private Gateway gateway;

    @Before
    public void startGateway() throws Exception {
        // Bob's account is needed as the new owner in the second test.
        gateway = Gateway.start(ANA, BOB);
        TestSupport.grantAllPermissions();
        // Discards an activity started before the test, so later checks see only the ones the test
        // causes.
        shadowOf(FoboApplication.instance).getNextStartedActivity();
    }

    @After
    public void stopGateway() throws Exception {
        // the session's sync threads would outlive this test and sign the next one out
        FoboApplication.instance.getDatabaseHelper().close();
        gateway.close();
    }

    @Test
    public void signInElsewhereOrAccountTakenSignsOutAndRemovesLocalData() throws Exception {
        FoboApplication app = FoboApplication.instance;
        // The local database directory; its removal shows that the local data went with the
        // sign-out.
        File local = new File(app.getFilesDir(), "couchbase/fobo-bridge");
        TestSupport.signIn(ANA);
        FoboMainActivity main = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        // Signing in creates the local database.
        assertTrue(local.isDirectory());
        // Ana signs in on another phone: this device's sync credentials are refused ("Unauthorized")
        TestSupport.gatewaySignIn(ANA, "phone-2");
        // Up to 20 s for sync to meet the refusal and sign out.
        assertTrue(TestSupport.idleUntil(() -> !app.getAuthHelper().isLoggedIn(), 20000));
        assertFalse(local.exists());
        // The signed-out session keeps no user document.
        assertNull(app.getAuthHelper().getDatabase());
        // Signing out returns to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // signed in here again; then another device's sign-in reaches the user document first
        TestSupport.signIn(ANA);
        main = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        // this phone's writes to the user document have reached the gateway before another device writes it
        assertTrue(TestSupport.idleUntil(() -> TestSupport.gatewayDocOrEmpty(ANA, ANA).optString("_rev").equals(app
                .getDatabaseHelper().getDatabase().getExistingDocument(ANA).getCurrentRevision().getId()), 20000));
        // The appVersion written by this phone is in the user document.
        assertEquals("1.0", app.getAuthHelper().getDatabase().getProperty("appVersion"));
        // a revision that names no device keeps this session
        TestSupport.gatewayPut(ANA, app.getAuthHelper().getDeviceUuid(), ANA, new JSONObject().put("deviceUuid", JSONObject.NULL).put("name", "Ana"));
        assertTrue(TestSupport.idleUntil(() -> "Ana".equals(app.getAuthHelper().getDatabase().getProperty("name")), 20000));
        assertTrue(app.getAuthHelper().isLoggedIn());
        // A revision naming another device ends this session.
        TestSupport.gatewayPut(ANA, app.getAuthHelper().getDeviceUuid(), ANA, new JSONObject().put("deviceUuid", "phone-3"));
        assertTrue(TestSupport.idleUntil(() -> !app.getAuthHelper().isLoggedIn(), 20000));
        assertFalse(local.exists());
        Intent next = shadowOf(main).getNextStartedActivity();
        // Other activities may be started first; skip them until LoginActivity. If it never comes,
        // next is null and the test fails.
        while (next != null && !next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInDropsTagsNowOwnedBySomeoneElse() throws Exception {
        // on her first phone Ana paired three tags and later gave the last one to Bob
        TestSupport.gatewaySignIn(ANA, "phone-1");
        JSONArray ids = new JSONArray();
        // The bda is C0FFEE00 plus the id's last four characters: ANATAG0000000001 gives
        // C0FFEE000001.
        for (String id : new String[]{"ANATAG0000000001", "ANATAG0000000002", "ANATAG0000000003"}) {
            TestSupport.gatewayPut(ANA, "phone-1", id, new JSONObject().put("type", "bridge").put("owner", ANA)
                    .put("airpair", id).put("bda", "C0FFEE00" + id.substring(12)).put("name", id).put("color", "black"));
            ids.put(id);
        }
        TestSupport.gatewayPut(ANA, "phone-1", "ANATAG0000000003", new JSONObject().put("owner", BOB));
        // The user's list still names all three tags, including the one now owned by Bob.
        TestSupport.gatewayPut(ANA, "phone-1", ANA, new JSONObject().put("tags", ids));

        TestSupport.signIn(ANA);
        List<String> kept = new ArrayList<>();
        for (TagModel tag : FoboApplication.instance.getAuthHelper().getDatabase().getTags()) kept.add(tag.getTagId());
        // Own tags are kept in list order; the tag owned by Bob is dropped.
        assertEquals(List.of("ANATAG0000000001", "ANATAG0000000002"), kept);
        // The dropped tag is not stored locally either.
        assertNull(FoboApplication.instance.getDatabaseHelper().getDatabase().getExistingDocument("ANATAG0000000003"));
        // asked again once ready, the list answers again
        boolean[] ready = new boolean[1];
        FoboApplication.instance.getAuthHelper().getDatabase().whenReady(() -> ready[0] = true);
        assertTrue(TestSupport.idleUntil(() -> ready[0], 2000));
        // The cleaned list, with only the two own tags, is written back to the gateway.
        assertTrue(TestSupport.idleUntil(() -> "[\"ANATAG0000000001\",\"ANATAG0000000002\"]"
                .equals(String.valueOf(TestSupport.gatewayDoc(ANA, ANA).optJSONArray("tags"))), 20000));
    }
}
