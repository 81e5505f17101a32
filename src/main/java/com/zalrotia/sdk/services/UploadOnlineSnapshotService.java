/*
 * Runs as a started Android service that uploads snapshot photo records kept in the local
 * database. Each start registers it on the EventBus and posts a prepare event and an upload event.
 * Both handlers run on background threads, are limited to one pass each by atomic flags, and
 * serialize on the service's monitor. The prepare pass registers unfinished records with the
 * backend (demonstration, photo object, AWS credentials), pausing a live stream around the work
 * when the snapshot behavior asks for it. The upload pass sends created files to AWS, confirms
 * completion with the backend, then deletes the record and its file.
 */
package com.zalrotia.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.log.CloudantAuditMaster;
import com.zalrotia.sdk.log.audit.ActionEnum;
import com.zalrotia.sdk.log.audit.AuditLevelEnum;
import com.zalrotia.sdk.log.audit.AuditObjectTypeEnum;
import com.zalrotia.sdk.log.audit.StatusEnum;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventPrepareOnlineSnapshotFile;
import com.zalrotia.sdk.services.Events.EventUploadOnlineSnapshotFile;
import com.zalrotia.sdk.services.exception.AwsClientNotReadyException;
import com.zalrotia.sdk.services.exception.AwsUploadException;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.SendEmail;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.Demonstration;
import restmodule.models.Photo;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.RetrofitError;

/**
 * Upload Live snapshot files service
 */

public class UploadOnlineSnapshotService extends BaseUploadService {

    /**
     * Both flags are set by compareAndSet before the monitor is taken, so a delivery that arrives
     * while a pass is running or waiting is dropped rather than queued. The finally blocks clear
     * them.
     */
    private AtomicBoolean isPrepareBusy = new AtomicBoolean(false);
    private AtomicBoolean isUploadBusy = new AtomicBoolean(false);
    /** One audit master for the service's records, so they share its datastore. */
    private CloudantAuditMaster master;

    public UploadOnlineSnapshotService() { }

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in a field initializer because the application context is only
        // available once onCreate runs.
        master = new CloudantAuditMaster(getApplicationContext());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // onStartCommand runs on every startService call, so registration is checked first to
        // avoid registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The null record is never read; the prepare handler scans all database rows instead.
        EventPrepareOnlineSnapshotFile.postStartProcessFile(null);
        EventUploadOnlineSnapshotFile.postStartProcessFile();

