// Stand-in for the Cloudant Sync 1.x library: only the members this project calls.
package com.cloudant.sync.datastore;

/**
 * A document could not be stored.
 */
public class DocumentException extends Exception {
    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
