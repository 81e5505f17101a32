/*
 * Turns each heartbeat reply into a latency indicator for the UI, and stops the stream when
 * replies keep arriving without a video. HeartbeatManager calls prepare when a stream starts and
 * processLatency for every reply. A higher level from the server is adopted only after more than
 * HEARTBEAT_CHANGE_LEVEL readings in a row, and then one step at a time. A level that is not
 * higher is adopted at once. A round trip of 1000 ms or more overrides the result with medium or
 * high.
 */
package com.zalrotia.sdk.helpers.online.quality;

import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;

import restmodule.models.Video;

public class ProcessLatency {

    /**
     * Round-trip thresholds in ms: below 1000 keeps the level derived from the server, 1000 to
     * 1999 gives medium, and 2000 or more gives high.
     */
    private static final int HEARTBEAT_LATENCY_MED = 1000;
    private static final int HEARTBEAT_LATENCY_HIG = 2000;
    /**
     * With a limit of 1, the second reply in a row without a video stops the stream.
     */
    private static final int HEARTBEAT_MAX_TRY = 1;
    private static final int HEARTBEAT_CHANGE_LEVEL = 3;

    /**
     * Counts replies without a video. It is reset when a higher level is adopted or a level that
     * is not higher is seen.
     */
    private int heartbeatTry = 0;
    /**
     * Consecutive readings higher than the current indicator.
     */
    private int counterHeartbeat = 0;
    EventUpdateUI.LatencyIndicator lastIndicator;

    public void prepare() {
        heartbeatTry = 0;
        counterHeartbeat = 0;
        lastIndicator = null;
    }

    public void processLatency(long deltaTime, Video video) {
        EventUpdateUI.LatencyIndicator indicator;

        if (video != null) {
            indicator = EventUpdateUI.LatencyIndicator.getByValue(video.latencyData.level);

            if (lastIndicator == null) {
                lastIndicator = indicator;
            } else if (indicator.getValue() > lastIndicator.getValue()) {
                counterHeartbeat++;

                if (counterHeartbeat > HEARTBEAT_CHANGE_LEVEL) {
                    counterHeartbeat = 0;
                    heartbeatTry = 0;

                    lastIndicator = EventUpdateUI.LatencyIndicator.getByValue(lastIndicator.getValue() + 1);
                }
            } else {
                counterHeartbeat = 0;
                heartbeatTry = 0;

                lastIndicator = indicator;
            }

            // The override also replaces lastIndicator, so the next reply is compared against
            // medium or high.
            if ((deltaTime >= HEARTBEAT_LATENCY_MED) && (deltaTime
                    < HEARTBEAT_LATENCY_HIG)) {
                indicator = EventUpdateUI.LatencyIndicator.LATENCY_MED;
                lastIndicator = indicator;
            } else if (deltaTime >= HEARTBEAT_LATENCY_HIG) {
                indicator = EventUpdateUI.LatencyIndicator.LATENCY_HIG;
                lastIndicator = indicator;
            }

            EventUpdateUI.postUpdateLatency(lastIndicator);
        } else {
            // A missing video always shows high latency before it is counted toward stopping.
            lastIndicator = EventUpdateUI.LatencyIndicator.LATENCY_HIG;
            EventUpdateUI.postUpdateLatency(lastIndicator);

            // stop streaming with a decrease-quality reason if max try
            heartbeatTry++;
            if (heartbeatTry > HEARTBEAT_MAX_TRY) {
                EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_DEC_QUALITY,
                        EventStopStream.Source.HEARTBEAT);
            }
        }

    }
}
