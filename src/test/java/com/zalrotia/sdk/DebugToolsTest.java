/*
 * Exercises the stream screen's debug controls under a staging configuration. Before each test the
 * SDK is initialised with the API server's token and a staging server configuration, and the
 * stream screen is opened through the launcher. After each test, screens and services are closed,
 * the saved session is cleared, the SDK is disposed and the Debug singleton is reset by
 * reflection. The helpers read views and the log tray's adapter, and select drives a spinner and
 * lets its selection settle before the test goes on. The media server is started too, because
 * several tests go live.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.log.debug.Debug;
import com.zalrotia.sdk.log.debug.NetworkError;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import restmodule.models.Session;
import restmodule.net.RestManager;
import retrofit.RetrofitError;
import standin.ApiServer;
import standin.UploadApi;

/**
 * A caller that initialises the SDK with its own staging configuration (LvgConf's builder, LvgStream.init, not
 * forced to production) gets the debug tools on the stream screen: the log tray and stats texts follow the stream,
 * the settings panel injects a network error into every n-th request, Send log and Email report reach the SMTP
 * stand-in, and Auto upload queues the media folders' files for the offline upload service.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest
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
    public void openStagingStreamScreen() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Only the serverConf of this staging environment is used. The "token" passed here is not
        // the key init receives.
        APIServerConfiguration.ServerEnvironment staging = APIServerConfiguration.getServerEnvironment(app, "token",
                LvgConf.Environment.STAGING);
        // Init with the caller's own configuration, keyed with the API server's token, in place of
        // the app's production start.
        LvgStream.init(app, new LvgConf.Builder()
                .setApiKey(api.apiToken)
                .setCompanyLogoResource(R.drawable.ic_launcher)
                .setCopyright(app.getString(R.string.copyright))
                .setVOIPEnabled(true, "YOUR_GCM_SENDER_ID")
                .setEnvironment(LvgConf.Environment.STAGING)
                .setAppName("Debug caller")
                .setAPIServerConf(staging.serverConf)
                .build());
        // openStreamScreen returns once the camera is open and delivering preview frames.
        screen = HostDevice.openStreamScreen().get();
    }

    @After
    public void tearDown() throws Exception
    {
        // Screens and services are closed while the SDK is still initialised. dispose comes last.
        HostDevice.closeStreamScreens();
        HostDevice.stopServices();
        // Clears the login that the auto-upload test saves, so later tests start without a
        // session.
        SessionPrefs.clear(RuntimeEnvironment.getApplication());
        LvgStream.dispose();
        // The app's process ends with the test, and the debug tools' state (the error counter) with it.
        Field debug = Debug.class.getDeclaredField("sDebug");
        debug.setAccessible(true);
        debug.set(null, null);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The lines the log tray shows, oldest first. */
    private List<String> logLines()
    {
        // This reads the adapter rather than the visible rows, so lines scrolled out of view count
        // as well.
        ListView logs = (ListView) screen.findViewById(R.id.logs_list);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < logs.getAdapter().getCount(); i++)
        {
            lines.add((String) logs.getAdapter().getItem(i));
        }
        return lines;
    }

    @Test
    public void logTrayAndStatsFollowTheStream() throws Exception
    {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.show_logs_btn).getVisibility());
        screen.findViewById(R.id.show_logs_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logs_box).getVisibility());

        // Goes live through LiveStreamTest's helper, against the API server.
        LiveStreamTest.startLive(screen, api);
        // An RSSI of -70 dBm rated at 0.4 of full strength. The screen shows this as "WiFi level:
        // 40.0", which is 0.4 × 100 with one decimal.
        HostDevice.wifiSignal(screen, -70, 0.4f);

        // Waits until the bitrate is at least 1 Kbps with a decimal part: the regex allows no
        // leading zero. The other texts are read only after that.
        StandIns.waitFor(() -> text(R.id.bitrate_value).matches("Bitrate value: [1-9]\\d*\\.\\d+ Kbps"));
        assertTrue(logLines().contains("Streaming started"));
        assertEquals("Stream state: Streaming", text(R.id.stream_status));
        assertEquals("Heartbeat status : success", text(R.id.heartbeat_status_result));
        assertTrue(text(R.id.heartbeat).matches("Heartbeat result: \\d+"));
        assertTrue(text(R.id.stream_quality).startsWith("Quality stream: "));
        assertEquals("WiFi level: 40.0", text(R.id.wifi_level));
    }

    @Test
    public void settingsPanelInjectsNetworkErrorEveryNthRequest() throws Exception
    {
        // The tray is opened first. The assertions below show that opening settings hides it.
        screen.findViewById(R.id.show_logs_btn).performClick();
        screen.findViewById(R.id.settings_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settings_box).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.logs_box).getVisibility());

        // The spinners hold NetworkError values and Integers themselves, so select compares the
        // adapter items with equals.
        select(R.id.network, NetworkError.NOT_FOUND);
        // A frequency of 8 means every eighth request fails.
        select(R.id.network_frequency_spinner, 8);
        CheckBox useSettings = (CheckBox) screen.findViewById(R.id.use_settings);
        // Settings stay inactive until the box is ticked, and ticking it turns debug mode on.
        assertFalse(useSettings.isChecked());
        useSettings.performClick();
        assertTrue(CommonSingleton.getDebug().isDebuggable());

        List<Integer> failed = new ArrayList<>();
        // With frequency 8, requests 1 to 16 fail at exactly 8 and 16. The count starts at the
        // tick, since no request is made in between.
        for (int request = 1; request <= 16; request++)
        {
            try
            {
                assertTrue(RestManager.getPublic().getSettings() != null);
            } catch (RetrofitError e)
            {
                // An injected failure arrives as a RetrofitError carrying a 404 response with the
                // reason "Not Found", the NOT_FOUND choice.
                assertEquals(404, e.getResponse().getStatus());
                assertEquals("Not Found", e.getResponse().getReason());
                failed.add(request);
            }
        }
        assertEquals(Arrays.asList(8, 16), failed);

        // Unticking turns debug mode off. The eight requests that follow must all succeed, because
        // any RetrofitError thrown here fails the test.
        useSettings.performClick();
        assertFalse(CommonSingleton.getDebug().isDebuggable());
        for (int request = 1; request <= 8; request++)
        {
            RestManager.getPublic().getSettings();
        }
    }

    @Test
    public void chosenResolutionAndFpsAreStreamed() throws Exception
    {
        screen.findViewById(R.id.settings_btn).performClick();
        Spinner resolutions = (Spinner) screen.findViewById(R.id.video_resolution);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < resolutions.getCount(); i++)
        {
            shown.add((String) resolutions.getItemAtPosition(i));
        }
        Set<String> supported = new HashSet<>();
        for (Camera.Size size : screen.uiStream.getCamera().getParameters().getSupportedPreviewSizes())
        {
            supported.add(size.width + "x" + size.height);
        }
        // The resolution choices must be exactly the camera's supported preview sizes, written as
        // "widthxheight". Sets ignore their order.
        assertEquals(supported, shown);
        select(R.id.video_resolution, "320x240");
        select(R.id.fps, "10");
        CheckBox useSettings = (CheckBox) screen.findViewById(R.id.use_settings);
        // The chosen resolution and fps apply only once use_settings is ticked.
        useSettings.performClick();

        LiveStreamTest.startLive(screen, api);

        String configuration = null;
        // Keeps the last tray line that starts with "Resolution: ", the one written when this
        // stream started.
        for (String line : logLines())
        {
            configuration = line.startsWith("Resolution: ") ? line : configuration;
        }
        // The line is passed as the message, so a mismatch shows what was logged. The frame rate
        // follows the resolution after a newline.
        assertTrue(configuration, configuration.startsWith("Resolution: 320x240\nFrame rate: 10 fps."));
    }

    @Test
    public void sendLogAndEmailReportReachTheMailServer() throws Exception
    {
        // From here on the device log goes to the file named by ZALROTIA_DEVICE_LOG, which the
        // check after the report reads.
        HostDevice.keepLog();
        // Empties the mail server, so receivedMail can only find this test's messages.
        StandIns.mail.purgeEmailFromAllMailboxes();

        screen.findViewById(R.id.btnSendEmailReport).performClick();
        // The subject starts with the environment name STAGING, and the report goes to the staging
        // alerts address.
        MimeMessage report = receivedMail("STAGING Zalrotia Android Pro - Upload daily report");
        assertEquals("staging-alerts@mailer.example", report.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(report).contains("File information"));
        // The test waits until the device log file records the report as sent, so the log mailed
        // next is known to contain that line (checked at the end).
        StandIns.waitFor(() -> new String(Files.readAllBytes(Paths.get(System.getenv("ZALROTIA_DEVICE_LOG"))),
                StandardCharsets.UTF_8).contains("SendMail: success"));

        screen.findViewById(R.id.btnSendLog).performClick();
        assertEquals("success.. log is sent", ShadowToast.getTextOfLatestToast());
        // The log mail is multipart. Body part 1, the second part, is the log.txt attachment.
        MimeMultipart log = (MimeMultipart) receivedMail("Get Log from device").getContent();
        assertEquals("log.txt", log.getBodyPart(1).getFileName());
        assertTrue(GreenMailUtil.getBody(log.getBodyPart(1)).contains("E/SendEmail: SendMail: success"));
    }

    @Test
    public void autoUploadBuildsRowsFromMediaFoldersAndOfflineServiceUploadsThem() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // nanoTime makes the email unique, so a run never meets an account an earlier run added.
        String email = "debug" + System.nanoTime() + "@example.com";
        api.accounts.addUser(email, "secret", "Ana", "Lee");
        // Logs in against the API server and stores the session in SessionPrefs. tearDown clears
        // it again.
        SessionPrefs.saveSession(app, (Session) SessionTest.login(email, "secret"));
        // Empties the server's media, so the final size counts only this test's uploads.
        api.uploads.media.clear();
        // Each run gets a new claim folder under Movies/Zalrotia.
        File claimFolder = new File(HostDevice.mountStorage(Environment.DIRECTORY_MOVIES), "Zalrotia/claim" + System.nanoTime());
        File photo = new File(claimFolder, "photos/IMG_1.jpg");
        photo.getParentFile().mkdirs();
        // A real 640x480 JPEG, so the photo file is a decodable image.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File video = new File(claimFolder, "videos/VID_1.mp4");
        video.getParentFile().mkdirs();
        // 300000 bytes from a Random seeded with 1. The content is fixed, and it is compared byte
        // for byte with what lands in S3.
        byte[] videoBytes = new byte[300000];
        new Random(1).nextBytes(videoBytes);
        Files.write(video.toPath(), videoBytes);
        // videos.json lists two videos, but no file exists for VID_gone.mp4. So only VID_1.mp4 and
        // the photo get rows (2), while the claim records 3 files: 2 videos and 1 photo.
        Files.write(new File(claimFolder, "videos/videos.json").toPath(),
                "{\"videos\":[{\"file\":\"VID_1.mp4\",\"duration\":4},{\"file\":\"VID_gone.mp4\",\"duration\":2}]}"
                        .getBytes(StandardCharsets.UTF_8));

        screen.findViewById(R.id.settings_btn).performClick();
        screen.findViewById(R.id.btnGenUploadFileList).performClick();

        // The rows are built in the background, so the test polls the table until both exist.
        StandIns.waitFor(() -> new Select().from(UploadFiles.class).count() == 2);
        // The auto upload makes a local claim with first name "Auto upload", whose last name
        // carries the counts.
        Claims claim = new Select().from(Claims.class).where("firstName=?", "Auto upload").executeSingle();
        assertEquals("file count: 3,v: 2,p:1", claim.getLastName());
        assertTrue(claim.isLocal());

        // startService only queues the intent. runServices then creates the service and hands the
        // intent to it.
        UploadOfflineFileService.startService(app);
        HostDevice.runServices();
        // Done once both rows are gone and both source files have been deleted.
        StandIns.waitFor(() -> new Select().from(UploadFiles.class).count() == 0 && !video.exists() && !photo.exists());
        // Both files finished their upload on the API server.
        assertEquals(2, api.uploads.media.size());
        for (UploadApi.Media media : api.uploads.media.values())
        {
            assertTrue(media.completed);
        }
        UploadApi.Media uploadedVideo = api.uploads.media.values().stream().filter(media -> media.key.endsWith(".mp4"))
                .findFirst().get();
        // The S3 object key is the bucket name, a slash and the media key. Its bytes must equal
        // the original video's.
        assertArrayEquals(videoBytes, StandIns.s3.objects.get("zalrotia-uploads/" + uploadedVideo.key));
    }

    @Test
    public void autoUploadTakesPhotosOfFolderWithEmptyVideoList() throws Exception
    {
        // A videos.json of zero bytes next to one photo. The photo must still be queued, giving
        // exactly one row.
        File claimFolder = new File(HostDevice.mountStorage(Environment.DIRECTORY_MOVIES), "Zalrotia/claim" + System.nanoTime());
        File photo = new File(claimFolder, "photos/IMG_1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {1});
        new File(claimFolder, "videos").mkdirs();
        Files.write(new File(claimFolder, "videos/videos.json").toPath(), new byte[0]);

        screen.findViewById(R.id.settings_btn).performClick();
        screen.findViewById(R.id.btnGenUploadFileList).performClick();

        StandIns.waitFor(() -> new Select().from(UploadFiles.class).count() == 1);
    }

    private static MimeMessage receivedMail(String subject) throws Exception
    {
        // Matches on the Subject header among every message received so far. The result is null
        // until one arrives.
        return StandIns.waitFor(() -> Arrays.stream(StandIns.mail.getReceivedMessages())
                .filter(message -> GreenMailUtil.getHeaders(message).contains("Subject: " + subject)).findFirst().orElse(null));
    }

    /** Picks value in the spinner as a user does and lets the spinner report it. */
    private void select(int spinnerId, Object value)
    {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        // Every matching item is selected in turn, so with duplicates the last one wins.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
        {
            if (value.equals(spinner.getAdapter().getItem(i)))
            {
                spinner.setSelection(i);
            }
        }
        // Idling the main looper for 100 ms lets the spinner's posted selection callback run
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Fails if no adapter item equals value, because the selection then stays on another item.
        assertEquals(value, spinner.getSelectedItem());
    }
}
