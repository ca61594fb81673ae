/*
 * Wraps the database document with the given id and adds nothing to the shared base.
 */
package com.norrarix.fobobridge.documents;

public class ContactDocument extends CouchDocument {

    public ContactDocument(String uuid) {
        super(uuid);
    }
}
