/*
 * Wraps the database document with the given id, with no added behavior.
 */
package com.norrarix.fobobridge.documents;

public class MessageDocument extends CouchDocument {

    public MessageDocument(String uuid) {
        super(uuid);
    }
}
