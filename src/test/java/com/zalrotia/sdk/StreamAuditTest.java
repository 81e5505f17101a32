/*
 * Starts a live stream on the stream screen through LiveStreamTest.startLive and polls the local
 * audit server until that video's start record appears, then checks the record's fields against
 * the API server's settings. tearDown presses the stream button again and waits for NOT_STREAM
 * before destroying the screen, so every test must leave a stream running.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.helpers.online.StreamState;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ApiServer;
import standin.AuditServer;
import standin.StreamingApi;

/**
 * A stream started with the stream button reaches the stand-in audit database as a start record of the stream's
 * video, with the tenant and the stream's demonstration code.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAuditTest
{
    private static ApiServer api;
    private static AuditServer audit;
    private ActivityController<StreamActivity> controller;

    @BeforeClass
    public static void startServers() throws Exception
    {
        // media() is called first so the streaming host and port are in the API settings before
        // the app reads them.
        StandIns.media();
        api = StandIns.api();
        // api() has already created the audit server, so this returns that instance, whose
        // documents are queried below.
        audit = StandIns.audit();
    }

    @After
    public void tearDown() throws Exception
    {
        StreamActivity screen = controller.get();
        screen.findViewById(R.id.stream_btn).performClick();
        // Waiting for NOT_STREAM before destroy lets the stop finish while the screen still
        // exists.
        StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM);
        controller.pause().stop().destroy();
        LvgStream.dispose();
    }

    @Test
    public void streamStartReachesAuditDatabase() throws Exception
    {
        controller = HostDevice.openStreamScreen();

        StreamingApi.Video video = LiveStreamTest.startLive(controller.get(), api);

        String database = api.settings.get("cloudant_audit_database").getAsString();
        // Matches on action start and an object_key equal to the video id as a string.
        // orElse(null) makes waitFor keep polling until the record arrives.
        JsonObject record = StandIns.waitFor(() -> audit.documents(database).stream()
                .filter(doc -> doc.get("action").getAsString().equals("start")
                        && doc.get("object_key").getAsString().equals(Integer.toString(video.id)))
                .findFirst().orElse(null));
        assertEquals("video", record.get("object_name").getAsString());
        assertEquals("success", record.get("status").getAsString());
        assertEquals("system", record.get("level").getAsString());
        // The tenant in the record must equal the tenant_id the API settings gave the app.
        assertEquals(api.settings.get("tenant_id").getAsInt(), record.get("tenant_id").getAsInt());
        assertEquals(video.demonstration.code, record.getAsJsonObject("video").get("demonstration_code").getAsString());
    }
}
