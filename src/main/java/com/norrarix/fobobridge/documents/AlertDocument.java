/*
 * Wraps the database document with the given id, adding nothing to the shared base.
 */
package com.norrarix.fobobridge.documents;

public class AlertDocument extends CouchDocument {

    public AlertDocument(String uuid) {
        super(uuid);
    }
}
