// Stand-in for the Cloudant Sync 1.x library: only the members this project calls.
package com.cloudant.sync.datastore;

/**
 * A document's content, held as JSON text. Made by DocumentBodyFactory.
 */
public final class DocumentBody {
    final String json;

    DocumentBody(String json) {
        this.json = json;
    }
}
