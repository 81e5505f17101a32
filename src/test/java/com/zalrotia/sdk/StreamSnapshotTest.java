/*
 * Tests snapshots taken during a live stream. The stream is started through
 * LiveStreamTest.startLive, and the tests check the JPEG files and PhotoFiles rows, the sync count
 * and alert views, and the API server's upload records. SnapshotResults is registered on the
 * EventBus for each test to collect snapshot results in order. tearDown puts every
 * snapshot_behavior setting back to background snapshots, because the API server is shared and
 * pauseForSnapshotStopsStreamForUploadAndResumes changes those settings. It also leaves the
 * screen, stops the services and clears the current location.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ApiServer;
import standin.StreamingApi;

/**
 * While streaming, the snapshot button (and a snapshot the server asks for in a heartbeat answer) saves the
 * camera's picture as a JPEG at the settings' snapshot size with EXIF data (the device's location among them) and a
 * PhotoFiles row; the screen is told the snapshot was taken and counts the snapshots waiting. They upload once the
 * stream stops, and the count and the alert follow.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamSnapshotTest
{
    private static ApiServer api;
    private ActivityController<StreamActivity> controller;
    private StreamActivity screen;

    @BeforeClass
    public static void startServers() throws Exception
    {
        // media() runs before api() reads the settings, so the streaming host and port are already
        // in place.
        StandIns.media();
        api = StandIns.api();
    }

    @Before
    public void openStreamScreen() throws Exception
    {
        controller = HostDevice.openStreamScreen();
        screen = controller.get();
        // Registered for each test and unregistered in tearDown, so results from one test never
        // reach the next one's list.
        EventBus.getDefault().register(results);
    }

    @After
    public void tearDown()
    {
        for (String level : new String[]{"hd", "md", "ld"})
        {
            // Applies to all three quality levels, matching how
            // pauseForSnapshotStopsStreamForUploadAndResumes sets them.
            api.settings.addProperty("snapshot_behavior_" + level, "snapshots_in_background");
        }
        EventBus.getDefault().unregister(results);
        HostDevice.leave(controller);
        HostDevice.stopServices();
        LvgStream.dispose();
        // A new process would not know the location an earlier test gave the device.
        CommonSingleton.getInstance().setCurrentLocation(null);
    }

    /** The snapshot results the stream screen is told to show ("Snapshot taken" or "not taken"), in order. */
    public static class SnapshotResults
    {
        /**
         * The waitFor conditions read this list while events are still being added to it.
         */
        final List<Boolean> taken = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventUpdateUI(EventUpdateUI event)
        {
            // Only snapshot-result updates are kept; every other UI event is ignored.
            if (event.element == EventUpdateUI.UI.TAKE_SNAPSHOT_RESULT)
            {
                taken.add(event.isSnapshotSuccess);
            }
        }
    }

    private final SnapshotResults results = new SnapshotResults();

    private String text(int id)
    {
        TextView view = screen.findViewById(id);
        // A hidden view reads as empty, so an empty sync count means the counter is hidden or
        // blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void snapshotsWhileStreamingUploadAfterStop() throws Exception
    {
        StreamingApi.Video video = LiveStreamTest.startLive(screen, api);
        HostDevice.runServices();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-34.6037);
        fix.setLongitude(-58.3816);
        // The network fix is delivered before the snapshot, so its coordinates are what the EXIF
        // GPS tags must carry.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.snapshot).performClick();

        StandIns.waitFor(() -> !results.taken.isEmpty());
        assertEquals(true, results.taken.get(0));
        StandIns.waitFor(() -> text(R.id.tvSyncCount).equals("1"));
        String path = PhotoFiles.selectAll().get(0).getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // 640 × 480 is the snapshot size the settings give; only the bounds are decoded, not the
        // pixels.
        assertEquals(640, bounds.outWidth);
        assertEquals(480, bounds.outHeight);
        ExifInterface exif = new ExifInterface(path);
        assertEquals(CommonUtils.getDeviceModel(), exif.getAttribute("Model"));
        // Software must end with the app's versionName, and the assertion message shows the actual
        // value when it fails.
        assertTrue(exif.getAttribute("Software"), exif.getAttribute("Software").endsWith(CommonUtils.getAppInfo(screen).versionName));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(-34.6037, latLong[0], 0.0001);
        assertEquals(-58.3816, latLong[1], 0.0001);
        String offset = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL);
        // The original-time offset must have the form sign, two-digit hours, colon, two-digit
        // minutes, for example +02:00.
        assertTrue(offset, offset != null && offset.matches("[+-]\\d\\d:\\d\\d"));

        // The server asks for a snapshot through a heartbeat answer, which adds a second waiting
        // photo.
        video.raise("snapshoter_take");
        StandIns.waitFor(() -> text(R.id.tvSyncCount).equals("2"));
        assertEquals(2, PhotoFiles.getCount());
        // The snapshots' prepare passes end while the stream is live (each photo has its server object): a pass
        // still running at the stop would start the upload before the alert is read.
        StandIns.waitFor(() -> PhotoFiles.selectAll().stream().allMatch(PhotoFiles::isCreate));

        screen.findViewById(R.id.stream_btn).performClick();
        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM);
        // The alert appears only once the stream has stopped, and it reports both waiting
        // snapshots.
        StandIns.waitFor(() -> screen.findViewById(R.id.vSyncFileAlert).getVisibility() == View.VISIBLE);
        assertEquals("2 snapshots are waiting to upload.", text(R.id.tvSyncFileCounter));
        HostDevice.runServices();
        // After the services run, both rows are gone and the counter is empty or hidden, and the
        // alert is hidden too.
        StandIns.waitFor(() -> PhotoFiles.getCount() == 0 && text(R.id.tvSyncCount).isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.vSyncFileAlert).getVisibility());
    }

    @Test
    public void pauseForSnapshotStopsStreamForUploadAndResumes() throws Exception
    {
        for (String level : new String[]{"hd", "md", "ld"})
        {
            // With pause_for_snapshot at every level, a snapshot stops the live stream, uploads,
            // and then streams again.
            api.settings.addProperty("snapshot_behavior_" + level, "pause_for_snapshot");
        }
        LiveStreamTest.startLive(screen, api);
        // Counts the videos created so far, so the waits below can detect the video the stream
        // opens when it starts again.
        int started = api.streaming.videos.size();
        HostDevice.runServices();
        StandIns.waitFor(() -> api.streaming.videos.size() > started && screen.videoStream.getStreamState() == StreamState.STREAMING);
        String live = CommonSingleton.getInstance().getVideo().getVideoUUID();
        int resumed = api.streaming.videos.size();
        // Uploads are cleared so that the first one recorded afterwards belongs to the snapshot.
        api.uploads.media.clear();

        screen.findViewById(R.id.snapshot).performClick();

        StandIns.waitFor(() -> PhotoFiles.getCount() == 0 && !api.uploads.media.isEmpty());
        assertTrue(api.uploads.media.values().iterator().next().completed);
        // The media server saw the live stream under this video's UUID torn down for the upload.
        assertTrue(StandIns.media().streams.get("live/" + live).tornDown);
        // A further new video and the STREAMING state show the stream came back after the upload.
        StandIns.waitFor(() -> api.streaming.videos.size() > resumed && screen.videoStream.getStreamState() == StreamState.STREAMING);
    }
}
