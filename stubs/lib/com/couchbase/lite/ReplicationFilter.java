// Stand-in for Couchbase Lite 1.x: ReplicationFilter, a named filter registered on a Database.
package com.couchbase.lite;

import java.util.Map;

public interface ReplicationFilter {
    boolean filter(SavedRevision revision, Map<String, Object> params);
}
