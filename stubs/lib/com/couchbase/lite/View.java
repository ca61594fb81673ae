// Stand-in for Couchbase Lite 1.x: View, a map function over a database's documents (of one "type" when set).
// The index is not kept: each query maps the current documents again.
package com.couchbase.lite;

public class View {

    final Database database;
    private Mapper map;
    String documentType;

    View(Database database) {
        this.database = database;
    }

    /** The version would tell a stored index to rebuild; no index is stored here. */
    public boolean setMap(Mapper map, String version) {
        this.map = map;
        // Always true; the library tells whether the map changed.
        return true;
    }

    public Mapper getMap() {
        return map;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public Query createQuery() {
        return new Query(database, this);
    }
}
