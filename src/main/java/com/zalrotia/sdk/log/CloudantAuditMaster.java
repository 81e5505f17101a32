/*
 * Stores audit records in a local replicated datastore and pushes them to a remote database. Each
 * sendLog variant assembles an AuditBean with AuditBean.AuditBuilder and hands it to
 * CommonSingleton.submit as a SendTaskToServer task. The task opens the datastore on first use,
 * rebuilds the push and pull replicators, writes the record as a document and starts the push. The
 * datastore, the replicators and the credential fields are instance state that every task of one
 * instance shares. Failures are printed and swallowed, so callers get no signal that a record was
 * lost.
 */
package com.zalrotia.sdk.log;

import android.content.Context;

import com.cloudant.sync.datastore.Datastore;
import com.cloudant.sync.datastore.DatastoreManager;
import com.cloudant.sync.datastore.DatastoreNotCreatedException;
import com.cloudant.sync.datastore.DocumentBodyFactory;
import com.cloudant.sync.datastore.DocumentException;
import com.cloudant.sync.datastore.MutableDocumentRevision;
import com.cloudant.sync.replication.PullReplication;
import com.cloudant.sync.replication.PushReplication;
import com.cloudant.sync.replication.Replicator;
import com.cloudant.sync.replication.ReplicatorFactory;
import com.zalrotia.sdk.log.audit.ActionEnum;
import com.zalrotia.sdk.log.audit.AuditBean;
import com.zalrotia.sdk.log.audit.AuditLevelEnum;
import com.zalrotia.sdk.log.audit.AuditObjectTypeEnum;
import com.zalrotia.sdk.log.audit.StatusEnum;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class CloudantAuditMaster {

    /**
     * Directory under the app's private storage, and the datastore name inside it; changing either
     * opens a different, empty store.
     */
    private static final String DATASTORE_MANAGER_DIR = "data_audit";
    private static final String TASKS_DATASTORE_NAME = "tasks_audit";
    /**
     * Host label of the default server address, used when SERVER_PROPERTY is unset.
     */
    private static final String CLOUDANT_USER_NAME = "audit-account";
    /**
     * JVM property that, when set, names the audit server (scheme, host and port, such as a
     * stand-in on this machine) instead of the account's host.
     */
    public static final String SERVER_PROPERTY = "zalrotia.audit.server";

    private CloudantAuditMaster master;

    private Context context;
    private Datastore mDatastore;

    /**
     * Refilled from the server settings each time createServerURI runs, so changed settings take
     * effect on the next record.
     */
    private String cloudantApiKey;
    private String cloudantApiSecret;
    private String cloudantDBName;


    /**
     * Replaced on each record by reloadReplicationSettings, after the previous ones are stopped.
     */
    private Replicator mPullReplicator;
    private Replicator mPushReplicator;


    public CloudantAuditMaster(Context context) {
        this.context = context;
    }

    /**
     * Returns at once; the write and the push run later in the task submitted to CommonSingleton.
     */
    public void sendLog(final AuditBean audit) {
        CommonSingleton.submit(new SendTaskToServer(audit));
    }

    /**
     * Builds a speed test record with no object key; any failure while building, including in
     * build(context), is printed and nothing is queued.
     */
    public void sendLog(String message, ActionEnum action, AuditLevelEnum auditLevel, AuditObjectTypeEnum objectType, StatusEnum status, AuditBean.SpeedTestResult result) {
        try {
            AuditBean.AuditBuilder auditBuilder = new AuditBean.AuditBuilder();

            auditBuilder.action(action);
            auditBuilder.auditLevel(auditLevel);
            auditBuilder.objectType(objectType);
            auditBuilder.speedtestResult(result);

            auditBuilder.message(message);
            auditBuilder.status(status);

            AuditBean audit = auditBuilder.build(context);
            sendLog(audit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The same flow for object records with an optional photo; the success and failure shortcuts
     * below pass null for the fields they don't have.
     */
    public void sendLog(String message, ActionEnum action, AuditLevelEnum auditLevel, AuditObjectTypeEnum objectType, String objectKey, StatusEnum status, AuditBean.Photo photo) {
        try {
            AuditBean.AuditBuilder auditBuilder = new AuditBean.AuditBuilder();

            auditBuilder.action(action);
            auditBuilder.auditLevel(auditLevel);
            auditBuilder.auditPhoto(photo);
            auditBuilder.objectType(objectType);
            auditBuilder.objectKey(objectKey);

            auditBuilder.message(message);
            auditBuilder.status(status);

            AuditBean audit = auditBuilder.build(context);
            sendLog(audit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void sendSuccessLog(ActionEnum action, AuditLevelEnum auditLevel, AuditObjectTypeEnum objectType, String objectKey, AuditBean.Photo photo) {
        sendLog(null, action, auditLevel, objectType, objectKey, StatusEnum.SUCCESS, photo);
    }

    public void sendSuccessLog(ActionEnum action, AuditLevelEnum auditLevel, AuditObjectTypeEnum objectType, String objectKey) {
        sendLog(null, action, auditLevel, objectType, objectKey, StatusEnum.SUCCESS, null);
    }

    /**
     * Failure records carry a message but no object key or photo.
     */
    public void sendFailureLog(String message, ActionEnum action, AuditLevelEnum auditLevel, AuditObjectTypeEnum objectType) {
        sendLog(message, action, auditLevel, objectType, null, StatusEnum.ERROR, null);
    }


    /**
     * Offline upload record for a video. Level and object type are fixed, and the id becomes the
     * object key only when it is neither null nor empty, so an empty id leaves the key unset.
     */
    public void sendOfflineVideoLog(String fileChecksum, AuditBean.Video video, StatusEnum status, String offlineVideoId) {
        try {
            AuditBean.AuditBuilder auditBuilder = new AuditBean.AuditBuilder();

            auditBuilder.action(ActionEnum.UPLOAD);
            auditBuilder.status(status);
            auditBuilder.auditVideo(video);

            auditBuilder.auditLevel(AuditLevelEnum.TENANT);
            auditBuilder.objectType(AuditObjectTypeEnum.VIDEO);

            if (offlineVideoId != null && !offlineVideoId.isEmpty()) {
                auditBuilder.objectKey(offlineVideoId);
            }

            auditBuilder.isOffline(true);
            auditBuilder.fileChecksum(fileChecksum);

            AuditBean audit = auditBuilder.build(context);
            sendLog(audit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Photo counterpart of sendOfflineVideoLog, with the same rule for the object key.
     */
    public void sendOfflinePhotoLog(String fileChecksum, AuditBean.Photo photo, StatusEnum status, String offlinePhotoId) {
        try {
            AuditBean.AuditBuilder auditBuilder = new AuditBean.AuditBuilder();

            auditBuilder.action(ActionEnum.UPLOAD);
            auditBuilder.status(status);
            auditBuilder.auditPhoto(photo);

            auditBuilder.auditLevel(AuditLevelEnum.TENANT);
            auditBuilder.objectType(AuditObjectTypeEnum.PHOTO);

            if (offlinePhotoId != null && !offlinePhotoId.isEmpty()) {
                auditBuilder.objectKey(offlinePhotoId);
            }

            auditBuilder.isOffline(true);
            auditBuilder.fileChecksum(fileChecksum);

            AuditBean audit = auditBuilder.build(context);
            sendLog(audit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves the map as a new document, so each record gets its own document. Each step catches and
     * prints its own exceptions, so a conversion or save failure never reaches run, and the push
     * still starts.
     */
    private void createDocument(Map<String, Object> task) {
        MutableDocumentRevision revision = new MutableDocumentRevision();
        try {
            revision.body = DocumentBodyFactory.create(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mDatastore.createDocumentFromRevision(revision);
        } catch (DocumentException de) {
            de.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stops any running replicators before replacing them, so at most one push and one pull
     * replicator of this instance are live. The replicators are only built here; the push is
     * started by startPushReplication.
     */
    private void reloadReplicationSettings() throws URISyntaxException {
        stopAllReplications();

        URI uri = createServerURI();

        PushReplication push = new PushReplication();
        push.source = mDatastore;
        push.target = uri;
        mPushReplicator = ReplicatorFactory.oneway(push);
        // Registers this instance as a subscriber on each replicator's event bus.
        mPushReplicator.getEventBus().register(this);

        PullReplication pull = new PullReplication();
        pull.source = uri;
        pull.target = mDatastore;
        mPullReplicator = ReplicatorFactory.oneway(pull);
        mPullReplicator.getEventBus().register(this);
    }

    private void stopAllReplications() {
        if (mPullReplicator != null) {
            mPullReplicator.stop();
        }
        if (mPushReplicator != null) {
            mPushReplicator.stop();
        }
    }

    private void startPullReplication() {
        if (mPullReplicator != null) {
            mPullReplicator.start();
        } else {
            throw new RuntimeException("Push replication not set up correctly");
        }
    }

    /**
     * Throws if no push replicator exists, as when building the URI failed for the first record;
     * run has no catch for it, so the exception ends that task.
     */
    private void startPushReplication() {
        if (mPushReplicator != null) {
            mPushReplicator.start();
        } else {
            throw new RuntimeException("Push replication not set up correctly");
        }
    }

    /**
     * Scheme, host and port come from the property value, or from the default when it is unset.
     * The user info is key:secret and the path is "/" plus the database name, so database audit_db
     * gives path /audit_db. The multi-argument URI constructor quotes characters that are illegal
     * in those parts.
     */
    private URI createServerURI() throws URISyntaxException {
        cloudantApiKey = CommonSingleton.getInstance().getServerSetting().getCloudantApiKey();
        cloudantApiSecret = CommonSingleton.getInstance().getServerSetting().getCloudantApiPassword();
        cloudantDBName = CommonSingleton.getInstance().getServerSetting().getCloudantAuditDatabase();
        URI server = new URI(System.getProperty(SERVER_PROPERTY, "https://" + CLOUDANT_USER_NAME + ".cloudant.example:443"));
        return new URI(server.getScheme(), cloudantApiKey + ":" + cloudantApiSecret, server.getHost(), server.getPort(), "/" + cloudantDBName, null, null);
    }

    private class SendTaskToServer implements Runnable {
        private AuditBean audit;

        public SendTaskToServer(AuditBean audit) {
            this.audit = audit;
        }

        @Override
        public void run() {
            // This is an app-private directory. The datastore is opened once, by the first record,
            // and the later records of this instance are written to the same one.
            if (mDatastore == null) {
                File path = context.getApplicationContext()
                        .getDir(DATASTORE_MANAGER_DIR, Context.MODE_PRIVATE);
                DatastoreManager manager = new DatastoreManager(path.getAbsolutePath());
                try {
                    // If opening fails, mDatastore stays null and the next record tries again.
                    mDatastore = manager.openDatastore(TASKS_DATASTORE_NAME);
                } catch (DatastoreNotCreatedException e) {
                    e.printStackTrace();
                }
            }
            // A URISyntaxException is printed and the record is still written locally, leaving the
            // previous replicators stopped or absent.
            try {
                reloadReplicationSettings();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            Map<String, Object> map;
            // Offline and online records use different map layouts, chosen by the bean's
            // isOfflineMode.
            if (audit.isOfflineMode()) {
                map = audit.getMapOfOfflineAudit(audit);
            } else {
                map = audit.getMapOfAudit(audit);
            }
            // The document is written before the push starts, so this push includes it.
            createDocument(map);
            startPushReplication();

        }
    }
}
