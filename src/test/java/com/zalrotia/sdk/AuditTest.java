/*
 * Drives CloudantAuditMaster against the test API and audit servers and reads back what arrives.
 * Both servers start once per class. Before each test the app is launched with the SDK's
 * permissions granted, which loads the tenant settings, and only then is the master built. Each
 * test waits for its record by a field value only that test sends, instead of counting documents.
 * tearDown disposes the SDK, so the next launch loads the settings again.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.log.CloudantAuditMaster;
import com.zalrotia.sdk.log.audit.ActionEnum;
import com.zalrotia.sdk.log.audit.AuditBean;
import com.zalrotia.sdk.log.audit.AuditLevelEnum;
import com.zalrotia.sdk.log.audit.AuditObjectTypeEnum;
import com.zalrotia.sdk.log.audit.StatusEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.AuditServer;

/**
 * Audit records sent through CloudantAuditMaster, once the launcher has loaded the tenant's settings, are stored
 * locally and pushed to the audit database those settings name on the stand-in audit server, with what AuditUtils
 * fills in and what the caller gave.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditTest
{
    private static ApiServer api;
    private static AuditServer audit;
    private CloudantAuditMaster master;

    @BeforeClass
    public static void startServers() throws Exception
    {
        api = StandIns.api();
        audit = StandIns.audit();
    }

    @Before
    public void loadSettings() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions the SDK declares before launch, as for a user who has already
        // accepted them.
        shadowOf(app).grantPermissions(LvgConf.permissions);
        HostDevice.launch();
        // The master is built after the launch, so the settings are already loaded when it is
        // created.
        master = new CloudantAuditMaster(app);
    }

    @After
    public void tearDown()
    {
        LvgStream.dispose();
    }

    private JsonObject waitForRecord(String key, String value) throws Exception
    {
        // The audit database name is read from the settings the API server hands out, the same
        // place the SDK takes it from.
        String database = api.settings.get("cloudant_audit_database").getAsString();
        // Polls the named database for a document whose key holds value. The result is null while
        // no document matches, and the first match is returned once one exists.
        return StandIns.waitFor(() -> audit.documents(database).stream()
                .filter(doc -> doc.has(key) && doc.get(key).getAsString().equals(value)).findFirst().orElse(null));
    }

    @Test
    public void uploadedOfflineVideoReachesAuditDatabase() throws Exception
    {
        UploadFiles upload = new UploadFiles();
        upload.setWidth(1280);
        upload.setHeight(720);
        upload.setFileSize(4096);
        // The video summary takes its numbers from the upload row. Width 1280 and height 720
        // become the resolution "1280x720", and the file size 4096 becomes data_sent.
        AuditBean.Video video = new AuditBean().createVideoFromUploadFile(upload);

        // The last argument is the object key the test searches by. The first ends up as the
        // offline file's checksum.
        master.sendOfflineVideoLog("c0ffee", video, StatusEnum.SUCCESS, "video-uuid-1");

        JsonObject record = waitForRecord("object_key", "video-uuid-1");
        assertEquals("upload", record.get("action").getAsString());
        assertEquals("video", record.get("object_name").getAsString());
        assertEquals("success", record.get("status").getAsString());
        // The caller passes no level, tenant, device, application or created_at. These fields show
        // what the audit code fills in from the loaded settings and the device.
        assertEquals("tenant", record.get("level").getAsString());
        assertEquals(1, record.get("tenant_id").getAsInt());
        assertEquals("1280x720", record.getAsJsonObject("video").get("resolution").getAsString());
        assertEquals(4096, record.getAsJsonObject("video").get("data_sent").getAsInt());
        assertEquals("c0ffee", record.getAsJsonObject("offline_info").getAsJsonObject("file").get("checksum").getAsString());
        assertEquals("android", record.getAsJsonObject("device").get("os_name").getAsString());
        assertFalse(record.getAsJsonObject("application").get("version").getAsString().isEmpty());
        assertFalse(record.get("created_at").getAsString().isEmpty());
    }

    @Test
    public void systemFailureKeepsItsLevelAndMessage() throws Exception
    {
        // A failure sent at SYSTEM level. Its record must keep "system", not the "tenant" level
        // the upload record got, and carry status "error" and the action in lower case.
        master.sendFailureLog("Get new demo code is failed", ActionEnum.CANCEL, AuditLevelEnum.SYSTEM, AuditObjectTypeEnum.DEMO);

        // This is looked up by message, because the caller gives a failure record no object key.
        JsonObject record = waitForRecord("message", "Get new demo code is failed");
        assertEquals("system", record.get("level").getAsString());
        assertEquals("error", record.get("status").getAsString());
        assertEquals("cancel", record.get("action").getAsString());
    }
}
