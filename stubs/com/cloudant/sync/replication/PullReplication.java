// Stand-in for the Cloudant Sync 1.x library: only the members this project calls.
package com.cloudant.sync.replication;

import com.cloudant.sync.datastore.Datastore;

import java.net.URI;

/**
 * Copies documents from a remote database to a local datastore.
 */
public class PullReplication extends Replication {
    public URI source;
    public Datastore target;
}
