// Stand-in for the Cloudant Sync 1.x library: only the members this project calls.
package com.cloudant.sync.datastore;

import java.io.File;

/**
 * Opens the datastores kept under one directory, one subdirectory per datastore name.
 */
public class DatastoreManager {
    private final File directory;

    public DatastoreManager(String directoryPath) {
        directory = new File(directoryPath);
    }

    /**
     * Creates the datastore's directory if needed. Opening the same name again gives the same
     * stored documents.
     */
    public Datastore openDatastore(String name) throws DatastoreNotCreatedException {
        File datastoreDirectory = new File(directory, name);
        // mkdirs() is false also when another thread has just created it, so the result is checked
        // with isDirectory().
        if (!datastoreDirectory.mkdirs() && !datastoreDirectory.isDirectory()) {
            throw new DatastoreNotCreatedException("Cannot create datastore directory " + datastoreDirectory);
        }
        return new Datastore(datastoreDirectory);
    }
}
