/*
 * Wraps the database document with the given id and extends the base with nothing.
 */
package com.norrarix.fobobridge.documents;

public class SettingsDocument extends CouchDocument {
    public SettingsDocument(String uuid) {
        super(uuid);
    }
}
