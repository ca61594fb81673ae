// Stand-in for Couchbase Lite 1.x: LiveQuery, a Query that runs again whenever its database changes and tells its
// listeners on the main thread when the rows differ.
package com.couchbase.lite;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveQuery extends Query {

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final QueryEnumerator rows;

        ChangeEvent(QueryEnumerator rows) {
            this.rows = rows;
        }

        public QueryEnumerator getRows() {
            return rows;
        }
    }

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private QueryEnumerator rows;
    private final Database.ChangeListener databaseListener = new Database.ChangeListener() {
        @Override
        public void changed(Database.ChangeEvent event) {
            update();
        }
    };

    LiveQuery(Database database, View view) {
        super(database, view);
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void start() {
        database.addChangeListener(databaseListener);
        update();
    }

    public void stop() {
        database.removeChangeListener(databaseListener);
    }

    private void update() {
        final QueryEnumerator fresh;
        try {
            fresh = run();
        } catch (CouchbaseLiteException e) {
            // Here a failed run is only logged and the listeners hear nothing, while the library's
            // LiveQuery hands the error to its listeners in the change event.
            Log.w("LiveQuery", e);
            return;
        }
        if (fresh.sameRows(rows)) return;
        rows = fresh;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ChangeEvent event = new ChangeEvent(fresh);
                for (ChangeListener listener : listeners) listener.changed(event);
            }
        });
    }
}
