// Stand-in for Couchbase Lite 1.x: auth.Authenticator, the credentials a Replication sends.
package com.couchbase.lite.auth;

public interface Authenticator {
    /** The value of the HTTP Authorization header. */
    String authorization();
}
