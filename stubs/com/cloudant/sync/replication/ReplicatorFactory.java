// Stand-in for the Cloudant Sync 1.x library: only the members this project calls.
package com.cloudant.sync.replication;

public final class ReplicatorFactory {

    private ReplicatorFactory() {
    }

    public static Replicator oneway(Replication replication) {
        return new Replicator(replication);
    }
}
