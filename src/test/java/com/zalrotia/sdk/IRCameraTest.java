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
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zentetor.flironesdk.FrameProcessor;
import com.zalrotia.sdk.voip.VoipController;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import restmodule.models.Video;
import standin.ApiServer;
import standin.MediaServer;
import standin.StreamingApi;
import standin.UploadApi;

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
        HostDevice.showIRScene();
        screen = HostDevice.openStreamScreen().get();
    }

    @After
    public void tearDown() throws Exception
    {
        HostDevice.closeStreamScreens();
        // The IR mode outlives the screen (the next one opens in it): later tests expect the camera.
        CommonSingleton.getInstance().setIRCameraActive(false);
        HostDevice.stopServices();
        for (String level : new String[] {"hd", "md", "ld"})
        {
            api.settings.addProperty("snapshot_resolution_" + level, "640x480");
        }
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

        // The server is slow to answer the stop, and the screen handles the IR frames that come meanwhile.
        media.teardowns.lock();
        try
        {
            screen.findViewById(R.id.ir_cam).performClick();
            for (int i = 0; i < 10; i++)
            {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally
        {
            media.teardowns.unlock();
        }

        StandIns.waitFor(() -> !CommonSingleton.getInstance().isIRCameraActive());
        assertEquals(View.GONE, screen.findViewById(R.id.ir_surface).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.surface_view).getVisibility());
        assertTrue(shadowOf(screen.uiStream.getCamera()).isPreviewing());
        waitForRestartedStream(live);
    }

    private static int brightness(int rgb)
    {
        return ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
    }

    /** The server asks for snapshots of the IR frame's size, so the JPEG holds the frame as it was rendered. */
    @Test
    public void snapshotInIRModeUploadsIRFrame() throws Exception
    {
        for (String level : new String[] {"hd", "md", "ld"})
        {
            api.settings.addProperty("snapshot_resolution_" + level, "120x160");
        }
        screen.findViewById(R.id.ir_cam).performClick();
        waitForIRMode();
        LiveStreamTest.startLive(screen, api);
        api.uploads.media.clear();

        screen.findViewById(R.id.snapshot).performClick();

        StandIns.waitFor(() -> PhotoFiles.selectAll().size() == 1);
        screen.findViewById(R.id.stream_btn).performClick();
        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM);
        HostDevice.runServices();
        StandIns.waitFor(() -> PhotoFiles.selectAll().isEmpty());
        UploadApi.Media photo = api.uploads.media.values().iterator().next();
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(StandIns.s3.objects.get("zalrotia-uploads/" + photo.key)));
        assertEquals(120, jpeg.getWidth());
        assertEquals(160, jpeg.getHeight());
        // HostDevice's scene is warm on the left: the hot end of the palette is the bright one.
        assertTrue(brightness(jpeg.getRGB(30, 80)) > brightness(jpeg.getRGB(90, 80)) + 100);
    }

    /** The FLIR renderer's threads that are alive: a FrameProcessor starts one with its first frame. */
    private static long renderThreads()
    {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(FrameProcessor.class.getName() + "$"))).count();
    }

    /** The app opened again in IR mode renders with a new FrameProcessor: the one of the screen before is done. */
    @Test
    public void reopenedScreenInIRModeEndsOldRenderThread() throws Exception
    {
        screen.findViewById(R.id.ir_cam).performClick();
        waitForIRMode();
        HostDevice.closeStreamScreens();

        screen = Robolectric.buildActivity(StreamActivity.class, HostDevice.launch()).setup().get();
        HostDevice.createSurfaces(screen.getWindow().getDecorView());

        // Its first IR frame closes the progress overlay.
        waitWithClock(() -> screen.findViewById(R.id.dialog_init).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ir_surface).getVisibility());
        StandIns.waitFor(() -> renderThreads() == 1);
    }

    /** Checked in, the user may take snapshots without a stream: one on a screen reopened in IR mode, before its stream is set up. */
    @Test
    public void snapshotOnScreenReopenedInIRModeIsSaved() throws Exception
    {
        screen.findViewById(R.id.ir_cam).performClick();
        waitForIRMode();
        VoipController.checkinRequest(api.voip.newRefCode(), new VoipController.OnCheckinListener()
        {
            @Override
            public void onSuccess()
            {
            }

            @Override
            public void onFail()
            {
            }
        }, screen);
        StandIns.waitFor(VoipController::isCheckedIn);
        HostDevice.closeStreamScreens();

        StreamActivity reopened = Robolectric.buildActivity(StreamActivity.class, HostDevice.launch()).setup().get();
        HostDevice.createSurfaces(reopened.getWindow().getDecorView());
        // The user taps once the IR picture shows: a tap before the first frame saves nothing.
        StandIns.waitFor(() ->
        {
            reopened.findViewById(R.id.snapshot).performClick();
            Thread.sleep(300);
            return !PhotoFiles.selectAll().isEmpty();
        });
    }

    @Test
    public void resumedScreenInIRModeOffersToResumeStream() throws Exception
    {
        screen.findViewById(R.id.ir_cam).performClick();
        waitForIRMode();
        StreamingApi.Video live = LiveStreamTest.startLive(screen, api);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        HostDevice.destroySurfaces(screen.getWindow().getDecorView());
        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM);

        instrumentation.callActivityOnResume(screen);
        HostDevice.createSurfaces(screen.getWindow().getDecorView());

        AlertDialog dialog = (AlertDialog) waitWithClock(ShadowAlertDialog::getLatestDialog);
        assertEquals(screen.getString(R.string.message_resume_streaming), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForIRMode();
        waitForRestartedStream(live);
    }
}
