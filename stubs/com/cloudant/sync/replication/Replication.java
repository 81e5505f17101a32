// Stand-in for the Cloudant Sync 1.x library: only the members this project calls.
package com.cloudant.sync.replication;

/**
 * Common type of the push and pull replication settings given to ReplicatorFactory.oneway.
 */
public abstract class Replication {
}
