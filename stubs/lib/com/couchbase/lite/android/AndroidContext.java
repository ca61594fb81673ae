// Stand-in for Couchbase Lite 1.x: android.AndroidContext, the Android context whose files dir holds the databases.
package com.couchbase.lite.android;

import android.content.Context;

import java.io.File;

public class AndroidContext {

    private final Context context;

    public AndroidContext(Context context) {
        this.context = context;
    }

    public File getFilesDir() {
        return context.getFilesDir();
    }
}
