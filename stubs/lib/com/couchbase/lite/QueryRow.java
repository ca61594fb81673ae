// Stand-in for Couchbase Lite 1.x: QueryRow, one emitted key and value and the document it came from.
package com.couchbase.lite;

public class QueryRow {

    private final Database database;
    private final String documentId;
    final String revId;
    private final Object key;
    private final Object value;

    QueryRow(Database database, String documentId, String revId, Object key, Object value) {
        this.database = database;
        this.documentId = documentId;
        this.revId = revId;
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getDocumentId() {
        return documentId;
    }

    public Document getDocument() {
        return database.getDocument(documentId);
    }
}
