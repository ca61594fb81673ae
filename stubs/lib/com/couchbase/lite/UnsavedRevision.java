// Stand-in for Couchbase Lite 1.x: UnsavedRevision, a new revision being built on a parent (or none).
package com.couchbase.lite;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class UnsavedRevision {

    private final Document document;
    private final String parentId;
    private Map<String, Object> properties;
    private final Map<String, Object> attachments;
    private final Map<String, Object[]> newAttachments = new LinkedHashMap<>();

    UnsavedRevision(Document document, SavedRevision parent) {
        this.document = document;
        this.parentId = parent == null ? null : parent.getId();
        properties = parent == null ? new LinkedHashMap<String, Object>() : parent.getProperties();
        attachments = parent == null || parent.rev.attachments == null
                ? new LinkedHashMap<String, Object>() : (Map<String, Object>) Database.copy(parent.rev.attachments);
    }

    /** The mutable properties the revision will be saved with. */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    /** The stream is read when the revision is saved. */
    public void setAttachment(String name, String contentType, InputStream contentStream) {
        newAttachments.put(name, new Object[]{contentType, contentStream});
    }

    /** Fails with a conflict when the parent is no longer a current revision. */
    public SavedRevision save() throws CouchbaseLiteException {
        for (Map.Entry<String, Object[]> entry : newAttachments.entrySet()) {
            try (InputStream in = (InputStream) entry.getValue()[1]) {
                attachments.put(entry.getKey(), document.getDatabase().writeBlob((String) entry.getValue()[0], in.readAllBytes()));
            } catch (IOException e) {
                throw new CouchbaseLiteException("Cannot read attachment " + entry.getKey() + ": " + e);
            }
        }
        return document.put(parentId, properties, attachments, false);
    }
}
