// Stand-in for the Cloudant Sync 1.x library: only the members this project calls.
package com.cloudant.sync.replication;

import com.cloudant.sync.datastore.Datastore;

import java.net.URI;

/**
 * Copies documents from a local datastore to a remote database.
 */
public class PushReplication extends Replication {
    public Datastore source;
    public URI target;
}
