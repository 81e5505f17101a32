package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.helpers.online.StreamState;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stream screen that the launcher opens for an agreed user: once its surface exists it builds the live
 * streamer and the recorder on one camera session, shows the camera preview and enables its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamScreenTest
{
    @BeforeClass
    public static void startServers() throws Exception
    {
        StandIns.api();
    }

    @After
    public void tearDown()
    {
        LvgStream.dispose();
    }

    @Test
    public void streamScreenOpensWithCameraPreview() throws Exception
    {
        StreamActivity screen = HostDevice.openStreamScreen();

        Camera camera = screen.uiStream.getCamera();
        assertSame(screen.videoStream, screen.uiStream);
        assertSame(screen.videoStream.getSessionRTSP().getHardwareCamera(), camera);
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(((com.zalrotia.sdk.helpers.online.ui.LvgSurface) screen.findViewById(R.id.surface_view)).getHolder(),
                shadowOf(camera).getPreviewDisplay());
        assertTrue(screen.videoRecorder != null);
        assertEquals(StreamState.NOT_STREAM, screen.videoStream.getStreamState());
        assertTrue(screen.findViewById(R.id.stream_btn).isEnabled());
        assertTrue(screen.findViewById(R.id.speed_test_btn).isEnabled());
    }
}
