/*
 * Runs a started Android service that moves offline photo and video records through server-side
 * preparation and then upload, driven by EventBus events and a background polling loop. The
 * prepare event computes checksums, sends a daily report, and creates tickets, demonstrations and
 * photo or video objects so a record reaches the ready state. The upload event picks one approved
 * record at a time, uploads it, confirms it with the server and removes the local copy. Static
 * busy flags keep each stage to one running thread. A handler thread posts both events again every
 * ten polling cycles.
 */
package com.zalrotia.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.util.Log;

import com.activeandroid.query.Select;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.OfflineUploadStatistic;
import com.zalrotia.sdk.db.model.UploadFileETag;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.log.CloudantAuditMaster;
import com.zalrotia.sdk.log.audit.ActionEnum;
import com.zalrotia.sdk.log.audit.AuditBean;
import com.zalrotia.sdk.log.audit.AuditLevelEnum;
import com.zalrotia.sdk.log.audit.AuditObjectTypeEnum;
import com.zalrotia.sdk.log.audit.StatusEnum;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.services.Events.EventSortFiles;
import com.zalrotia.sdk.services.Events.EventUploadOfflineFiles;
import com.zalrotia.sdk.services.exception.AwsUploadException;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.SendEmail;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import restmodule.ECantCreateThumbnail;
import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Demonstration;
import restmodule.models.Photo;
import restmodule.models.Session;
import restmodule.models.Ticket;
import restmodule.models.Video;
import restmodule.net.RestManager;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lifecycle: onCreate repairs statuses and starts the polling thread, onStartCommand registers for
 * events and kicks off both stages, and onDestroy stops the poll loop and unregisters.
 */
public class UploadOfflineFileService extends BaseUploadService {

    public static final String SERVICE_NAME = "UploadOfflineFile";
    public static final String TAG = SERVICE_NAME;
    /**
     * 5 * 60000 ms is 300000 ms, which matches the ten 30-second polling sleeps between processing
     * rounds in ServiceHandler.
     */
    public static final int POLING_TIMEOUT = 5 * 60000;
    /**
     * Pause in milliseconds taken after each upload attempt in processUploadFile before the loop
     * picks the next file.
     */
    public static final long DELAY_UPDATE = 2000; // 2 seconds

    /**
     * Guards the per-file preparation stage; being static, it is shared by every instance of this
     * service in the process.
     */
    private final static AtomicBoolean isPrepareFileBusy = new AtomicBoolean(false);
    /**
     * Guards the upload loop; a second upload event that finds it set only logs and returns
     * instead of waiting.
     */
    private final static AtomicBoolean isUploadFileBusy = new AtomicBoolean(false);
    /**
     * Guards the daily report stage so two concurrent prepare events cannot both send a report.
     */
    private final static AtomicBoolean isSendReportBusy = new AtomicBoolean(false);
    /**
     * Guards the checksum stage that runs over files still in the plain prepare status.
     */
    private final static AtomicBoolean isCheckSumFileBusy = new AtomicBoolean(false);
    private static final AtomicBoolean isUpdateServerSettingsBusy = new AtomicBoolean(false);
    /**
     * Assigned in onCreate and read by the report stage, so events must not be handled before
     * onCreate has run.
     */
    private static IServiceSetting serviceSetting;
    private ServiceHandler mServiceHandler;
    private CloudantAuditMaster master;
    /**
     * Polling cycle count, incremented by the handler thread after each 30-second sleep and reset
     * to zero when processing is triggered.
     */
    private int counter = 0;

    /**
     * Binding is not supported; the service is used only in started mode via startService.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        master = new CloudantAuditMaster(getApplicationContext());
        // Every record whose status value is above 100 is put back to the prepare-checksum status,
        // so the prepare stage checks it again on this run.
        List<UploadFiles> files = new Select().from(UploadFiles.class).execute();
        for (UploadFiles file : files) {
            if (file.getStatus() > 100) {
                file.setStatus(UploadFiles.STATUS_PREPARE_CHECKSUM);
                file.save();
                Log.d("UploadFileService", "File path:" + file.getFilePath());
                Log.d("UploadFileService", "File type:" + file.getTypeAsString());
                Log.d("UploadFileService", "File status:" + file.getStatus());
                Log.d("UploadFileService", "File demonstration:" + file.getDemonstrationUUID());
            }
        }
        // Backed by a file-based SharedPreferences store; it holds the time of the next daily
        // report.
        serviceSetting = StoreBox.create(getApplicationContext(), IServiceSetting.class);
        /*
         * Get the HandlerThread's Looper and use it for our Handler
         */
        HandlerThread thread = new HandlerThread(SERVICE_NAME,
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called, or no looper would exist for the
        // handler.
        thread.start();

        Looper mServiceLooper = thread.getLooper();
        /*
         * Send a single message that starts the polling loop on the handler thread
         */
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // One message is enough: handleMessage never returns while the loop runs, so this message
        // keeps the handler thread busy for the whole life of the service.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = 0;
        mServiceHandler.sendMessage(msg);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // EventBus rejects a second registration of the same subscriber, and onStartCommand runs
        // on every startService call, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Both stages start right away instead of waiting for the first polling round, which would
        // come only after ten sleeps of 30 seconds.
        EventPrepareOfflineFiles.postStartProcessFile();
        EventUploadOfflineFiles.postStartProcessFile();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and repairs the statuses.
        return START_STICKY;
    }

