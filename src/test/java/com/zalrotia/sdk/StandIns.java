package com.zalrotia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import com.zalrotia.sdk.log.CloudantAuditMaster;

import standin.ApiServer;
import standin.MediaServer;
import standin.AuditServer;

/**
 * Starts the stand-in servers from stubs/ once per test JVM and points the app at them, before App.onCreate reads
 * the setting.
 */
public final class StandIns
{
    private static ApiServer api;
    private static MediaServer media;
    private static AuditServer audit;

    public static synchronized ApiServer api() throws IOException
    {
        if (api == null)
        {
            api = new ApiServer(APIServerConfiguration.APITokenProduction);
            System.setProperty(APIServerConfiguration.SERVER_PROPERTY, api.url());
            audit();
        }
        return api;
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