        // START_STICKY asks the system to recreate the service if its process is killed, which
        // runs this method again and reposts both events.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ASYNC, so the pass never runs inside the poster's post call (PhotoHelper posts from a worker
     * thread): there EventBus would hold the stream pause posted below until the pass ended.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventPrepareOnlineSnapshotFile(EventPrepareOnlineSnapshotFile event) {

        if (!isPrepareBusy.compareAndSet(false, true)) {
            return;
        }

        try {
            synchronized (this) {
                // Both values are read once at the start, so the resume posted at the end matches
                // the pause posted here. The stream is paused only when the behavior is
                // PAUSE_FOR_SNAPSHOT and a stream is live.
                boolean isNeedRestart = CommonSingleton.getInstance().getSnapshotBehavior() == CommonSingleton.SnapshotBehavior.PAUSE_FOR_SNAPSHOT;
                boolean isStreaming = CommonSingleton.getInstance().isStreaming();

                if (isNeedRestart && isStreaming) {
                    EventBus.getDefault().post(new EventToggleStream(EventToggleStream.Event.SNAPSHOT_PROCESS_START));
                }

                // #1 prepare files from DB
                List<PhotoFiles> listFiles = PhotoFiles.selectAll();
                if (!listFiles.isEmpty()) {
                    for (PhotoFiles photoFile : listFiles) {
                        // Records that are already created are skipped inside prepareFileToUpload,
                        // so rerunning this loop only retries unfinished ones.
                        prepareFileToUpload(photoFile);
                    }
                }

                // #2 start to upload
                if (isNeedRestart && isStreaming) {
                    // The pause takes effect on the main thread: the upload runs here once the stream
                    // has stopped (10 s at most), before the resume below.
                    try {
                        for (int i = 0; i < 100 && CommonSingleton.getInstance().isStreaming(); i++) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag. An interrupt only ends the wait early; the
                        // upload pass then checks the streaming state itself.
                        Thread.currentThread().interrupt();
                    }
                    // Called directly rather than posted, so it runs on this thread under the same
                    // reentrant monitor and finishes before the resume. If another upload delivery
                    // already holds isUploadBusy, this call returns without uploading.
                    onEventUploadOnlineSnapshotFile(new EventUploadOnlineSnapshotFile());
                } else if (!CommonSingleton.getInstance().isStreaming()) {
                    // Without a pause, the upload is queued only when no stream is live. While
                    // streaming under another behavior, nothing is uploaded from here.
                    EventUploadOnlineSnapshotFile.postStartProcessFile();
                }

                if (isNeedRestart && isStreaming) {
                    // Posted whatever the upload pass did, so the stream always resumes after a
                    // pause.
                    EventBus.getDefault().post(new EventToggleStream(EventToggleStream.Event.SNAPSHOT_PROCESS_STOP));
                }
            }
        } finally {
            isPrepareBusy.set(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventUploadOnlineSnapshotFile(EventUploadOnlineSnapshotFile event) {

        if (!isUploadBusy.compareAndSet(false, true)) {
            return;
        }

        try {
            synchronized (this) {
                // Uploading is skipped entirely while a stream is live and its activity is open.
                // The records stay in the database for a later pass.
                if (CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isStreamActivityOpen()) {
                    return;
                }

                List<PhotoFiles> photoFilesList = PhotoFiles.selectAll();
                if (photoFilesList.isEmpty()) {
                    return;
                }

                for (PhotoFiles photoFiles : photoFilesList) {
                    File check = new File(photoFiles.getPath());
                    // A record whose file is missing or empty is deleted with its file and
                    // reported, so it is never retried.
                    if (!check.exists()) {
                        photoFiles.deleteRecAndFile();
                        ErrorHandler.getInstance().setError(new Exception("File not exist"), "");
                        continue;
                    }
                    if (check.length() == 0) {
                        photoFiles.deleteRecAndFile();
                        ErrorHandler.getInstance().setError(new Exception("File size is 0 byte"), "");
                        continue;
                    }

                    //#1 Prepare file
                    prepareFileToUpload(photoFiles);

                    // Checked again after preparing, because preparing makes network calls during
                    // which a stream may start. The remaining records wait for a later pass.
                    if (CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isStreamActivityOpen()) {
                        break;
                    }

                    // Only records the backend accepted, whose create flag was set by
                    // prepareFileToUpload, go on; the rest are retried next time.
                    if (photoFiles.isCreate()) {

                        // #2 Upload File to AWS
                        if (!photoFiles.isAwsUploaded()) {
                            // On either AWS exception the uploaded flag stays false, so the file
                            // is sent again on a later pass. A client-not-ready failure also
                            // emails a critical report.
                            try {
                                awsUploadPhoto(photoFiles);
                                photoFiles.setAwsIsUploaded(true);
                                photoFiles.save();
                            } catch (AwsUploadException e) {
                                //TODO нужно переделать обработку ошибок
                            } catch (AwsClientNotReadyException e) {
                                e.printStackTrace();
                                SendEmail.sendTO(getApplicationContext(),
                                        SendEmail.Result.CRITICAL,
                                        "Online upload photo service, AWS service critical error,", e.getMessage(), null);
                            }
                        }

                        // #3 Close request
                        if (photoFiles.isAwsUploaded()) {
                            try {
                                // If this check throws, the record keeps its uploaded flag, so a
                                // later pass repeats only this confirmation step.
                                RestManager.getPublic().checkIfUploadCompleted(photoFiles);

                                //send audit log
                                master.sendSuccessLog(ActionEnum.CREATE, AuditLevelEnum.TENANT, AuditObjectTypeEnum.PHOTO, photoFiles.getPhotoUUID());

                                // The record and file are deleted only after confirmation and the
                                // audit log, so unconfirmed uploads stay on disk.
                                photoFiles.deleteRecAndFile();
                                EventUpdateUI.postUpdateSnapshotUploadCount();

                            } catch (RetrofitError error) {
                                // Only HTTP-kind errors are mailed. Network and other kinds leave
                                // the record in place for retry.
                                if (error.getKind() == RetrofitError.Kind.HTTP) {
                                    SendEmail.send(this,
                                            SendEmail.Result.CRITICAL,
                                            "Can't complete request", null, error);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            isUploadBusy.set(false);
        }
    }

    /**
     * Shares the service monitor with both handlers and does nothing for records already created.
     * Each request ID is generated only when it is null and is saved at once, so a retry after a
     * failed network call reuses the same IDs.
     */
    private synchronized void prepareFileToUpload(PhotoFiles photo) {

        try {
            if (!photo.isCreate()) {

                //create demo request ID
                if (photo.getDemoRequestID() == null) {
                    photo.setDemoRequestID(FileUtils.getMD5Hash());
                    photo.save();
                }

                //create new demonstration
                if (photo.getDemonstrationUUID() == null) {
                    //determine what type of snapshot is (online, not-valid demo, valid demo)
                    if (!CommonSingleton.getInstance().isValidDemonstration()) {
                        // A demonstration is requested only when the current one is not valid, and
                        // the response also becomes the current demonstration. With a valid one
                        // and no stored UUID, the check below skips the record, which stays not
                        // created.
                        Demonstration response = RestManager.getDemonstration().getNew(photo.getDemoRequestID(), photo.getTicketId(), null);
                        photo.setDemonstrationUUID(response.getDemonstrationUUID());
                        photo.save();
                        CommonSingleton.getInstance().setDemonstration(response);
                    }
                }

                if (photo.getDemonstrationUUID() != null) {

                    //create photo request ID
                    if (photo.getPhotoRequestID() == null) {
                        photo.setPhotoRequestID(FileUtils.getMD5Hash());
                        photo.save();
                    }

                    // Checksum and size are recomputed from the file on disk on every attempt and
                    // saved before the photo object request.
                    File file = new File(photo.getPath());

                    //create photo checkSum and file size
                    photo.setCheckSum(FileUtils.getSha256(photo.getPath()));
                    photo.setFileSize(file.length());
                    photo.save();

                    //create new photo...
                    Photo photoResponse = RestManager.getPhoto().createPhotoObject(photo.getPhotoRequestID(),
                            photo.getDemonstrationUUID(),
                            photo.getVideoUUID(),
                            photo.getLatLng(),
                            String.valueOf(photo.getFileSize()),
                            photo.getCheckSum(),
                            photo.getPosition(),
                            FileUtils.createThumbnailForUpload(new File(file.getPath()), CommonSingleton.getInstance().getServerSetting()),
                            photo.getPath());

                    // A null response leaves the record not created, so the next pass repeats this
                    // step with the same photo request ID.
                    if (photoResponse != null) {

                        //update file object
                        photo.setCreate(true);
                        photo.setPhotoUUID(photoResponse.getPhotoUUID());
                        photo.setAwsKey(photoResponse.getAwsKey());
                        photo.setAwsPolicy(photoResponse.getAwsPolicy());
                        photo.setAwsSignature(photoResponse.getAwsSignature());
                        photo.save();

                        //do aws if create == true
                    }
                }
            }

        } catch (RetrofitError exRetrofit) {

            //send audit log
            master.sendLog(null, ActionEnum.CANCEL, AuditLevelEnum.SYSTEM,
                    AuditObjectTypeEnum.PHOTO, photo.getPhotoUUID(), StatusEnum.ERROR, null);

            // The audit log is always sent on a RetrofitError, but the UI result and error display
            // happen only while a session is active.
            if (SessionPrefs.isSession(getApplicationContext())) {
                EventUpdateUI.postTakeSnapshotResult(false);
                Rest.processUIError(exRetrofit);
            }
        }
    }

    /**
     * Each call runs onStartCommand again, which reposts both events.
     */
    public static void startService(Context context) {
        Intent photoIntent = new Intent(context, UploadOnlineSnapshotService.class);
        context.startService(photoIntent);
    }
}
