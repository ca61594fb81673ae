// Stand-in for Couchbase Lite 1.x: Query over a View's rows (or all documents), sorted by key then document id.
package com.couchbase.lite;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {

    final Database database;
    final View view;
    List<Object> keys;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    /** Only rows with one of these keys. */
    public void setKeys(List<Object> keys) {
        this.keys = keys;
    }

    /** Rows here always reach their documents, so there is nothing to fetch ahead. */
    public void setPrefetch(boolean prefetch) {
    }

    public QueryEnumerator run() throws CouchbaseLiteException {
        final List<QueryRow> rows = new ArrayList<>();
        for (Map.Entry<String, Database.Rev> entry : database.currentRevisions().entrySet()) {
            final String docId = entry.getKey();
            final String revId = entry.getValue().id;
            if (view == null) {
                rows.add(new QueryRow(database, docId, revId, docId, Collections.singletonMap("rev", revId)));
                continue;
            }
            Map<String, Object> properties = Database.properties(docId, entry.getValue());
            if (view.getMap() == null || (view.documentType != null && !view.documentType.equals(properties.get("type")))) continue;
            try {
                view.getMap().map(properties, new Emitter() {
                    @Override
                    public void emit(Object key, Object value) {
                        rows.add(new QueryRow(database, docId, revId, key, value));
                    }
                });
            } catch (RuntimeException e) {
                // As in the library, a map function that throws skips that document.
                Log.w("Query", "Map function failed on " + docId + ": " + e);
            }
        }
        if (keys != null) {
            for (int i = rows.size() - 1; i >= 0; i--) if (!keys.contains(rows.get(i).getKey())) rows.remove(i);
        }
        Collections.sort(rows, (a, b) -> {
            int order = collate(a.getKey(), b.getKey());
            return order != 0 ? order : a.getDocumentId().compareTo(b.getDocumentId());
        });
        return new QueryEnumerator(rows);
    }

    public LiveQuery toLiveQuery() {
        LiveQuery live = new LiveQuery(database, view);
        return live;
    }

    /** The app's views emit document ids and emails: null keys first, then strings in order. */
    static int collate(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        // Keys compare as text, so 10 sorts before 9, unlike the library's collation, which orders
        // numbers by value.
        return a.toString().compareTo(b.toString());
    }
}
