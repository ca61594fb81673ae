/*
 * Keeps the Couchbase Lite documents that track a group search for a tag in step with the app's
 * actions. There is one master document per airpair and owner, keyed "GSM::<airpair>::<email>",
 * and one helper document per helper, keyed "GS::<airpair>::<helper>".
 * createGroupSearchWithHelpers saves the master with its helper list, then creates every helper
 * document through createGroupSearch. updateGroupSearchStatus marks either document "found" or
 * "cancelled". clearGroupSearch and deleteAllGroupSearch remove the helper documents that the
 * master lists, and only then the master. The activity field is only stored, and onActivityChanged
 * replaces it.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.documents.GroupSearchHelper;
import com.norrarix.fobobridge.documents.GroupSearchMaster;
import com.norrarix.fobobridge.documents.TagListDocument;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class GroupSearchHandler implements FoboApplication.ActivityListener {

    private Activity activity;

    @Override
    public void onActivityChanged(Activity activity) {
        this.activity = activity;
    }

    public GroupSearchHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean createGroupSearch(String airpair, String bda, String helper, String helperName, String tagName, String deviceType, String shortTag, String status, double lastLat, double lastLng, double lastDisconnected, double lastAccuracy) throws CouchbaseLiteException, FileNotFoundException {

        // Generate GROUP SEARCH with the given data
        TagListDocument currentResource = FoboApplication.instance.getAuthHelper().getDatabase();
        // The id joins the airpair and the helper, so airpair "A1" and helper "h@x" give
        // "GS::A1::h@x". Calling this again with the same pair targets the same id.
        GroupSearchHelper currentGroupSearchHelper = new GroupSearchHelper("GS::" + airpair + "::" + helper, true);
        // The owner field comes from the signed-in user's email; the helper parameter goes into
        // "helper".
        currentGroupSearchHelper.setProperty("owner", currentResource.getProperty("email"));
        currentGroupSearchHelper.setProperty("tagName", tagName);
        // helpeeName is taken from the signed-in user's own document, not from a parameter, so it
        // always names the person who started the search.
        currentGroupSearchHelper.setProperty("helpeeName",currentResource.getProperty("name"));
        currentGroupSearchHelper.setProperty("airpair", airpair);
        currentGroupSearchHelper.setProperty("bda", bda);
        currentGroupSearchHelper.setProperty("helper", helper);
        currentGroupSearchHelper.setProperty("helperName", helperName);
        currentGroupSearchHelper.setProperty("deviceType", deviceType);
        currentGroupSearchHelper.setProperty("shortTag", shortTag);
        currentGroupSearchHelper.setProperty("status", status);
        currentGroupSearchHelper.setProperty("lastLat", lastLat);
        currentGroupSearchHelper.setProperty("lastLng", lastLng);
        currentGroupSearchHelper.setProperty("lastDisconnected", lastDisconnected);
        currentGroupSearchHelper.setProperty("lastAccuracy", lastAccuracy);
        currentGroupSearchHelper.setProperty("type", "groupSearch");
        // Any failure to save comes back as a CouchbaseLiteException, which the caller must
        // handle. When the method returns normally the result is always true, never false.
        currentGroupSearchHelper.save();

        return true;
    }

    public boolean createGroupSearchWithHelpers(String airpair, String bda, String deviceType, String tagName,
                                                String shortTag, ArrayList<String> helpers, ArrayList<String> helperNames,
                                                String status, double lastDisconnect, double lat, double lng, float lastAccuracy)
            throws CouchbaseLiteException, FileNotFoundException {

        // Generate GROUP SEARCH MAIN with the given helper list
        TagListDocument currentResource = FoboApplication.instance.getAuthHelper().getDatabase();
        // The key ends in the owner's email, so each owner has one master per airpair. This shape
        // matches the ids that updateGroupSearchStatus and the delete methods build from
        // getAuthHelper().getEmail().
        GroupSearchMaster currentMain = new GroupSearchMaster("GSM::" + airpair + "::" + currentResource.getProperty("email"), true);
        currentMain.setProperty("owner", currentResource.getProperty("email"));
        currentMain.setProperty("airpair", airpair);
        currentMain.setProperty("deviceType", deviceType);
        currentMain.setProperty("shortTag", shortTag);
        currentMain.setProperty("status", status);
        // The master keeps only the helper ids. Their names and the location fields go into the
        // separate helper documents created below.
        currentMain.setProperty("helperList",helpers);
        currentMain.setProperty("type", "groupSearchMain");
        currentMain.setProperty("tagName",tagName);
        currentMain.save();

        // Call GENERATE group search obj for each helper
        for (int i = 0; i < helpers.size(); i++) {
            // Each helper document starts with status "requested" whatever the status argument is;
            // that argument goes only to the master. The lat, lng, lastDisconnect and lastAccuracy
            // values fill createGroupSearch's lastLat, lastLng, lastDisconnected and lastAccuracy
            // parameters, and the float accuracy widens to double.
            createGroupSearch(airpair, bda, helpers.get(i), helperNames.get(i), tagName, deviceType, shortTag, "requested",
                    lat, lng, lastDisconnect, lastAccuracy);
        }

        return true;

    }

    /**
     * toMaster picks which document to change: the owner's master or this user's helper document.
     * found picks "found", otherwise "cancelled". Storage errors are printed and swallowed, so the
     * caller gets no signal when the update fails.
     */
    public void updateGroupSearchStatus(String airpair, boolean found, boolean toMaster) {
        try {
            GroupSearchHelper currentHelper;
            GroupSearchMaster currentMaster;

            if (toMaster) {
                // In this branch toMaster is always true, so the second argument is fixed at true.
                currentMaster = GroupSearchMaster.getOrCreateMaster("GSM::" + airpair + "::" + FoboApplication.instance.getAuthHelper().getEmail(), toMaster);

                if (found) {
                    currentMaster.setProperty("status", "found");
                } else {
                    currentMaster.setProperty("status", "cancelled");
                }

                currentMaster.save();
            } else {
                // The helper document id is built from the airpair and the current user
                currentHelper = GroupSearchHelper.getOrCreateHelper("GS::" + airpair + "::" + FoboApplication.instance.getAuthHelper().getEmail());

                if (found) {
                    currentHelper.setProperty("status", "found");
                } else {
                    currentHelper.setProperty("status", "cancelled");
                }
                currentHelper.save();
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Helper documents are fetched through the master and deleted before it, because after the
     * master is deleted they can no longer be found from it. Any exception, including a failure
     * part way through the loop, is swallowed, so the deletion can stop early without any trace.
     */
    public void clearGroupSearch(String airpair) {

        try {

            // Retrieve groupsearchmaster by its airpair-based document id
            GroupSearchMaster currentMaster = GroupSearchMaster.getOrCreateMaster("GSM::" + airpair + "::" + FoboApplication.instance.getAuthHelper().getEmail(), true);
            // Delete all helper documents
            if (currentMaster != null) {
                if (currentMaster.getHelpers().size() > 0) {
                    for (GroupSearchHelper helper : currentMaster.getHelpers()) {
                        helper.deleteLeafRevisions();
                    }
                }

                currentMaster.deleteLeafRevisions();

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Differs from clearGroupSearch in these ways: it catches nothing, so runtime exceptions reach
     * the caller; it does not check the master for null; it skips null entries in the helper list;
     * and it calls removeMaster before deleting the master's revisions.
     */
    public void deleteAllGroupSearch(String airpair) {

        Log.e("GroupSearch ","DeleteAllGroupSearch") ;
        GroupSearchMaster currentMaster = GroupSearchMaster.getOrCreateMaster("GSM::" + airpair+ "::" + FoboApplication.instance.getAuthHelper().getEmail(), true);

        if (currentMaster.getHelpers().size() > 0) {
            for (GroupSearchHelper helper : currentMaster.getHelpers()) {
                if (helper != null) {
                    helper.deleteLeafRevisions();
                }
            }
        }
        // removeMaster runs while the master document still exists, before its revisions are
        // deleted on the next line.
        currentMaster.removeMaster(currentMaster);
        currentMaster.deleteLeafRevisions();
    }
}
