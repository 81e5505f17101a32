/*
 * Tests of the speed test screen under Robolectric, run against a local API server and media
 * server that are started once for the class and kept for the JVM. Every test goes through
 * openSpeedTest, which clicks the stream screen's speed test button and builds the screen that
 * click asked for. It also sets the two controllers that tearDown destroys. start() presses Start
 * and polls the media server for a fresh recording under the device's speedtest path, and
 * audited() scans the audit JSON files the app wrote. The two refusal tests change shared server
 * state and put it back in finally blocks.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.zalrotia.sdk.activities.LvgSpeedTestActivity;
import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import standin.MediaServer;

/**
 * The speed test screen, opened from the stream screen: Start publishes to the media stand-in's speedtest
 * application for 12 seconds and shows the stream quality worked out from the bytes that reached it; leaving
 * stops the test, and a refused connection or refused credentials show the check-network text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDevice.TrafficCounters.class)
public class SpeedTestTest
{
    private static ApiServer api;
    private static MediaServer media;
    /**
     * Both are set only by openSpeedTest, and tearDown dereferences both, so a test that never
     * opens the speed test screen would make tearDown throw NullPointerException.
     */
    private ActivityController<StreamActivity> stream;
    private ActivityController<LvgSpeedTestActivity> speedTest;

    @BeforeClass
    public static void startServers() throws Exception
    {
        // media() calls api() itself and writes streaming_server_host/port into its settings, so
        // the api() call that follows returns the same already-started server.
        media = StandIns.media();
        api = StandIns.api();
    }

    @After
    public void tearDown()
    {
        // backStopsRunningTest destroys the screen itself, so only a screen still alive is driven
        // through pause, stop and destroy here.
        if (!speedTest.get().isDestroyed())
        {
            speedTest.pause().stop().destroy();
        }
        stream.destroy();
        LvgStream.dispose();
    }

    private LvgSpeedTestActivity openSpeedTest() throws Exception
    {
        stream = HostDevice.openStreamScreen();
        stream.get().findViewById(R.id.speed_test_btn).performClick();
        // Robolectric records the intent the click started but does not launch it. The test builds
        // that activity from the intent itself and first checks that it targets the speed test
        // screen.
        Intent next = shadowOf(stream.get()).getNextStartedActivity();
        assertEquals(LvgSpeedTestActivity.class.getName(), next.getComponent().getClassName());
        // As on a device, the stream screen pauses, the speed test screen comes up, the stream screen stops.
        stream.pause();
        // setup() takes the activity through create, start and resume; passing the intent gives
        // the screen the extras the stream screen put in it.
        speedTest = Robolectric.buildActivity(LvgSpeedTestActivity.class, next).setup();
        stream.stop();
        return speedTest.get();
    }

    private static String streamPath(Context context)
    {
        // Key under which the media server files the speed test upload: the speedtest application
        // plus a stream named after the device's ANDROID_ID.
        return "speedtest/speedtest_" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String text(LvgSpeedTestActivity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Presses Start and returns the upload that the media stand-in then records. */
    private static MediaServer.Stream start(LvgSpeedTestActivity screen) throws Exception
    {
        // Keeps the entry left by any earlier upload on this device. The check below compares by
        // identity, so only a new stream object counts as this test's upload.
        MediaServer.Stream before = media.streams.get(streamPath(screen));
        screen.findViewById(R.id.start_btn).performClick();
        // waitFor keeps looping while the lambda returns null. It hands back the new upload once
        // the server marks it as recording, or fails after 10 seconds.
        return StandIns.waitFor(() ->
        {
            MediaServer.Stream upload = media.streams.get(streamPath(screen));
            return upload != before && upload.recording ? upload : null;
        });
    }

    /** The audit records written on this device, as JSON texts. */
    private static List<String> audits() throws Exception
    {
        List<String> records = new ArrayList<>();
        // listFiles returns null when the directory cannot be listed, and that case is treated as
        // having no stores.
        File[] stores = RuntimeEnvironment.getApplication().getDir("data_audit", Context.MODE_PRIVATE).listFiles();
        for (File store : stores == null ? new File[0] : stores)
        {
            for (File record : store.listFiles((dir, name) -> name.endsWith(".json")))
            {
                records.add(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
            }
        }
        return records;
    }

    private static boolean audited(String action) throws Exception
    {
        for (String record : audits())
        {
            // Plain substring matching on the stored text, so a record only counts if it is
            // written in compact form, with no space after the colons.
            if (record.contains("\"object_name\":\"speedtest\"") && record.contains("\"action\":\"" + action + "\""))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startUploadsTwelveSecondsAndShowsQualityFromBytesReceived() throws Exception
    {
        LvgSpeedTestActivity screen = openSpeedTest();

        MediaServer.Stream upload = start(screen);
        // A real 3-second sleep lets the publisher push bytes over the socket in wall-clock time.
        // idleFor then advances only the main looper's clock by 12000 ms, which is what ends the
        // 12-second test.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12000));

        // The results are read only after the media server has seen the upload torn down, so the
        // byte count is final.
        StandIns.waitFor(() -> upload.tornDown);
        StandIns.waitFor(() -> text(screen, R.id.result_txt).equals(screen.getString(R.string.speedtest_hd)));
        // More than 1,000,000 bytes reached the server, which is the volume this test expects to
        // earn the HD result shown above.
        assertTrue(upload.bytes.get() > 1000000);
        assertEquals(screen.getString(R.string.speedtest_streaming_available), text(screen, R.id.status_result_txt));
        // The HD result is also stored as the app-wide stream quality in CommonSingleton, not only
        // shown as text.
        assertEquals(StreamQualityMode.HIGH_QUALITY_MODE, CommonSingleton.getInstance().getStreamQualityMode());
        // One finished run writes three speedtest audit records: start, finish and stop.
        StandIns.waitFor(() -> audited("start") && audited("finish") && audited("stop"));
    }

    @Test
    public void backStopsRunningTest() throws Exception
    {
        LvgSpeedTestActivity screen = openSpeedTest();
        MediaServer.Stream upload = start(screen);

        screen.findViewById(R.id.btnBack).performClick();
        assertTrue(screen.isFinishing());
        // Back only marks the screen as finishing, so the test runs the lifecycle itself to reach
        // the stop path.
        speedTest.pause().stop().destroy();

        StandIns.waitFor(() -> upload.tornDown);
        // The destroyed screen's views keep their last text, so the stopping status can still be
        // read from them.
        assertEquals(screen.getString(R.string.speedtest_stopping), text(screen, R.id.status_txt));
    }

    @Test
    public void refusedConnectionShowsCheckNetworkText() throws Exception
    {
        int closedPort;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        // Changed before the screen opens, so the app takes the closed port from the settings it
        // fetches. The finally restores the media port even if opening fails, because later tests
        // share this server.
        api.settings.addProperty("streaming_server_port", closedPort);
        LvgSpeedTestActivity screen;
        try
        {
            screen = openSpeedTest();
        } finally
        {
            api.settings.addProperty("streaming_server_port", media.port());
        }

        screen.findViewById(R.id.start_btn).performClick();

        StandIns.waitFor(() -> text(screen, R.id.status_result_txt).equals(screen.getString(R.string.speedtest_check_network_settings)));
        // A failed run reports insufficient bandwidth and drops the app-wide quality to low.
        assertEquals(screen.getString(R.string.speedtest_insufficient_bandwidth), text(screen, R.id.result_txt));
        assertEquals(StreamQualityMode.LOW_QUALITY_MODE, CommonSingleton.getInstance().getStreamQualityMode());
    }

    @Test
    public void refusedCredentialsShowCheckNetworkText() throws Exception
    {
        LvgSpeedTestActivity screen = openSpeedTest();
        MediaServer.Stream before = media.streams.get(streamPath(screen));
        // put returns the previously accepted credentials, which the finally restores whether or
        // not the wait succeeds.
        String accepted = media.credentials.put("speedtest", "STREAMING_USER:another password");
        try
        {
            screen.findViewById(R.id.start_btn).performClick();

            StandIns.waitFor(() -> text(screen, R.id.status_result_txt).equals(screen.getString(R.string.speedtest_check_network_settings)));
        } finally
        {
            media.credentials.put("speedtest", accepted);
        }
        // The same entry is still there, so the refused sign-in left no new upload recorded under
        // this device's path.
        assertSame(before, media.streams.get(streamPath(screen)));
    }
}
