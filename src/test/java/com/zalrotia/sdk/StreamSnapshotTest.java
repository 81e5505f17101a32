package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.view.View;
import android.widget.TextView;

import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import standin.StreamingApi;

/**
 * While streaming, the snapshot button (and a snapshot the server asks for in a heartbeat answer) saves the
 * camera's picture as a JPEG at the settings' snapshot size with EXIF data and a PhotoFiles row; the screen says
 * so and counts the snapshots waiting. They upload once the stream stops, and the count and the alert follow.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamSnapshotTest
{
    private static ApiServer api;
    private StreamActivity screen;

    @BeforeClass
    public static void startServers() throws Exception
    {
        StandIns.media();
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
        HostDevice.closeScreen(screen);
        HostDevice.stopServices();
        LvgStream.dispose();
    }

    private String text(int id)
    {
        TextView view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void snapshotsWhileStreamingUploadAfterStop() throws Exception
    {
        StreamingApi.Video video = LiveStreamTest.startLive(screen, api);
        HostDevice.runServices();

        screen.findViewById(R.id.snapshot).performClick();

        StandIns.waitFor(() -> text(R.id.message_box).equals(screen.getString(R.string.message_snapshot_taken)));
        StandIns.waitFor(() -> text(R.id.tvSyncCount).equals("1"));
        String path = PhotoFiles.selectAll().get(0).getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(640, bounds.outWidth);
        assertEquals(480, bounds.outHeight);
        ExifInterface exif = new ExifInterface(path);
        assertEquals(CommonUtils.getDeviceModel(), exif.getAttribute("Model"));
        assertTrue(exif.getAttribute("Software"), exif.getAttribute("Software").endsWith(CommonUtils.getAppInfo(screen).versionName));

        video.raise("snapshoter_take");
        StandIns.waitFor(() -> text(R.id.tvSyncCount).equals("2"));
        assertEquals(2, PhotoFiles.getCount());

        screen.findViewById(R.id.stream_btn).performClick();
        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM);
        StandIns.waitFor(() -> screen.findViewById(R.id.vSyncFileAlert).getVisibility() == View.VISIBLE);
        assertEquals("2 snapshots are waiting to upload.", text(R.id.tvSyncFileCounter));
        HostDevice.runServices();
        StandIns.waitFor(() -> PhotoFiles.getCount() == 0 && text(R.id.tvSyncCount).isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.vSyncFileAlert).getVisibility());
    }
}
