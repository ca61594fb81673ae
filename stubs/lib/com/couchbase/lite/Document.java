// Stand-in for Couchbase Lite 1.x: Document, one document of a Database with its revisions and change listeners.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Document {

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    /**
     * This stub's event carries nothing. Couchbase Lite's event gives the source document and its
     * DocumentChange.
     */
    public static class ChangeEvent {
    }

    private final Database database;
    private final String id;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Database getDatabase() {
        return database;
    }

    /** Null when the document was never saved or is deleted. */
    public SavedRevision getCurrentRevision() {
        Database.Rev rev = database.current(id);
        return rev == null ? null : new SavedRevision(this, rev);
    }

    public Object getProperty(String key) {
        SavedRevision current = getCurrentRevision();
        return current == null ? null : current.getProperty(key);
    }

    public boolean isDeleted() {
        return getCurrentRevision() == null && !database.leafRevisions(id).isEmpty();
    }

    public UnsavedRevision createRevision() {
        return new UnsavedRevision(this, getCurrentRevision());
    }

    /** Every leaf revision, deleted ones too (more than one when the document is in conflict). */
    public List<SavedRevision> getLeafRevisions() throws CouchbaseLiteException {
        List<SavedRevision> out = new ArrayList<>();
        for (Database.Rev rev : database.leafRevisions(id)) out.add(new SavedRevision(this, rev));
        return out;
    }

    /** Adds a deletion on top of the current revision. */
    public boolean delete() throws CouchbaseLiteException {
        SavedRevision current = getCurrentRevision();
        if (current == null) throw new CouchbaseLiteException("Not found: " + id);
        return current.deleteDocument() != null;
    }

    /** Removes the document and its history from this database only; nothing is replicated. */
    public void purge() {
        database.purge(id);
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    SavedRevision put(String parentId, Map<String, Object> properties, Map<String, Object> attachments, boolean deleted)
            throws CouchbaseLiteException {
        Database.Rev rev = database.put(id, parentId, properties, attachments, deleted);
        database.changed(id);
        return new SavedRevision(this, rev);
    }

    void tell() {
        ChangeEvent event = new ChangeEvent();
        for (ChangeListener listener : listeners) listener.changed(event);
    }
}
