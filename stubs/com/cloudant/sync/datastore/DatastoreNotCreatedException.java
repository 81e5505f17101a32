// Stand-in for the Cloudant Sync 1.x library: only the members this project calls.
package com.cloudant.sync.datastore;

/**
 * The datastore's directory could not be created.
 */
public class DatastoreNotCreatedException extends Exception {
    public DatastoreNotCreatedException(String message) {
        super(message);
    }
}
