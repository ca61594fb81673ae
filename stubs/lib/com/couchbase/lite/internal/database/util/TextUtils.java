// Stand-in for Couchbase Lite 1.x: internal.database.util.TextUtils.
package com.couchbase.lite.internal.database.util;

public class TextUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
