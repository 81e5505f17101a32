package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.log.debug.NetworkError;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

import restmodule.net.RestManager;
import retrofit.RetrofitError;
import standin.ApiServer;

/**
 * A caller that initialises the SDK with its own staging configuration (LvgConf's builder, LvgStream.init, not
 * forced to production) gets the debug tools on the stream screen: the log tray and stats texts follow the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest
{
    private static ApiServer api;
    private static String productionToken;
    private StreamActivity screen;

    @BeforeClass
    public static void startServers() throws Exception
    {
        StandIns.media();
        api = StandIns.api();
        productionToken = api.apiToken;
    }

    @Before
    public void openStagingStreamScreen() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        APIServerConfiguration.ServerEnvironment staging = APIServerConfiguration.getServerEnvironment(app, "token",
                LvgConf.Environment.STAGING);
        api.apiToken = staging.token;
        LvgStream.init(app, new LvgConf.Builder()
                .setApiKey(staging.token)
                .setCompanyLogoResource(R.drawable.ic_launcher)
                .setCopyright(app.getString(R.string.copyright))
                .setVOIPEnabled(true, "YOUR_GCM_SENDER_ID")
                .setEnvironment(LvgConf.Environment.STAGING)
                .setAppName("Debug caller")
                .setAPIServerConf(staging.serverConf)
                .build());
        screen = HostDevice.openStreamScreen();
    }

    @After
    public void tearDown()
    {
        api.apiToken = productionToken;
        LvgStream.dispose();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void logTrayAndStatsFollowTheStream() throws Exception
    {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.show_logs_btn).getVisibility());
        screen.findViewById(R.id.show_logs_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logs_box).getVisibility());

        LiveStreamTest.startLive(screen, api);
        HostDevice.wifiSignal(screen, -70, 0.4f);

        ListView logs = (ListView) screen.findViewById(R.id.logs_list);
        StandIns.waitFor(() -> text(R.id.bitrate_value).matches("Bitrate value: [1-9]\\d*\\.\\d+ Kbps"));
        boolean started = false;
        for (int i = 0; i < logs.getAdapter().getCount(); i++)
        {
            started |= "Streaming started".equals(logs.getAdapter().getItem(i));
        }
        assertTrue(started);
        assertEquals("Stream state: Streaming", text(R.id.stream_status));
        assertEquals("Heartbeat status : success", text(R.id.heartbeat_status_result));
        assertTrue(text(R.id.heartbeat).matches("Heartbeat result: \\d+"));
        assertTrue(text(R.id.stream_quality).startsWith("Quality stream: "));
        assertEquals("WiFi level: 40.0", text(R.id.wifi_level));
    }

    @Test
    public void settingsPanelInjectsNetworkErrorEveryNthRequest() throws Exception
    {
        screen.findViewById(R.id.show_logs_btn).performClick();
        screen.findViewById(R.id.settings_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settings_box).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.logs_box).getVisibility());

        select(R.id.network, NetworkError.NOT_FOUND);
        select(R.id.network_frequency_spinner, 8);
        CheckBox useSettings = (CheckBox) screen.findViewById(R.id.use_settings);
        assertFalse(useSettings.isChecked());
        useSettings.performClick();
        assertTrue(CommonSingleton.getDebug().isDebuggable());

        List<Integer> failed = new ArrayList<>();
        for (int request = 1; request <= 16; request++)
        {
            try
            {
                assertTrue(RestManager.getPublic().getSettings() != null);
            } catch (RetrofitError e)
            {
                assertEquals(404, e.getResponse().getStatus());
                assertEquals("Not Found", e.getResponse().getReason());
                failed.add(request);
            }
        }
        assertEquals(Arrays.asList(8, 16), failed);

        useSettings.performClick();
        assertFalse(CommonSingleton.getDebug().isDebuggable());
        for (int request = 1; request <= 8; request++)
        {
            RestManager.getPublic().getSettings();
        }
    }

    @Test
    public void sendLogAndEmailReportReachTheMailServer() throws Exception
    {
        HostDevice.keepLog();
        StandIns.mail.purgeEmailFromAllMailboxes();

        screen.findViewById(R.id.btnSendEmailReport).performClick();
        MimeMessage report = receivedMail("STAGING Zalrotia Android Pro - Upload daily report");
        assertEquals("staging-alerts@mailer.example", report.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(report).contains("File information"));
        StandIns.waitFor(() -> new String(Files.readAllBytes(Paths.get(System.getenv("ZALROTIA_DEVICE_LOG"))),
                StandardCharsets.UTF_8).contains("SendMail: success"));

        screen.findViewById(R.id.btnSendLog).performClick();
        assertEquals("success.. log is sent", ShadowToast.getTextOfLatestToast());
        MimeMultipart log = (MimeMultipart) receivedMail("Get Log from device").getContent();
        assertEquals("log.txt", log.getBodyPart(1).getFileName());
        assertTrue(GreenMailUtil.getBody(log.getBodyPart(1)).contains("E/SendEmail: SendMail: success"));
    }

    private static MimeMessage receivedMail(String subject) throws Exception
    {
        return StandIns.waitFor(() -> Arrays.stream(StandIns.mail.getReceivedMessages())
                .filter(message -> GreenMailUtil.getHeaders(message).contains("Subject: " + subject)).findFirst().orElse(null));
    }

    /** Picks value in the spinner as a user does and lets the spinner report it. */
    private void select(int spinnerId, Object value)
    {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
        {
            if (value.equals(spinner.getAdapter().getItem(i)))
            {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(value, spinner.getSelectedItem());
    }
}
