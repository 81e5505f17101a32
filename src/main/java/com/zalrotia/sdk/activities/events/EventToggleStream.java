/*
 * Value object naming a snapshot start or stop; the no-argument constructor sets NO_EVENT.
 */
package com.zalrotia.sdk.activities.events;

public class EventToggleStream {

    public enum Event {
        NO_EVENT,
        SNAPSHOT_PROCESS_START,
        SNAPSHOT_PROCESS_STOP
    }

    public final Event event;

    public EventToggleStream() {
        event = Event.NO_EVENT;
    }

    public EventToggleStream(Event event) {
        this.event = event;
    }

}