    /**
     * Stopping the handler only clears its flag; the poll loop exits after its current 30-second
     * sleep, and it then calls stopSelf itself.
     */
    @Override
    public void onDestroy() {
        // stop handler poling
        mServiceHandler.stop();
        Log.d(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Files waiting for checksum preparation, videos and photos grouped by the numeric type column
     * in ascending order.
     */
    private List<UploadFiles> getPrepareFiles() {
        return new Select()
                .from(UploadFiles.class)
                .where("status=?", UploadFiles.STATUS_PREPARE_CHECKSUM)
                .orderBy("type asc")
                .execute();
    }

    /**
     * Selects by priority alone, whatever the status, so records in any stage can be returned.
     */
    private List<UploadFiles> getHighestPriorityFiles() {
        return new Select()
                .from(UploadFiles.class)
                .where("upload_priority=?", UploadFiles.PRIORITY_UPLOAD_OVER_WI_FI)
                .orderBy("type asc")
                .execute();
    }

    /**
     * Runs on an EventBus background thread. Three stages follow, each guarded by its own flag; a
     * stage that is busy is skipped rather than awaited, so a single event can run some stages and
     * not others.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventPrepareOfflineFiles(EventPrepareOfflineFiles event) {
        // compareAndSet both tests and takes the flag in one step, so only one thread enters;
        // finally always releases it, even if a checksum call throws.
        if (isCheckSumFileBusy.compareAndSet(false, true)) {
            try {
                List<UploadFiles> fileList = new Select()
                        .from(UploadFiles.class)
                        .where("status=? ORDER BY upload_priority, sync_timestamp", UploadFiles.STATUS_PREPARE)
                        .execute();
                for (UploadFiles file : fileList) {
                    file.prepareFileCalcChecksum();
                }
            } finally {
                isCheckSumFileBusy.set(false);
            }
        }
        if (isSendReportBusy.compareAndSet(false, true)) {
            // Check datetime before sendReport
            try {
                DateTime currentDateTime = new DateTime(DateTimeZone.UTC);
                long sendReportTime = serviceSetting.getSendReportTime();
                // The stored time is compared with the current UTC time in milliseconds; the
                // report is sent only once that time has passed.
                if (currentDateTime.getMillis() > sendReportTime) {
                    SendEmail.sendReport(getApplicationContext());

                    // next report: tomorrow at 11:00 UTC
                    DateTime dateTime = new DateTime(DateTimeZone.UTC);
                    // Only the day, hour and minute are changed, so the seconds and milliseconds
                    // of now are kept: a report sent at 14:23:45.120 UTC on one day schedules the
                    // next for 11:00:45.120 UTC on the following day.
                    dateTime = dateTime.plusDays(1);
                    dateTime = dateTime.withMinuteOfHour(0);
                    dateTime = dateTime.withHourOfDay(11);
                    serviceSetting.setSendReportTime(dateTime.getMillis());
                    // The statistics are cleared only after a report was sent and the next time
                    // stored, so each report covers one period.
                    OfflineUploadStatistic.clear();
                }
            } finally {
                isSendReportBusy.set(false);
            }
        }
        // The main preparation stage: each record in the prepare-checksum status is checked on
        // disk, its checksum refreshed, and the server objects it needs are created.
        if (isPrepareFileBusy.compareAndSet(false, true)) {
            try {
                Log.d(TAG, "Start prepare file event");
                EventUpdateUI.postUploadFileProgress();
                // Order comes from getPrepareFiles, so records are taken grouped by type.
                List<UploadFiles> listFiles = getPrepareFiles();
                for (UploadFiles uploadFile :
                        listFiles) {
                    // The session is required here because preparation calls the server as the
                    // file's user; a record that is not approved is skipped, but the upload stage
                    // is still triggered so records already prepared can go.
                    if (!validateUploadApprove(getApplicationContext(), true, uploadFile)) {
                        EventUploadOfflineFiles.postStartProcessFile();
                        continue;
                    }
                    try {
                        File file = new File(uploadFile.getFilePath());
                        // A missing file is parked with the not-found status and is not selected
                        // again, because later queries look only for other statuses.
                        if (!file.exists()) {
                            uploadFile.setStatus(UploadFiles.STATUS_FILE_NOT_FOUND);
                            uploadFile.save();
                            SendEmail.send(this, SendEmail.Result.CRITICAL, "Skip file upload, file not exits on sd", uploadFile, null);
                            continue;
                        }
                        // A size change with a non-zero length is accepted as a replaced file; the
                        // new size is stored by the next save of this record.
                        if (file.length() != uploadFile.getFileSize()) {
                            if (file.length() == 0) {
                                uploadFile.setStatus(UploadFiles.STATUS_FILE_NOT_FOUND);
                                uploadFile.save();
                                SendEmail.send(this, SendEmail.Result.CRITICAL, "Skip file upload, file size is 0 ", uploadFile, null);
                                continue;
                            }
                            // Example: a record saved at 2048 bytes whose file now has 4096 bytes
                            // is kept and takes the new size, while 0 bytes marks it as not found.
                            uploadFile.setFileSize(file.length());
                        }
                        // recalculate checksum if new file was installed
                        String checkSum = uploadFile.calcChecksum();
                        // The record is saved only when the new checksum differs, ignoring letter
                        // case; a null result leaves the stored checksum as it is.
                        if (checkSum != null && !checkSum.equalsIgnoreCase(uploadFile.getChecksum())) {
                            uploadFile.setChecksum(checkSum);
                            uploadFile.save();
                        }
                        // May throw the three checked exceptions handled below; each one ends
                        // preparation of this record and, for all three, of the rest of the list
                        // in this pass.
                        processPrepareFile(uploadFile);
                    } catch (EUserFromOtherTenant e) {
                        Log.d("Uploader", " user:" + uploadFile.getUser().getEmail());
                        break;
                    } catch (ENoAuthSession e) {
                        SendEmail.send(this, SendEmail.Result.CRITICAL, "No User auth, user is logout or session lost", uploadFile, e);
                        break;
                    } catch (ECantCreateThumbnail tThumbnail) {
                        uploadFile.setStatus(UploadFiles.STATUS_FILE_NOT_FOUND);
                        uploadFile.save();
                        SendEmail.send(this, SendEmail.Result.CRITICAL, "Skip file upload, file not exits on sd", uploadFile, null);
                        break;
                    }
                    // A file prepared now joins the upload queue: a running multipart upload stops after
                    // its current part, so the queue is ordered again.
                    EventSortFiles.postStartProcessFile();
                    EventUploadOfflineFiles.postStartProcessFile();
                }
            } catch (Exception ex) {
                // The exception is reported and then rethrown, so EventBus still sees it; the
                // finally block releases the flag first.
                SendEmail.send(this, SendEmail.Result.CRITICAL, "Unhandled exception, application crashed ", null, ex);
                throw ex;
            } finally {
                Log.d(TAG, "Stop prepare file event");
                isPrepareFileBusy.set(false);
            }
        } else {
            Log.d(TAG, "Prepare service is busy, update state");
        }
    }

    /**
     * verifies user of a file  with the current session state
     *
     * @param uploadFile - the file to be verified
     * @return boolean that indicates whether the file has a valid user
     */
    private boolean checkCurrentUserFile(UploadFiles uploadFile) {
        // A record with no user always passes. A record with a user passes only when a session
        // exists and checkFileLogin accepts the user against it.
        if (uploadFile.getUser() != null) {
            Users user = uploadFile.getUser();
            Session session = SessionPrefs.getSession(getApplicationContext());
            if (session != null) {
                if (!Users.checkFileLogin(user, session)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Chain of server steps for one record: a ticket for a local claim, then a demonstration, then
     * the photo or video object. Any step that fails returns early, leaving the record's status
     * unchanged so a later pass retries it.
     */
    private void processPrepareFile(UploadFiles uploadFile) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {

        // A record owned by another login is left untouched and the caller goes on to the next
        // one.
        if (!checkCurrentUserFile(uploadFile)) {
            return;
        }

        Claims claim = uploadFile.getClaims();
        // A file without a claim gets no ticket; it is skipped so the files after it are prepared.
        if (claim == null) {
            return;
        }

        // A local claim has no server ticket yet, so one must be created before any demonstration
        // can refer to its ticket ID.
        if (claim.isLocal()) {
            try {
                // The request ID is created once and saved before the call, so a retry after a
                // failure sends the same ID again.
                if (claim.getRequestID() == null) {
                    claim.setRequestID(FileUtils.getMD5Hash());
                    claim.save();
                }
                // Ticket creation uses the claim's stored fields; latitude and longitude are sent
                // as strings.
                Ticket jsonTicket = RestManager.getTicket().newTicketBackground(uploadFile.getUser(), claim.getRequestID(), claim.getClaimNumber(),
                        String.valueOf(claim.getLongitude()), String.valueOf(claim.getLatitude()), claim.getFirstName(), claim.getLastName(),
                        claim.getAddress(), claim.getCity(), claim.getState(), claim.getZip(), claim.getPrivacyNumber());
                // The claim object is replaced by the model built from the response, and the
                // record is pointed at the new ticket ID so later steps use it.
                claim = jsonTicket.toLocalModel(getApplicationContext(), claim.getTicketId());
                claim.save();
                uploadFile.setClaimId(claim.getTicketId());
                uploadFile.save();
                master.sendSuccessLog(ActionEnum.CREATE, AuditLevelEnum.TENANT,
                        AuditObjectTypeEnum.TICKET, String.valueOf(claim.getTicketId()));

            } catch (RetrofitError ex) {
                // Only HTTP errors are reported; network and other errors return silently and the
                // record is retried on a later pass.
                if (ex.getKind() == RetrofitError.Kind.HTTP) {
                    // A 400 response moves the record to the ticket sync error status, which the
                    // prepare and upload queries do not select, so it is not retried
                    // automatically.
                    if (ex.getResponse().getStatus() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        uploadFile.setStatus(UploadFiles.STATUS_FILE_TICKET_SYNC_ERROR);
                        uploadFile.save();
                        SendEmail.send(this, SendEmail.Result.CRITICAL, "Ticket creation failure", uploadFile, ex);
                    } else {
                        SendEmail.send(this, SendEmail.Result.FAILURE, "Ticket creation failure", uploadFile, ex);
                    }
                }
                // Returning here leaves the rest of the chain for a later pass, after the ticket
                // exists.
                return;
            }
        }

        // если claim удаленный
        if (!claim.isLocal()) {
            //создаем demo если оно зависит от нового создаваемого demo
            try {
                // When the record already points at a demonstration, only a local one needs a
                // server call; a server demonstration just has its ID, UUID and code copied onto
                // the record.
                if (uploadFile.getDemonstration() != null) {
                    //если связанное demo новое, то создаем его на сервере
                    //так как будет известен id демо, то нет необходимости тратить время
                    //и подставим id
                    if (uploadFile.getDemonstration().isLocal()) {
                        // As with the ticket, the demonstration request ID is kept across retries
                        // so repeated calls carry the same ID.
                        if (uploadFile.getDemoRequestID() == null) {
                            uploadFile.setDemoRequestID(FileUtils.getMD5Hash());
                            uploadFile.save();
                        }
                        Demonstration jsonDemonstration = RestManager.getDemonstration().getNewBackground(uploadFile.getUser(), uploadFile.getDemoRequestID(), claim.getTicketId());
                        Demonstrations demonstration = Demonstrations.syncLocalDemonstration(uploadFile.getDemonstration(), jsonDemonstration);
                        master.sendLog(null, ActionEnum.CREATE, AuditLevelEnum.TENANT, AuditObjectTypeEnum.DEMO, Integer.toString(demonstration.getDemonstrationId()), StatusEnum.SUCCESS, null);
                    }
                    // These three fields are read from the demonstration after a possible sync, so
                    // they hold the server values.
                    uploadFile.setDemonstrationId(uploadFile.getDemonstration().getDemonstrationId());
                    uploadFile.setDemonstrationUUID(uploadFile.getDemonstration().getDemonstrationUUID());
                    uploadFile.setDemonstrationCode(uploadFile.getDemonstration().getCode());
                    uploadFile.save();
                } else {
                    createDemonstration(uploadFile, claim);
                }
            } catch (RetrofitError error) {
                SendEmail.send(this, SendEmail.Result.FAILURE, "Demonstration creation failure", uploadFile, error);
                return;
            }
            // A zero demonstration ID means no demonstration is known yet, so no photo or video
            // object is requested.
            if (uploadFile.getDemonstrationId() != 0) {
                prepareVideoFile(uploadFile);
                preparePhotoFile(uploadFile);
            }
        }
    }

    /**
     * Acts only on video records, and the ready check makes a second call harmless. After the
     * video object exists, linked photos get the video's demonstration fields and are prepared in
     * the same pass.
     */
    private void prepareVideoFile(UploadFiles uploadFile) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {
        if (uploadFile.getStatus() == UploadFiles.STATUS_READY) {
            return;
        }
        if (uploadFile.getType() == UploadFiles.TYPE_VIDEO) {
            // The request ID is saved before the server call so a retried creation reuses it.
            if (uploadFile.getVideoRequestID() == null) {
                uploadFile.setVideoRequestID(FileUtils.getMD5Hash());
                uploadFile.save();
            }
            try {
                // The response supplies the video UUID and the storage key, policy and signature
                // that the upload step uses; the record becomes ready in one save.
                Video awsVideo = RestManager.getVideo().createVideoObjectBackground(uploadFile);
                uploadFile.setVideoUUID(awsVideo.getVideoUUID());
                uploadFile.setStatus(UploadFiles.STATUS_READY);
                uploadFile.setAwsKey(awsVideo.getAwsKey());
                uploadFile.setAwsPolicy(awsVideo.getAwsPolicy());
                uploadFile.setAwsSignature(awsVideo.getAwsSignature());
                uploadFile.save();
                // Linked photos are prepared only after the video is ready, because
                // preparePhotoFile holds back photos whose linked video is still in preparation.
                List<UploadFiles> linkPhotos = uploadFile.getLinkPhotos();
                if (!linkPhotos.isEmpty()) {
                    for (UploadFiles linkPhoto : linkPhotos) {
                        linkPhoto.setDemonstrationId(uploadFile.getDemonstration().getDemonstrationId());
                        linkPhoto.setDemonstrationUUID(uploadFile.getDemonstration().getDemonstrationUUID());
                        linkPhoto.setDemonstrationCode(uploadFile.getDemonstration().getCode());
                        linkPhoto.save();
                        preparePhotoFile(linkPhoto);
                    }
                }
            } catch (RetrofitError ex) {
                processError(ex, uploadFile);
            }
        }
    }

    /**
     * Acts only on photo records; already-ready records return at once, so calling it for every
     * record and for linked photos is harmless.
     */
    private void preparePhotoFile(UploadFiles uploadFile) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {
        if (uploadFile.getStatus() == UploadFiles.STATUS_READY) {
            return;
        }
        if (uploadFile.getType() == UploadFiles.TYPE_PHOTO) {
            if (uploadFile.getPhotoRequestID() == null) {
                uploadFile.setPhotoRequestID(FileUtils.getMD5Hash());
                uploadFile.save();
            }
            try {
                // A photo whose linked video is still being prepared is left unchanged;
                // prepareVideoFile prepares it later once the video is ready.
                if (uploadFile.validateLinkVideo() != UploadFiles.LinkVideoValidateStatus.VIDEO_LINK_IN_PREPARE_MODE) {
                    Photo awsPhoto = RestManager.getPhoto().createPhotoObjectBackground(uploadFile);
                    uploadFile.setPhotoUUID(awsPhoto.getPhotoUUID());
                    uploadFile.setStatus(UploadFiles.STATUS_READY);
                    uploadFile.setAwsKey(awsPhoto.getAwsKey());
                    uploadFile.setAwsPolicy(awsPhoto.getAwsPolicy());
                    uploadFile.setAwsSignature(awsPhoto.getAwsSignature());
                    uploadFile.save();
                }
            } catch (RetrofitError ex) {
                processError(ex, uploadFile);
            }
        }
    }

    /**
     * Fallback when the record has no demonstration: it reuses the claim's first demonstration if
     * that belongs to the same ticket, otherwise it creates one on the server.
     */
    @Deprecated
    private void createDemonstration(UploadFiles uploadFile, Claims claim) throws ENoAuthSession, RetrofitError, EUserFromOtherTenant {
        // Only the first demonstration is checked, and it is reused only when its ticket ID equals
        // the claim's ticket ID.
        if (!claim.getDemonstrations().isEmpty()) {
            Demonstrations demonstration = claim.getDemonstrations().get(0);
            if (claim.getTicketId() == demonstration.getTicketId()) {
                uploadFile.setDemonstrationId(claim.getDemonstrations().get(0).getDemonstrationId());
                uploadFile.setDemonstrationUUID(claim.getDemonstrations().get(0).getDemonstrationUUID());
                uploadFile.setDemonstrationCode(claim.getDemonstrations().get(0).getCode());
                uploadFile.save();
                return;
            }
        }
        // The request ID is stored before the call so a retry after a failure sends the same ID.
        if (uploadFile.getDemoRequestID() == null) {
            uploadFile.setDemoRequestID(FileUtils.getMD5Hash());
            uploadFile.save();
        }
        Demonstration jsonDemonstration = RestManager.getDemonstration().getNewBackground(uploadFile.getUser(), uploadFile.getDemoRequestID(), claim.getTicketId());
        // The returned demonstration is merged into any existing local row, then linked to the
        // claim and saved before the record copies its ID, UUID and code.
        Demonstrations demonstration = Demonstrations.updateIfExists(jsonDemonstration, true);
        demonstration.setClaims(claim);
        demonstration.save();
        uploadFile.setDemonstrationId(demonstration.getDemonstrationId());
        uploadFile.setDemonstrationUUID(demonstration.getDemonstrationUUID());
        uploadFile.setDemonstrationCode(demonstration.getCode());
        uploadFile.save();
        master.sendLog(null, ActionEnum.CREATE, AuditLevelEnum.TENANT, AuditObjectTypeEnum.DEMO, Integer.toString(demonstration.getDemonstrationId()), StatusEnum.SUCCESS, null);
    }

    /**
     * Returns the first non-empty group in this order: uploading, ready, waiting for delete,
     * network error, then unknown error, each sorted by upload priority and then sync timestamp.
     * An interrupted upload therefore resumes before new ready files start.
     */
    private List<UploadFiles> getUploadFilesFile() {
        List<UploadFiles> uploadFiles = new Select().from(UploadFiles.class).
                where("status=? ORDER BY upload_priority, sync_timestamp", UploadFiles.STATUS_UPLOADING).execute();
        if (uploadFiles.isEmpty()) {
            uploadFiles = new Select().from(UploadFiles.class).
                    where("status=? ORDER BY upload_priority, sync_timestamp", UploadFiles.STATUS_READY).execute();
            if (uploadFiles.isEmpty()) {
                uploadFiles = new Select().from(UploadFiles.class).
                        where("status=? ORDER BY upload_priority, sync_timestamp", UploadFiles.STATUS_WAIT_FOR_DELETE).execute();
                if (uploadFiles.isEmpty()) {
                    uploadFiles = new Select().from(UploadFiles.class).
                            where("status=? ORDER BY upload_priority, sync_timestamp", UploadFiles.STATUS_FILE_NETWORK_ERROR).execute();
                    if (uploadFiles.isEmpty()) {
                        uploadFiles = new Select().from(UploadFiles.class).
                                where("status=? ORDER BY upload_priority, sync_timestamp", UploadFiles.STATUS_FILE_UNKNOWN_ERROR).execute();
                    }
                }
            }
        }
        return uploadFiles;
    }

    /**
     * Only the group returned by getUploadFilesFile is searched; if no record in it is approved,
     * the result is null even when a later group holds an approvable record. The session is not
     * required for upload.
     */
    private UploadFiles chooseFileToUpload() {
        UploadFiles file = null;
        List<UploadFiles> uploadFiles = getUploadFilesFile();
        for (UploadFiles candidate :
                uploadFiles) {
            // The first approved record wins, so the priority and timestamp order of the query
            // decides what uploads next.
            if (validateUploadApprove(getApplicationContext(), false, candidate)) {
                file = candidate;
                break;
            }
        }
        return file;
    }

    /**
     * Runs on an EventBus background thread and uploads records one by one until none is approved
     * or the pick repeats a record that already failed in this pass.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventUploadOfflineFiles(EventUploadOfflineFiles event) {
        if (isUploadFileBusy.compareAndSet(false, true)) {
            // processUploadFile is synchronized on the same service instance, and Java monitors
            // are re-entrant, so the nested lock does not block.
            synchronized (this) {
                try {
                    Log.d(TAG, "Start upload file event");
                    // Runs until no approved file is left; chooseFileToUpload is queried again for
                    // the loop test.
                    // A file that failed in this pass (170) is not picked again until the next event, or
                    // the loop would retry it at once without end.
                    Set<Long> failed = new HashSet<>();
                    do {
                        // The set holds IDs only for this event, so a record that failed is tried
                        // again on the next upload event.
                        UploadFiles nextFile = chooseFileToUpload();
                        if (nextFile == null || failed.contains(nextFile.getId())) {
                            break;
                        }
                        processUploadFile(nextFile);
                        // Only the unknown-error outcome is recorded here; other outcomes leave
                        // the record free to be picked again in this loop.
                        if (nextFile.getStatus() == UploadFiles.STATUS_FILE_UNKNOWN_ERROR) {
                            failed.add(nextFile.getId());
                        }
                    } while (chooseFileToUpload() != null);
                } catch (Exception ex) {
                    SendEmail.send(this, SendEmail.Result.CRITICAL, "Unhandled exception, application crashed ", null, ex);
                    ex.printStackTrace();
                    throw ex;
                } finally {
                    Log.d(TAG, "Stop upload file event");
                    isUploadFileBusy.set(false);
                }
            }
        } else {
            Log.d(TAG, "Upload service is busy, update state");
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventSortFiles(EventSortFiles event) {
        // Only raises the shared flag returned by isUpdateQueryNeeded(); the work itself happens
        // where that flag is read.
        isUpdateQueryNeeded.set(true);
    }

    /**
     * Uploads one record and, when the server confirms completion, deletes it locally. Statuses on
     * the way: uploading, then removed or waiting for delete on success, unknown error or prepare
     * on failure.
     */
    private synchronized void processUploadFile(UploadFiles file) {

        // The progress notification is shown only while the counter reports a non-zero total.
        int filesTotal = getFileCounter();
        if (filesTotal != 0) {
            NotificationByCmd.notifyProgressUpload(getApplicationContext(), filesTotal, 100, 0);
        }

        EventUpdateUI.postUploadFileProgress();
        // Saving the uploading status first means the record is found again by the first query of
        // getUploadFilesFile if the upload is interrupted.
        file.setStatus(UploadFiles.STATUS_UPLOADING);
        file.save();
        // A record that fails the storage validation is sent back with offset zero to the checksum
        // stage, and the prepare event is posted to redo it.
        if (file.isAwsValidation()) {
            try {
                uploadFileAWS(file);
                // check only if full file upload (success or synch only the final part of file)
                boolean confirmed = false;
                // The server check runs only when the storage upload flag is set, so a partial
                // upload neither checks nor removes anything and the record stays in the uploading
                // status.
                if (file.isAwsIsUpload()) {
                    try {
                        RestManager.getPublic().checkIfUploadCompleted(file);
                        confirmed = true;
                    } catch (RetrofitError error) {
                        SendEmail.send(getApplicationContext(), SendEmail.Result.CRITICAL, "Can,t check upload completed.", file, error);
                        // The file is kept and parked at 170 for a later pass; after an HTTP error
                        // the reset below sends it back to -3 instead.
                        file.setStatus(UploadFiles.STATUS_FILE_UNKNOWN_ERROR);
                        file.save();
                        // After an HTTP error the uploaded object is deleted from storage and the
                        // record is reset to offset zero, no upload ID, no upload flag, cleared
                        // part ETags and the prepare status, so it is uploaded again from the
                        // start.
                        if (error.getKind() == RetrofitError.Kind.HTTP) {
                            Log.d(TAG,"checkIfUploadCompleted - ERROR - " + error.getBody());
                            try {
                                deleteFileAWS(file);
                                file.setOffset(0);
                                file.setAwsUploadId(null);
                                file.setAwsIsUpload(false);
                                file.setStatus(UploadFiles.STATUS_PREPARE);
                                UploadFileETag.clearPartETags(file);
                                file.save();
                            } catch (AwsUploadException awse) {
                                SendEmail.send(getApplicationContext(), SendEmail.Result.CRITICAL, "AWS Uploading Failed! Can't delete file, for reload", file, awse);
                            }

                        }
                    }
                }
                // Only an upload the server confirmed removes the local file.
                if (confirmed) {
                    removeFile(file);
                    notifyCloudantAudit(file);
                }
                // When the counter reaches zero the finish notification replaces the progress one.
                int fileCount = getFileCounter();
                if (fileCount == 0) {
                    NotificationByCmd.notifyFinishUpload(getApplicationContext());
                }
                EventUpdateUI.postUploadFileProgress();
                // The pause applies after each handled record, including failed ones, before the
                // caller picks again.
                Thread.sleep(DELAY_UPDATE);

            } catch (AwsUploadException auex) {
                // The record keeps the uploading status set above, so the next pick by
                // getUploadFilesFile takes it first.
                Log.e(TAG, "AWS uploading exception!!!!: " + auex.getMessage());
                SendEmail.send(getApplicationContext(), SendEmail.Result.CRITICAL, "AWS Uploading Failed!", file, auex);
            } catch (Exception ex) {
                // The unknown-error status makes the upload loop skip this record for the rest of
                // the current pass.
                file.setStatus(UploadFiles.STATUS_FILE_UNKNOWN_ERROR);
                file.save();
                String error = file.getTypeAsString() + "AWS upload failure, file unknown error, Ticket ID:" + file.getClaims().getTicketId() + ", Demo ID:" + file.getDemonstrationId();
                SendEmail.send(getApplicationContext(), SendEmail.Result.CRITICAL, error, file, ex);
            }
        } else {
            // The upload offset is reset so the next upload starts from the first byte.
            file.setOffset(0);
            file.setStatus(UploadFiles.STATUS_PREPARE_CHECKSUM);
            file.save();
            EventPrepareOfflineFiles.postStartProcessFile();
        }

    }

    /**
     * @param rError
     * @return -2 - exit (resume in next iteration)
     * <p/>
     * 0 - retry, continue in loop
     */
    private int processError(RetrofitError rError, UploadFiles uploadFile) {
        // Sorts a failed photo or video object creation by kind. 401 and other HTTP codes are only
        // reported, a network failure is silent, and each of these returns 0. Conversion or
        // unexpected errors return -2.
        int result;
        String error;
        switch (rError.getKind()) {
            case HTTP: //has response from the target server
                Response response = rError.getResponse();
                // An unauthorized response leaves the record as it is, so the next prepare pass
                // asks again.
                if (response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    error = uploadFile.getTypeAsString() + " object upload failure, user unauthorized, Ticket ID:" + uploadFile.getClaims().getTicketId()
                            + ", Demo ID:" + uploadFile.getDemonstrationId();
                    Log.e(TAG, error);
                    SendEmail.send(this, SendEmail.Result.FAILURE, error, uploadFile, rError);
                    result = 0;
                } else if (response.getStatus() == HttpURLConnection.HTTP_NOT_FOUND
                        || response.getStatus() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // For 404 or 400 the demonstration is treated as invalid on the server.
                    error = uploadFile.getTypeAsString() + " object upload failure, reset demonstration, response HTTP_BAD_REQUEST, Ticket ID:" + uploadFile.getClaims().getTicketId()
                            + ", Demo ID:" + uploadFile.getDemonstrationId();
                    // The claim's first demonstration is deleted and the record's demonstration
                    // fields are emptied and set to zero, with status prepare-checksum. The next
                    // pass then creates a fresh demonstration through createDemonstration.
                    if (uploadFile.getClaims().getDemonstrations() != null) {
                        if (uploadFile.getClaims().getDemonstrations().size() > 0) {
                            uploadFile.getClaims().getDemonstrations().get(0).delete();
                        }
                        uploadFile.setDemonstrationCode("");
                        uploadFile.setDemonstrationUUID("");
                        uploadFile.setDemonstrationId(0);
                        uploadFile.setStatus(UploadFiles.STATUS_PREPARE_CHECKSUM);
                        uploadFile.save();
                    }
                    Log.e(TAG, error);
                    SendEmail.send(this, SendEmail.Result.FAILURE, error, uploadFile, rError);
                    result = 0;
                } else {
                    error = uploadFile.getTypeAsString() + " object upload failure, unhandled HTTP error, HTTP status:" + response.getStatus() + ", Ticket ID:" + uploadFile.getClaims().getTicketId()
                            + ", Demo ID:" + uploadFile.getDemonstrationId();
                    SendEmail.send(this, SendEmail.Result.CRITICAL, error, uploadFile, rError);
                    result = 0;
                }
                break;
            // A network failure changes nothing and sends no report; the record stays in its
            // current status for the next pass.
            case NETWORK: //no response from target server (ie, timeout)
                result = 0;
                break;
            case CONVERSION: //error deserializing response body
            case UNEXPECTED: //other
            default:
                error = uploadFile.getTypeAsString() + " object upload failure, CONVERSION or UNEXPECTED error, Ticket ID:" + uploadFile.getClaims().getTicketId()
                        + ", Demo ID:" + uploadFile.getDemonstrationId();
                Log.e(TAG, error);
                SendEmail.send(this, SendEmail.Result.CRITICAL, error, uploadFile, rError);
                // -2 is the only non-zero result, given to conversion and unexpected errors and to
                // any other kind.
                result = -2;
                break;
        }
        return result;
    }


    // TODO: Need improve
    private boolean validateUploadApprove(Context context, boolean isSession, UploadFiles uploadFiles) {
        // Returns true only if app settings exist, the session passes when one is required, and
        // either sync override approves this record or the active network is acceptable.
        boolean result = false;
        //CHECK Global Params
        if (CommonSingleton.getInstance().getAppSetting() == null) {
            // Without app settings nothing is approved, whatever the network.
            return false;
        }
        //CHECK Session
        if (isSession) {
            if (!SessionPrefs.isSession(context)) {
                return false;
            }
        }
        //CHECK WifiSync Off: any connection is allowed
        boolean anyNetworkAllowed = !CommonSingleton.getInstance().getAppSetting().isWifiSync();
        // Any runtime exception in the override checks, such as a parse failure in
        // isFileReadyForOverrideSync, denies the record instead of reaching the network check.
        try {
            //CHECK SyncOverride
            if (CommonSingleton.getInstance().getServerSetting() != null
                    && CommonSingleton.getInstance().getServerSetting().isSyncOverrideEnabled()) {
                //Take all very high proirity files, and check it's to valid
                if (uploadFiles.getUploadPriority() == UploadFiles.PRIORITY_UPLOAD_OVER_WI_FI) {
                    // With override on, a record at the over-Wi-Fi priority is approved without
                    // looking at the network at all.
                    return true;
                }
                // Otherwise the record is approved early only when its daily-time or duration rule
                // says it is due.
                if ((isFileReadyForOverrideSync(uploadFiles))) {
                    //Override is ok and we can override it
                    return true;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        //Check WiFi On
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network the result stays false even when any network is allowed.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null)  {
            // Example: on a mobile network with Wi-Fi sync on, the result is false; with Wi-Fi
            // sync off, the same network gives true.
            result = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) || anyNetworkAllowed;
        }
        return result;
    }


    /**
     * Older check that looks at the whole queue instead of one record: with override on, any
     * top-priority record or any due record in the prepare or upload queues approves.
     */
    @Deprecated
    private boolean validateUploadApprove(Context context, boolean isSession) {
        boolean result;
        //CHECK Global Params
        if (CommonSingleton.getInstance().getAppSetting() == null) {
            return false;
        }
        //CHECK Session
        if (isSession) {
            if (!SessionPrefs.isSession(context)) {
                return false;
            }
        }
        //CHECK WifiSync
        result = !CommonSingleton.getInstance().getAppSetting().isWifiSync();

        //CHECK SyncOverride
        try {
            // The three queues are searched in order: top priority, prepare-checksum records, then
            // the current upload group.
            if (CommonSingleton.getInstance().getServerSetting() != null
                    && CommonSingleton.getInstance().getServerSetting().isSyncOverrideEnabled()) {
                //Find a file (ready to upload) that has (Very high) priority
                List<UploadFiles> veryHighPriorityFilesList = getHighestPriorityFiles();
                // The priority test repeats the query's own condition, so any row returned
                // approves.
                for (UploadFiles file : veryHighPriorityFilesList) {
                    if (file.getUploadPriority() == UploadFiles.PRIORITY_UPLOAD_OVER_WI_FI) {
                        return true;
                    }
                }
                List<UploadFiles> prepareFiles = getPrepareFiles();
                for (UploadFiles prepareFile : prepareFiles) {
                    //Check if override date/duration is reached
                    if (isFileReadyForOverrideSync(prepareFile)) {
                        return true;
                    }
                }
                List<UploadFiles> readyToUpDemoFiles = getUploadFilesFile();
                for (UploadFiles demoFile : readyToUpDemoFiles) {
                    //Check if override date/duration is reached
                    if (isFileReadyForOverrideSync(demoFile)) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        // Starting from the Wi-Fi sync setting, an active Wi-Fi network forces true, and no active
        // network forces false.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //Check WiFi On
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null)  {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = true;
            }
        } else {
            // No active network overrides the setting-based value, so nothing is approved offline.
            result = false;
        }
        return result;
    }



    /**
     * Returns true when the override is on and either the daily time has not yet been reached
     * today or the file is older than the allowed duration; otherwise false.
     */
    private boolean isFileReadyForOverrideSync(UploadFiles uploadFile) {
        // true is what both early returns give; the final return gives false.
        boolean result = true;
        if (CommonSingleton.getInstance().getServerSetting().isSyncOverrideEnabled()) {

            // The daily rule is tested first; if it approves, the duration rule is not evaluated.
            if (CommonSingleton.getInstance().getServerSetting().isSyncOverrideDailyTimeEnabled()) {
                // The configured daily time string is turned into a Date by DateUtilities, and it
                // is compared with the current date and time.
                Date expirationSyncDate = DateUtilities.stringTimeToDate(CommonSingleton.getInstance().getServerSetting().getSyncOverrideDailyTime());

                if (DateUtilities.getCurrentDateAsDate().before(expirationSyncDate)) {
                    return result;
                }
            }

            // The duration setting is a string of seconds and parseInt throws on a non-number,
            // which the callers catch and treat as not approved.
            if (CommonSingleton.getInstance().getServerSetting().isSyncOverrideDurationEnabled()) {
                Integer uploadPeriod = Integer.parseInt(CommonSingleton.getInstance().getServerSetting().getSyncOverrideDuration());
                Date fileCreationDate = DateUtilities.stringDateToDate(uploadFile.getCreateFileDate());
                // Example: a duration of 3600 and a file created at 10:00 give an expiry at 11:00;
                // at 11:05 the expiry is before now and the record is due.
                Date fileExpirationDate = new Date(fileCreationDate.getTime() + uploadPeriod * 1000);
                if (fileExpirationDate.before(DateUtilities.getCurrentDateAsDate())) {
                    return result;
                }
            }
        }
        // Reached when override is off or neither rule made the record due.
        return false;
    }


    /**
     * A record with linked photos is not deleted; it is marked to wait for delete, so it stays
     * until its photos no longer link to it.
     */
    private void removeFile(UploadFiles uploadFiles) {

        // The linked photos list is read first because it decides between deleting the record and
        // keeping it.
        List<UploadFiles> uploadPhotoFiles = uploadFiles.getLinkPhotos();

        if (uploadPhotoFiles.isEmpty()) {
            // The stored part ETags of the record are cleared before its row is deleted.
            UploadFileETag.clearPartETags(uploadFiles);
            uploadFiles.delete();
            Claims claims = uploadFiles.getClaims();
            // The claim's uploaded count grows by one for each record removed this way.
            claims.setUploadedFiles(claims.getUploadedFiles() + 1);
            claims.save();
            File fileIO = new File(uploadFiles.getFilePath());
            // Failure to delete the file on disk or its thumbnail is only logged; the database row
            // is already gone.
            if (!fileIO.delete()) {
                Log.i(TAG, "Can't delete file, file not found");
            }
            if (uploadFiles.getThumbnailPath() != null) {
                File fileThumb = new File(uploadFiles.getThumbnailPath());
                if (!fileThumb.delete()) {
                    Log.i(TAG, "Can't delete thumbnail, file not found");
                }
            }
        } else {
            // The save is skipped when the status is already wait-for-delete, so repeated passes
            // do not rewrite the row.
            if (uploadFiles.getStatus() != UploadFiles.STATUS_WAIT_FOR_DELETE) {
                uploadFiles.setStatus(UploadFiles.STATUS_WAIT_FOR_DELETE);
                uploadFiles.save();
            }
        }
    }

    /**
     * Sends one success audit entry for the uploaded object, keyed by the record's checksum and
     * its video or photo UUID; records of other types send nothing.
     */
    private void notifyCloudantAudit(UploadFiles uploadFiles) {
        // The two type checks are separate, and a record matches at most one of them.
        if (uploadFiles.getType() == UploadFiles.TYPE_VIDEO) {
            AuditBean.Video bean = new AuditBean().createVideoFromUploadFile(uploadFiles);
            master.sendOfflineVideoLog(uploadFiles.getChecksum(), bean, StatusEnum.SUCCESS, uploadFiles.getVideoUUID());
        }
        if (uploadFiles.getType() == UploadFiles.TYPE_PHOTO) {
            AuditBean.Photo bean = new AuditBean().createPhotoFromUploadFile(uploadFiles);
            master.sendOfflinePhotoLog(uploadFiles.getChecksum(), bean, StatusEnum.SUCCESS, uploadFiles.getPhotoUUID());
        }
    }

    /**
     * Exposes the shared flag that onEventSortFiles raises, so other code can read and reset it.
     */
    public static AtomicBoolean isUpdateQueryNeeded() {
        return isUpdateQueryNeeded;
    }

    // Handler that receives messages from the thread
    final class ServiceHandler extends Handler {

        /**
         * Read by the polling loop on the handler thread and cleared by stop from the thread that
         * destroys the service.
         */
        boolean isRunning = true;

        /**
         * Bound to the handler thread's looper, so handleMessage and its blocking loop run on that
         * background thread.
         */
        ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * The loop notices the cleared flag only after its current sleep ends, which can take up
         * to 30 seconds.
         */
        public void stop() {
            isRunning = false;
        }


        /**
         * Each round sleeps 30 seconds and then counts; processing runs at the start of a round
         * once the count reaches 10. The first round of processing therefore comes after ten
         * sleeps, about five minutes.
         */
        @Override
        public void handleMessage(Message msg) {
            // poll every 30 seconds, start processing on every 10th iteration
            while (isRunning) {
                // Any exception, including an interrupted sleep, is printed and the loop
                // continues, so only stop ends it.
                try {
                    // The lock is on the handler object, not on the service, so it does not
                    // exclude the upload event, which locks the service.
                    synchronized (this) {
                        // Both stages and the statistics update start here, and the snapshot
                        // service is started alongside them.
                        if (counter >= 10) {
                            counter = 0;
                            EventPrepareOfflineFiles.postStartProcessFile();
                            EventUploadOfflineFiles.postStartProcessFile();
                            OfflineUploadStatistic.updateStatistic(getApplicationContext());
                            UploadOnlineSnapshotService.startService(getApplicationContext());
                        }
                        // Sleeping inside the lock is harmless because only this thread takes the
                        // handler's monitor in this class.
                        Thread.sleep(30000);
                        counter++;
                    }
                } catch (Exception e) {
                    // Errors here are only printed, so a failing round does not end polling.
                    e.printStackTrace();
                }
            }
            // The service is stopped from the handler thread once the loop has been told to stop.
            stopSelf();
        }
    }
    /**
     * Starting it when it already runs only calls onStartCommand again, which registers once and
     * posts both events.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, UploadOfflineFileService.class);
        context.startService(intent);
    }

    /**
     * StoreBox builds this interface over a preferences file; APPLY writes changes asynchronously
     * without blocking the caller.
     */
    @FilePreferences("UPLOAD_SERVICE_SETTING_PREFERENCES")
    @SaveOption(SaveMode.APPLY)
    private interface IServiceSetting {
        /**
         * The getter and the setter share one key, so the value written after a report is the one
         * read on the next prepare event.
         */
        @KeyByString("REF_SEND_REPORT_TIME")
        long getSendReportTime();

        @KeyByString("REF_SEND_REPORT_TIME")
        void setSendReportTime(long time);
    }
}
