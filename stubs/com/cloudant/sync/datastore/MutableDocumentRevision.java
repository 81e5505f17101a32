// Stand-in for the Cloudant Sync 1.x library: only the members this project calls.
package com.cloudant.sync.datastore;

/**
 * A document to be created; set body before passing it to Datastore.createDocumentFromRevision.
 */
public class MutableDocumentRevision {
    public DocumentBody body;
}
