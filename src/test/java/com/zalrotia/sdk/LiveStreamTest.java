package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import standin.MediaServer;
import standin.StreamingApi;

/**
 * The stream button on the stream screen publishes the camera to the media stand-in under the video that the API
 * stand-in created, shows the timer and the demonstration code, and sends heartbeats whose answers drive the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest
{
    private static ApiServer api;
    private static MediaServer media;
    private StreamActivity screen;

    @BeforeClass
    public static void startServers() throws Exception
    {
        media = StandIns.media();
        api = StandIns.api();
    }

    @Before
    public void openStreamScreen() throws Exception
    {
        screen = HostDevice.openStreamScreen();
    }

    @After
    public void tearDown()
    {
        LvgStream.dispose();
    }

    /** Presses the stream button and waits until the stream is live and its first heartbeat was answered. */
    static StreamingApi.Video startLive(StreamActivity screen, ApiServer api) throws Exception
    {
        screen.findViewById(R.id.stream_btn).performClick();
        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.STREAMING);
        StreamingApi.Video video = api.streaming.videos.get(CommonSingleton.getInstance().getVideo().getVideoUUID());
        StandIns.waitFor(() -> !video.heartbeats.isEmpty());
        return video;
    }

    @Test
    public void streamButtonPublishesCameraWithHeartbeats() throws Exception
    {
        StreamingApi.Video video = startLive(screen, api);

        assertEquals(video.demonstration.code, ((TextView) screen.findViewById(R.id.demo_code_txt)).getText().toString());
        StandIns.waitFor(() -> ((TextView) screen.findViewById(R.id.timer_txt)).getText().toString().equals("00:02"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_box).getVisibility());
        assertTrue(video.heartbeats.size() >= 2);
        MediaServer.Stream stream = media.streams.get("live/" + video.uuidHash);
        assertTrue(stream.recording);
        assertTrue(stream.sdp.contains("H264/90000"));
        assertTrue(stream.bytes.get() > 0);
        StandIns.waitFor(() -> Long.parseLong(video.heartbeats.get(video.heartbeats.size() - 1).get("heartbeat[size]")) > 0);

        video.raise("flashlight_on");
        Camera camera = screen.uiStream.getCamera();
        StandIns.waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()));
        assertTrue(CommonSingleton.getInstance().isFlashlight());
    }
}
