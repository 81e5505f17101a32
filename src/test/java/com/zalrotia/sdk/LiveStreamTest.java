/*
 * Drives the stream screen under Robolectric against a local API server and media server, then
 * checks the screen's state and views and what each server recorded. Both servers are started once
 * for the class and shared, so each test finds its own video by the UUID that CommonSingleton
 * holds once the stream is live. The media side keys a stream as "live/" plus that video's
 * uuidHash. Each test opens a fresh screen, and most first call startLive, which presses the
 * button and blocks until the stream is live and has been answered. Server settings that a test
 * changes, such as latencyLevel and demonstrationError, are put back in finally blocks because the
 * servers outlive each test.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.ApiServer;
import standin.MediaServer;
import standin.StreamingApi;

/**
 * The stream button on the stream screen publishes the camera to the media stand-in under the video that the API
 * stand-in created, shows the timer and the demonstration code, and sends heartbeats whose answers drive the
 * screen (latency, quality restarts, remote activation); pressing it again, leaving the screen, a lost connection
 * and a refused request end the stream, and the server hears why.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest
{
    /**
     * Shared by every test and by the static startLive helper; tests set its streaming fields to
     * shape its answers and read its videos map to see what the app sent.
     */
    private static ApiServer api;
    /**
     * Holds a Stream per published path; tests read recording, sdp, bytes and tornDown from it and
     * call drop to cut a connection.
     */
    private static MediaServer media;
    /**
     * Lets a test move the activity through leave and come back, and lets tearDown destroy it.
     */
    private ActivityController<StreamActivity> controller;
    private StreamActivity screen;

    /**
     * Runs once for the class, not per test, so videos and streams made by earlier tests stay in
     * the servers.
     */
    @BeforeClass
    public static void startServers() throws Exception
    {
        media = StandIns.media();
        api = StandIns.api();
    }

    @Before
    public void openStreamScreen() throws Exception
    {
        // A new activity for each test; screen is the instance this controller made, used to find
        // views and to read videoStream and uiStream.
        controller = HostDevice.openStreamScreen();
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception
    {
        // The user ends a stream still live, so none goes on into the next test.
        if (screen.videoStream.getStreamState() == StreamState.STREAMING)
        {
            // The stream is ended through the button before the lifecycle calls below, so it has
            // stopped by the time the activity is paused and destroyed.
            screen.findViewById(R.id.stream_btn).performClick();
            StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM);
        }
        // Lifecycle calls run in order pause, stop, destroy; LvgStream.dispose follows once the
        // screen is gone.
        controller.pause().stop().destroy();
        LvgStream.dispose();
    }

    /** Presses the stream button and waits until the stream is live and its first heartbeat was answered. */
    static StreamingApi.Video startLive(StreamActivity screen, ApiServer api) throws Exception
    {
        screen.findViewById(R.id.stream_btn).performClick();
        // The video lookup below depends on the UUID in CommonSingleton, which is read only after
        // the state reaches STREAMING.
        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.STREAMING);
        StreamingApi.Video video = api.streaming.videos.get(CommonSingleton.getInstance().getVideo().getVideoUUID());
        // A first recorded heartbeat shows the API server has answered at least once, so callers
        // can count heartbeats and raise events without racing the first beat.
        StandIns.waitFor(() -> !video.heartbeats.isEmpty());
        return video;
    }

    @Test
    public void streamButtonPublishesCameraWithHeartbeats() throws Exception
    {
        StreamingApi.Video video = startLive(screen, api);

        // The code on screen must match the demonstration the server issued for this same video.
        StandIns.waitFor(() -> ((TextView) screen.findViewById(R.id.demo_code_txt)).getText().toString().equals(video.demonstration.code));
        // Waiting until the timer reads 00:02 gives the stream time to send more heartbeats before
        // they are counted below.
        StandIns.waitFor(() -> ((TextView) screen.findViewById(R.id.timer_txt)).getText().toString().equals("00:02"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_box).getVisibility());
        assertTrue(video.heartbeats.size() >= 2);
        // The path ties the published media stream to the API's video through its uuidHash.
        MediaServer.Stream stream = media.streams.get("live/" + video.uuidHash);
        assertTrue(stream.recording);
        // The SDP must announce H264 with a 90000 Hz clock, the RTP clock rate for H264 video.
        assertTrue(stream.sdp.contains("H264/90000"));
        assertTrue(stream.bytes.get() > 0);
        // The newest heartbeat's "heartbeat[size]" field is parsed as a long and must become
        // positive once data flows.
        StandIns.waitFor(() -> Long.parseLong(video.heartbeats.get(video.heartbeats.size() - 1).get("heartbeat[size]")) > 0);

        // A flashlight_on event raised on the server must reach the live Camera, whose flash mode
        // is polled until it is torch; the singleton's flag must agree.
        video.raise("flashlight_on");
        Camera camera = screen.uiStream.getCamera();
        StandIns.waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()));
        assertTrue(CommonSingleton.getInstance().isFlashlight());
    }

    @Test
    public void pressingAgainTearsDownAndTellsServer() throws Exception
    {
        StreamingApi.Video video = startLive(screen, api);
        // Fetched before the press, so the same Stream object can be checked for tornDown
        // afterward.
        MediaServer.Stream stream = media.streams.get("live/" + video.uuidHash);

        screen.findViewById(R.id.stream_btn).performClick();

        // Both the screen's state and the media server's view of this stream must show it ended.
        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM && stream.tornDown);
        // user_stopped_stream sets this case apart from leaving the screen (user_left_stream) and
        // a dropped connection (stream_broken).
        StandIns.waitFor(() -> video.stopReasons.contains("user_stopped_stream"));
        // The count is taken once the stop reason is in; after a 1.5 second sleep it must be
        // unchanged, showing no heartbeat arrives in that window.
        int beats = video.heartbeats.size();
        Thread.sleep(1500);
        assertEquals(beats, video.heartbeats.size());
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.timer_box).getVisibility());
        // The button must be enabled again so a new stream can be started.
        assertTrue(screen.findViewById(R.id.stream_btn).isEnabled());
    }

    @Test
    public void leavingWhileLiveAndComingBackResumesSameDemonstration() throws Exception
    {
        StreamingApi.Video first = startLive(screen, api);

        // Leaving while live must tear down the media stream and send the reason user_left_stream.
        HostDevice.leave(controller);
        StandIns.waitFor(() -> media.streams.get("live/" + first.uuidHash).tornDown);
        StandIns.waitFor(() -> first.stopReasons.contains("user_left_stream"));
        HostDevice.comeBack(controller);
        // waitFor hands back the value of getLatestAlertDialog once there is one, so the result
        // can be cast to the resume prompt.
        AlertDialog resume = (AlertDialog) StandIns.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(screen.getString(R.string.message_resume_streaming), shadowOf(resume).getMessage().toString());
        // Accepting the prompt starts a new stream without pressing the stream button.
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.STREAMING);
        StreamingApi.Video second = api.streaming.videos.get(CommonSingleton.getInstance().getVideo().getVideoUUID());
        // The resumed stream is a new video with its own uuidHash but keeps the first one's
        // demonstration.
        assertNotEquals(first.uuidHash, second.uuidHash);
        assertEquals(first.demonstration, second.demonstration);
        // Bytes must reach the new path, not only a state change on the screen.
        StandIns.waitFor(() -> media.streams.get("live/" + second.uuidHash).bytes.get() > 0);
    }

    @Test
    public void refusedDemonstrationEndsStartWithServersMessage() throws Exception
    {
        // A 400 makes the server refuse to create a demonstration; 0, written back in finally,
        // restores normal answers for later tests.
        api.streaming.demonstrationError = 400;
        try
        {
            screen.findViewById(R.id.stream_btn).performClick();

            AlertDialog dialog = (AlertDialog) StandIns.waitFor(ShadowAlertDialog::getLatestAlertDialog);
            // The dialog shows the text the server sent, not a string resource.
            assertEquals("The server cannot start a demonstration now.", shadowOf(dialog).getMessage().toString());
            StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM);
            assertTrue(screen.findViewById(R.id.stream_btn).isEnabled());
        } finally
        {
            api.streaming.demonstrationError = 0;
        }
    }

    @Test
    public void poorLatencyRestartsStreamOneQualityLevelDown() throws Exception
    {
        StreamingApi.Video first = startLive(screen, api);
        // The level before the drop, so the expected level can be computed with
        // StreamQualityMode.decLevel.
        StreamQualityMode before = CommonSingleton.getInstance().getStreamQualityMode();
        // latencyLevel 1 makes heartbeat answers report poor latency; 3 is written back in
        // finally.
        api.streaming.latencyLevel = 1;
        try
        {
            // Five seconds of poor answers let consecutive poor heartbeats build up before the
            // stop reason is looked for.
            Thread.sleep(5000);
            StandIns.waitFor(() -> first.stopReasons.contains("adjusting_streaming_quality"));
        } finally
        {
            api.streaming.latencyLevel = 3;
        }
        assertTrue(media.streams.get("live/" + first.uuidHash).tornDown);
        // Advances the main looper's clock by three seconds so that work it has scheduled within
        // that time runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.STREAMING);
        StreamingApi.Video second = api.streaming.videos.get(CommonSingleton.getInstance().getVideo().getVideoUUID());
        assertEquals(first.demonstration, second.demonstration);
        // The restart keeps the demonstration and lowers quality by exactly one step from the
        // level read before.
        assertEquals(StreamQualityMode.decLevel(before), CommonSingleton.getInstance().getStreamQualityMode());
        StandIns.waitFor(() -> media.streams.get("live/" + second.uuidHash).bytes.get() > 0);
    }

    @Test
    public void restartedStreamCountsItsOwnPoorHeartbeatsBeforeGoingDownAgain() throws Exception
    {
        StreamingApi.Video first = startLive(screen, api);
        api.streaming.latencyLevel = 1;
        try
        {
            Thread.sleep(5000);
            StandIns.waitFor(() -> first.stopReasons.contains("adjusting_streaming_quality"));
            // The same three-second advance as in the test above, letting the restart run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.STREAMING);
            // The restarted stream's own video, whose stopReasons start empty.
            StreamingApi.Video second = api.streaming.videos.get(CommonSingleton.getInstance().getVideo().getVideoUUID());

            // The latency stays poor: the restarted stream's first heartbeats are not yet six in a row.
            StandIns.waitFor(() -> second.heartbeats.size() >= 3);
            Thread.sleep(300);
            // idle runs any task already queued on the main looper, so a restart triggered too
            // early would show up before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            // Poor heartbeats of the first stream must not count toward restarting the second one.
            assertTrue(second.stopReasons.isEmpty());
            assertEquals(StreamState.STREAMING, screen.videoStream.getStreamState());
        } finally
        {
            api.streaming.latencyLevel = 3;
        }
    }

    @Test
    public void lostConnectionEndsStreamWithPoorConnectionDialog() throws Exception
    {
        StreamingApi.Video video = startLive(screen, api);

        // Cuts the media connection from the server side while the API server stays reachable.
        media.streams.get("live/" + video.uuidHash).drop();

        AlertDialog dialog = (AlertDialog) StandIns.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(screen.getString(R.string.poor_connection), shadowOf(dialog).getMessage().toString());
        // The screen is already back to NOT_STREAM by the time the poor-connection dialog is
        // found.
        assertEquals(StreamState.NOT_STREAM, screen.videoStream.getStreamState());
        // The stop reason still reaches the API server, which is separate from the dropped media
        // connection.
        StandIns.waitFor(() -> video.stopReasons.contains("stream_broken"));
        int beats = video.heartbeats.size();
        Thread.sleep(1500);
        // No heartbeat arrives in the 1.5 seconds after the break.
        assertEquals(beats, video.heartbeats.size());
    }
}
