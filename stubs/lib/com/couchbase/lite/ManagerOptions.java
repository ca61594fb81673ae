// Stand-in for Couchbase Lite 1.x: ManagerOptions, the options a Manager is opened with.
package com.couchbase.lite;

/**
 * Holds no options, unlike the library's.
 */
public class ManagerOptions {
}
