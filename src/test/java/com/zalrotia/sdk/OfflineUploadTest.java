/*
 * Runs the offline upload path under Robolectric against a local API server, an S3 object store
 * and a mail server reached through StandIns. Each test signs in a new user, writes a seeded
 * random recording into the app's files directory, queues it as an UploadFiles row on a debug
 * claim and starts the service, which HostDevice.runServices then lets run. Results are read back
 * from the ActiveAndroid tables, the server's uploads map, the S3 objects, the notifications and
 * the received mail. tearDown puts back the bucket and dropCompletions settings, stops the
 * services and clears the session.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.OfflineUploadStatistic;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.services.UploadOnlineSnapshotService;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import standin.ApiServer;
import standin.UploadApi;

/**
 * The offline upload service: started on boot, it uploads each queued UploadFiles row of a signed-in user (ticket,
 * demonstration, video object, S3, progress, completion), then deletes row and file, counts the upload on the
 * claim and says so in its notification; a ticket the server refuses keeps the row; a day's first pass mails
 * the diagnostics report.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineUploadTest
{
    /**
     * The bucket uploads land in; tests remove it to make S3 refuse a file, and tearDown adds it
     * back.
     */
    private static final String BUCKET = "zalrotia-uploads";
    /**
     * Shared across tests; its uploads.media map is cleared in setup, so the first value found
     * there belongs to the current test.
     */
    private static ApiServer api;
    private Application app;

    @BeforeClass
    public static void startServers() throws Exception
    {
        api = StandIns.api();
    }

    /** The app starts (its launcher stores the server's settings) and the user signs in. */
    @Before
    public void startAndSignIn() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LvgConf.permissions);
        HostDevice.launch();
        // nanoTime makes each address new, because accounts on the shared server outlive each
        // test.
        SessionTest.signIn("offline" + System.nanoTime() + "@example.com");
        // Mail and media records from earlier tests are cleared so that counts and lookups below
        // see only this test's.
        StandIns.mail.purgeEmailFromAllMailboxes();
        api.uploads.media.clear();
    }

    @After
    public void tearDown()
    {
        // Restores S3 and completion answers whichever test changed them, so the next test starts
        // with both working.
        StandIns.s3.buckets.add(BUCKET);
        api.uploads.dropCompletions = false;
        HostDevice.stopServices();
        SessionPrefs.clear(app);
        LvgStream.dispose();
    }

    private File recording(int size) throws Exception
    {
        byte[] bytes = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes; the content only has
        // to come back byte for byte.
        new Random(size).nextBytes(bytes);
        // nanoTime in the name keeps recordings made in one run from overwriting each other.
        File file = new File(app.getFilesDir(), "VID_" + System.nanoTime() + ".mp4");
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static Set<String> startedServices()
    {
        Set<String> names = new HashSet<>();
        Application app = RuntimeEnvironment.getApplication();
        // Drains Robolectric's record of started services one Intent at a time, so a second call
        // returns only starts made since the first.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
        {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void bootAndConnectionStartBothUploadServices() throws Exception
    {
        // Called and discarded to clear starts made during setup, so the sets below hold only what
        // each broadcast starts.
        startedServices();
        Set<String> both = new HashSet<>(Arrays.asList(UploadOfflineFileService.class.getName(), UploadOnlineSnapshotService.class.getName()));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receivers before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(both, startedServices());

        // The connectivity change is sent by its action string and must start the same two
        // services.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(both, startedServices());
    }

    @Test
    public void queuedVideoOverFiveMegabytesIsUploadedInParts() throws Exception
    {
        // 11 × 1024 × 1024 = 11534336 bytes, over the five megabytes in the test name, so the
        // service has to upload it in parts.
        File file = recording(11 * 1024 * 1024);
        byte[] bytes = Files.readAllBytes(file.toPath());
        Claims claim = Claims.createDebugClaim(app, "Offline claim", 1, 0);
        UploadFiles.createDebugUploadFiles(app, claim, UploadFiles.TYPE_VIDEO, file, 12);

        UploadOfflineFileService.startService(app);
        // startService alone only records the start; runServices is what lets the queued service
        // run.
        HostDevice.runServices();

        // The service deletes the row, counts the upload on the claim, then deletes the file.
        StandIns.waitFor(() -> new Select().from(UploadFiles.class).count() == 0 && !file.exists());
        // The media map was cleared in setup, so the only object in it is this video.
        UploadApi.Media video = api.uploads.media.values().iterator().next();
        assertTrue(video.completed);
        // The object is stored under the bucket, a slash and the key the API gave; its bytes must
        // equal the file.
        assertArrayEquals(bytes, StandIns.s3.objects.get(BUCKET + "/" + video.key));
        // At least three progress reports, one of them 100, show progress was sent during the
        // upload; on failure the message prints the list.
        assertTrue(video.progress.toString(), video.progress.size() >= 3 && video.progress.contains(100));
        Claims uploaded = new Select().from(Claims.class).executeSingle();
        // The uploaded claim is no longer local, and its counter shows the single file.
        assertFalse(uploaded.isLocal());
        assertEquals(1, uploaded.getUploadedFiles());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's text is polled until it becomes the finish message.
        StandIns.waitFor(() -> app.getString(R.string.sdk_notify_message_upload_finish).equals(
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
    }

    @Test
    public void refusedTicketKeepsRow() throws Exception
    {
        File file = recording(100000);
        Claims claim = Claims.createDebugClaim(app, "Refused claim", 1, 0);
        UploadFiles.createDebugUploadFiles(app, claim, UploadFiles.TYPE_VIDEO, file, 2);
        // Clearing sessions voids the signed-in user's token, so the ticket request is refused
        // with 401.
        api.accounts.sessions.clear();

        UploadOfflineFileService.startService(app);
        HostDevice.runServices();

        // The refusal is reported by a mail whose body names the ticket failure; its text is the
        // failure message if the check below fails.
        String mail = StandIns.waitFor(() -> Arrays.stream(StandIns.mail.getReceivedMessages())
                .map(GreenMailUtil::getBody).filter(body -> body.contains("Ticket creation failure")).findFirst().orElse(null));
        assertTrue(mail, mail.contains("401"));
        UploadFiles row = new Select().from(UploadFiles.class).executeSingle();
        // The row stays with status -2, its claim still local, its file on disk and no media
        // object made.
        assertEquals(-2, row.getStatus());
        assertTrue(row.getClaims().isLocal());
        assertTrue(file.exists());
        assertTrue(api.uploads.media.isEmpty());
    }

    private static long mails(String subject) throws Exception
    {
        // A message that throws while its subject or body is read counts as not matching.
        return Arrays.stream(StandIns.mail.getReceivedMessages()).filter(message ->
        {
            try
            {
                return message.getSubject().contains(subject) || GreenMailUtil.getBody(message).contains(subject);
            } catch (Exception e)
            {
                return false;
            }
        }).count();
    }

    private void queueVideo(Claims claim) throws Exception
    {
        // Queues a fresh 100000-byte recording on the claim; a null claim is passed through for a
        // row without one.
        UploadFiles.createDebugUploadFiles(app, claim, UploadFiles.TYPE_VIDEO, recording(100000), 2);
    }

    @Test
    public void dailyReportIsMailedOnceAndStatisticsCleared() throws Exception
    {
        // Two statistic rows exist before the pass, so the report has data and the table can be
        // seen to empty.
        OfflineUploadStatistic.updateStatistic(app);
        OfflineUploadStatistic.updateStatistic(app);
        Claims claim = Claims.createDebugClaim(app, "Report claim", 2, 0);
        queueVideo(claim);

        UploadOfflineFileService.startService(app);
        HostDevice.runServices();

        StandIns.waitFor(() -> new Select().from(UploadFiles.class).count() == 0);
        assertEquals(1, mails("Upload daily report"));
        // The report is found by its isWifiAvailable field and must also carry isMobileAvailable;
        // an empty string stands for none found.
        String report = Arrays.stream(StandIns.mail.getReceivedMessages()).map(GreenMailUtil::getBody)
                .filter(body -> body.contains("isWifiAvailable")).findFirst().orElse("");
        assertTrue(report, report.contains("isMobileAvailable"));
        // Mailing the report clears the statistics table.
        assertEquals(0, new Select().from(OfflineUploadStatistic.class).count());

        OfflineUploadStatistic.updateStatistic(app);
        queueVideo(new Select().from(Claims.class).executeSingle());
        // A second pass on the same day, started by posting the start event instead of starting
        // the service.
        EventPrepareOfflineFiles.postStartProcessFile();
        StandIns.waitFor(() -> new Select().from(UploadFiles.class).count() == 0);
        // The second pass sends no second report and leaves its own statistic row in place.
        assertEquals(1, mails("Upload daily report"));
        assertEquals(1, new Select().from(OfflineUploadStatistic.class).count());
    }

    @Test
    public void twoFilesOfOneClaimGoUnderOneTicket() throws Exception
    {
        Claims claim = Claims.createDebugClaim(app, "Two files", 2, 0);
        queueVideo(claim);
        queueVideo(claim);
        // Ticket count before the pass; two files of one claim must add exactly one ticket.
        int tickets = api.accounts.tickets.size();

        // Here the service is started by the boot broadcast rather than by startService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        HostDevice.runServices();

        StandIns.waitFor(() -> new Select().from(UploadFiles.class).count() == 0);
        assertEquals(tickets + 1, api.accounts.tickets.size());
        assertEquals(1, new Select().from(Claims.class).count());
        // The uploaded count is awaited on its own because it may reach 2 after the rows are gone.
        StandIns.waitFor(() -> new Select().from(Claims.class).executeSingle().getUploadedFiles() == 2);
    }

    @Test
    public void rowWithoutClaimDoesNotHoldBackTheOthers() throws Exception
    {
        // The row without a claim is queued first, ahead of the one with a claim.
        queueVideo(null);
        queueVideo(Claims.createDebugClaim(app, "Second claim", 1, 0));

        UploadOfflineFileService.startService(app);
        HostDevice.runServices();

        // One row is left: the claimless one, while the claimed row is uploaded and removed.
        StandIns.waitFor(() -> new Select().from(UploadFiles.class).count() == 1);
        UploadFiles left = new Select().from(UploadFiles.class).executeSingle();
        assertEquals(null, left.getClaims());
        // The claimless row keeps status -2, as a refused ticket does.
        assertEquals(-2, left.getStatus());
    }

    @Test
    public void fileS3RefusesIsTriedOncePerPass() throws Exception
    {
        // Without the bucket S3 refuses the upload and the service mails the failure.
        StandIns.s3.buckets.remove(BUCKET);
        queueVideo(Claims.createDebugClaim(app, "Refused upload", 1, 0));

        UploadOfflineFileService.startService(app);
        HostDevice.runServices();

        StandIns.waitFor(() -> mails("AWS Uploading Failed!") > 0);
        // After the first failure mail, 1.5 seconds more must bring no second one, so one pass
        // tries the file once.
        Thread.sleep(1500);
        assertEquals(1, mails("AWS Uploading Failed!"));
        UploadFiles row = new Select().from(UploadFiles.class).executeSingle();
        // The row stays at status 170 and its file stays on disk.
        assertEquals(170, row.getStatus());
        assertTrue(new File(row.getFilePath()).exists());
    }

    @Test
    public void uploadTheServerDoesNotConfirmKeepsItsFile() throws Exception
    {
        // With this set the server leaves uploads unconfirmed.
        api.uploads.dropCompletions = true;
        queueVideo(Claims.createDebugClaim(app, "Unconfirmed upload", 1, 0));
        // The path is read before the pass, because the file is checked after the service has run.
        String path = new Select().from(UploadFiles.class).executeSingle().getFilePath();

        UploadOfflineFileService.startService(app);
        HostDevice.runServices();

        // The server's video object is made first; then the file goes to S3 and its completion check fails.
        StandIns.waitFor(() -> !api.uploads.media.isEmpty());
        // A vanished row also ends the wait, so the count below is what requires the row to still
        // exist.
        StandIns.waitFor(() ->
        {
            UploadFiles row = new Select().from(UploadFiles.class).executeSingle();
            return row == null || row.getStatus() == 170;
        });
        assertEquals(1, new Select().from(UploadFiles.class).count());
        // An unconfirmed upload must not delete the recording.
        assertTrue(new File(path).exists());
    }
}
