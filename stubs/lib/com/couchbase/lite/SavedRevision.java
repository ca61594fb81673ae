// Stand-in for Couchbase Lite 1.x: SavedRevision, a stored revision of a Document.
package com.couchbase.lite;

import java.util.Map;

public class SavedRevision {

    private final Document document;
    final Database.Rev rev;

    SavedRevision(Document document, Database.Rev rev) {
        this.document = document;
        this.rev = rev;
    }

    public String getId() {
        return rev.id;
    }

    public Map<String, Object> getProperties() {
        return Database.properties(document.getId(), rev);
    }

    public Object getProperty(String key) {
        return rev.props == null ? null : Database.copy(rev.props.get(key));
    }

    public UnsavedRevision createRevision() {
        return new UnsavedRevision(document, this);
    }

    /** Adds a deletion on top of this revision, which must still be a leaf. */
    public SavedRevision deleteDocument() throws CouchbaseLiteException {
        return document.put(rev.id, null, null, true);
    }

    public Attachment getAttachment(String name) {
        Map<String, Object> meta = rev.attachments == null ? null : (Map<String, Object>) rev.attachments.get(name);
        return meta == null ? null : new Attachment(document.getDatabase().blob((String) meta.get("digest")));
    }
}
