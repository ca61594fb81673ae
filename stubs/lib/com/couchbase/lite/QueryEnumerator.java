// Stand-in for Couchbase Lite 1.x: QueryEnumerator, the rows of one query run.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class QueryEnumerator implements Iterator<QueryRow>, Iterable<QueryRow> {

    private final List<QueryRow> rows;
    private int next;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    public QueryRow getRow(int index) {
        return rows.get(index);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public QueryRow next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<QueryRow> iterator() {
        return rows.iterator();
    }

    /** Same documents at the same revisions with the same keys and values. */
    boolean sameRows(QueryEnumerator other) {
        if (other == null || other.rows.size() != rows.size()) return false;
        for (int i = 0; i < rows.size(); i++) {
            QueryRow a = rows.get(i), b = other.rows.get(i);
            if (!a.getDocumentId().equals(b.getDocumentId()) || !a.revId.equals(b.revId)
                    || !Objects.equals(a.getKey(), b.getKey()) || !Objects.equals(a.getValue(), b.getValue())) return false;
        }
        return true;
    }
}
