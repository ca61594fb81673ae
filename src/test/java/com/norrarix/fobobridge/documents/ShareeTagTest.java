/*
 * Checks that ShareeTag follows share documents in the signed-in user's local database. The test
 * writes a tag document that lists the user in its shareList, then a share document addressed to
 * the user. It waits until ShareeTag's list holds one entry, which obtainTag returns as the same
 * object. Deleting the share must empty the list. A registered ShareListCallback records each
 * change, in order, as true for added and false for removed.
 */
package com.norrarix.fobobridge.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.couchbase.lite.UnsavedRevision;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A share addressed to the signed-in user registers a ShareeTag when it arrives, and leaves when it goes. */
@RunWith(RobolectricTestRunner.class)
public class ShareeTagTest {

    private static final String ME = "friend@mail.example";
    /**
     * The share id is "SHARE::", the tag's airpair id, and the sharee's address, joined by "::";
     * the tag document below uses the same airpair.
     */
    private static final String SHARE_ID = "SHARE::MX00000000001234::" + ME;

    /**
     * Takes alternating key and value arguments. Each even position must be a String key, and an
     * odd count throws when keyValues[i+1] runs past the end.
     */
    private static void write(Database database, String id, Object... keyValues) throws Exception {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.put((String) keyValues[i], keyValues[i + 1]);
        }
        // getDocument returns the document for the id, creating it if none exists, so one call
        // writes both new documents here.
        UnsavedRevision revision = database.getDocument(id).createRevision();
        revision.setProperties(properties);
        revision.save();
    }

    @Test
    public void shareArrivesThroughTheDatabaseAndLeavesWhenDeleted() throws Exception {
        try (Gateway gateway = Gateway.start(ME)) {
            TestSupport.signIn(ME);
            // Before any share document exists, no ShareeTag can be found for the id.
            assertNull(ShareeTag.obtainTag(SHARE_ID));

            final List<Boolean> events = new ArrayList<>();
            ShareeTag.setShareListCallback(new ShareeTag.ShareListCallback() {
                @Override
                public void onShareListChanged(ShareeTag sharee, Boolean added) {
                    // Recorded from whatever thread delivers the change. The test reads the list
                    // only after idleUntil has seen the tag list change.
                    events.add(added);
                }
            });
            Database database = FoboApplication.instance.getDatabaseHelper().getDatabase();
            write(database, "MX00000000001234", "owner", "owner@mail.example", "type", "max",
                    "airpair", "MX00000000001234", "bda", "00158801ABCD", "shareList", Arrays.asList(ME));
            write(database, SHARE_ID, "type", "share", "owner", "owner@mail.example", "sharee", ME,
                    "airpair", "MX00000000001234", "bda", "00158801ABCD", "name", "Keys");
            // The share is registered asynchronously after the save, so the test polls for up to 5
            // s.
            assertTrue(TestSupport.idleUntil(() -> ShareeTag.getTags().size() == 1, 5000));
            assertEquals("MX00000000001234", ShareeTag.getTags().get(0).getAirpair());
            // obtainTag hands back the registered instance itself, not a new copy.
            assertSame(ShareeTag.getTags().get(0), ShareeTag.obtainTag(SHARE_ID));
            assertEquals(Arrays.asList(true), events);

            // A deletion counts as the share going away, and the callback reports false for it.
            database.getDocument(SHARE_ID).delete();
            assertTrue(TestSupport.idleUntil(() -> ShareeTag.getTags().isEmpty(), 5000));
            assertEquals(Arrays.asList(true, false), events);
            // The callback is set on the class, so it would otherwise stay registered for later
            // tests.
            ShareeTag.clearShareListCallback();
        }
    }
}
