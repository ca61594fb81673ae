/*
 * Wraps one Couchbase Lite document, looked up by id through the application's database helper,
 * and stages edits in memory until save() writes them together as a single new revision. Property
 * writes and attachment URIs are held in maps. Reads check those maps before the stored document,
 * so callers see their own unsaved values. Each instance registers itself as a change listener on
 * its document, and subclasses react by overriding changed(). whenReady() lets callers wait for a
 * document that had no revision when the wrapper was built.
 */
package com.norrarix.fobobridge.documents;

import android.net.Uri;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.norrarix.fobobridge.FoboApplication;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CouchDocument implements Document.ChangeListener {

    /**
     * Runs once the wrapped document has content to read.
     */
    public interface ReadyCallback { public void onReady(); }

    protected Document document;
    protected boolean isNew;
    protected ReadyCallback readyCallback;
    /**
     * Staged property values keyed by name, written and then cleared by save().
     */
    protected Map<String, Object> pendingProperties;
    /**
     * Staged attachment sources keyed by attachment name; attachmentTypes uses the same keys for
     * the content types.
     */
    protected Map<String, Uri> attachmentUris;
    protected Map<String, String> attachmentTypes;

    protected CouchDocument(String uuid) {
        // A null id only prints a stack trace here; construction then carries on to the lookup.
        if(uuid == null) Thread.dumpStack();
        document = FoboApplication.instance.getDatabaseHelper().getDocument(uuid);
        // True when nothing has been saved under this id yet, so there is no current revision to
        // read.
        isNew = document.getCurrentRevision() == null;
        // From here on, every revision of the document reaches changed(), including ones this
        // wrapper saves itself.
        document.addChangeListener(this);

        attachmentUris = new HashMap<String, Uri>();
        pendingProperties = new HashMap<String, Object>();
        attachmentTypes = new HashMap<String, String>();
    }

    /**
     * Deletes the document on each leaf, so conflicting branches are deleted as well as the
     * winning one; the first failure stops the loop and is only logged.
     */
    public void deleteLeafRevisions() {
        try {
            for(SavedRevision revision : document.getLeafRevisions()) {
                revision.deleteDocument();
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    public Object getProperty(String name) {
        // A staged value takes precedence; a value staged as null looks the same as none and falls
        // through to the stored property.
        if(pendingProperties.get(name) != null) {
            return pendingProperties.get(name);
        } else {
            return document.getProperty(name);
        }
    }

    public InputStream openAttachment(String name) throws CouchbaseLiteException, FileNotFoundException {
        InputStream stream;

        // A staged attachment is read from its content URI, so its content is visible before
        // save(); otherwise it comes from the current saved revision.
        if(attachmentUris.get(name) != null) {
            stream = FoboApplication.instance.getContentResolver().openInputStream(attachmentUris.get(name));
        } else {
            stream = document.getCurrentRevision().getAttachment(name).getContent();
        }

        return stream;
    }

    public void purge() {
        document.purge();
    }

    public void save() throws CouchbaseLiteException, FileNotFoundException {
        // Nothing staged means no revision is created and no change event follows.
        if(pendingProperties.isEmpty() && attachmentUris.isEmpty()) return;

        UnsavedRevision revision;

        // New revisions build on the current one when it exists; otherwise this starts the
        // document's first revision.
        if(document.getCurrentRevision() != null) {
            revision = document.getCurrentRevision().createRevision();
        } else {
            revision = document.createRevision();
        }

        Map<String, Object> properties = revision.getProperties();

        //Apply property changes
        if(!pendingProperties.isEmpty()) {
            // Staged keys overwrite stored ones and all other stored keys are kept, so stored
            // {name:"A", tags:[..]} with "name" staged as "B" is saved as {name:"B", tags:[..]}.
            properties.putAll(pendingProperties);
        }

        //Set attachments
        if(!attachmentUris.isEmpty()) {
            for(Map.Entry<String, Uri> entry : attachmentUris.entrySet()) {
                InputStream stream = FoboApplication.instance.getContentResolver().openInputStream(entry.getValue());
                // The content type is the one staged under the same attachment name by
                // setAttachment().
                revision.setAttachment(entry.getKey(), attachmentTypes.get(entry.getKey()), stream);
            }
        }

        revision.setProperties(properties);
        revision.save();

        // The staged maps are cleared only after revision.save() returns; if an exception is
        // thrown they are kept, and the next save() retries the same edits.
        pendingProperties.clear();
        attachmentUris.clear();
        attachmentTypes.clear();
    }

    /**
     * Saves, logging a failure instead of throwing, for saves made from BLE and sync callbacks.
     */
    protected void saveQuietly() {
        try {
            save();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A numeric property as an int, 0 when it is missing.
     */
    protected int intProperty(String name) {
        // Parsing toString() through BigDecimal accepts integers, longs, doubles and numeric
        // strings alike; 3.7 or "3.7" gives 3, because intValue() truncates.
        return getProperty(name) != null ? new BigDecimal(getProperty(name).toString()).intValue() : 0;
    }

    public void setProperty(String name, Object value) {
        pendingProperties.put(name, value);
    }

    public void setAttachment(String name, Uri uri, String contentType) {
        attachmentUris.put(name, uri);
        attachmentTypes.put(name, contentType);
    }

    /**
     * No-op by default; subclasses override it to react to new revisions and deletions.
     */
    @Override
    public void changed(Document.ChangeEvent event) {

    }

    /**
     * For an existing document the callback runs at once on the caller's thread; for a new one it
     * is stored, replacing any earlier callback, and only a subclass's changed() can invoke it.
     */
    public void whenReady(ReadyCallback callback) {
        if(isNew) {
            readyCallback = callback;
        } else {
            callback.onReady();
        }
    }
}
