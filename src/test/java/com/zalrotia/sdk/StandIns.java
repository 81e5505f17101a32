package com.zalrotia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zalrotia.sdk.log.CloudantAuditMaster;
import com.zalrotia.sdk.utils.SendEmail;

import standin.ApiServer;
import standin.AuditServer;
import standin.CognitoServer;
import standin.S3Server;
import standin.MediaServer;

/**
 * Starts the stand-in servers from stubs/ once per test JVM and points the app at them, before App.onCreate reads
 * the setting.
 */
public final class StandIns
{
    private static ApiServer api;
    private static AuditServer audit;
    private static MediaServer media;

    public static synchronized ApiServer api() throws IOException
    {
        if (api == null)
        {
            api = new ApiServer(APIServerConfiguration.APITokenProduction);
            System.setProperty(APIServerConfiguration.SERVER_PROPERTY, api.url());
            aws(api);
            mail();
            audit();
        }
        return api;
    }

    /** The S3 stand-in, with the bucket that the API stand-in's settings name. */
    public static S3Server s3;
    /** The Cognito Identity stand-in, serving the identity pool that the API stand-in's settings name. */
    public static CognitoServer cognito;

    /**
     * Starts the S3 and Cognito Identity stand-ins and points the AWS SDK at them through its regions file
     * override (the SDK reads it once, on its first region lookup): each region the settings name maps s3 and
     * cognito-identity to a stand-in, over plain HTTP. The API stand-in's settings carry the bucket, the regions
     * and the identity pool.
     */
    private static void aws(ApiServer api) throws IOException
    {
        String region = "us-east-1";
        s3 = new S3Server("zalrotia-uploads");
        cognito = new CognitoServer(region + ":" + UUID.randomUUID());
        StringBuilder endpoints = new StringBuilder();
        for (String[] service : new String[][]{{"s3", s3.host()}, {"cognito-identity", cognito.host()}})
        {
            endpoints.append("<Endpoint><ServiceName>").append(service[0]).append("</ServiceName><Http>true</Http>")
                    .append("<Https>false</Https><Hostname>").append(service[1]).append("</Hostname></Endpoint>");
        }
        File regions = File.createTempFile("regions", ".xml");
        regions.deleteOnExit();
        Files.write(regions.toPath(), ("<XmlFile><Regions><Region><Name>" + region + "</Name>" + endpoints
                + "</Region></Regions></XmlFile>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
        api.settings.addProperty("uploading_bucket", "zalrotia-uploads");
        api.settings.addProperty("uploading_region", region);
        api.settings.addProperty("uploading_region_cognito", region);
        api.settings.addProperty("uploading_identity_pool_id", cognito.identityPoolId);
        api.uploads.s3 = s3;
    }

    /** The SMTP stand-in (GreenMail), with the account SendEmail signs in with; it keeps the mails received. */
    public static GreenMail mail;

    /**
     * Starts the SMTP stand-in and points SendEmail at it and its account (SendEmail.SMTP_HOST_PROPERTY/SMTP_PORT_PROPERTY,
     * SMTP_USER_PROPERTY/SMTP_PASSWORD_PROPERTY).
     */
    private static void mail()
    {
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        mail.setUser("alerts@mailer.example", "alerts@mailer.example", "SMTP_PASSWORD_PLACEHOLDER");
        System.setProperty(SendEmail.SMTP_HOST_PROPERTY, "127.0.0.1");
        System.setProperty(SendEmail.SMTP_PORT_PROPERTY, String.valueOf(mail.getSmtp().getPort()));
        System.setProperty(SendEmail.SMTP_USER_PROPERTY, "alerts@mailer.example");
        System.setProperty(SendEmail.SMTP_PASSWORD_PROPERTY, "SMTP_PASSWORD_PLACEHOLDER");
    }

    /**
     * The audit database server, taking the credentials the API stand-in's settings hand to the app; started with
     * api(), so no audit record leaves the machine.
     */
    public static synchronized AuditServer audit() throws IOException
    {
        if (audit == null)
        {
            audit = new AuditServer(api().settings.get("cloudant_api_key").getAsString(),
                    api().settings.get("cloudant_api_password").getAsString());
            System.setProperty(CloudantAuditMaster.SERVER_PROPERTY, audit.url());
        }
        return audit;
    }

    /**
     * The media server stand-in, accepting the credentials the app publishes with; the API stand-in's settings
     * point streams at it (streaming_server_host/port). Start it before the app reads the settings.
     */
    public static synchronized MediaServer media() throws IOException
    {
        if (media == null)
        {
            media = new MediaServer();
            media.credentials.put("live", "ios:<RTSP_PASSWORD>");
            media.credentials.put("speedtest", "STREAMING_USER:STREAMING_PASSWORD");
        }
        api().settings.addProperty("streaming_server_host", media.host());
        api().settings.addProperty("streaming_server_port", media.port());
        return media;
    }

    /**
     * Runs the main looper until the condition holds: HTTP answers come on other threads and are handed to the
     * main looper.
     */
    public static <T> T waitFor(Callable<T> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = condition.call()) == null || Boolean.FALSE.equals(value))
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value;
    }
}
