package com.zalrotia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.helpers.PhotoHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.ApiServer;
import standin.UploadApi;

/**
 * A snapshot saved on the stream screen is uploaded by UploadOnlineSnapshotService: a demonstration and a photo
 * object with the thumbnail on the API stand-in, the file to S3 under the photo's key, the upload completed, then
 * the row and the file are gone. When S3 refuses the file, the row and file stay for the next pass.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotUploadTest
{
    private static final String BUCKET = "zalrotia-uploads";
    private static ApiServer api;
    private StreamActivity screen;

    @BeforeClass
    public static void startServers() throws Exception
    {
        api = StandIns.api();
    }

    @Before
    public void openStreamScreen() throws Exception
    {
        screen = HostDevice.openStreamScreen();
        StandIns.mail.purgeEmailFromAllMailboxes();
    }

    @After
    public void tearDown()
    {
        StandIns.s3.buckets.add(BUCKET);
        HostDevice.closeScreen(screen);
        HostDevice.stopServices();
        LvgStream.dispose();
    }

    /** A snapshot as the IR camera hands it to PhotoHelper: a Bitmap saved as a JPEG with a PhotoFiles row. */
    private File snapshot() throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(PhotoHelper.saveAndUploadFile(screen, null, bitmap));
        assertEquals(1, PhotoFiles.selectAll().size());
        return file;
    }

    /** The photo object the API stand-in made for this upload. */
    private UploadApi.Media photo() throws Exception
    {
        return StandIns.waitFor(() -> api.uploads.media.isEmpty() ? null : api.uploads.media.values().iterator().next());
    }

    @Test
    public void snapshotIsUploadedAndRowDeleted() throws Exception
    {
        api.uploads.media.clear();
        File file = snapshot();
        byte[] jpeg = Files.readAllBytes(file.toPath());

        HostDevice.runServices();

        StandIns.waitFor(() -> PhotoFiles.selectAll().isEmpty());
        UploadApi.Media photo = photo();
        assertTrue(photo.completed);
        assertArrayEquals(jpeg, StandIns.s3.objects.get(BUCKET + "/" + photo.key));
        assertEquals((byte) 0xFF, photo.thumbnail[0]);
        assertEquals((byte) 0xD8, photo.thumbnail[1]);
        assertTrue(api.streaming.demonstrations.values().stream()
                .anyMatch(demonstration -> demonstration.uuidHash.equals(photo.fields.get("demonstration_uuid_hash"))));
        assertFalse(file.exists());
    }

    @Test
    public void snapshotRefusedByS3StaysForNextPass() throws Exception
    {
        api.uploads.media.clear();
        StandIns.s3.buckets.remove(BUCKET);
        File file = snapshot();

        HostDevice.runServices();

        String mail = StandIns.waitFor(() -> Arrays.stream(StandIns.mail.getReceivedMessages())
                .filter(message -> GreenMailUtil.getBody(message).contains("NoSuchBucket")).findFirst()
                .map(message -> GreenMailUtil.getBody(message)).orElse(null));
        assertTrue(mail, mail.contains("The specified bucket does not exist"));
        PhotoFiles row = PhotoFiles.selectAll().get(0);
        assertTrue(row.isCreate());
        assertFalse(row.isAwsUploaded());
        assertTrue(file.exists());
        assertFalse(photo().completed);
    }
}
