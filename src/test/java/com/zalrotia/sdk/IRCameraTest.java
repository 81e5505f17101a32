package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import restmodule.models.Video;
import standin.ApiServer;
import standin.MediaServer;
import standin.StreamingApi;

/**
 * The stream screen's IR button: the IR camera (the FLIR stand-in's simulated device, seeing HostDevice's IR scene)
 * replaces the camera preview, a live stream is stopped for the switch and restarted on the first IR frame, the
 * button switches back, and a screen resumed in IR mode enters it again.
 */
@RunWith(RobolectricTestRunner.class)
public class IRCameraTest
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
        CommonSingleton.getInstance().setIRCameraActive(false);
        HostDevice.showIRScene();
        screen = HostDevice.openStreamScreen();
    }

    /** Stops a live stream from its button and the screen, so that nothing of it reaches the next test. */
    @After
    public void tearDown() throws Exception
    {
        if (screen.videoStream.getStreamState() == StreamState.STREAMING)
        {
            screen.findViewById(R.id.stream_btn).performClick();
            StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM);
        }
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        LvgStream.dispose();
    }

    /** Runs the main looper with the clock moving, for the screen's delayed steps, until the condition holds. */
    private static <T> T waitWithClock(Callable<T> condition) throws Exception
    {
        return StandIns.waitFor(() ->
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    /** Waits until the screen shows the IR camera and its first frame has closed the progress overlay. */
    private void waitForIRMode() throws Exception
    {
        StandIns.waitFor(() -> CommonSingleton.getInstance().isIRCameraActive()
                && screen.findViewById(R.id.dialog_init).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ir_surface).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.surface_view).getVisibility());
        assertNull(screen.uiStream.getCamera());
    }

    /** Waits for a live stream of another video than the given one. */
    private StreamingApi.Video waitForRestartedStream(StreamingApi.Video before) throws Exception
    {
        return waitWithClock(() ->
        {
            Video current = CommonSingleton.getInstance().getVideo();
            StreamingApi.Video video = current == null ? null : api.streaming.videos.get(current.getVideoUUID());
            return screen.videoStream.getStreamState() == StreamState.STREAMING && video != before ? video : null;
        });
    }

    @Test
    public void irButtonStopsLiveStreamAndRestartsItOnFirstIRFrame() throws Exception
    {
        StreamingApi.Video live = LiveStreamTest.startLive(screen, api);

        screen.findViewById(R.id.ir_cam).performClick();

        waitForIRMode();
        assertTrue(media.streams.get("live/" + live.uuidHash).tornDown);
        waitForRestartedStream(live);
    }

    @Test
    public void irButtonAgainSwitchesBackAndRestartsLiveStream() throws Exception
    {
        screen.findViewById(R.id.ir_cam).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dialog_init).getVisibility());
        waitForIRMode();
        StreamingApi.Video live = LiveStreamTest.startLive(screen, api);

        screen.findViewById(R.id.ir_cam).performClick();

        StandIns.waitFor(() -> !CommonSingleton.getInstance().isIRCameraActive());
        assertEquals(View.GONE, screen.findViewById(R.id.ir_surface).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.surface_view).getVisibility());
        assertTrue(shadowOf(screen.uiStream.getCamera()).isPreviewing());
        waitForRestartedStream(live);
    }

    @Test
    public void resumedScreenInIRModeOffersToResumeStream() throws Exception
    {
        screen.findViewById(R.id.ir_cam).performClick();
        waitForIRMode();
        StreamingApi.Video live = LiveStreamTest.startLive(screen, api);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM);

        instrumentation.callActivityOnResume(screen);

        AlertDialog dialog = (AlertDialog) StandIns.waitFor(ShadowAlertDialog::getLatestDialog);
        assertEquals(screen.getString(R.string.message_resume_streaming), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForIRMode();
        waitForRestartedStream(live);
    }
}
