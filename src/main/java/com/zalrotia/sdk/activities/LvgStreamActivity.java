/*
 * Picks a capture backend, either a live network stream or a local recorder, and ties it to the
 * activity lifecycle and to bus events. On resume it polls every 200 ms until the surface is
 * ready. It then builds any missing backend on a worker thread, chooses one, starts its preview
 * and attaches tap-to-focus, and resumes it back on the UI thread. The chosen backend lives in
 * uiStream, which lifecycle callbacks, event handlers and subclass actions all share; it is chosen
 * again before toggling or taking a photo, so a switch to offline mode takes effect. Signal and
 * battery receivers, location updates and a statistics listener are registered on resume and
 * released on pause.
 */
package com.zalrotia.sdk.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.zalrotia.sdk.R;
import com.zalrotia.sdk.activities.dialogs.DialogsHelper;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.dummy.StartSelectClaimActivity;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.IUIStream;
import com.zalrotia.sdk.helpers.ShareHelper;
import com.zalrotia.sdk.helpers.offline.VideoRecorder;
import com.zalrotia.sdk.helpers.online.VideoStream;
import com.zalrotia.sdk.helpers.online.ui.LvgSurface;
import com.zalrotia.sdk.managers.CameraManager;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.services.UploadOnlineSnapshotService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.sdk.utils.SendEmail;
import com.zalrotia.streaming.exceptions.ConfNotSupportedException;
import com.zalrotia.streaming.statistic.StatisticSingleton;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract public class LvgStreamActivity extends LvgBaseActivity {

    public VideoStream videoStream;
    public VideoRecorder videoRecorder;
    private LvgSurface surfaceView;
    /**
     * Static, so every instance shares one handler; it is created with the looper of the thread
     * that initializes this class and carries the readiness polling.
     */
    private static Handler handler = new Handler();
    /**
     * Null until the first initDelay run picks a backend; the call sites of getCurrentStreamer
     * replace it afterwards.
     */
    public IUIStream uiStream = null;
    private BatteryChangingReceiver mBatteryReceiver;
    private WifiStateReceiver mWiFiStateReceiver;

    /**
     * Subclasses override this to report the mode chosen on screen; for the PRO variant
     * getCurrentStreamer writes the result into the singleton before choosing.
     */
    protected WorkStatus getWorkStatusFromUI() {
        return WorkStatus.ONLINE_MODE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBatteryReceiver = new BatteryChangingReceiver();
        mWiFiStateReceiver = new WifiStateReceiver();
        // Asks for offline file processing to start each time the screen is created; the receivers
        // built above are only registered in onResume.
        EventPrepareOfflineFiles.postStartProcessFile();
    }

    /**
     * surfaceView is read by the readiness polling and by onPause, so this must have run before
     * the first resume.
     */
    protected void initViews() {
        surfaceView = (LvgSurface) findViewById(R.id.surface_view);
    }

    protected void initListeners() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // Every call state change is routed to onCallState, which subclasses may override.
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                onCallState(state, incomingNumber);
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * The recorder is returned only for PRO in OFFLINE_MODE; every other case gets the stream.
     * update() runs only when the pick differs from the current uiStream, so repeated calls in the
     * same mode do not update again.
     */
    private IUIStream getCurrentStreamer(VideoStream stream, VideoRecorder recorder) {
        // Example: PRO with the screen reporting OFFLINE_MODE returns the recorder, while any
        // other variant returns the stream whatever the singleton holds.
        if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.PRO) {
            // The screen's mode overwrites the singleton's status before it is checked, so the
            // mode chosen on screen decides the backend.
            CommonSingleton.getInstance().setAppWorkStatus(getWorkStatusFromUI());

            if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
                if (uiStream != recorder) {
                    recorder.update();
                }
                return recorder;
            }
        }

        if (uiStream != stream) {
            stream.update();
        }
        return stream;
    }

    /**
     * Set on the worker thread when the configuration is rejected; read on the UI thread by later
     * resumes and pauses.
     */
    public boolean isNotSupportDevice = false;
    /**
     * Run once the worker in initDelay finishes, whether setup succeeded or failed.
     */
    private interface onStreamerInit {
        void ready();
    }

    /**
     * The recorder takes the stream's RTSP session, so the stream must be built first; the null
     * checks let repeated resumes reuse existing backends instead of rebuilding them.
     */
    private void initDelay(final onStreamerInit callback) {
        final LvgStreamActivity activity = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoStream == null) {
                        videoStream = new VideoStream(activity, surfaceView);
                    }

                    if (videoRecorder == null) {
                        videoRecorder = new VideoRecorder(activity, videoStream.getSessionRTSP());
                    }

                    uiStream = getCurrentStreamer(videoStream, videoRecorder);
                    // The preview starts here on the worker thread, before the UI-thread resume
                    // that the callback performs.
                    uiStream.startPreview();

                    surfaceView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                float px = event.getX();
                                float py = event.getY();
                                float lx = event.getTouchMajor();
                                float ly = event.getTouchMinor();
                                // The rectangle is centred on the touch and sized by the contact
                                // ellipse axes: a touch at (100, 200) with major 20 and minor 10
                                // gives left 90, top 195, right 110, bottom 205.
                                Rect touchRect = new Rect((int) (px - lx / 2), (int) (py - ly / 2), (int) (px + lx / 2), (int) (py + ly / 2));
                                try {
                                    // uiStream is read when the touch happens, so focus goes to
                                    // the camera of whichever backend is current at that moment.
                                    Camera camera =  uiStream.getCamera();
                                    if (surfaceView.isReady() && camera != null) {
                                        CameraManager.submitFocusAreaRect(surfaceView, touchRect, camera);
                                    }
                                } catch (Exception ignored) {
                                    // focus failures are ignored
                                }

                            }


                            // Returning false leaves the event unconsumed, so the view's own touch
                            // handling still runs.
                            return false;
                        }
                    });
                } catch (ConfNotSupportedException e) {
                    // On an unsupported configuration the user is sent back to claim selection.
                    // The flag set below makes onResume skip receivers and the audio test, and
                    // onPause skip preview handling.
                    LvgDialogs.showAlertDeviceNotSupport(activity, new LvgDialogs.OnOk() {
                        @Override
                        public void ok() {
                            StartSelectClaimActivity.start(LvgStreamActivity.this);
                            LvgStreamActivity.this.finish();
                        }
                    });
                    isNotSupportDevice = true;
                    SendEmail.send(getApplicationContext(), SendEmail.Result.FAILURE, "Device not support", null, e);
                } catch (Exception e) {
                    // Other failures are only printed; on a first run uiStream can stay null,
                    // which the UI-thread callback checks for.
                    e.printStackTrace();
                } finally {
                    // Runs on every outcome, so the progress dialog shown before initDelay is
                    // always dismissed.
                    callback.ready();
                }
            }
        }).start();
    }

    @Override
    protected void init() {
    }


    /**
     * The microphone probe result is stored in the singleton for other code to read, and the
     * outcome is logged.
     */
    private void audioTest() {
        // Audio
        boolean audioTestResult = CommonUtils.getMicrophoneAvailable(this);
        CommonSingleton.getInstance().updateIsAudioEnable(audioTestResult);

        if (audioTestResult) {
            EventDebugLog.postLogMessage("Audio is recording");
        } else {
            EventDebugLog.postLogMessage("Audio is not recording. Internal error");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Re-posts itself every 200 ms until the surface is ready, then shows a progress dialog and
     * runs initDelay; the callback returns to the UI thread to resume the backend and close the
     * dialog. Example: if the surface is ready on the third check, setup starts about 600 ms after
     * onResume.
     */
    void streamersDelayInitialization(){

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (surfaceView.isReady()) {
                    showProgressDialog(null);
                    initDelay(new onStreamerInit() {
                        @Override
                        public void ready() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (uiStream != null) {
                                        uiStream.onResume();
                                    }
                                    dismissProgressDialog();
                                }
                            });
                        }
                    });
                } else {
                    streamersDelayInitialization();
                }
            }
        }, 200);
    }

    @Override
    protected void onResume() {
        CommonSingleton.getInstance().streamActivityOpen();
        CommonSingleton.getInstance().setIsForeground(true);
        streamersDelayInitialization();

        // Stream start and stop notices are forwarded to whichever backend uiStream holds when
        // they arrive; onPause clears this listener.
        StatisticSingleton.getInstance().setOnStreamStatistic(new StatisticSingleton.OnStreamStatistic() {
            @Override
            public void NALSendTime(long l, long l2, int i) {

            }

            @Override
            public void startStream() {
                uiStream.onStartStream();
            }

            @Override
            public void stopStream() {
                uiStream.onStopStream();
            }

            @Override
            public void stream(int i, int i2, int i3, int i4) {

            }
        });

        // The upload service is started on both resume and pause.
        UploadOnlineSnapshotService.startService(getApplicationContext());

        // The unsupported flag only suppresses location checks, receivers and the audio probe; the
        // location updates below are registered either way.
        if (!isNotSupportDevice) {
            LvgLocationManager.checkLocationServiceEnabled(this);
            if (mWiFiStateReceiver != null) {
                registerReceiver(mWiFiStateReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
            }
            if (mBatteryReceiver != null) {
                registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }

            // Audio
            audioTest();
        }

        LvgLocationManager.getInstance().registryLocationUpdates(this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        CommonSingleton.getInstance().streamActivityClose();
        UploadOnlineSnapshotService.startService(getApplicationContext());
        CommonSingleton.getInstance().setIsForeground(false);

        // Location updates and receivers are released whatever the flag, since the flag may have
        // been set after this resume registered them.
        LvgLocationManager.getInstance().removeLocationUpdates();
        try {
            if (mBatteryReceiver != null) {
                unregisterReceiver(mBatteryReceiver);
            }
        } catch (Exception ignored) {
        }
        try {
            if (mWiFiStateReceiver != null) {
                unregisterReceiver(mWiFiStateReceiver);
            }
        } catch (Exception ignored) {
        }

        // When the flag is set, the backend's pause and the preview stop are skipped; the preview
        // is stopped only once the surface is ready.
        if (!isNotSupportDevice) {
            if (uiStream != null) {
                uiStream.onPause();
            }

            if(surfaceView.isReady() && uiStream!=null){
                uiStream.stopPreview();
            }

        }
        // Stop processing runs while the listener set in onResume is still attached; the listener
        // is removed only afterwards.
        StatisticSingleton.getInstance().processStopStream();

        StatisticSingleton.getInstance().setOnStreamStatistic(null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if(uiStream != null){
            uiStream.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The backend is destroyed after the activity's own teardown, and only when one was
        // chosen.
        if(uiStream != null){
            uiStream.onDestroy();
        }
    }


    /**
     * Runs on the main thread. A PRO user who starts a stream in online mode with no connection is
     * offered offline mode; accepting sets the status, asks the UI to refresh, then chooses the
     * backend again and toggles it, while cancelling does nothing. In every other case the backend
     * is chosen again and toggled at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventToggleStream(EventToggleStream event) {
        // All four conditions must hold: example, stopping a running stream while offline skips
        // the dialog because isStreaming is true.
        if (!uiStream.isStreaming() && !CommonUtils.isHasInternetConnection(this)
                && LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.PRO
                && CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {

            DialogsHelper.showOfflineDialog(this, new DialogsHelper.OnOfflineCallback() {
                @Override
                public void onSuccess() {
                    CommonSingleton.getInstance().setAppWorkStatus(WorkStatus.OFFLINE_MODE);
                    EventUpdateUI.postRefreshWorkMode();
                    uiStream = getCurrentStreamer(videoStream, videoRecorder);
                    uiStream.toggleStream(event);
                }

                @Override
                public void onCancel() {
                }
            });

        } else {
            uiStream = getCurrentStreamer(videoStream, videoRecorder);
            uiStream.toggleStream(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventHeartbeat(EventHeartbeat event) {
        // Heartbeats and stop requests go to the current backend on the main thread.
        uiStream.processHeartBeat(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStopStream(EventStopStream event) {
        uiStream.processStopStream(event);
    }

    protected void actionShare() {
        new ShareHelper(this).actionShare(isStreaming());
    }

    protected boolean isStreaming() {
        // False when no backend has been chosen yet.
        return uiStream != null ? uiStream.isStreaming() : false;
    }

    protected boolean isFlashlight() {
        return uiStream.isFlashlight();
    }

    /**
     * With a connection the photo goes straight to the backend chosen again. Without one, PRO in
     * online mode first asks to switch to offline, PRO already offline takes the photo, and other
     * app types get an alert; each path that takes no photo posts a release of the snapshot
     * button.
     */
    protected void takePhotoAction() {
        if (CommonUtils.isHasInternetConnection(this)) {
            uiStream = getCurrentStreamer(videoStream, videoRecorder);
            uiStream.takePhotoAction();
        } else {
            if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {

                if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {

                    DialogsHelper.showOfflineDialog(this, new DialogsHelper.OnOfflineCallback() {
                        @Override
                        public void onSuccess() {
                            CommonSingleton.getInstance().setAppWorkStatus(WorkStatus.OFFLINE_MODE);
                            EventUpdateUI.postRefreshWorkMode();
                            uiStream = getCurrentStreamer(videoStream, videoRecorder);
                            uiStream.takePhotoAction();
                        }

                        @Override
                        public void onCancel() {
                            EventUpdateUI.postReleaseTakeSnapshotButton();
                        }
                    });

                } else {
                    uiStream = getCurrentStreamer(videoStream, videoRecorder);
                    uiStream.takePhotoAction();
                }

            } else {
                LvgDialogs.showNotInternetConnectionAlert(this);
                EventUpdateUI.postReleaseTakeSnapshotButton();
            }
        }
    }

    protected void turnFlashlight(boolean enable) {
        uiStream.turnFlashlight(enable);
    }

    public boolean isAdjQualityStream() {
        return uiStream.isAdjQualityStream();
    }

    public boolean isProcessingSnapshot() {
        return uiStream.isProcessingSnapshot();
    }

    private class WifiStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            int rssi = wm.getConnectionInfo().getRssi();
            // Asking for 101 levels maps the RSSI onto 0 to 100 for the log.
            int level = WifiManager.calculateSignalLevel(rssi, 101);
            EventDebugLog.postLogWifiSignal(level);
        }
    }

    private class BatteryChangingReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // EXTRA_LEVEL as given, 0 when absent; it is stored without scaling by EXTRA_SCALE.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            CommonSingleton.getInstance().setBatteryLevel(level);
        }
    }

    /**
     * Idle clears the in-call flag and tells the UI the call ended, off-hook sets the flag and
     * tells the UI a call is active, and ringing only logs; incomingNumber is not used.
     */
    protected void onCallState(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                EventDebugLog.postLogMessage("Call state is idle");
                CommonSingleton.getInstance().setCall(false);
                EventUpdateUI.postCallState(EventUpdateUI.CallState.OFF_CALL_STATUS);
                if (CommonUtils.isCheckZalrotiaApplication(this)) {
                    EventDebugLog.postLogMessage("Set audio is recording state");
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                EventDebugLog.postLogMessage("Call state is ringing");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                EventDebugLog.postLogMessage("Call state is off hook");
                CommonSingleton.getInstance().setCall(true);
                EventUpdateUI.postCallState(EventUpdateUI.CallState.ON_CALL_STATUS);
                if (CommonUtils.isCheckZalrotiaApplication(this)) {
                    EventDebugLog.postLogMessage("Set audio is phone call state");
                }
                break;
            default:
                break;
        }
    }

}
