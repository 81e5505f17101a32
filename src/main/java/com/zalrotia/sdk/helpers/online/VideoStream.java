/*
 * Drives a live camera stream over RTSP for an activity and reacts to the events that start, stop
 * and tune it. toggleStream and the lifecycle callbacks start the work. networkRequest fetches
 * server settings, a demonstration and a video object in one chain, and startStream then points
 * the RTSP client at the server and opens the stream. Stop causes are posted through
 * EventStopStream.stopStream. processStopStream takes an EventStopStream and either stops outright
 * or restarts at another quality, and processHeartBeat feeds that loop. Most shared state lives in
 * CommonSingleton (streaming flag, demonstration, video, quality mode), while the static timer is
 * shared by every instance of this class.
 */
package com.zalrotia.sdk.helpers.online;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.IUIStream;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityHelper;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.helpers.online.quality.StreamQualitySettings;
import com.zalrotia.sdk.log.CloudantAuditMaster;
import com.zalrotia.sdk.log.audit.ActionEnum;
import com.zalrotia.sdk.log.audit.AuditLevelEnum;
import com.zalrotia.sdk.log.audit.AuditObjectTypeEnum;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.services.UploadOnlineSnapshotService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.streaming.ZalrotiaSession;
import com.zalrotia.streaming.rtsp.ClientRTSP;
import com.zalrotia.streaming.surfacehandler.SurfaceView;
import com.zalrotia.streaming.video.VideoConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.Demonstration;
import restmodule.models.LvgSettings;
import restmodule.models.Video;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class VideoStream implements IUIStream {
    /**
     * Static, so one timer is shared by all instances; the constructor creates it only once, and
     * each new instance registers its own listener on it.
     */
    private static TimerManager timerManager;
    /**
     * State captured when a snapshot starts; SNAPSHOT_PROCESS_STOP restarts the stream only if
     * this was STREAMING.
     */
    StreamState stateBeforeSnapshot;
    private Activity activity;
    private ZalrotiaSession sessionRTSP;
    private ClientRTSP clientRTSP;
    private HeartbeatManager heartbeatManager;
    private CloudantAuditMaster audit;
    /**
     * Current stage as set by changeStreamState; unlike the singleton's streaming flag, it also
     * records STARTING_STREAM and STOPPING_STREAM.
     */
    private StreamState streamState;
    /**
     * Last stop event taken by processStopStream, read by stopReasonForServer when the stop
     * completes; null means a user stop, so toggleStream clears it before a user stop and after a
     * start.
     */
    private EventStopStream stopReason = null;

    //Флаг указывающий на процесс изменения качества видео
    protected boolean isAdjQualityStream = false;

    //Флаг указывающий на процесс взятия фото
    protected boolean isProcessingSnapshot = false;

    /**
     * Holds the network chains started by networkRequest so onDestroy can cancel them together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Length of the current run of heartbeats at latency level 1 or lower, see processHeartBeat.
     */
    int stopCount = 0;
    /**
     * Counts quality changes asked for while already in low mode; two in a row end the stream, see
     * changeQualityStream.
     */
    int restartCounter = 0;


    /**
     * The session is built on the surface first because the RTSP client is created around it, and
     * update() needs the session in order to configure it. The device's ANDROID_ID is stored as
     * the device UID before any of this.
     */
    public VideoStream(Activity activity, SurfaceView surfaceView) {
        this.activity = activity;
        final String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        CommonSingleton.getInstance().getAppSetting().setUidDevice(androidId);
        sessionRTSP = VideoStreamer.createSession(activity, surfaceView, new SessionCallback());
        clientRTSP = VideoStreamer.createRTSPClient(sessionRTSP, new RTSPClientCallback());
        EventDebugLog.postLogMessage("Configuration Client RTSP");
        StreamQualityHelper.updateOnlineQuality(activity,sessionRTSP);
        update();
        heartbeatManager = new HeartbeatManager();
        audit = new CloudantAuditMaster(activity);
        streamState = StreamState.NOT_STREAM;
        // Created only when no earlier instance has made it.
        if ( timerManager == null ) {
            timerManager = new TimerManager();
        }
        timerManager.setOnTimer(
                /*Обновляем длительность стрима; по достижении 60 минут стрим останавливается*/
                new TimerManager.IOnTimer() {
                    @Override
                    public void timer(final TimerManager.TimerMessage timerMessage) {
                        // Ticks are ignored while no demonstration is set; otherwise minutes and
                        // seconds go to the singleton, and the formatted duration goes to the UI
                        // with the demonstration code.
                        if (CommonSingleton.getInstance().getDemonstration() != null) {
                            CommonSingleton.getInstance().setDurationOfStream(timerMessage.minutes);
                            CommonSingleton.getInstance().setVideoTimerValue(timerMessage.seconds);
                            EventUpdateUI.postUpdateStreamInfo(timerMessage.durationStr, CommonSingleton.getInstance().getDemonstration().getCode());
                            if (timerMessage.minutes == 60) {
                                EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // Turns the flashlight off and cancels every pending network chain. A
        // CompositeSubscription that has been unsubscribed also unsubscribes anything added later,
        // so chains started by networkRequest after this are cancelled as they are added.
        turnFlashlight(false);
        subscriptions.unsubscribe();
    }

    @Override
    public void toggleStream(EventToggleStream event) {
        // Reconfigures the session before handling any event, so quality settings are current.
        update();
        if (event.event == EventToggleStream.Event.SNAPSHOT_PROCESS_START) {
            // A snapshot interrupts a running stream: the state is remembered, and
            // isProcessingSnapshot makes OnStopStream send the server a snapshot event instead of
            // a stop reason.
            if (clientRTSP.isStreaming()) {
                stateBeforeSnapshot = streamState;
                isProcessingSnapshot = true;
                stopStream(false);
            } else {
                // Not streaming, so a later SNAPSHOT_PROCESS_STOP leaves the stream stopped.
                stateBeforeSnapshot = StreamState.NOT_STREAM;
            }
        } else if (event.event == EventToggleStream.Event.SNAPSHOT_PROCESS_STOP) {
            if (stateBeforeSnapshot == StreamState.STREAMING) {
                isProcessingSnapshot = false;
                networkRequest();
            }
        } else {
            // Any other event toggles the stream; without internet only a dialog is shown and
            // nothing changes.
            if (!CommonUtils.isHasInternetConnection(activity)) {
                LvgDialogs.showNotInternetConnectionAlert(activity);
            } else if (clientRTSP.isStreaming()) {
                // Clearing stopReason makes the server hear USER_STOPPED_STREAM.
                stopReason = null;
                stopStream(false);
                // In the BASE variant a user stop also drops the demonstration, so the next start
                // creates a new one, and offers the upload dialog when photos are pending.
                if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.BASE) {
                    CommonSingleton.getInstance().setDemonstration(null);
                    if (PhotoFiles.getCount() > 0) {
                        EventUpdateUI.postShowDialogSnapshotUploadAlert();
                    }
                }
                // Pending snapshots are uploaded after every user stop, whatever the variant.
                UploadOnlineSnapshotService.startService(activity);
            } else {

                // In PRO, the user is asked whether to resume when the ticket is unchanged and the
                // demonstration is still valid. Choosing a new one clears the demonstration after
                // the ticket sync, so the first step of networkRequest requests a fresh one.
                if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.PRO) {
                    if (!Claims.isChange() && CommonSingleton.getInstance().isValidDemonstration()) {
                        LvgDialogs.showResumeDemonstration(activity, new LvgDialogs.OnResumeDemonstration() {
                            @Override
                            public void newDemonstration() {
                                changeStreamState(StreamState.STARTING_STREAM);
                                updateTicketIfLocal(new onUpdateTicket() {
                                    @Override
                                    public void update() {
                                        CommonSingleton.getInstance().setDemonstration(null);
                                        networkRequest();
                                    }
                                });
                            }

                            @Override
                            public void existDemonstration() {
                                networkRequest();
                            }
                        });
                    } else {
                        // A changed ticket or no valid demonstration: the change flag is cleared,
                        // the ticket synced, then the stream requested.
                        Claims.setIsChange(false);
                        changeStreamState(StreamState.STARTING_STREAM);
                        updateTicketIfLocal(new onUpdateTicket() {
                            @Override
                            public void update() {
                                networkRequest();
                            }
                        });
                    }
                } else {
                    // Other variants need no ticket sync.
                    changeStreamState(StreamState.STARTING_STREAM);
                    networkRequest();
                }
                stopReason = null;
            }
        }
    }

    /**
     * Syncs the selected ticket with the server when needed and runs the callback on success. Only
     * the PRO variant does anything; for others neither the sync nor the callback runs. On failure
     * the error goes through Rest.processUIError and a no-message stop is posted, which stops the
     * stream with no further dialog.
     */
    private void updateTicketIfLocal(final onUpdateTicket onUpdateTicket) {
        if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.PRO) {
            Claims claims = Claims.getSelectedCurrentTicket();

            Claims.syncWithServerIfNeed(activity.getApplicationContext(), claims, new Callback<Claims>() {
                @Override
                public void success(Claims ticket, Response response) {
                    if ( onUpdateTicket != null ) onUpdateTicket.update();
                }

                @Override
                public void failure(RetrofitError error) {
                    Rest.processUIError(error);
                    EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE, EventStopStream.Source.API_REQUESTS);
                }
            });
        }
    }

    /**
     * Heartbeat policy. stopCount counts consecutive heartbeats with latency level 1 or lower, and
     * any higher level resets it. The sixth in a row (stopCount 6 > 5) asks for lower quality,
     * starts the count again and skips the rest. Bitrate changes are only considered once
     * streamDuration exceeds 1000 * 60 = 60000. A heartbeat with no video object changes only the
     * log.
     */
    @Override
    public void processHeartBeat(EventHeartbeat event) {
        // These log lines are posted for every heartbeat, including failed ones that carry no
        // video object.
        EventDebugLog.postLogHeartbeatResult(event.heartbeatDuration);
        EventDebugLog.postLogHeartbeatStatus(event.video == null ? "failure" : "success");
        EventDebugLog.postLogQualityStatus(CommonSingleton.getInstance().getStreamQualityMode().getModeName());
        if (event.video != null) {
            // This run check comes before the 60000 threshold, so six low-level heartbeats lower
            // quality even in the stream's first minute.
            if (event.video.latencyData.level > 1) {
                stopCount = 0;
            } else {
                stopCount++;
                if (stopCount > 5) {
                    stopCount = 0;
                    EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_DEC_QUALITY, EventStopStream.Source.HEARTBEAT);
                    return;
                }
            }
            EventDebugLog.postLogMessage(String.format(Locale.US, "time %d level: %d heartbeat: %d", event.streamDuration, event.video.latencyData.level, event.heartbeatDuration));
            // Example: in STANDARD mode with streamDuration 61000, a 300 ms heartbeat asks for
            // higher quality unless HD is locked or the bitrates match. A 1200 ms heartbeat asks
            // for lower quality in any mode. STANDARD at 500 ms changes nothing.
            if (event.streamDuration > 1000 * 60) {
                if (CommonSingleton.getInstance().getStreamQualityMode() == StreamQualityMode.STANDARD_QUALITY_MODE && event.heartbeatDuration < 350) {
                    if (!StreamQualityMode.isLockHDQuality()) {
                        StreamQualitySettings.Quality currentQuality = StreamQualitySettings.getInstance(activity).getQuality(CommonSingleton.getInstance().getStreamQualityMode());
                        StreamQualitySettings.Quality highQuality = StreamQualitySettings.getInstance(activity).getQuality(StreamQualityMode.HIGH_QUALITY_MODE);
                        // Equal bitrates would make a restart change nothing, so no event is
                        // posted.
                        if (highQuality.videoBitrate != currentQuality.videoBitrate) {
                            EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_INC_QUALITY, EventStopStream.Source.HEARTBEAT);
                        }
                    }
                } else if (event.heartbeatDuration > 1000) {
                    EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_DEC_QUALITY, EventStopStream.Source.HEARTBEAT);
                }
            }
        }
    }

    @Override
    public void processStopStream(EventStopStream event) {
        EventDebugLog.postLogMessage(event.getLogString());
        // Both flags are cleared first. A stop from outside during a snapshot is then reported as
        // a normal stop, and changeQualityStream sets isAdjQualityStream again when it restarts.
        isAdjQualityStream = false;
        isProcessingSnapshot = false;
        // Kept so that stopReasonForServer, run when the stop completes, can pick the server
        // reason.
        stopReason = event;

        switch (event.reason) {
            case CHANGE_QUALITY_REASON:
                stopStream(false);
                // Locking HD keeps processHeartBeat from raising quality again.
                StreamQualityMode.setLockHDQuality(true);
                LvgDialogs.showBadQualityAlert(activity, null);
                break;
            case BAD_WIFI_SIGNAL_REASON:
                stopStream(false);
                LvgDialogs.showNotInternetConnectionAlert(activity);
                break;
            case NO_CONNECTION_REASON:
                // This case does not call stopStream; it only tells the server the stream is
                // broken and shows the quality alert.
                ServerStreamStatusNotify.submitStopEvent(CommonSingleton.getInstance().getVideo(), ServerStreamStatusNotify.STREAM_BROKEN);
                LvgDialogs.showBadQualityAlert(activity, null);
                break;
            case TIMEOUT_ACTION_REASON:
                stopStream(false);
                LvgDialogs.showDialogMaxLengthDemo(activity);
                break;
            case HEARTBEAT_REASON_NO_DATA:
                // The three heartbeat reasons restart the stream one quality level lower or higher
                // after a 3000 ms delay.
                changeQualityStream(StreamQualityMode.decLevel(CommonSingleton.getInstance().getStreamQualityMode()),
                        3000);
                break;
            case HEARTBEAT_REASON_DEC_QUALITY:
                changeQualityStream(StreamQualityMode.decLevel(CommonSingleton.getInstance().getStreamQualityMode()),
                        3000);
                break;
            case HEARTBEAT_REASON_INC_QUALITY:
                changeQualityStream(StreamQualityMode.incLevel(CommonSingleton.getInstance().getStreamQualityMode()),
                        3000);
                break;
            case WOWZA_REASON:
                // These cases only set NOT_STREAM and show a dialog; the client is not asked to
                // stop and the server gets no stop reason.
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showWowzaFailedAlert(activity, activity.getString(com.zalrotia.sdk.R.string.server_con_unavailable));
                break;
            case WOWZA_REASON_CREDENTIALS:
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showWowzaFailedAlert(activity, activity.getString(com.zalrotia.sdk.R.string.error_authentication_failed));
                break;
            case API_REQUEST_DEMONSTRATION:
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showBadQualityAlert(activity, null);
                break;
            case API_REQUEST_VIDEO:
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showBadQualityAlert(activity, null);
                break;
            case API_ERROR_UNAUTHORIZED_UPDATE:
                // Resets the state with no dialog.
                changeStreamState(StreamState.NOT_STREAM);
                break;
            case SESSION_REASON:
                stopStream(false);
                LvgDialogs.showNotInternetConnectionAlert(activity);
                break;
            case SESSION_REASON_HARDWARE:
                stopStream(false);
                LvgDialogs.showErrorAlert(activity, event.message);
                break;
            case EVENT_BUS_EXCEPTION:
                stopStream(false);
                LvgDialogs.showUnexpectedErrorAlert(activity);
                break;
            case EVENT_BUS_NO_SUBSCRIBER:
                stopStream(false);
                LvgDialogs.showUnexpectedErrorAlert(activity);
                break;
            case UNKNOWN_ERROR:
                stopStream(false);
                LvgDialogs.showErrorAlert(activity, event.message);
                break;
            case UNKNOWN_ERROR_NO_MESSAGE:
                stopStream(false);
                break;

            default:
                break;

        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        EventDebugLog.postLogMessage("Resume activity");
        EventUpdateUI.postUpdateSnapshotUploadCount();
        // A stream still flagged as running with a valid demonstration is offered for resumption.
        // ok restarts it through networkRequest; cancel ends and clears the demonstration and
        // offers the photo upload.
        if (CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isValidDemonstration()) {
            LvgDialogs.showResumeStreamDialog(activity, new LvgDialogs.OnOkAndCancel() {
                @Override
                public void ok() {
                    networkRequest();
                }

                @Override
                public void cancel() {
                    CommonSingleton.getInstance().stopDemonstration(false);
                    CommonSingleton.getInstance().setDemonstration(null);
                    EventUpdateUI.postShowDialogSnapshotUploadAlert();
                }
            });
        } else {
            EventUpdateUI.postShowDialogSnapshotUploadAlert();
        }
        if (CommonSingleton.getInstance().isFlashlight()) {
            turnFlashlight(true);
        }
    }

    @Override
    public void onPause() {
        EventDebugLog.postLogMessage("Pause activity");
        // pause=true makes the server hear USER_LEFT_STREAM and passes true to stopDemonstration.
        if (clientRTSP != null && clientRTSP.isStreaming()) {
            stopStream(true, null);
        }
    }

    @Override
    public boolean isStreaming() {
        // Reads the singleton flag, which changeStreamState sets only on STREAMING and clears only
        // on NOT_STREAM, so it stays true while stopping.
        return CommonSingleton.getInstance().isStreaming();
    }

    /**
     * Opens the stream for a video UUID after networkRequest has stored the video and set the
     * server address. A UUID that is not accepted triggers another networkRequest while
     * CommonSingleton.wrongHashCount is 5 or less, otherwise an error dialog.
     */
    private void startStream(final String uuidHash, final String code) {
        if ( CommonSingleton.isValidDemonstrationCode(uuidHash) ) {
            StreamQualityHelper.updateOnlineQuality(activity,sessionRTSP);
            EventDebugLog.postLogSessionConfiguration(sessionRTSP);

            // Example: UUID abc gives the path /live/abc.
            String streamPath = "/live/" + uuidHash;
            clientRTSP.setStreamPath(streamPath);

            // On start, the state becomes STREAMING, the singleton starts the demonstration, and
            // the start is audited with the video id when a video is stored.
            clientRTSP.startStream(new ClientRTSP.IOnStartStream() {
                @Override
                public void start() {
                    changeStreamState(StreamState.STREAMING);
                    CommonSingleton.getInstance().startDemonstration();
                    EventDebugLog.postLogMessage("Start stream action: Streaming");
                    EventDebugLog.postLogQualityStatus(CommonSingleton.getInstance().getStreamQualityMode().getModeName());
                    //Sending log about run stream
                    Video video = CommonSingleton.getInstance().getVideo();
                    if ( video != null ) {
                        audit.sendSuccessLog(ActionEnum.START, AuditLevelEnum.SYSTEM, AuditObjectTypeEnum.VIDEO,
                                Integer.toString(video.getId()));
                    }
                }
            });


        } else {
            if ( CommonSingleton.wrongHashCount <= 5 )
                networkRequest();
            else LvgDialogs.showUnexpectedErrorAlert(activity);
        }
    }

    /**
     * Same as the two-argument form with no completion listener.
     */
    protected void stopStream(final boolean pause) {
        stopStream(pause, null);
    }

    /**
     * Marks STOPPING, then lets the client finish and call OnStopStream. If the client is not
     * streaming, the completion runs at once, so state, audit, server notice and listener still
     * happen.
     */
    public void stopStream(final boolean pause, final IOnStopStream listener) {
        changeStreamState(StreamState.STOPPING_STREAM);
        EventDebugLog.postLogMessage("Stop stream action: Stopping");
        OnStopStream onStopStream = new OnStopStream(pause, listener);

        if (!clientRTSP.isStreaming()) {
            onStopStream.stop();
        } else {
            clientRTSP.stopStream(onStopStream);
        }
    }

    /**
     * Sets isAdjQualityStream before stopping so the server hears ADJUSTING_STREAMING_QUALITY.
     * After the stop completes, it waits time ms before requesting a new stream, and clears the
     * flag only once that request has been started.
     */
    private void restartStream(final int time) {
        isAdjQualityStream = true;

        stopStream(false, new IOnStopStream() {
            @Override
            public void stop() {
                // new Handler() binds to the Looper of the thread running stop(), so that thread
                // must have one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        networkRequest();
                        isAdjQualityStream = false;
                    }
                }, time);
            }
        });
    }

    public StreamState getStreamState() {
        return streamState;
    }

    /**
     * STARTING_STREAM and STOPPING_STREAM leave the singleton's streaming flag unchanged; every
     * call, even one that repeats the state, posts a BTN_STREAM update carrying the new state.
     */
    public void changeStreamState(final StreamState state) {
        streamState = state;
        switch ( streamState ) {
            case STREAMING:
                CommonSingleton.getInstance().setIsStreaming(true);
                break;
            case NOT_STREAM:
                CommonSingleton.getInstance().setIsStreaming(false);
                break;
        }
        EventBus.getDefault().post(new EventUpdateUI(EventUpdateUI.UI.BTN_STREAM).setStreamSate(state));
    }

    /**
     * Runs the start sequence as one Rx chain: server settings, then a demonstration, then a video
     * object, then startStream. Settings are saved first because the subscriber reads the
     * streaming server from them.
     */
    private void networkRequest() {
        subscriptions.add(RestManager.getPublic().getSettingsRx()
                .flatMap(new Func1<LvgSettings, Observable<Demonstration>>() {
                    @Override
                    public Observable<Demonstration> call(LvgSettings response) {
                        CommonSingleton.getInstance().setServerSetting(response);
                        Observable observable;
                        // A still valid demonstration is reused; otherwise the timer is prepared
                        // and a new one is requested for the selected ticket.
                        if (CommonSingleton.getInstance().isValidDemonstration()) {
                            observable = Observable.just(CommonSingleton.getInstance().getDemonstration());
                        } else {
                            timerManager.prepare();
                            observable = RestManager.getDemonstration().rxGetNew(Claims.getSelectedCurrentTicket());
                        }
                        return observable;
                    }
                })
                .flatMap(new Func1<Demonstration, Observable<Video>>() {
                    @Override
                    public Observable<Video> call(final Demonstration demonstration) {
                        // Checked before setDemonstration below, so the CREATE audit is sent only
                        // for a newly created demonstration.
                        if (!CommonSingleton.getInstance().isValidDemonstration()) {
                            audit.sendSuccessLog(ActionEnum.CREATE, AuditLevelEnum.TENANT, AuditObjectTypeEnum.DEMO,
                                    Integer.toString(demonstration.getId()));
                        }
                        CommonSingleton.getInstance().setDemonstration(demonstration);
                        //Сохраняем время получения demo code.
                        CommonSingleton.getInstance().setLastSyncTime(System.currentTimeMillis());
                        //Сохраняем streamCode.
                        CommonSingleton.getInstance().setStreamCode(demonstration.getCode());
                        //Устанавливаем начальное значение demo id и duration потока.
                        CommonSingleton.getInstance().setVideoId(-1);
                        CommonSingleton.getInstance().setDurationOfStream(-1);

                        EventDebugLog.postLogMessage("Run request get video object");
                        // Sets STARTING_STREAM again because the resume paths reach here without
                        // toggleStream having set it.
                        changeStreamState(StreamState.STARTING_STREAM);
                        // Quality is applied before the video configuration is read, so the server
                        // is told what the session will send.
                        StreamQualityHelper.updateOnlineQuality(activity,sessionRTSP);
                        VideoConfiguration conf = sessionRTSP.getVideoTrack().getVideoQuality();
                        LatLng loc = CommonSingleton.getInstance().getCurrentLocation();
                        int audioChannels = CommonSingleton.getInstance().getAudioStreamChannels();
                        int audioBitrate = CommonSingleton.getInstance().getAudioStreamBitrate();
                        int audioStatus = CommonSingleton.getInstance().getOnlineAudioStatus().getStatus();
                        return RestManager.getVideo().rxGetNew(
                                CommonSingleton.getInstance().getDemonstration().getId(), loc, conf,
                                audioBitrate, audioChannels, audioStatus);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // HTTP and network errors from Retrofit post a stop with no message after
                        // the UI error handling. Other Retrofit kinds and non-Retrofit errors post
                        // UNKNOWN_ERROR with its text, which processStopStream shows in an error
                        // dialog. HTTP failures are also audited by the response type that failed.
                        if (throwable instanceof RetrofitError) {
                            RetrofitError error = (RetrofitError) throwable;
                            Rest.processUIError(error);
                            if (error.getKind() == RetrofitError.Kind.HTTP) {
                                if (error.getSuccessType() == Video.class) {
                                    audit.sendFailureLog("Get video object is failed", ActionEnum.CANCEL, AuditLevelEnum.SYSTEM, AuditObjectTypeEnum.VIDEO);
                                }
                                if (error.getSuccessType() == Demonstration.class) {
                                    audit.sendFailureLog("Get new demo code is failed", ActionEnum.CANCEL, AuditLevelEnum.SYSTEM, AuditObjectTypeEnum.DEMO);
                                }
                                EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE, EventStopStream.Source.API_REQUESTS);
                            } else if (error.getKind() == RetrofitError.Kind.NETWORK) {
                                EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE, EventStopStream.Source.API_REQUESTS);
                            } else {
                                //При таких ошибках - отображаем диалоговое окно ошибки с сообщением - EventStopStream.Reason.UNKNOWN_ERROR
                                EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR, EventStopStream.Source.API_REQUESTS, EventStopStream.Reason.UNKNOWN_ERROR.getReason());
                            }
                        } else {
                            ErrorHandler.getInstance().setError(throwable, "Fatal error.");
                            EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR, EventStopStream.Source.API_REQUESTS, EventStopStream.Reason.UNKNOWN_ERROR.getReason());
                        }
                    }
                })
                .subscribe(new Action1<Video>() {
                    @Override
                    public void call(Video video) {
                        // задаем адрес сервера стриминга
                        LvgSettings lvgSettings = CommonSingleton.getInstance().getServerSetting();
                        // The settings' streaming server is the default; a video with valid
                        // settings overrides it.
                        clientRTSP.setServerAddress(lvgSettings.getStreamingServerHost(), lvgSettings.getStreamingServerPort());

                        if ( video.isSettingValid() ) {
                            clientRTSP.setServerAddress(video.getSettings().getStreamingServerHost(), video.getSettings().getStreamingServerPort());
                        }
                        audit.sendSuccessLog(ActionEnum.CREATE, AuditLevelEnum.SYSTEM, AuditObjectTypeEnum.VIDEO, Integer.toString(video.getId()));

                        CommonSingleton.getInstance().setVideo(video);

                        // The stored video's UUID becomes the stream path key.
                        startStream(video.getVideoUUID(), CommonSingleton.getInstance().getDemonstration().getCode());
                    }
                }, new Action1<Throwable>() {
                    // This empty handler keeps RxJava 1 from throwing
                    // OnErrorNotImplementedException when the chain fails.
                    @Override
                    public void call(Throwable throwable) {
                        // Handled by doOnError above.
                    }
                }));

    }

    @Override
    public void turnFlashlight(final boolean isEnable) {
        try {
            // Acts only when the requested state differs from the session's, so repeated calls
            // post nothing. A RuntimeException from the session marks the flashlight off and posts
            // the unsupported message.
            if (sessionRTSP != null && (sessionRTSP.getFlashSate() != isEnable)) {
                sessionRTSP.setFlash(isEnable);
                CommonSingleton.getInstance().setIsFlashlight(isEnable);
                EventUpdateUI.postFlashState(isEnable, null);
                EventDebugLog.postLogMessage(isEnable ? "Flashlight is enabled" : "Flashlight is disabled");
            }
        } catch (RuntimeException e) {
            CommonSingleton.getInstance().setIsFlashlight(false);
            EventUpdateUI.postFlashState(false, "Device is not supported flashlight.");
        }
    }

    @Override
    public boolean isAdjQualityStream() {
        return isAdjQualityStream;
    }

    @Override
    public boolean isProcessingSnapshot() {
        return isProcessingSnapshot;
    }

    @Override
    public void startPreview() {
        sessionRTSP.setPreviewOrientation( CommonUtils.getPreviewOrientation(activity) );
        sessionRTSP.syncStartPreview();
    }

    @Override
    public void stopPreview() {
        sessionRTSP.syncStopPreview();
    }

    @Override
    public Camera getCamera() {
        return sessionRTSP != null ? sessionRTSP.getHardwareCamera() : null;
    }

    /**
     * Reapplies quality, reconfigures the session and installs a fresh SessionCallback. An
     * IOException from configuring is only printed, and the method still returns this.
     */
    @Override
    public IUIStream update() {
        StreamQualityHelper.updateOnlineQuality(activity,sessionRTSP);
        try {
            sessionRTSP.syncConfigure();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sessionRTSP.setCallback(new SessionCallback());
        return this;
    }

    /**
     * The heartbeat and the timer need the stored video's UUID; without a video the stream is
     * stopped with API_REQUEST_VIDEO.
     */
    @Override
    public void onStartStream() {
        EventDebugLog.postLogMessage("Streaming started");
        EventDebugLog.postLogStreamStatus("Streaming");
        //Стартуем heartbeat только когда получили uuid стрима
        if ( CommonSingleton.getInstance().getVideo() != null ) {
            String uuid = CommonSingleton.getInstance().getVideo().getVideoUUID();
            //Запускаем таймера
            timerManager.start();
            heartbeatManager.start(uuid);
        } else {
            EventStopStream.stopStream(EventStopStream.Reason.API_REQUEST_VIDEO, EventStopStream.Source.API_REQUEST_VIDEO);
        }
    }

    @Override
    public void onStopStream() {
        EventDebugLog.postLogMessage("Streaming stopped");
        EventDebugLog.postLogStreamStatus("Stopped");
        //Останавливаем таймера
        timerManager.stop();
        //Останавливаем heartbeat
        heartbeatManager.stop();
    }

    @Override
    public boolean isFlashlight() {
        return CommonSingleton.getInstance().isFlashlight();
    }

    /**
     * In PRO the photo is taken only after a successful ticket sync; a failed sync posts a stop
     * event instead.
     */
    @Override
    public void takePhotoAction() {
        if  ( CommonSingleton.getInstance().getAppType() ==  LibraryVariants.PRO ) {
            updateTicketIfLocal(new onUpdateTicket() {
                @Override
                public void update() {
                    PhotoHelper.takePhoto(activity, sessionRTSP);
                }
            });
        } else {
            PhotoHelper.takePhoto(activity, sessionRTSP);
        }
    }

    /**
     * Ignored unless the singleton says streaming. Leaving HIGH for any other mode locks HD.
     * Outside LOW, the new mode is stored and the stream restarts after time ms. In LOW the mode
     * is not changed: the first request restarts (restartCounter 1), and the second in a row (2)
     * posts CHANGE_QUALITY_REASON and resets the counter to 0. processStopStream then stops the
     * stream, locks HD and shows the bad quality alert.
     */
    private void changeQualityStream(final StreamQualityMode mode, final int time) {
        if ( isStreaming() ) {
            //Проверяем блокировку quality mode
            if ( CommonSingleton.getInstance().getStreamQualityMode() == StreamQualityMode.HIGH_QUALITY_MODE
                    && mode != StreamQualityMode.HIGH_QUALITY_MODE ) {
                StreamQualityMode.setLockHDQuality(true);
            }

            if  (CommonSingleton.getInstance().getStreamQualityMode() != StreamQualityMode.LOW_QUALITY_MODE) {
                restartCounter = 0;
                CommonSingleton.getInstance().setStreamQualityMode(mode);
                restartStream(time);
            } else {
                restartCounter++;
                if  (restartCounter < 2) {
                    restartStream(time);
                } else {
                    EventStopStream.stopStream(EventStopStream.Reason.CHANGE_QUALITY_REASON, EventStopStream.Source.CHANGE_QUALITY);
                    restartCounter = 0;
                }
            }

        }
    }

    public ZalrotiaSession getSessionRTSP() {
        return sessionRTSP;
    }

    /**
     * Session events; a new instance is installed at creation and again on each update().
     */
    private class SessionCallback implements ZalrotiaSession.Callback {
        @Override
        public void onSessionStarted() {
        }

        @Override
        public void onSessionStopped() {
        }

        /**
         * The debug settings offer the camera's preview sizes under their "WIDTHxHEIGHT" labels.
         */
        @Override
        public void onPreviewStarted() {
            Map<String, Camera.Size> sizes = new HashMap<>();
            for (Camera.Size size : getCamera().getParameters().getSupportedPreviewSizes()) {
                // Equal sizes give equal labels, so the map keeps one entry per label.
                sizes.put(size.width + "x" + size.height, size);
            }
            CommonSingleton.getInstance().setSupportedFrameResolutions(sizes);
        }

        @Override
        public void onSessionConfigured() {
        }

        @Override
        public void onBitrateUpdate(long bitrate) {
            // The stored value is bitrate divided by 8 and the log gets bitrate divided by 1000,
            // both integer division: 2000000 gives 250000 and 2000.
            long byteValue = bitrate/8;
            CommonSingleton.getInstance().setCurrentBitrate(byteValue);
            EventDebugLog.postLogBitrate(bitrate / 1000);
        }

        @Override
        public void onSessionError(int reason, int streamType, Exception e) {
            // Codes 0 and 2 stop with SESSION_REASON_HARDWARE, whose handler shows the message.
            // Codes 1 and 6 and unknown codes stop with SESSION_REASON, whose handler shows the
            // no-internet alert. All of these record the error. Codes 3 and 4 only record it and
            // do not stop; code 5 stops with SESSION_REASON but records nothing.
            String errorMessage;
            switch (reason) {
                case 0:
                    errorMessage = "Session hardware: Camera already in use";
                    EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON_HARDWARE, EventStopStream.Source.RTSP_SESSION_ERROR, errorMessage);
                    ErrorHandler.getInstance().setError(e, errorMessage);
                    break;
                case 1:
                    errorMessage = "Session: Stream configuration not support";
                    EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON, EventStopStream.Source.RTSP_SESSION_ERROR, errorMessage);
                    ErrorHandler.getInstance().setError(e, errorMessage);
                    break;
                case 2:
                    errorMessage = "Session hardware: Storage not ready";
                    EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON_HARDWARE, EventStopStream.Source.RTSP_SESSION_ERROR, errorMessage);
                    ErrorHandler.getInstance().setError(e, errorMessage);
                    break;
                case 3:
                    errorMessage = "Session hardware: Camera has no flash";
                    ErrorHandler.getInstance().setError(e, errorMessage);
                    break;
                case 4:
                    errorMessage = "Session hardware: Surface invalid";
                    ErrorHandler.getInstance().setError(e, errorMessage);
                    break;
                case 5:
                    EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON, EventStopStream.Source.RTSP_SESSION_ERROR);
                    break;
                case 6:
                    errorMessage = "Session: Unknown error";
                    EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON, EventStopStream.Source.RTSP_SESSION_ERROR, errorMessage);
                    ErrorHandler.getInstance().setError(e,errorMessage);
                    break;
                default:
                    errorMessage = "Session: Unhandled error";
                    EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON, EventStopStream.Source.RTSP_SESSION_ERROR, errorMessage);
                    ErrorHandler.getInstance().setError(e, errorMessage);
                    break;
            }
        }


    }

    private class RTSPClientCallback implements ClientRTSP.Callback {
        @Override
        public void onRtspUpdate(int message, Exception e) {
            // Every client message first sets NOT_STREAM, even message 5, which does nothing else.
            // Messages 1 and 3 post the reasons that show the server-unavailable and
            // authentication-failed dialogs. Message 4 and unknown codes post
            // NO_CONNECTION_REASON, and only unknown codes record the error.
            changeStreamState(StreamState.NOT_STREAM);
            switch (message) {
                case 1:
                    EventStopStream.stopStream(EventStopStream.Reason.WOWZA_REASON, EventStopStream.Source.RTSP_CLIENT_ERROR);
                    break;
                case 3:
                    EventStopStream.stopStream(EventStopStream.Reason.WOWZA_REASON_CREDENTIALS, EventStopStream.Source.RTSP_CLIENT_ERROR);
                    break;
                case 4:
                    EventStopStream.stopStream(EventStopStream.Reason.NO_CONNECTION_REASON, EventStopStream.Source.RTSP_CLIENT_ERROR);
                    break;
                case 5:
                    break;
                default:
                    EventStopStream.stopStream(EventStopStream.Reason.NO_CONNECTION_REASON, EventStopStream.Source.RTSP_CLIENT_ERROR);
                    ErrorHandler.getInstance().setError(e,"Client: Unknown error");
                    break;
            }
        }
    }

    /**
     * Continuation run by updateTicketIfLocal after a successful ticket sync.
     */
    private interface onUpdateTicket {
        void update();
    }

    /**
     * Completion for stopStream, run by the client, or directly when the client was not streaming.
     */
    private class OnStopStream implements ClientRTSP.IOnStopStream {
        private boolean pause;
        private IOnStopStream listener;
        // Taken when the stop is asked for: a user's stop clears the video before the client
        // completes.
        private final Video video = CommonSingleton.getInstance().getVideo();

        public OnStopStream(final boolean pause, final IOnStopStream listener) {
            this.pause = pause;
            this.listener = listener;
        }

        @Override
        public void stop() {
            changeStreamState(StreamState.NOT_STREAM);
            EventDebugLog.postLogMessage("Stop stream action: Stop");
            // Without a stored video nothing is audited or reported, but the demonstration is
            // still stopped and the listener still runs.
            if (video != null) {
                audit.sendSuccessLog(ActionEnum.STOP, AuditLevelEnum.SYSTEM, AuditObjectTypeEnum.VIDEO,
                        Integer.toString(video.getId()));
                // The server hears why the stream stopped.
                if (isProcessingSnapshot) {
                    ServerStreamStatusNotify.submitSnapshotProcessEvent(video.getVideoUUID());
                } else {
                    ServerStopStreamNotify.submitEventToServer(video.getVideoUUID(), stopReasonForServer(pause));
                }
            }
            // Runs for every stop after the server notice, with the pause flag as given.
            CommonSingleton.getInstance().stopDemonstration(pause);
            if (listener != null) {
                listener.stop();
            }
        }
    }

    /**
     * Caller's hook run after a stop has fully completed; restartStream uses it to schedule the
     * new request.
     */
    public interface IOnStopStream {
        void stop();
    }

    /**
     * The reason sent to the server for a stop: leaving the screen, a quality restart, the user's
     * toggle, or the reason of the stop event; null (no reason) for the time limit.
     */
    private String stopReasonForServer(boolean pause) {
        // Order matters. pause wins over a quality restart, so leaving the screen during a restart
        // reports USER_LEFT_STREAM, and a restart wins over any stored stopReason.
        if (pause) {
            return ServerStopStreamNotify.USER_LEFT_STREAM;
        } else if (isAdjQualityStream) {
            return ServerStopStreamNotify.ADJUSTING_STREAMING_QUALITY;
        } else if (stopReason == null) {
            return ServerStopStreamNotify.USER_STOPPED_STREAM;
        }
        switch (stopReason.reason) {
            case TIMEOUT_ACTION_REASON:
                return null;
            case CHANGE_QUALITY_REASON:
                return ServerStopStreamNotify.STOPPED_LOW_BANDWIDTH;
            case HEARTBEAT_REASON_NO_DATA:
                return ServerStopStreamNotify.HEARTBEAT_STOPPED;
            default:
                return ServerStopStreamNotify.STREAM_BROKEN;
        }
    }

}
