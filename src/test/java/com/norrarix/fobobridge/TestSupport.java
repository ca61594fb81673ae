package com.norrarix.fobobridge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.norrarix.fobobridge.dialogs.LoginManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.BooleanSupplier;

/**
 * Shared steps of the job tests: wait on the app's background work and sign in through the
 * app's own LoginManager against the gateway stand-in (stubs/host, started by the test).
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper is idled on every pass so that callbacks posted by background work run.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so a condition met on the last pass
            // still counts.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
    }

    public static void grantAllPermissions() {
        shadowOf(FoboApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Signs in as the gateway's account and waits until the user document has arrived. */
    public static void signIn(String email) {
        // An array, so the anonymous callback can set it.
        final boolean[] done = new boolean[1];
        FoboApplication.instance.getAuthHelper().login(email, new LoginManager.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                done[0] = true;
            }

            @Override
            public void onLoginError(int errorTextId) {
            }

            @Override
            public void onLoginDenied(boolean deviceConflict) {
            }

            @Override
            public void onLogout() {
            }
        });
        assertTrue("signed in as " + email, idleUntil(() -> done[0], 20000));
    }

    /** The gateway stand-in's changes feed for the signed-in user (every document they may read), as JSON text. */
    public static String gatewayDocuments(String email) throws IOException {
        return changes(email, "");
    }

    /**
     * The gateway's current revision of a document as this user reads it through Sync Gateway (this
     * app's device id is the password of the user's latest sign-in), or null when the user reads none.
     */
    public static JSONObject gatewayDoc(String email, String docId) {
        try {
            // doc_ids is a JSON array, URL-encoded.
            JSONArray results = new JSONObject(changes(email, "&doc_ids="
                    + URLEncoder.encode(new JSONArray().put(docId).toString(), "UTF-8"))).getJSONArray("results");
            return results.length() == 0 ? null : results.getJSONObject(0).getJSONObject("doc");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** gatewayDoc, or an empty document while the user reads none yet. */
    public static JSONObject gatewayDocOrEmpty(String email, String docId) {
        JSONObject doc = gatewayDoc(email, docId);
        return doc == null ? new JSONObject() : doc;
    }

    private static String changes(String email, String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(FoboApplication.instance.getInternetHelper().getSyncUrl()
                + "/_changes?since=0" + query).openConnection();
        // The password is this app's device id, as the app's own sign-in uses.
        String login = email + ":" + FoboApplication.instance.getAuthHelper().getDeviceUuid();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs in at the gateway stand-in's bridge as email from another device, as that device's app does. */
    public static void gatewaySignIn(String email, String deviceUuid) throws Exception {
        JSONObject login = new JSONObject().put("db", "fobo-bridge").put("deviceUuid", deviceUuid).put("email", email);
        HttpURLConnection connection = (HttpURLConnection) FoboApplication.instance.getInternetHelper().getBridgeUrl().openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(login.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(connection.getResponseCode() == 200);
    }

    /**
     * Writes a new revision of a document through the gateway's Sync Gateway as email signed in from deviceUuid
     * (the push protocol of stubs/lib's Replication): the current revision (if any) with the given properties.
     */
    public static void gatewayPut(String email, String deviceUuid, String docId, JSONObject properties) throws Exception {
        String base = FoboApplication.instance.getInternetHelper().getSyncUrl() + "/";
        String auth = "Basic " + Base64.getEncoder().encodeToString((email + ":" + deviceUuid).getBytes(StandardCharsets.UTF_8));
        HttpURLConnection get = (HttpURLConnection) new URL(base + "_changes?since=0&doc_ids="
                + URLEncoder.encode(new JSONArray().put(docId).toString(), "UTF-8")).openConnection();
        get.setRequestProperty("Authorization", auth);
        JSONArray results;
        try (InputStream in = get.getInputStream()) {
            results = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
        }
        // A document the gateway lacks starts with an empty history at 0, so its first revision is
        // "1-<id>".
        JSONObject doc = results.length() > 0 ? results.getJSONObject(0).getJSONObject("doc")
                : new JSONObject().put("_revisions", new JSONObject().put("start", 0).put("ids", new JSONArray()));
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            doc.put(key, properties.get(key));
        }
        JSONObject revisions = doc.getJSONObject("_revisions");
        // The revision id is the UUID's 32 hex digits without dashes.
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONArray ids = new JSONArray().put(id);
        // The new id goes first, with the older ids following newest first, as _revisions lists
        // them.
        for (int i = 0; i < revisions.getJSONArray("ids").length(); i++) ids.put(revisions.getJSONArray("ids").get(i));
        int start = revisions.getInt("start") + 1;
        // For example, start 2 with ids [a, b] becomes "3-<id>" with ids [<id>, a, b].
        doc.put("_id", docId).put("_rev", start + "-" + id).put("_revisions", new JSONObject().put("start", start).put("ids", ids));
        // With new_edits=false the gateway stores the given _rev and history as they are instead
        // of making a revision of its own.
        HttpURLConnection put = (HttpURLConnection) new URL(base + URLEncoder.encode(docId, "UTF-8") + "?new_edits=false").openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Authorization", auth);
        put.setDoOutput(true);
        put.getOutputStream().write(doc.toString().getBytes(StandardCharsets.UTF_8));
        // The gateway answers 201 Created on a stored revision.
        assertTrue(put.getResponseCode() == 201);
    }

    /**
     * Stops the app's sync replications at the end of a test: their threads outlive the test and would
     * otherwise reach the next test's gateway with this test's device id, get "Unauthorized" and sign
     * the next test's user out.
     */
    public static void stopSync() throws Exception {
        FoboApplication.instance.getDatabaseHelper().close();
    }

    /** A Max owned by the signed-in user, added the way SettingActivity.onInstalled adds a paired tag. */
    public static com.norrarix.fobobridge.documents.TagModel addOwnedTag(String id, String bda, String name) throws Exception {
        com.norrarix.fobobridge.documents.TagModel tag = FoboApplication.instance.getAuthHelper().getDatabase().getTag(id, true);
        tag.setProperty("airpair", id);
        tag.setProperty("bda", bda);
        tag.setProperty("type", "max");
        tag.setProperty("owner", FoboApplication.instance.getAuthHelper().getEmail());
        tag.setProperty("name", name);
        tag.setProperty("firmware", "1.0");
        tag.setProperty("color", "black");
        // Seconds, as TagModel stores connection times.
        long now = System.currentTimeMillis() / 1000;
        tag.setProperty("lastConnected", now);
        tag.setProperty("lastConnectionUpdated", now);
        tag.setProperty("connectionStatus", 0);
        tag.save();
        return tag;
    }

    /** The map of an activity's map fragment, once the fragment hands it over. */
    public static GoogleMap googleMap(FragmentActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Returns null if the fragment has not handed the map over within a second.
        idleUntil(() -> map[0] != null, 1000);
        return map[0];
    }
}
