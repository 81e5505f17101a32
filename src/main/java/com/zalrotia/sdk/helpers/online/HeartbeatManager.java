/*
 * Sends a heartbeat to the server once a second while a stream runs, and reacts to each reply.
 * start resets the counters, sends one beat at once and schedules a Timer that sends the rest.
 * stop sets a flag and cancels the timer. Each reply is posted as an event and passed to
 * ProcessLatency. It is then compared with the last remote activation state, so that only counters
 * that went up fire flashlight, snapshot or GPS events. isStop is checked before sending and again
 * when a reply arrives, so replies that land after stop are dropped.
 */
package com.zalrotia.sdk.helpers.online;

import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.helpers.online.quality.ProcessLatency;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.Timer;
import java.util.TimerTask;

import restmodule.models.RemoteActivationRequest;
import restmodule.models.RemoteActivationResponse;
import restmodule.models.Video;
import restmodule.net.RestManager;
import restmodule.net.rest.RestVideo;

public class HeartbeatManager {

    /**
     * Created by start; cancelled and set back to null by stop.
     */
    private Timer timer;
    /**
     * Written by start and stop, and read on the timer thread and in reply callbacks.
     */
    private boolean isStop = false;
    private long startStreamTime = 0;
    private int streamDuration = 0;
    /**
     * Running sum of the bitrate sampled at each beat, sent as a cumulative total; for example,
     * three beats at 500000 send 1500000 on the third.
     */
    private long sendStreamData = 0;
    /**
     * start seeds this with a newly constructed response, so the first reply's counters are
     * compared against that object's values.
     */
    private RemoteActivationResponse lastActivationResponse;
    private ProcessLatency processLatency = new ProcessLatency();

    public void start(final String uuid) {
        isStop = false;
        streamDuration = 0;
        sendStreamData = 0;
        lastActivationResponse = new RemoteActivationResponse();
        startStreamTime = System.currentTimeMillis();
        processLatency.prepare();

        // This direct call sends a beat with duration 0. The timer's first run follows 1000 ms
        // later and reports 1000 ms.
        doHeartbeat(uuid, streamDuration);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The duration is passed by value, so each reply is posted with the duration at
                // the time its beat was sent, not when the reply came back.
                streamDuration += 1000;
                doHeartbeat(uuid, streamDuration);
            }
        }, 1000, 1000);
    }

    private void doHeartbeat(final String uuid, final int duration) {
        if (isStop)
            return;

        // Accumulate the current bitrate (video + audio)
        sendStreamData += (CommonSingleton.getInstance()
                .getCurrentBitrate());
        RemoteActivationRequest activationRequest = CommonSingleton
                .getInstance().getRemoteActivationRequest();

        // Both the current time and the stream start time are sent in whole seconds.
        RestManager.getVideo().putHeartbeat(
                activationRequest,
                uuid,
                null,
                System.currentTimeMillis() / 1000,
                sendStreamData,
                startStreamTime / 1000,
                new RestVideo.OnHeartbeat() {
                    @Override
                    public void heartbeat(long deltaTime, Video video) {
                        // A reply arriving after stop posts no event and leaves the latency state
                        // untouched.
                        if (isStop)
                            return;

                        EventHeartbeat.postHeartbeat(video, duration, deltaTime);
                        processLatency.processLatency(deltaTime, video);

                        // Latency is processed before this check, so a reply without a video still
                        // counts toward the latency indicator and its stop limit.
                        if (video == null || video.getRemoteActivation() == null)
                            return;

                        RemoteActivationResponse activationResponse = video.getRemoteActivation();

                        // Each state field acts as a counter: an event fires only when the new
                        // value is greater than the last one, so a repeated reply with the same
                        // values posts nothing.
                        if (activationResponse.state.flashlightOff > lastActivationResponse.state.flashlightOff) {
                            EventRemoteActivation.postTurnOffFlashlight();
                        }
                        if (activationResponse.state.flashlightOn > lastActivationResponse.state.flashlightOn) {
                            EventRemoteActivation.postTurnOnFlashlight();
                        }
                        if (activationResponse.state.snapshoterTake > lastActivationResponse.state.snapshoterTake) {
                            // When the snapshoter is busy the request is skipped, and because the
                            // state is still replaced below, it is not retried on a later beat.
                            if (!CommonSingleton.getInstance().isSnapshoterBusy()) {
                                EventRemoteActivation.postTakeSnapshot();
                            }
                        }
                        if (activationResponse.state.gpsAllowRequest > lastActivationResponse.state.gpsAllowRequest) {
                            EventRemoteActivation.postEnableGPS();
                        }

                        lastActivationResponse = activationResponse;
                    }
                });
    }

    public void stop() {
        // The flag is set before the timer is cancelled, so a beat already running or a reply
        // still in flight returns without effect.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
