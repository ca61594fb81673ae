/*
 * Wraps the database document with the given id; it adds nothing of its own.
 */
package com.norrarix.fobobridge.documents;

public class ProfileDocument extends CouchDocument {

    public ProfileDocument(String uuid) {
        super(uuid);
    }
}
