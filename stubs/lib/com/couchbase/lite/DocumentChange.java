// Stand-in for Couchbase Lite 1.x: DocumentChange, one changed document in a Database.ChangeEvent.
package com.couchbase.lite;

public class DocumentChange {

    private final String documentId;

    DocumentChange(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentId() {
        return documentId;
    }
}
