// Stand-in for Couchbase Lite 1.x: Attachment, a revision's stored binary content.
package com.couchbase.lite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Offers only getContent; Couchbase Lite's Attachment also gives its name, content type and
 * length.
 */
public class Attachment {

    private final File file;

    Attachment(File file) {
        this.file = file;
    }

    public InputStream getContent() throws CouchbaseLiteException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new CouchbaseLiteException("Attachment content missing: " + file.getName());
        }
    }
}
