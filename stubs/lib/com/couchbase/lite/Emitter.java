// Stand-in for Couchbase Lite 1.x: Emitter, which a map function hands its rows to.
package com.couchbase.lite;

public interface Emitter {
    void emit(Object key, Object value);
}
