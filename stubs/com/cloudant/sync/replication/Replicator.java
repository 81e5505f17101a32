// Stand-in for the Cloudant Sync 1.x library: only the members this project calls. Nothing is sent
// to or fetched from the remote database yet: start() does nothing and the documents stay stored
// locally.
package com.cloudant.sync.replication;

import com.google.common.eventbus.EventBus;

/**
 * Runs one replication. Its events go to the objects registered on getEventBus(); none are posted
 * while start() does nothing.
 */
public class Replicator {
    private final Replication replication;
    private final EventBus eventBus = new EventBus();

    Replicator(Replication replication) {
        this.replication = replication;
    }

    /**
     * Does nothing for now.
     */
    public void start() {
    }

    /**
     * Does nothing for now: nothing is running.
     */
    public void stop() {
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
