/*
 * Immutable heartbeat report pairing a Video with a stream duration and a heartbeat duration,
 * posted on the default EventBus.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.Video;

public class EventHeartbeat {

    public final Video video;
    public final long streamDuration;
    public final long heartbeatDuration;

    private EventHeartbeat(Video video, long streamDuration, long heartbeatDuration) {
        this.video = video;
        this.heartbeatDuration = heartbeatDuration;
        this.streamDuration = streamDuration;
    }

    /**
     * The constructor is private, so this is the only way to create and post one.
     */
    public static void postHeartbeat(Video video, long streamDuration, long heartbeatDuration) {
        EventBus.getDefault().post(new EventHeartbeat(video, streamDuration, heartbeatDuration));
    }
}
