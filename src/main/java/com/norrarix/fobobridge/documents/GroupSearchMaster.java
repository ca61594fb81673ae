/*
 * Tracks one group search request for a tag in a document that holds the airpair, tag name, status
 * and a helperList of helper ids. On the owner's side, each listed id gets a GroupSearchHelper
 * whose status is watched. The first helper to report "found" marks this master found, saves it,
 * and either informs the map UI or posts a notification; a "cancelled" report is passed to the UI.
 * In either case the master leaves the static cache. On a helper's device, GroupSearchHelper sets
 * statusCallback, and changed() forwards each new master revision to it. The masters cache, the UI
 * listener and the isFound flag are static and shared by every master.
 */
package com.norrarix.fobobridge.documents;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupSearchMaster extends CouchDocument {

    public interface MasterStatusCallback {
        void onMasterStatusChanged(String status, String airpair, String tagName);
    }
    public interface MasterHelperListener {

        void onHelperChanged(String status, String name, String airpair, String tagName);

    }
    /**
     * One UI listener for all masters, set by registerStatusUi() and cleared by
     * deregisterStatusUi().
     */
    private static MasterHelperListener masterStatusListener;
    /**
     * A single slot set by GroupSearchHelper; a later setStatusCallback() call replaces the
     * earlier callback.
     */
    private MasterStatusCallback statusCallback;
    /**
     * Masters join this cache in their constructor and leave it through removeMaster() or
     * clearMasters().
     */
    private static List<GroupSearchMaster> masters = new ArrayList<>();
    /**
     * Compared by getOrCreateMaster() with the length of helperList to decide whether to register
     * the helpers again.
     */
    private List<GroupSearchHelper> helpers = new ArrayList<>();

    /**
     * Reset by every constructor and set by the first found report, so across all masters only one
     * found report notifies and saves per construction.
     */
    private static boolean isFound ;

    public GroupSearchMaster(String uuid, Boolean isOwner) {
        super(uuid);
        isFound = false;
        // if you are owner and data contains helperList, means that you need to watch the status
        if (isOwner && (document.getProperty("helperList") != null)){
            registerHelpers(this);
        }
        // Each constructed master is cached here, so getOrCreateMaster() can find it later.
        if(!masters.contains(this)) masters.add(this);
    }

    // register helper
    public void registerHelpers(final GroupSearchMaster master){

        Log.e("GroupSearchMaster", "RegisterHelperList" + master.getProperty("helperList"));
        // helperList is read as an ArrayList of helper ids; each id gets a fresh owner-side
        // helper, even when the id was registered before.
        for (String helperId: (ArrayList<String>)master.getProperty("helperList")) {
            // Helper document ids pair the master's airpair with a helper id: "A1" and "h@x" give
            // "GS::A1::h@x".
            final GroupSearchHelper helper = new GroupSearchHelper("GS::" + master.getProperty("airpair") + "::" + helperId, true);


            // Registering with isOwner true means a helper that is already found reports at once,
            // and its document is deleted during this loop.
            helper.registerStatusListener(new GroupSearchHelper.HelperStatusListener() {
                @Override
                public void onHelperStatusChanged(String status, String name, String airpair, String tagName) {
                    Log.e("GroupSearchMaster", "onGroupSearchHelperChanged : " + status + "(" + name + ")"+"isFound? "+isFound);
                    // Reports count only for helper documents owned by the signed-in user.
                    if (status.equals("found") && helper.getProperty("owner").equals(FoboApplication.instance.getAuthHelper().getEmail())) {
                        if(!isFound) {
                            // With a UI listener, the report is passed on only while the current
                            // activity's simple class name is MapActivity.
                            if (masterStatusListener != null) {
                                if(FoboApplication.instance.getCurrentActivity() != null
                                        && FoboApplication.instance.getCurrentActivity().getClass().getSimpleName().equals("MapActivity")) {
                                    masterStatusListener.onHelperChanged(status, name, airpair, tagName);

                                }


                            } else {
                                // Without a UI listener, the notification is posted only while
                                // this master's stored status is still "requested".
                                if (!master.getProperty("status").toString().equals("found") && master.getProperty("status").equals("requested")) {
                                    FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch", "found");
                                    FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch_notification",
                                            String.format(FoboApplication.instance.getString(R.string.tag_name), tagName) + " " + String.format(FoboApplication.instance.getString(R.string.found_by), name));
                                    FoboApplication.instance.getNotificationHelper().showMapNotification(
                                            FoboApplication.instance.getString(R.string.dialog_title_warning),
                                            String.format(FoboApplication.instance.getString(R.string.tag_name), tagName)+" "+String.format(FoboApplication.instance.getString(R.string.found_by), name), "", "", "", 0.0, 0.0, 0, 0.0, false);
                                }
                            }
                            isFound = true;

                            try {
                                // Persisting "found" also produces a master change event, which
                                // reaches statusCallback if one is set.
                                master.setProperty("status", "found");
                                master.save();
                            } catch (CouchbaseLiteException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Removing the master also clears every registered helper's listener, so
                        // no further helper reports are heard through this master.
                        removeMaster(master);
                    } else if (status.equals("cancelled") && helper.getProperty("owner").equals(FoboApplication.instance.getAuthHelper().getEmail())) {

                        // A cancellation skips the isFound check and reaches the UI listener
                        // regardless of the current activity.
                        if (masterStatusListener != null){
                            masterStatusListener.onHelperChanged(status, name, airpair, tagName);
                        }
                        removeMaster(master);
                    }
                }
            },true);

            addHelper(helper);
        }

    }
    /**
     * Duplicates are detected by instance identity, so a new helper object for an already listed
     * id is still added.
     */
    public void addHelper(GroupSearchHelper helper) {
        if(!containsHelper(helper)) {
            synchronized (helpers) {
                helpers.add(helper);
            }
        }
    }

    public static GroupSearchMaster getOrCreateMaster(String uuid, boolean isOwner) { //get or create GroupSearchMaster when user send request
        if(masters != null) {

            for(GroupSearchMaster item : masters ) {
                if(item.getDocumentId() != null && item.getDocumentId().equals(uuid)){
                    Log.e("GroupSearch", "Return GroupSearchMaster");
                    // A cached master registers its helpers again when their count differs from
                    // helperList, for example 0 registered after removeMaster() against 3 listed
                    // ids.
                    if (item.getProperty("helperList") != null && item.getHelpers().size() != ((ArrayList<String>)item.getProperty("helperList")).size() ) {
                        item.registerHelpers(item);
                    }
                   return item;
                }
            }
        } else {

            masters = new ArrayList<>();
        }
        Log.e("GroupSearch", "NEW GroupSearchMasterOwner? "+isOwner);
        // The constructor adds the new master to the cache.
        return new GroupSearchMaster(uuid,isOwner);
    }

    public String getDocumentId() {
        return document.getId();
    }
    public List<GroupSearchHelper> getHelpers() {
        return helpers;
    }
    public boolean containsHelper(GroupSearchHelper helper) {
        for(GroupSearchHelper item : helpers) {
            if(item.equals(helper)) {
                return true;
            }
        }
        return false;
    }
    public void removeHelper(GroupSearchHelper helper) {
        if(containsHelper(helper)) {
            synchronized (helpers) {
                helpers.remove(helper);
            }
        }
    }

    @Override
    public void changed(Document.ChangeEvent event) {
        if(!document.isDeleted()){
            Log.e("GroupSearchMaster", "Status Changed");
            // Only masters whose document has an airpair are forwarded, and only when a callback
            // is set; status and tagName must then be present as well.
            if (getProperty("airpair") != null && statusCallback != null ){
                statusCallback.onMasterStatusChanged(getProperty("status").toString(),
                        getProperty("airpair").toString(), getProperty("tagName").toString());
            }
        } else {
            Log.e("GroupSearchMaster", "Document deleted ->"+document.getId());
            // A deleted master leaves the cache, and its helpers lose their listeners.
            removeMaster(this);
            for(GroupSearchHelper helper : helpers){
                helper.clearStatusListener();
                removeHelper(helper);
            }

        }
        super.changed(event);
    }

    /**
     * Signing out forgets the cached masters, whose documents belong to the closed database.
     */
    public static void clearMasters() {
        synchronized (masters) {
            masters.clear();
        }
    }

    /**
     * The helpers cleared are those of the instance this is called on; each call in these classes
     * passes that same instance as the argument.
     */
    public void removeMaster(GroupSearchMaster master) {
        Log.e("GroupSeachMaster Remove", ""+masters.size());
        if(masters.contains(master)) {
            synchronized (masters) {
                for (int i =0; i < masters.size(); i++){
                    if (masters.get(i).equals(master)){
                        synchronized (helpers){
                            Iterator<GroupSearchHelper> it = helpers.iterator();
                            while (it.hasNext()) {
                                GroupSearchHelper helper = it.next();
                                helper.clearStatusListener();
                                it.remove();
                            }
                        }

                        // Removing by index inside the upward loop shifts the next element into
                        // slot i, so that element is skipped.
                        masters.remove(i);
                    }
                }

            }
        }
    }
    public void setStatusCallback(MasterStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void registerStatusUi(MasterHelperListener listener) {
        Log.e("GroupSearch", "registerFoboGroupSearchMasterStatusUICallback");
        // A search already found is pushed to the new listener, with an empty helper name, and to
        // statusCallback; the master then leaves the cache.
        if(getProperty("status") != null && getProperty("status").equals("found")) {

            if (listener != null){
                listener.onHelperChanged(getProperty("status").toString(), "", getProperty("airpair").toString(), getProperty("tagName").toString());

            }
            if(statusCallback != null) {
                statusCallback.onMasterStatusChanged(getProperty("status").toString(), getProperty("airpair").toString(), getProperty("tagName").toString());

            }

            removeMaster(this);
        }
        // Static, so this replaces the UI listener for all masters.
        masterStatusListener = listener;

    }
    public void deregisterStatusUi() {
        Log.e("GroupSeachMaster", "DeregisterMasterStatusUICALLBACK()");
        masterStatusListener = null;
    }

}
