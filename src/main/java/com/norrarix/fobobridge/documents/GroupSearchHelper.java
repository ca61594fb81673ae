/*
 * Tracks one helper's part in a group search, using a document whose fields name the helper, the
 * tag owner, an airpair, the tag and a status. Instances built with isOwner false are the helper's
 * side: each looks up the matching GroupSearchMaster document and, when that master reports
 * "found" or "cancelled" for the signed-in helper, resets the request dialog, informs the map UI
 * or posts a notification, and then deletes its own document. Owner-side instances are built by
 * GroupSearchMaster.registerHelpers() and pass their own status changes to a status listener and
 * to the UI. A static list caches helper-side instances by document id. The UI listener and the
 * helperFound flag are static, so every instance shares them.
 */
package com.norrarix.fobobridge.documents;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.DialogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupSearchHelper extends CouchDocument {

    public interface HelperStatusListener{
        void onHelperStatusChanged(String status, String name, String airpair, String tagName);
    }
    public interface HelperUiListener{
        void onUiStatusChanged(String status, String name, String helperId, String airpair, String tagName);
    }

    private GroupSearchMaster master;
    /**
     * Filled only by getOrCreateHelper(), which builds helper-side instances; owner-side helpers
     * built by the master are not cached here.
     */
    private static List<GroupSearchHelper> helpers = new ArrayList<>();
    /**
     * Shared by all instances and reset to false by every constructor, so a search outcome is
     * reported once per construction, not once per helper.
     */
    private static boolean helperFound;
    /**
     * One UI listener for all helpers; the last registerUi() or clearUi() call decides it.
     */
    private static HelperUiListener groupSearchUi;

    private HelperStatusListener statusListener;
    /**
     * Chooses between the helper and owner sides; registerUi() can change it after construction.
     */
    private boolean isOwner;

    public GroupSearchHelper(String uuid, boolean isOwner) {
        super(uuid);
        helperFound = false;

        this.isOwner = isOwner;

        // The master id comes from this document's fields: airpair "A1" with owner "o@x" gives
        // "GSM::A1::o@x".
        if(!isOwner) { //get the search master
            master = GroupSearchMaster.getOrCreateMaster("GSM::" + getProperty("airpair") + "::" + getProperty("owner"),isOwner);
            // The master keeps a single callback, so when two helpers share a cached master, the
            // helper that registered last is the only one notified.
            master.setStatusCallback(new GroupSearchMaster.MasterStatusCallback() {
                @Override
                public void onMasterStatusChanged(String status, String airpair, String tagName) {
                    Log.e("GroupSearch", "Received existing GroupSearchMaster status: "+status);
                    // Only the terminal master states are handled, and only when this document
                    // names the signed-in user as its helper.
                    if(status != null && (status.equals("found") || status.equals("cancelled"))
                            && getProperty("helper") != null && getProperty("helper").equals(FoboApplication.instance.getAuthHelper().getEmail())) {

                        DialogManager.resetGroupSearchRequest();
                        // If this helper's own status is already rejected, requested, found or
                        // cancelled, the document is simply deleted; other statuses, such as
                        // accepted, go on to notify the user first.
                        if (getProperty("status") != null && getProperty("helper").equals(FoboApplication.instance.getAuthHelper().getEmail())
                                && (getProperty("status").equals("rejected") || getProperty("status").equals("requested") || getProperty("status").equals("found") || getProperty("status").equals("cancelled"))) {
                            deleteLeafRevisions();
                        } else {
                            if (!helperFound) {

                                // When a UI listener exists, the outcome is delivered only while
                                // the current activity's simple class name is MapActivity;
                                // otherwise nothing is shown.
                                if (groupSearchUi != null) {
                                    if (FoboApplication.instance.getCurrentActivity() != null && FoboApplication.instance.getCurrentActivity().getClass().getSimpleName().equals("MapActivity")) {
                                        groupSearchUi.onUiStatusChanged(status,"", getProperty("helper").toString(), airpair, tagName);
                                    }
                                } else {
                                    // With no UI listening, the outcome and its message are stored
                                    // in preferences keyed by the user's email and shown as a
                                    // notification, but only when this helper had accepted.
                                    if ((status.equals("found") && getProperty("status").equals("accepted"))) {
                                        FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch", "found");
                                        FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch_notification", String.format(FoboApplication.instance.getString(R.string.message_found), getProperty("tagName").toString()));
                                        FoboApplication.instance.getNotificationHelper().showMapNotification(
                                                FoboApplication.instance.getString(R.string.dialog_title_warning), String.format(FoboApplication.instance.getString(R.string.message_found), getProperty("tagName").toString()), "", "", "", 0.0, 0.0, 0, 0.0, false);

                                    } else if (status.equals("cancelled") && getProperty("status").equals("accepted")) {
                                        FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch", "cancelled");
                                        FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch_notification", String.format(FoboApplication.instance.getString(R.string.message_cancel), getProperty("tagName")));
                                        FoboApplication.instance.getNotificationHelper().showMapNotification(
                                                FoboApplication.instance.getString(R.string.dialog_title_warning), String.format(FoboApplication.instance.getString(R.string.message_cancel), getProperty("tagName")), "", "", "", 0.0, 0.0, 0, 0.0, false);

                                    }
                                }
                                try {

                                    if (getProperty("status").equals("found")) {
                                        setProperty("status", "found");
                                    } else if (getProperty("status").equals("cancelled")) {
                                        setProperty("status", "cancelled");

                                    }

                                    // save() writes a revision only if a property was staged
                                    // above.
                                    save();
                                } catch (CouchbaseLiteException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Stops later master reports from notifying again until a new
                                // helper is constructed.
                                helperFound = true;

                            }
                            // Deleting the document produces a deleted change event, which
                            // changed() handles by dropping the master and unregistering this
                            // helper.
                            deleteLeafRevisions();

                        }
                    }


                }
            });
        }



    }

    public String getDocumentId() {
        return document.getId();
    }

    public GroupSearchMaster getMaster() {
        return master;
    }

    @Override
    public void changed(Document.ChangeEvent event) {
        // Every new revision that still exists and names a helper is forwarded; the status,
        // helperName, airpair and tagName fields must then all be present, because each one is
        // read with toString().
        if(!document.isDeleted()) {
            Log.e("GroupSearch", "Status Changed");

            if (getProperty("helper") != null) {
                String status = getProperty("status").toString();
                String name = getProperty("helperName").toString();
                String airpair = getProperty("airpair").toString();
                String tagName = getProperty("tagName").toString();
                String helperId = getProperty("helper").toString();

                if (statusListener != null) {

                    statusListener.onHelperStatusChanged(status, name, airpair, tagName);

                }
                // The UI hears a helper's status changes only on the owner side.
                if (isOwner && groupSearchUi != null) {
                    groupSearchUi.onUiStatusChanged(status, name, helperId, airpair, tagName);
                }
            }
        } else {
            Log.e("GroupSearch", "Document deleted ->"+document.getId());
            // When the document is deleted, its master is removed from the master cache, its
            // helpers are cleared, and the master document itself is purged.
            if (master != null) {
                master.removeMaster(master);

                master.purge();
                master = null;
            }
            GroupSearchHelper.unregister(this);

        }
        super.changed(event);
    }
    // Returns the cached helper for the document id or creates and caches a new one
    public static GroupSearchHelper getOrCreateHelper(String uuid) {
        for(GroupSearchHelper item : helpers) {

            if(item.getDocumentId() != null &&item.getDocumentId().equals(uuid)) return item;
        }

        // Uncached ids get a helper-side instance, which also looks up its master.
        GroupSearchHelper newHelper = new GroupSearchHelper(uuid, false);
        helpers.add(newHelper);
        return newHelper;
    }

    /**
     * Signing out forgets the cached helpers, whose documents belong to the closed database.
     */
    public static void clearHelpers() {
        synchronized (helpers) {
            helpers.clear();
        }
    }

    public static boolean isRegistered(GroupSearchHelper helper) {
        for(GroupSearchHelper item : helpers) {
            // Neither this class nor CouchDocument overrides equals(), so this matches the same
            // instance, not the same document id.
            if(item.equals(helper)) return true;
        }
        return false;
    }

    public static void unregister(GroupSearchHelper helper) {
        if(isRegistered(helper)) {
            synchronized (helpers) {
                helpers.remove(helper);
            }
        }
    }

    public void registerUi(HelperUiListener listener, boolean isOwner  ) {
        Log.e("GroupSearch", "registerGroupSeachStatusUI");

        this.isOwner = isOwner;



        // A search already marked found is pushed to the new listener right away, before that
        // listener is stored for later changes.
        if(getProperty("status") != null && getProperty("status").equals("found")) {
            if(listener != null){
                listener.onUiStatusChanged(getProperty("status").toString(), getProperty("helperName").toString(), getProperty("helper").toString(), getProperty("airpair").toString(), getProperty("tagName").toString());
            }

        }
        // This listener is static, so the call replaces the UI listener for every helper.
        groupSearchUi = listener;

    }


    // Registers the status listener, reporting an already found status right away
    public void registerStatusListener(HelperStatusListener listener, boolean isOwner) {

        if(getProperty("status") != null ) {

            if(getProperty("status").equals("found")) {

                if(listener !=null)listener.onHelperStatusChanged(getProperty("status").toString(), getProperty("helperName").toString(), getProperty("airpair").toString(), getProperty("tagName").toString());

                // A found status also resets the request dialog, and on the owner side the helper
                // document is deleted on every leaf.
                DialogManager.resetGroupSearchRequest();
                if(isOwner) {
                    deleteLeafRevisions();
                }
            }

        }
        // Stored after the immediate report, so later revisions reach the listener through
        // changed().
        statusListener = listener;
    }

    public void clearStatusListener() {
        statusListener = null;
    }

    /**
     * Clears the UI listener shared by all helpers, not just this one.
     */
    public void clearUi() {
        groupSearchUi = null;
    }

}
