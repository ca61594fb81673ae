// Stand-in for Couchbase Lite 1.x: CouchbaseLiteException, the error of a failed database call.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {

    public CouchbaseLiteException(String message) {
        super(message);
    }
}
