/*
 * Keeps the signed-in user's local Couchbase Lite database, builds its query views on first
 * request, reacts to changed documents, and runs replication with the sync server. The constructor
 * opens the database only when the auth helper reports a login. openDatabase installs a change
 * listener and a named filter, then calls startSync for continuous two-way replication. A staged
 * path runs startUserSync, which pulls the user document once, then startTagSync for the tag ids
 * listed in it, then startSync. Every method shares the manager, database and replicator fields;
 * close stops the replicators, closes and deletes the local database, and clears all four fields.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.activities.BaseActivity;
import com.norrarix.fobobridge.activities.FoboMainActivity;
import com.norrarix.fobobridge.activities.LoginActivity;
import com.norrarix.fobobridge.activities.MapActivity;
import com.norrarix.fobobridge.documents.GroupSearchHelper;
import com.norrarix.fobobridge.documents.GroupSearchMaster;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagModel;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the activity listener so that onActivityChanged keeps the activity field current,
 * because the replication error handlers use that activity to open the login screen.
 */
public class DatabaseManager implements FoboApplication.ActivityListener {

    /**
     * Created by openDatabase, or created lazily by any sync method when missing; set back to null
     * by close.
     */
    private Manager manager;
    private Database database;
    /**
     * Replaced by each sync method. startSync stops both old replicators before replacing them,
     * and startTagSync stops the old pull.
     */
    private Replication pullReplication;
    private Replication pushReplication;

    /**
     * Launch context for the login screen after an Unauthorized replication error; the handlers
     * check it for null and open nothing when it is null.
     */
    private Activity activity;

    /**
     * US-locale parser for the group-search coordinate, time and accuracy properties, so "1,234.5"
     * is read as 1234.5 whatever the device locale.
     */
    NumberFormat numberFormat;

    /**
     * If nobody is logged in, the database stays null, and getDocument throws until openDatabase
     * or a sync method creates the database.
     */
    public DatabaseManager(Activity activity) throws CouchbaseLiteException, IOException {
        numberFormat = NumberFormat.getNumberInstance(Locale.US);
        this.activity = activity;
        if (FoboApplication.instance.getAuthHelper().isLoggedIn()) {
            openDatabase();
        }
    }

