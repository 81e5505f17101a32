/*
 * Records video offline into a local file through a streaming session and stores each finished
 * video or snapshot as a database record waiting for upload. toggleStream starts or stops
 * recording. Starting takes a thumbnail picture, picks an output file, starts the session and the
 * shared timer, and creates a placeholder video record. Stopping halts the session and timer and
 * hands the file path, duration in seconds and thumbnail to saveFileInfoToDatabase. While
 * recording, snapshots link to that placeholder by id and timer position, and recording and
 * flashlight state kept in CommonSingleton let onResume restore them.
 */
package com.zalrotia.sdk.helpers.offline;

import android.app.Activity;
import android.hardware.Camera;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.CameraHelper;
import com.zalrotia.sdk.helpers.IUIStream;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.online.AudioStatusEnum;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityHelper;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.log.audit.AuditStreamQualityType;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.streaming.ZalrotiaSession;
import com.zalrotia.streaming.video.VideoConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class VideoRecorder implements IUIStream {

    /**
     * Placeholder upload record created once a recording has started; while it is non-null,
     * snapshots are linked to it, and saving the finished video reuses it so those links stay
     * valid.
     */
    private UploadFiles emptyVideoFile = null;
    private ZalrotiaSession sessionRTSP;

    /**
     * Static, so one timer is shared by every recorder; it is created only once, and each new
     * recorder replaces its tick callback.
     */
    private static TimerManager timerManager;
    /**
     * Set by startRecording and read by stopRecording to find the file to save.
     */
    private String mOutputFilePath;
    /**
     * Thumbnail path written by the picture callback in startRecording.
     */
    private String previewPath;
    private TimerManager.TimerMessage timerMessage;
    private Activity activity;

    public VideoRecorder(final Activity activity, ZalrotiaSession session) {
        this.activity = activity;
        sessionRTSP = session;
        // Quality and session configuration are applied before the timer callback is installed.
        update();

        if (timerManager == null) {
            timerManager = new TimerManager();
        }

        // On each tick, minutes go to the stream duration and seconds to the video timer value,
        // which later becomes a snapshot's position; at 60 minutes a stop event with a timeout
        // reason is posted, which caps a recording at one hour.
        timerManager.setOnTimer(new TimerManager.IOnTimer() {
            @Override
            public void timer(TimerManager.TimerMessage msg) {
                timerMessage = msg;
                CommonSingleton.getInstance().setDurationOfStream(timerMessage.minutes);
                CommonSingleton.getInstance().setVideoTimerValue(timerMessage.seconds);
                EventUpdateUI.postUpdateStreamInfo(timerMessage.durationStr, null);
                if (timerMessage.minutes == 60) {
                    EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
                }
            }
        });
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }


    @Override
    public void onPause() {
        // Leaving the screen stops and saves a running recording, but the recording flag is left
        // set, so onResume can offer to resume.
        if (isStreaming()) {
            stopRecording();
        }
    }

    @Override
    public void onResume() {
        // The dialog appears only if the claim has not changed, the flag is still set (a stop from
        // toggleStream clears it) and the record is valid; cancelling clears the flag so it is not
        // offered again.
        if (!Claims.isChange() && CommonSingleton.getInstance().isRecording() && CommonSingleton.getInstance().isValidRecord()) {
            LvgDialogs.showResumeRecordingDialog(activity, new LvgDialogs.OnOkAndCancel() {
                @Override
                public void ok() {
                    startRecording();
                }

                @Override
                public void cancel() {
                    CommonSingleton.getInstance().setIsRecording(false);
                }
            });
        }

        // Flashlight state is kept in the singleton, so it is switched back on after the camera
        // returns.
        if(CommonSingleton.getInstance().isFlashlight()) {
            turnFlashlight(true);
        }
    }

    @Override
    public void onDestroy() {
        // turnFlashlight also clears the stored flag when the flash was on, so a later onResume
        // will not relight it.
        turnFlashlight(false);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStartStream() {

    }

    @Override
    public void onStopStream() {

    }

    @Override
    public void toggleStream(EventToggleStream event) {
        if (sessionRTSP.isStreaming()) {
            // A user stop clears the flag first so onResume does not offer to resume this
            // recording.
            CommonSingleton.getInstance().setIsRecording(false);
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void stopRecording() {
        CommonSingleton.getInstance().setOfflineLastRecord(System.currentTimeMillis());
        timerManager.stop();
        sessionRTSP.syncStop();
        // Elapsed milliseconds become whole seconds; 95400 ms gives a duration of 95.
        long value = timerManager.stopAndGetValue();
        int duration = (int) value / 1000;
        saveFileInfoToDatabase(mOutputFilePath, UploadFiles.TYPE_VIDEO, duration, previewPath);
        // Cleared after saving so snapshots taken after the stop are not linked to this video.
        emptyVideoFile = null;
        EventBus.getDefault().post(new EventUpdateUI(EventUpdateUI.UI.BTN_STREAM).setStreamSate(StreamState.NOT_STREAM));
    }

    private void startRecording() {
        Claims.setIsChange(false);
        // Starts with zero permits; the picture callback releases one, and tryAcquire returns
        // either on that release or after the timeout, so recording never blocks on a camera that
        // does not answer.
        final Semaphore lock = new Semaphore(0);
        try {
            sessionRTSP.getHardwareCamera().takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    lock.release();
                    previewPath = PhotoHelper.saveFilePreview(activity.getApplicationContext(), sessionRTSP, data);
                    try {
                        // Taking a picture halts the camera preview, so it must be restarted for
                        // recording to proceed.
                        sessionRTSP.getHardwareCamera().startPreview();
                    } catch (Exception e) {
                        ErrorHandler.getInstance().setError(e, "Thumbnail video Preview failure - session camera hardware restart preview problem");
                    }
                }
            });
        } catch (Exception e) {
            ErrorHandler.getInstance().setError(e, "Thumbnail video Preview failure - session camera hardware problem");
        }

        // wait up to two seconds for the thumbnail picture before recording starts
        try {
            lock.tryAcquire(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            ErrorHandler.getInstance().setError(e, "Thumbnail video Preview failure - interrupt");
        }

        // May return null, which leads to the error branch below without starting anything.
        File mediaFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO);
        if (mediaFile != null) {
            mOutputFilePath = mediaFile.getAbsolutePath();

            // The video track writes its output to this file.
            sessionRTSP.getVideoTrack().setFileName(mediaFile.toString());
            // The demonstration opened here is closed by stopOfflineDemonstration when the file is
            // saved.
            CommonSingleton.getInstance().startOfflineDemonstration(Claims.getSelectedCurrentTicket());
            try {
                // If starting throws, the timer, recording flag and placeholder are all left
                // untouched and only an error is reported.
                sessionRTSP.syncStart();
                timerManager.prepare();
                timerManager.start();
                CommonSingleton.getInstance().setIsRecording(true);
                EventBus.getDefault().post(new EventUpdateUI(EventUpdateUI.UI.BTN_STREAM).setStreamSate(StreamState.STREAMING));
                // Created after a successful start, so only snapshots taken during an active
                // recording get linked.
                emptyVideoFile = UploadFiles.createEmptyOfflineVideoUploadFile();
            } catch (IOException e) {
                EventUpdateUI.postStartVideoRecorderError();
                ErrorHandler.getInstance().setError(e, "Start video recorder failure");
            }
        } else {
            EventUpdateUI.postStartVideoRecorderError();
            ErrorHandler.getInstance().setError(new Exception(), "Start video recorder failure - output media file path is null");
        }
    }

    @Override
    public void processHeartBeat(EventHeartbeat heartbeat) {

    }

    @Override
    public void processStopStream(EventStopStream msg) {

    }

    @Override
    public void startPreview() {
        sessionRTSP.syncStartPreview();
    }

    @Override
    public void stopPreview() {
        sessionRTSP.syncStopPreview();
    }

    @Override
    public boolean isStreaming() {
        return sessionRTSP.isStreaming();
    }

    @Override
    public boolean isAdjQualityStream() {
        return false;
    }

    @Override
    public boolean isFlashlight() {
        return sessionRTSP.getFlashSate();
    }

    @Override
    public void takePhotoAction() {
        try {
            sessionRTSP.getHardwareCamera().takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Each snapshot opens a demonstration that saveFileInfoToDatabase closes when
                    // the record is written.
                    CommonSingleton.getInstance().startOfflineDemonstration(Claims.getSelectedCurrentTicket());
                    String photoPath = PhotoHelper.saveFile(activity, sessionRTSP, data);
                    String previewPhoto = PhotoHelper.saveFilePreview(activity.getApplicationContext(), sessionRTSP, data);
                    // Either file failing to save reports an error and nothing is stored; the
                    // preview, which the picture stopped, is restarted either way.
                    if (photoPath == null) {
                        EventUpdateUI.postSaveSnapshotError();
                    } else {
                        if (previewPhoto == null) {
                            EventUpdateUI.postSaveSnapshotError();
                        } else {
                            saveFileInfoToDatabase(photoPath, UploadFiles.TYPE_PHOTO, 0, previewPhoto);
                            EventUpdateUI.postTakeSnapshotResult(true);
                        }
                    }
                    try {
                        sessionRTSP.getHardwareCamera().startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorHandler.getInstance().setError(e, "Camera error");
                    }
                }
            });
        } catch (Exception e) {
            EventUpdateUI.postTakeSnapshotResult(false);
            ErrorHandler.getInstance().setError(e, "Snapshot fail");
        }
    }

    @Override
    public void turnFlashlight(boolean isFlashlightEnable) {
        try {
            // Acts only when a session exists and the requested state differs from the current
            // one; a RuntimeException from the camera is treated as no flash support, clearing the
            // stored flag.
            if (sessionRTSP != null && sessionRTSP.getFlashSate() != isFlashlightEnable) {
                sessionRTSP.setFlash(isFlashlightEnable);
                CommonSingleton.getInstance().setIsFlashlight(isFlashlightEnable);
                EventUpdateUI.postFlashState(isFlashlightEnable, null);
                EventDebugLog.postLogMessage(isFlashlightEnable ? "Flashlight is enabled" : "Flashlight is disabled");
            }
        } catch (RuntimeException e) {
            CommonSingleton.getInstance().setIsFlashlight(false);
            EventUpdateUI.postFlashState(false, "Device is not supported flashlight.");
        }
    }

    @Override
    public boolean isProcessingSnapshot() {
        return false;
    }

    @Override
    public Camera getCamera() {
        return sessionRTSP != null ? sessionRTSP.getHardwareCamera() : null;
    }

    @Override
    public IUIStream update() {
        // Offline quality is applied before configuring; a configure IOException is only printed,
        // the session callback is still installed, and this is returned for chaining.
        StreamQualityHelper.updateOfflineQuality(activity, sessionRTSP);
        try {
            sessionRTSP.syncConfigure();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sessionRTSP.setCallback(new SessionCallback());
        return this;
    }

    /**
     * Validates the media file and optional preview, then writes one upload record in prepare
     * status tied to the current claim, user, demonstration and location, and asks the offline
     * processor to start.
     */
    private void saveFileInfoToDatabase(String filePath, int type, int duration, String preview) {
        Users user = Users.getUserBySession(SessionPrefs.getSession(activity));
        UploadFiles uploadFile;
        // Ensures a user exists for the session so the lookup when filling the record finds one.
        if (user == null) {
            Users.updateUserBySession(SessionPrefs.getSession(activity), "****");
        }
        File file = new File(filePath);
        // A missing or zero-length video unlinks every photo attached to the placeholder (link id
        // 0, no position), deletes the placeholder and reports a video error; a bad photo only
        // reports a snapshot error.
        if (!file.exists() || file.length() == 0) {
            if (type == UploadFiles.TYPE_VIDEO) {
                UploadFiles vidWithPhoto = emptyVideoFile;
                List<UploadFiles> linkedTo = vidWithPhoto.getLinkPhotos();
                if (!linkedTo.isEmpty()) {
                    for (UploadFiles f : linkedTo) {
                        f.setVideoLinkId(0L);
                        f.setPosition(null);
                        f.save();
                    }
                }
                vidWithPhoto.delete();
                emptyVideoFile = null;
                EventUpdateUI.postSaveVideoError();
            } else {
                EventUpdateUI.postSaveSnapshotError();
            }
            return;
        }
        // A preview is optional, but when given it must exist and be non-empty, or nothing is
        // saved.
        if (preview != null) {
            File previewFile = new File(preview);
            if (!previewFile.exists() || previewFile.length() == 0) {
                EventUpdateUI.postSaveSnapshotError();
                return;
            }
        }

        Claims claim = Claims.getSelectedCurrentTicket();

        if (claim != null) {
            // The claim's thumbnail follows the most recently saved file.
            claim.setThumbnailPath(preview);
            claim.setRefreshedAtSync(System.currentTimeMillis());
            claim.save();
        }
        if (type == UploadFiles.TYPE_VIDEO) {
            // Reusing the placeholder keeps the id that linked snapshots already point to; a new
            // record is used only when none exists.
            uploadFile = emptyVideoFile;
            if (emptyVideoFile == null) {
                uploadFile = new UploadFiles();
            }

            // Resolution, frame rate and bitrate are copied from the recorder configuration the
            // session used.
            VideoConfiguration.RecorderConfiguration configuration = sessionRTSP.getVideoTrack().getVideoQuality().getRecorderConfiguration();
            uploadFile.setVideoBitrate(configuration.bitrate);
            uploadFile.setDuration(duration);
            uploadFile.setWidth(configuration.width);
            uploadFile.setHeight(configuration.height);
            uploadFile.setFps(configuration.fps);
            StreamQualityMode mode = CommonSingleton.getInstance().getStreamQualityMode();
            uploadFile.setAuditStreamType(AuditStreamQualityType.getType(mode));

            // Audio fields are set only when the configuration includes audio and offline audio
            // was recording; channels are fixed at one.
            if (configuration.audioConfiguration != null && CommonSingleton.getInstance().getOfflineAudioStatus() == AudioStatusEnum.RECORDING) {
                uploadFile.setAudioChannels(1);
                uploadFile.setAudioBitrate(configuration.audioConfiguration.bitRate);
            }
        } else {
            uploadFile = new UploadFiles();
            // A photo taken during recording stores the video's id and the timer seconds as its
            // position, e.g. 42 becomes "42".
            if (emptyVideoFile != null) {
                uploadFile.setVideoLinkId(emptyVideoFile.getId());
                int position = CommonSingleton.getInstance().getVideoTimerValue();
                uploadFile.setPosition(String.valueOf(position));
            }
        }

        uploadFile.setStatus(UploadFiles.STATUS_PREPARE);
        uploadFile.setClaims(claim);
        uploadFile.setDemonstration(CommonSingleton.getInstance().stopOfflineDemonstration(claim));
        uploadFile.setUser(Users.getUserBySession(SessionPrefs.getSession(activity)));
        uploadFile.setType(type);
        uploadFile.setFilePath(filePath);
        uploadFile.setThumbnailPath(preview);
        uploadFile.setCreateFile(new Date());
        uploadFile.setFileSize(file.length());
        uploadFile.setUploadChunk(true); // always chunk
        uploadFile.setSyncTimestamp(System.currentTimeMillis());
        uploadFile.setCallStatus(CommonSingleton.getInstance().isCall());
        LatLng location = CommonSingleton.getInstance().getCurrentLocation();
        if (location != null) {
            uploadFile.setLongitude(location.longitude);
            uploadFile.setLatitude(location.latitude);
        }
        uploadFile.save();
        if (claim != null) {
            // The claim's file count rises only after the record is saved.
            claim.setTotalFiles(claim.getTotalFiles() + 1);
            claim.save();
        }
        EventPrepareOfflineFiles.postStartProcessFile();
    }


    /**
     * Only session start and stop are acted on, each posting a debug log message; the other events
     * are ignored.
     */
    private class SessionCallback implements ZalrotiaSession.Callback {
        @Override
        public void onBitrateUpdate(long bitrate) {

        }

        @Override
        public void onPreviewStarted() {
        }

        @Override
        public void onSessionConfigured() {
        }

        @Override
        public void onSessionStarted() {
            EventDebugLog.postLogMessage("Recording started");
        }

        @Override
        public void onSessionStopped() {
            EventDebugLog.postLogMessage("Recording stopped");
        }

        @Override
        public void onSessionError(int message, int streamType, Exception e) {
        }
    }
}
