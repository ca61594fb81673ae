// Stand-in for Couchbase Lite 1.x: Manager, which opens databases under the Android context's files dir.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Manager {

    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private final File dir;
    private final List<Database> databases = new ArrayList<>();

    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        dir = new File(context.getFilesDir(), "couchbase");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
    }

    public Database getDatabase(String name) throws CouchbaseLiteException {
        // Each call opens another Database, while the library's Manager reuses the open one for
        // that name.
        Database database = Database.open(new File(dir, name));
        databases.add(database);
        return database;
    }

    public void close() {
        for (Database database : databases) database.close();
        databases.clear();
    }
}
