/*
 * Exposes the "sound" attachment of a database document; a staged but unsaved content URI is read
 * before the saved attachment.
 */
package com.norrarix.fobobridge.documents;

import com.couchbase.lite.CouchbaseLiteException;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class SoundDocument extends CouchDocument {

    public SoundDocument(String uuid) {
        super(uuid);
    }

    public InputStream getSound() throws CouchbaseLiteException, FileNotFoundException {
       return openAttachment("sound");
    }
}