    /**
     * Stores the activity that later replication callbacks use to start the login screen.
     */
    @Override
    public void onActivityChanged(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shuts down in dependency order: both replicators are stopped before the database they
     * replicate is closed, and the manager is closed last. Each field is nulled, so a later sync
     * call builds a fresh manager and database, and a repeated close does nothing.
     */
    public void close() throws CouchbaseLiteException {
        if (pullReplication != null) {
            pullReplication.stop();
            pullReplication = null;
        }
        if (pushReplication != null) {
            pushReplication.stop();
            pushReplication = null;
        }
        if (database != null) {
            database.close();
            // delete removes the local copy from the device, so the next open starts empty and has
            // to pull everything from the server again.
            database.delete();
            database = null;
        }
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }

    /**
     * Fails fast with an explicit message when no database is open, for example before login or
     * after close. Unlike getExistingDocument, which is used elsewhere here, database.getDocument
     * returns a document object even for an id that is not yet stored.
     */
    public Document getDocument(String docId) {
        if (database == null) throw new NullPointerException("Database is null.");
        return database.getDocument(docId);
    }

    /**
     * Returns null before the first open and after close.
     */
    public Database getDatabase() {
        return database;
    }
    /**
     * Every view getter follows the same pattern. Map functions live only in memory, so a null map
     * means none has been registered since the database was opened. The getter then sets the
     * document type, which passes only documents whose type matches to the map, and sets the map
     * itself. The version string ("1" here) must change whenever the map body changes so that the
     * stored index is rebuilt. This view keys each websearchme document by its id, with
     * partialAirpair as the value.
     */
    public View getWebSearchMeView() {
        if (database.getView("allWebSearchMe").getMap() == null) {
            Log.e("View", "WebSearchMe view is null.");
            com.couchbase.lite.View view = database.getView("allWebSearchMe");
            view.setDocumentType("websearchme");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    emitter.emit(document.get("_id"), document.get("partialAirpair"));
                }
            }, "1");
            return view;
        }
        return database.getView("allWebSearchMe");
    }
    /**
     * Same lazy pattern for timezone documents, keyed by id with the name property as the value,
     * at map version "2".
     */
    public View getTimeZoneView() {
        if (database.getView("allTimeZone").getMap() == null) {
            Log.e("View", "TimeZoneView view is null.");
            com.couchbase.lite.View view = database.getView("allTimeZone");
            view.setDocumentType("timezone");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    emitter.emit(document.get("_id"), document.get("name"));
                }
            }, "2");
            return view;
        }
        return database.getView("allTimeZone");
    }
    /**
     * Same lazy pattern for safezone documents, keyed by id with their name as the value, at map
     * version "2".
     */
    public View getSafeZoneView() {
        if (database.getView("allSafeZone").getMap() == null) {
            Log.e("View", "SafeZoneView view is null.");
            com.couchbase.lite.View view = database.getView("allSafeZone");
            view.setDocumentType("safezone");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    emitter.emit(document.get("_id"), document.get("name"));
                }
            }, "2");
            return view;
        }
        return database.getView("allSafeZone");
    }
    /**
     * Same lazy pattern for userTagSafezone documents, keyed by id with the airpair property as
     * the value.
     */
    public View getUserTagSafezoneView() {
        if (database.getView("allUserTagSafezone").getMap() == null) {
            Log.e("View", "UserTagSafezone view is null.");
            com.couchbase.lite.View view = database.getView("allUserTagSafezone");
            view.setDocumentType("userTagSafezone");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    emitter.emit(document.get("_id"), document.get("airpair"));
                }
            }, "2");
            return view;
        }
        return database.getView("allUserTagSafezone");
    }
    /**
     * Indexes helper documents with status accepted whose helpee email equals the logged-in user's
     * email. Each row is keyed by that email and has no value, so a query with the user's email as
     * key lists the active helpers. The email is read while each document is indexed, so the rows
     * reflect whoever was logged in at indexing time.
     */
    public View getActiveHelpersView() {
        if (database.getView("activeHelpers").getMap() == null) {
            Log.e("View", "Active helpers view is null.");
            com.couchbase.lite.View view = database.getView("activeHelpers");
            view.setDocumentType("helper");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (null == document.get("helpee"))
                        return;

                    if (null == document.get("status"))
                        return;

                    // Status was checked for null just above, so equals is safe to call here; only
                    // "accepted" gets past this line.
                    if (!document.get("status").equals("accepted"))
                        return;

                    // helpee must be a JSON object, because it is cast to Map, and it must carry
                    // an email, because equals is called on that value.
                    Map helpeeObj = (Map) document.get("helpee");
                    if (helpeeObj.get("email").equals(FoboApplication.instance.getAuthHelper().getEmail()))
                        emitter.emit(helpeeObj.get("email"), null);
                }
            }, "3");
            return view;
        }
        return database.getView("activeHelpers");
    }
    /**
     * Same shape as activeHelpers, but it matches on the helper object's email and accepts status
     * accepted or requested. For example, a rejected document is skipped.
     */
    public View getAllHelpeesView() {
        if (database.getView("allHelpees").getMap() == null) {
            Log.e("View", "All helpees view is null.");
            com.couchbase.lite.View view = database.getView("allHelpees");
            view.setDocumentType("helper");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (null == document.get("helper"))
                        return;

                    if (null == document.get("status"))
                        return;

                    if (!document.get("status").equals("accepted") && !document.get("status").equals("requested"))
                        return;

                    Map helperObj = (Map) document.get("helper");
                    if (helperObj.get("email").equals(FoboApplication.instance.getAuthHelper().getEmail()))
                        emitter.emit(helperObj.get("email"), null);
                }
            }, "3");
            return view;
        }
        return database.getView("allHelpees");
    }
    /**
     * Matches on the helpee object's email, like activeHelpers, but accepts any of accepted,
     * requested or rejected. Each row is keyed by the user's email with no value.
     */
    public View getAllHelpersView() {
        if (database.getView("allHelpers").getMap() == null) {
            Log.e("View", "All helpers view is null.");
            com.couchbase.lite.View view = database.getView("allHelpers");
            view.setDocumentType("helper");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (null == document.get("helpee"))
                        return;

                    if (null == document.get("status"))
                        return;

                    if (!document.get("status").equals("accepted") && !document.get("status").equals("requested") && !document.get("status").equals("rejected"))
                        return;

                    Map helpeeObj = (Map) document.get("helpee");
                    if (helpeeObj.get("email").equals(FoboApplication.instance.getAuthHelper().getEmail()))
                        emitter.emit(helpeeObj.get("email"), null);
                }
            }, "3");
            return view;
        }
        return database.getView("allHelpers");
    }
    /**
     * Lazy view over sos documents, keyed by id with lastRequested as the value.
     */
    public View getHelpeeSosView() {
        if (database.getView("allHelpeeSos").getMap() == null) {
            Log.e("View", "HelpeeSos View view is null.");
            com.couchbase.lite.View view = database.getView("allHelpeeSos");
            view.setDocumentType("sos");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    emitter.emit(document.get("_id"), document.get("lastRequested"));
                }
            }, "2");
            return view;
        }
        return database.getView("allHelpeeSos");
    }
    /**
     * Lazy view over share documents, keyed by id with the sharee property as the value.
     */
    public View getShareeView() {
        if (database.getView("allSharee").getMap() == null) {
            Log.e("View", "ShareeTag View view is null.");
            com.couchbase.lite.View view = database.getView("allSharee");
            view.setDocumentType("share");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    emitter.emit(document.get("_id"), document.get("sharee"));
                }
            }, "2");
            return view;
        }
        return database.getView("allSharee");
    }
    /**
     * Lazy view over bridge documents, keyed by id with the owner property as the value.
     */
    public View getShareeTagsView() {
        if (database.getView("shareeTags").getMap() == null) {
            Log.e("View", "ShareeTag Tag view is null.");
            com.couchbase.lite.View view = database.getView("shareeTags");
            view.setDocumentType("bridge");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    emitter.emit(document.get("_id"), document.get("owner"));
                }
            }, "1");
            return view;
        }
        return database.getView("shareeTags");
    }
    /**
     * Lazy view over groupSearch documents, keyed by id with the helper property as the value.
     */
    public View getGroupSearchView() {
        if (database.getView("allGroupSearch").getMap() == null) {
            Log.e("View", "groupSearch View view is null.");
            com.couchbase.lite.View view = database.getView("allGroupSearch");
            view.setDocumentType("groupSearch");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    emitter.emit(document.get("_id"), document.get("helper"));
                }
            }, "1");
            return view;
        }
        return database.getView("allGroupSearch");
    }
    /**
     * Lazy view over groupSearchMain documents, keyed by id with the owner property as the value.
     */
    public View getGroupSearchMasterView() {
        if (database.getView("allGroupSearchMaster").getMap() == null) {
            Log.e("View", "allGroupSearchMaster View view is null.");
            com.couchbase.lite.View view = database.getView("allGroupSearchMaster");
            view.setDocumentType("groupSearchMain");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    emitter.emit(document.get("_id"), document.get("owner"));
                }
            }, "1");
            return view;
        }
        return database.getView("allGroupSearchMaster");
    }

    /* **********************************************************************************************
                                                SYNC ROUTINES
       ********************************************************************************************** */
    public void openDatabase() throws CouchbaseLiteException, IOException {
        // Always builds a new manager. manager.getDatabase creates the named database on first
        // use.
        manager = new Manager(new AndroidContext(FoboApplication.instance), Manager.DEFAULT_OPTIONS);
        database = manager.getDatabase("fobo-bridge");

        // Called with each batch of local or pulled changes. Each changed id is read again with
        // getExistingDocument, and ids that have no document are skipped.
        database.addChangeListener(new Database.ChangeListener() {
            @Override
            public void changed(Database.ChangeEvent event) {
                for (DocumentChange change : event.getChanges()) {
                    Document changedDoc = database.getExistingDocument(change.getDocumentId());

                    if (changedDoc != null) {
                        // A share document can take both branches below when the logged-in user is
                        // both its sharee and its owner. A share document must have sharee set,
                        // because equals is called on it directly.
                        if (changedDoc.getProperty("type") != null && changedDoc.getProperty("type").equals("share")) {
                            if (changedDoc.getProperty("sharee").equals(FoboApplication.instance.getAuthHelper().getEmail())) {
                                // Share addressed to the logged-in user: load the shared tag.
                                Log.e("ShareeTag", "Changed from databaseHelper.");
                                ShareeTag.obtainTag(changedDoc.getId());
                            }
                            if (changedDoc.getProperty("owner") != null && changedDoc.getProperty("owner").equals(FoboApplication.instance.getAuthHelper().getEmail())) {
                                // Share owned by the logged-in user: register the share session on its tag.
                                Log.e("Sharee", "Changed from databaseHelper.");
                                // The share document's bda property selects the tag, and the share
                                // document's own id is the session being registered. The contains
                                // check stops repeated change events for the same document from
                                // registering it twice.
                                if (changedDoc.getProperty("bda") != null) {
                                    String bda = changedDoc.getProperty("bda").toString();
                                    TagModel tag = FoboApplication.instance.getAuthHelper().getDatabase().getTag(bda, false);
                                    if (tag != null) {
                                        if (!tag.getShareSessions().contains(changedDoc.getId()))
                                            tag.registerShareSession(changedDoc.getId());
                                    } else {
                                        try {
                                            tag.deleteShareSessions();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        // Only a groupSearch document that names the user as helper and has status
                        // requested opens the prompt; one with status found is only logged. A
                        // groupSearch document with bda set must also have both helper and status
                        // set.
                        if (changedDoc.getProperty("type") != null && changedDoc.getProperty("type").equals("groupSearch")) {
                            if (changedDoc.getProperty("bda") != null) {
                                if (changedDoc.getProperty("helper").equals(FoboApplication.instance.getAuthHelper().getEmail()) && changedDoc.getProperty("status").equals("requested")) {
                                    // Group search request for the logged-in user: ask whether to accept it.
                                    Log.e("GroupSearch", "Changed from databaseHelper.");

                                    // The current activity is cast to BaseActivity, and the dialog
                                    // is shown only when it is non-null.
                                    final BaseActivity baseActivity = ((BaseActivity)FoboApplication.instance.getCurrentActivity());
                                    // Fetched once by document id and captured by both button
                                    // handlers, so accept and reject act on the same helper
                                    // document.
                                    final GroupSearchHelper groupSearchHelper = GroupSearchHelper.getOrCreateHelper(changedDoc.getId());

                                    if (baseActivity != null) {
                                        // The message joins the user document's name, the request
                                        // text formatted with tagName, and helpeeName on separate
                                        // lines. The first listener handles accept and the second
                                        // handles reject.
                                        DialogManager.showGroupSearchRequestDialog(baseActivity,
                                                baseActivity.getString(R.string.dialog_button_accept),
                                                baseActivity.getString(R.string.text_rejected),
                                                baseActivity.getString(R.string.label_text_dear) + " " + FoboApplication.instance.getAuthHelper().getDatabase().getProperty("name") + ", \n" +
                                                        String.format(baseActivity.getString(R.string.notification_groupsearch_request_message), changedDoc.getProperty("tagName")) + "\n" +
                                                        baseActivity.getString(R.string.text_from) + changedDoc.getProperty("helpeeName"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Accepted the group search request.
                                                        GroupSearchMaster groupSearchMaster = groupSearchHelper.getMaster();
                                                        // When the master's status is found or cancelled,
                                                        // the user only sees a warning, and confirming it
                                                        // deletes the helper's leaf revisions and opens the
                                                        // main screen. Otherwise the helper is marked
                                                        // accepted and the map opens.
                                                        if (groupSearchMaster != null) {
                                                            if (groupSearchMaster.getProperty("status") != null && (groupSearchMaster.getProperty("status").equals("found") || groupSearchMaster.getProperty("status").equals("cancelled"))) {
                                                                DialogManager.showWarningDialog(baseActivity, baseActivity.getString(R.string.dialog_title_warning),
                                                                        baseActivity.getString(R.string.message_cancel), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        groupSearchHelper.deleteLeafRevisions();
                                                                        // Go back to the main screen.
                                                                        Intent foboIntent = new Intent(baseActivity, FoboMainActivity.class);
                                                                        baseActivity.startActivity(foboIntent);
                                                                    }
                                                                });
                                                            } else {
                                                                try {
                                                                    // A save failure is only printed, and the map still
                                                                    // opens even if the accepted status was not stored.
                                                                    groupSearchHelper.setProperty("status", "accepted");
                                                                    groupSearchHelper.save();
                                                                } catch (CouchbaseLiteException e) {
                                                                    e.printStackTrace();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }

                                                                // Open Map Activity
                                                                Intent mapIntent = new Intent(baseActivity, MapActivity.class);
                                                                // The constructor argument is only an initial
                                                                // capacity; the bundle grows to hold every extra
                                                                // added below.
                                                                Bundle extras = new Bundle(1);
                                                                extras.putBoolean("isGroupSearch", true);
                                                                extras.putString("bda", changedDoc.getProperty("bda").toString());
                                                                // deviceType must be present, and any value other
                                                                // than "bridge" becomes "max". airpair and helper
                                                                // must also be present, because toString is called
                                                                // on them.
                                                                extras.putString("type", changedDoc.getProperty("deviceType").equals("bridge")? "bridge":"max");
                                                                extras.putString("airpair", changedDoc.getProperty("airpair").toString());
                                                                extras.putBoolean("isShareeTag", false);
                                                                extras.putString("gsHelper", changedDoc.getProperty("helper").toString());
                                                                extras.putString("preClick", "RemindMe");

                                                                try {
                                                                    // Each value is parsed with the US formatter and
                                                                    // passed through BigDecimal. For example, a lastLat
                                                                    // stored as "59.3293" becomes 59.3293, and a missing
                                                                    // one gives 0. A ParseException leaves this extra
                                                                    // and every later extra in the block unset.
                                                                    extras.putDouble("lastLat", (changedDoc.getProperty("lastLat") != null) ? new BigDecimal(numberFormat.parse(changedDoc.getProperty("lastLat").toString()).toString()).doubleValue() : 0);
                                                                    extras.putDouble("lastLng", (changedDoc.getProperty("lastLng") != null) ? new BigDecimal(numberFormat.parse(changedDoc.getProperty("lastLng").toString()).toString()).doubleValue() : 0);
                                                                    // Read from lastDisconnected but stored under the
                                                                    // key lastDisconnect, as a double holding whole
                                                                    // seconds, since longValue drops any fraction. When
                                                                    // it is absent, the current time in seconds is used,
                                                                    // so 1234567 ms gives 1234.
                                                                    extras.putDouble("lastDisconnect", (changedDoc.getProperty("lastDisconnected") != null) ? new BigDecimal(numberFormat.parse(changedDoc.getProperty("lastDisconnected").toString()).toString()).longValue() : System.currentTimeMillis()/1000L);
                                                                    // Accuracy is stored as a float, and a missing value
                                                                    // gives 0.
                                                                    extras.putFloat("lastAccuracy", (changedDoc.getProperty("lastAccuracy") != null) ? new BigDecimal(numberFormat.parse(changedDoc.getProperty("lastAccuracy").toString()).toString()).floatValue() : 0);
                                                                } catch (ParseException e) {
                                                                    e.printStackTrace();
                                                                }

                                                                mapIntent.putExtras(extras);
                                                                baseActivity.startActivity(mapIntent);
                                                            }
                                                        } else {
                                                            // With no master at all, confirming the warning
                                                            // deletes the helper's leaf revisions and opens the
                                                            // main screen, and the status is not changed.
                                                            DialogManager.showWarningDialog(baseActivity, baseActivity.getString(R.string.dialog_title_warning),
                                                                    String.format(baseActivity.getString(R.string.message_cancel), groupSearchHelper.getProperty("tagName")), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    groupSearchHelper.deleteLeafRevisions();

                                                                    // Go back to the main screen.
                                                                    Intent foboIntent = new Intent(baseActivity, FoboMainActivity.class);
                                                                    baseActivity.startActivity(foboIntent);
                                                                }
                                                            });
                                                        }
                                                    }
                                                }, new DialogInterface.OnClickListener() {
                                                    // Uses the same master check as accept. The helper
                                                    // document is set to rejected only when the master
                                                    // exists and is neither found nor cancelled, and in
                                                    // that case no screen is opened.
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        GroupSearchMaster groupSearchMaster = groupSearchHelper.getMaster();
                                                        if (groupSearchMaster != null) {
                                                            if (groupSearchMaster.getProperty("status") != null && (groupSearchMaster.getProperty("status").equals("found") || groupSearchMaster.getProperty("status").equals("cancelled"))) {
                                                                DialogManager.showWarningDialog(baseActivity,
                                                                        baseActivity.getString(R.string.dialog_title_warning),
                                                                        String.format(baseActivity.getString(R.string.message_cancel), groupSearchHelper.getProperty("tagName")),
                                                                        new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                groupSearchHelper.deleteLeafRevisions();

                                                                                // Go back to the main screen.
                                                                                Intent foboIntent = new Intent(baseActivity, FoboMainActivity.class);
                                                                                baseActivity.startActivity(foboIntent);
                                                                            }
                                                                        });
                                                            } else {
                                                                // Rejected the group search request. Set status.
                                                                try {
                                                                    // A failed save is only printed, so the stored
                                                                    // status can stay requested.
                                                                    groupSearchHelper.setProperty("status", "rejected");
                                                                    groupSearchHelper.save();
                                                                } catch (CouchbaseLiteException e) {
                                                                    e.printStackTrace();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        } else {
                                                            DialogManager.showWarningDialog(baseActivity,
                                                                    baseActivity.getString(R.string.dialog_title_warning),
                                                                    String.format(baseActivity.getString(R.string.message_cancel), groupSearchHelper.getProperty("tagName")),
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            groupSearchHelper.deleteLeafRevisions();

                                                                            // Go back to the main screen.
                                                                            Intent foboIntent = new Intent(baseActivity, FoboMainActivity.class);
                                                                            baseActivity.startActivity(foboIntent);
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                });

                                    }

                                } else if (changedDoc.getProperty("helper").equals(FoboApplication.instance.getAuthHelper().getEmail()) && changedDoc.getProperty("status").equals("found")) {
                                    // Group search of the logged-in user was marked as found.
                                    Log.e("GroupSearch", "Changed from databaseHelper.");
                                }
                            }
                        }
                        // groupSearchMain documents must have owner and status set. For the user's
                        // own master marked found, airpair and tagName must also be present,
                        // because toString is called on them.
                        if (changedDoc.getProperty("type") != null && changedDoc.getProperty("type").equals("groupSearchMain")) {
                            if (changedDoc.getProperty("owner").equals(FoboApplication.instance.getAuthHelper().getEmail()) && changedDoc.getProperty("status").equals("found")) {
                                // Group search master of the logged-in user was marked as found.
                                Log.e("GroupSearchMaster", "Changed from databaseHelper.");
                                String groupSearchTagAirPairForNotification = changedDoc.getProperty("airpair").toString();
                                String groupSearchTagNameForNotification = changedDoc.getProperty("tagName").toString();
                            }
                        }
                    }
                }
            }
        });

        // Registers this filter on the database under the name filterByShareType; a replication
        // selects it by that name.
        database.setFilter("filterByShareType", new ReplicationFilter() {
            @Override
            public boolean filter(SavedRevision savedRevision, Map<String, Object> params) {
                return false;
            }
        });

        // Reuses the manager and database just created, because startSync creates them only when
        // the fields are null.
        startSync();
    }

    /**
     * Stops any held replicators before creating new ones, so a repeated call from openDatabase or
     * startTagSync does not leave the previous pair running.
     */
    public void startSync() throws CouchbaseLiteException, IOException {
        // Creates the manager and database only if they are missing. When this runs before
        // openDatabase, no change listener or filter is installed.
        if (manager == null) manager = new Manager(new AndroidContext(FoboApplication.instance), Manager.DEFAULT_OPTIONS);
        if (database == null) database =  manager.getDatabase("fobo-bridge");

        LoginManager auth = FoboApplication.instance.getAuthHelper();
        // Basic authentication uses the email as the user name and the device UUID as the
        // password. Both are read on every call, so new credentials take effect at the next sync
        // start.
        Authenticator authenticator = AuthenticatorFactory.createBasicAuthenticator(auth.getEmail(), auth.getDeviceUuid());
        URL syncUrl = FoboApplication.instance.getInternetHelper().getSyncUrl();

        if (pullReplication != null) pullReplication.stop();
        pullReplication = database.createPullReplication(syncUrl);
        if (pushReplication != null) pushReplication.stop();
        pushReplication = database.createPushReplication(syncUrl);

        pullReplication.setAuthenticator(authenticator);
        pushReplication.setAuthenticator(authenticator);
        // Continuous replicators keep watching for changes until they are stopped, by close or by
        // the next sync method.
        pullReplication.setContinuous(true);
        pushReplication.setContinuous(true);

        // Called on every status or progress change. Only an error whose message is exactly
        // "Unauthorized" logs the user out and opens the login screen; other errors are only
        // logged. If logout throws, the exception is printed and no login screen is opened.
        pullReplication.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                Log.w("Pull", "Changed.");
                if (event.getError() != null){
                    Log.w("Pull", "Unauthorized.");
                    if ("Unauthorized".equals(event.getError().getMessage())) {
                        try {
                            FoboApplication.instance.getAuthHelper().logout();
                            if (activity != null) {
                                Intent loginIntent = new Intent(activity, LoginActivity.class);
                                activity.startActivity(loginIntent);
                            }
                            return;
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Handles "Unauthorized" the same way as the pull listener. Otherwise it logs the total
        // and completed change counts, for example "12, 12" once everything has been pushed.
        pushReplication.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                Log.w("Push", "Changed.");
                if (event.getError() != null){
                    Log.w("Push", "Unauthorized.");
                    if ("Unauthorized".equals(event.getError().getMessage())) {
                        try {
                            FoboApplication.instance.getAuthHelper().logout();
                            if (activity != null) {
                                Intent loginIntent = new Intent(activity, LoginActivity.class);
                                activity.startActivity(loginIntent);
                            }
                            return;
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.w("Push", event.getChangeCount() + ", " + event.getCompletedChangeCount());
                }
            }
        });

        // Both replicators start only after their listeners are attached, so the first events are
        // not missed.
        pullReplication.start();
        pushReplication.start();
    }

    /**
     * First stage of the staged sync: a one-shot pull limited to the document whose id is the
     * user's email. startTagSync follows once that pull stops.
     */
    public void startUserSync() throws CouchbaseLiteException, IOException {
        if (manager == null) manager = new Manager(new AndroidContext(FoboApplication.instance), Manager.DEFAULT_OPTIONS);
        if (database == null) database =  manager.getDatabase("fobo-bridge");

        LoginManager auth = FoboApplication.instance.getAuthHelper();
        Authenticator authenticator = AuthenticatorFactory.createBasicAuthenticator(auth.getEmail(), auth.getDeviceUuid());
        URL syncUrl = FoboApplication.instance.getInternetHelper().getSyncUrl();

        pullReplication = database.createPullReplication(syncUrl);
        pushReplication = database.createPushReplication(syncUrl);

        pullReplication.setAuthenticator(authenticator);
        pushReplication.setAuthenticator(authenticator);
        // The pull is not continuous, so it stops after one pass, which lets the listener see
        // REPLICATION_STOPPED and move to the next stage.
        pullReplication.setContinuous(false);
        pushReplication.setContinuous(true);

        List<String> docToPull = new ArrayList<>();
        docToPull.add(FoboApplication.instance.getAuthHelper().getEmail());
        // setDocIds limits the pull to these ids, and the user document is stored under the email
        // as its id.
        pullReplication.setDocIds(docToPull);

        pullReplication.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                Log.w("PullUser", "Changed.");
                if (event.getError() != null){
                    Log.w("Pull", "Unauthorized.");
                    if ("Unauthorized".equals(event.getError().getMessage())) {
                        try {
                            FoboApplication.instance.getAuthHelper().logout();
                            if (activity != null) {
                                Intent loginIntent = new Intent(activity, LoginActivity.class);
                                activity.startActivity(loginIntent);
                            }
                            return;
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Moves on only when the user document exists locally and the pull has
                    // stopped. For example, an event that arrives while the pull is still running
                    // does nothing.
                    com.couchbase.lite.Document userDoc = database.getExistingDocument(FoboApplication.instance.getAuthHelper().getEmail());
                    if (userDoc != null) {
                        // User document is pulled; once this pull stops, pull the tag documents.
                        if (event.getSource().getStatus().equals(Replication.ReplicationStatus.REPLICATION_STOPPED)) {
                            try {
                                startTagSync();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (CouchbaseLiteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        pullReplication.start();
    }
    /**
     * Second stage: stops the current pull, runs a one-shot pull of the documents listed in the
     * user document, and hands over to startSync after that pull stops.
     */
    public void startTagSync() throws CouchbaseLiteException, IOException {
        if (manager == null) manager = new Manager(new AndroidContext(FoboApplication.instance), Manager.DEFAULT_OPTIONS);
        if (database == null) database =  manager.getDatabase("fobo-bridge");

        LoginManager auth = FoboApplication.instance.getAuthHelper();
        Authenticator authenticator = AuthenticatorFactory.createBasicAuthenticator(auth.getEmail(), auth.getDeviceUuid());
        URL syncUrl = FoboApplication.instance.getInternetHelper().getSyncUrl();

        if (pullReplication != null) pullReplication.stop();
        pullReplication = database.createPullReplication(syncUrl);

        pullReplication.setAuthenticator(authenticator);
        pullReplication.setContinuous(false);

        // The user document's tags property is read as a list of document ids and becomes the only
        // set of ids this pull fetches.
        List<String> bdas = (List<String>) FoboApplication.instance.getAuthHelper().getDatabase().getProperty("tags");
        pullReplication.setDocIds(bdas);

        pullReplication.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                Log.w("PullTag", "Changed.");
                if (event.getError() != null){
                    // The same "Unauthorized" handling as the other replicators; other errors are
                    // only logged.
                    Log.w("Pull", "Unauthorized.");
                    if ("Unauthorized".equals(event.getError().getMessage())) {
                        try {
                            FoboApplication.instance.getAuthHelper().logout();
                            if (activity != null) {
                                Intent loginIntent = new Intent(activity, LoginActivity.class);
                                activity.startActivity(loginIntent);
                            }
                            return;
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Continuous sync starts once the tag pull has stopped while the user document
                    // exists. startSync stops the replicators it replaces.
                    com.couchbase.lite.Document userDoc = database.getExistingDocument(FoboApplication.instance.getAuthHelper().getEmail());
                    if (userDoc != null && event.getSource().getStatus().equals(Replication.ReplicationStatus.REPLICATION_STOPPED)) {
                        // User document is present. Start continuous sync.
                        try {
                            startSync();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // No push replicator is created here. startSync stops any held push and starts a new
        // continuous pair.
        pullReplication.start();
    }



}
