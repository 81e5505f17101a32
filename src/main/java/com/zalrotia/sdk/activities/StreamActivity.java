package com.zalrotia.sdk.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.flironesdk.Device;
import com.zentetor.flironesdk.FlirUsbDevice;
import com.zentetor.flironesdk.RenderedImage;
import com.zalrotia.streaming.ZalrotiaSession;
import com.zalrotia.sdk.R;
import com.zalrotia.sdk.activities.dialogs.DialogsHelper;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.ircamera.IRCamera;
import com.zalrotia.sdk.helpers.online.VideoStream;
import com.zalrotia.sdk.helpers.online.ui.LvgSurface;
import com.zalrotia.sdk.services.UploadOnlineSnapshotService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk.voip.HeadphoneControl;
import com.zalrotia.sdk.voip.VoipController;

import java.io.IOException;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.deeplink.AutoCheckInObject;
import restmodule.deeplink.BaseDeepLink;

public class StreamActivity extends LvgBaseStreamActivity {
    /**
     * Milliseconds between polls for active VoIP calls.
     */
    public static final int TIME_TILL_REQUEST = 5000;
    /**
     * Static, so the ringtone player is shared by all instances of this activity and is not lost
     * when it is recreated.
     */
    private static MediaPlayer mPlayer;
    private SwitchCompat mCheckoutSwitch;

    private View mHangUpBtn;
    private View mCallBox;
    private View mCallAnswerBtn;
    private View mCallDeclineBtn;
    private RelativeLayout rlCheckInBox;
    private View vSyncFileAlert;
    private Button bnSyncFileOK;
    private TextView tvSyncFileCounter;
    private TextView tvSyncCount;
    private HeadphoneControl headphoneControl;
    private ImageView flashLightBtn;
    private ImageView irCamBtn;
    private IRCamera irCamera;
    private boolean isIRCamActive;
    private boolean restartStreaming = false;

    private LvgSurface surfaceView;
    private LvgSurface surfaceViewIR;
    private View surfaceViewIRBox;


    private Handler timerHandler = new Handler();
    private Runnable timerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, so these flags come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.stream_screen);
        // initViews must run before initListeners and init, which use the views it finds.
        initViews();
        initListeners();
        init();

        BaseDeepLink baseDeepLink = CommonSingleton.getInstance().getBaseDeepLink();
        // Only a "checkin" deep link with a code triggers an automatic check-in; the deep link is
        // cleared only on success, so a failure leaves it stored.
        if (baseDeepLink != null && baseDeepLink.isAction("checkin")) {
            AutoCheckInObject autoCheckInObject = baseDeepLink.createObject(AutoCheckInObject.class);
            String refCode = autoCheckInObject.getCode();

            if (refCode != null) {
                VoipController.checkinWithGcm(this, refCode, new VoipController.OnCheckinListener() {
                    @Override
                    public void onSuccess() {
                        initHandler();
                        setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                        CommonSingleton.getInstance().setDemonstration(null);
                        mCheckoutSwitch.setChecked(true);
                        mCheckoutSwitch.setSwitchTextAppearance(StreamActivity.this, R.style.SwitchCheckinONTextAppearance);
                        CommonSingleton.getInstance().setBaseDeepLink(null);
                    }

                    @Override
                    public void onFail() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mCheckoutSwitch.setChecked(false);
                                mCheckoutSwitch.setSwitchTextAppearance(StreamActivity.this, R.style.SwitchCheckinOFFTextAppearance);
                            }
                        }, 100);
                    }
                });
            }
        }

        configureIRCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        headphoneControl.onResume(this);
        headphoneControl.setOnPlugHeadphone(new HeadphoneControl.OnPlugHeadphone() {
            @Override
            public void state(boolean isPresent) {
                // Plugged headphones turn the speaker off, unplugging turns it back on.
                if (isPresent) {
                    VoipController.setSpeakerOn(false);
                } else {
                    VoipController.setSpeakerOn(true);
                }
            }
        });

        VoipController.initUI();
        VoipController.enableNotification(false);
        setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
        // The snapshot button was just disabled and is enabled only after check-in is confirmed;
        // an expired check-in is checked out instead of polled.
        if (VoipController.isCheckedIn()) {
            if (CommonSingleton.getInstance().isExpireCheckInTimestamp()) {
                VoipController.checkout(new VoipController.OnCheckinListener() {
                    @Override
                    public void onSuccess() {
                        mCheckoutSwitch.setChecked(false);
                        mCheckoutSwitch.setSwitchTextAppearance(StreamActivity.this, R.style.SwitchCheckinOFFTextAppearance);
                        setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
                    }

                    @Override
                    public void onFail() {
                        mCheckoutSwitch.setChecked(true);
                        mCheckoutSwitch.setSwitchTextAppearance(StreamActivity.this, R.style.SwitchCheckinONTextAppearance);
                    }
                }, getApplicationContext());
            } else {
                // One poll right away, since the timer waits a full interval before its first
                // request.
                VoipController.getActiveVOIPCalls(VoipController.getPrefs().getRefCode());
                initHandler();
                setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
            }
        }
        UploadOnlineSnapshotService.startService(getApplicationContext());
        if (CommonSingleton.getInstance().isIRCameraActive()) {

            // With a valid streaming demonstration the user chooses: ok re-enters IR mode and
            // resumes the stream on the first frame, cancel stops the demonstration and shows the
            // upload alert.
            if(CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isValidDemonstration()) {
                LvgDialogs.showResumeStreamDialog(this, new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        setRestartStreaming(true);
                        // false means the IR camera is switched on, since toggleIRCam takes the
                        // current state.
                        toggleIRCam(false);
                    }

                    @Override
                    public void cancel() {
                        CommonSingleton.getInstance().stopDemonstration(false);
                        CommonSingleton.getInstance().setDemonstration(null);
                        EventUpdateUI.postShowDialogSnapshotUploadAlert();
                    }
                });
            } else {
                toggleIRCam(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        headphoneControl.onPause(this);
        // The ringtone is only paused, not released, and the audio mode set by showIncomingCall is
        // put back to normal.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        // No call polling while the activity is not in the foreground.
        removeHandler();
        VoipController.enableNotification(true);
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Polls for active VoIP calls every TIME_TILL_REQUEST ms; the runnable reposts itself until
     * removeHandler. A chain already running is stopped first, so only one chain polls.
     */
    private void initHandler() {
        removeHandler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                VoipController.getActiveVOIPCalls(VoipController.getPrefs().getRefCode());
                timerHandler.postDelayed(this, TIME_TILL_REQUEST);
            }
        };

        timerHandler.postDelayed(timerRunnable, TIME_TILL_REQUEST);
    }

    public void removeHandler() {
        // A null token removes every pending callback and message on timerHandler, so all polling
        // chains stop at once.
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void processEventUpdateUI(EventUpdateUI eventUpdate) {
        switch (eventUpdate.element) {
            case SNAPSHOT_UPLOAD_ALERT:
                tvSyncFileCounter.setText(String.format(Locale.US, getString(R.string.dialog_snapshot_upload_count),
                        eventUpdate.snapshotCount));
                // The alert is shown only when at least one snapshot is waiting.
                vSyncFileAlert.setVisibility((eventUpdate.snapshotCount == 0) ? View.GONE : View.VISIBLE);
                break;

            case SNAPSHOT_UPLOAD_COUNT:
                tvSyncCount.setText(String.valueOf(eventUpdate.snapshotCount));
                tvSyncCount.setVisibility(eventUpdate.snapshotCount != 0 ? View.VISIBLE : View.GONE);
                tvSyncFileCounter.setText(String.format(Locale.US, getString(R.string.dialog_snapshot_upload_count),
                        eventUpdate.snapshotCount));
                // A count update can hide the alert but never shows it; only SNAPSHOT_UPLOAD_ALERT
                // does.
                if (eventUpdate.snapshotCount == 0)
                    vSyncFileAlert.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void processSpeedTestOnClick() {
        Intent intent = new Intent(this, LvgSpeedTestActivity.class);
        startActivity(intent);
    }

    @Override
    protected void processInfoOnClick() {

    }

    @Override
    protected void initViews() {
        super.initViews();

        mCheckoutSwitch = (SwitchCompat) findViewById(R.id.checkin_mode);
        mCheckoutSwitch.setThumbResource(R.drawable.switch_thumb_inverted_selector_base);
        mCheckoutSwitch.setTrackResource(R.drawable.switch_track);

        mHangUpBtn = findViewById(R.id.hang_up_box);
        mCallBox = findViewById(R.id.call_box);
        mCallAnswerBtn = findViewById(R.id.call_answer_box);
        mCallDeclineBtn = findViewById(R.id.call_decline_box);

        rlCheckInBox = (RelativeLayout) findViewById(R.id.checkin_box);
        vSyncFileAlert = findViewById(R.id.vSyncFileAlert);
        tvSyncFileCounter = (TextView) findViewById(R.id.tvSyncFileCounter);
        tvSyncCount = (TextView) findViewById(R.id.tvSyncCount);
        bnSyncFileOK = (Button) findViewById(R.id.bnSyncFileOK);
        flashLightBtn = (ImageView) findViewById(R.id.flash_light);
        irCamBtn = (ImageView) findViewById(R.id.ir_cam);

        surfaceView = (LvgSurface) findViewById(R.id.surface_view);
        surfaceViewIR = (LvgSurface) findViewById(R.id.ir_surface);
        surfaceViewIRBox = findViewById(R.id.ir_surface_view);
    }

    private void configureIRCamera() {

        // The FLIR USB device class acts as a switch here: irCamera is created only when it is
        // absent from the supported classes, and IRCamClickListener uses the same test, reaching
        // toggleIRCam only in that branch.
        if (!Device.getSupportedDeviceClasses(this).contains(FlirUsbDevice.class)) {
            irCamera = new IRCamera(this, surfaceViewIR);
            irCamera.onCameraEvents = new IRCamera.IRCameraEvents() {
                @Override
                public void deviceReady() {
                    if (CommonSingleton.getInstance().isIRCameraActive()) {
                    }
                }

                @Override
                public void deviceDestroyed() {
                }

                @Override
                public void frameReady(Bitmap frame) {
                    // Frames arrive off the UI thread; the progress dialog from toggleIRCam is
                    // dismissed here, on the first frame.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // The flag is cleared before the post, so only the first IR frame
                            // after a switch restarts the stream.
                            if (isRestartStreaming()) {
                                setRestartStreaming(false);
                                EventBus.getDefault().post(new EventToggleStream());
                            }
                        }
                    });
                }
            };
        }
    }

    @Override
    protected void init() {
        super.init();
        headphoneControl = new HeadphoneControl();

        // Without VoIP the check-in box is hidden, so the switch cannot be used.
        if (!CommonSingleton.getInstance().getLvgConf().isVOIPEnabled()) {
            rlCheckInBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // The switch and its text style start from the stored check-in state.
        mCheckoutSwitch.setChecked(VoipController.isCheckedIn());
        if (VoipController.isCheckedIn()) {
            mCheckoutSwitch.setSwitchTextAppearance(this, R.style.SwitchCheckinONTextAppearance);
        } else {
            mCheckoutSwitch.setSwitchTextAppearance(this, R.style.SwitchCheckinOFFTextAppearance);
        }

        mCheckoutSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch listener runs before the switch handles the touch itself, so at
                // ACTION_UP isChecked still holds the state before the flip: unchecked means the
                // user is checking in.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (!mCheckoutSwitch.isChecked()) {
                        mCheckoutSwitch.setSwitchTextAppearance(StreamActivity.this, R.style.SwitchCheckinONTextAppearance);
                        VoipController.checkinWithGcm(StreamActivity.this, null, new VoipController.OnCheckinListener() {
                            @Override
                            public void onSuccess() {
                                initHandler();
                                setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                                CommonSingleton.getInstance().setDemonstration(null);
                            }

                            @Override
                            public void onFail() {
                                // The 100 ms delay lets the switch finish its own flip first;
                                // resetting at once could be overwritten by it.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCheckoutSwitch.setChecked(false);
                                        mCheckoutSwitch.setSwitchTextAppearance(StreamActivity.this, R.style.SwitchCheckinOFFTextAppearance);
                                    }
                                }, 100);
                            }
                        });
                    } else {
                        mCheckoutSwitch.setSwitchTextAppearance(StreamActivity.this, R.style.SwitchCheckinOFFTextAppearance);
                        VoipController.checkout(new VoipController.OnCheckinListener() {
                            @Override
                            public void onSuccess() {
                                removeHandler();
                                setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
                            }

                            @Override
                            public void onFail() {
                                mCheckoutSwitch.setChecked(true);
                                mCheckoutSwitch.setSwitchTextAppearance(StreamActivity.this, R.style.SwitchCheckinONTextAppearance);
                            }
                        }, StreamActivity.this);
                    }
                }

                // Returning false lets SwitchCompat go on to flip itself; the listeners only
                // correct the state afterwards.
                return false;
            }
        });

        mHangUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoipController.callDrop();
            }
        });

        mCallAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoipController.incomingCallAnswer();
            }
        });

        mCallDeclineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoipController.incomingCallDecline();
            }
        });

        bnSyncFileOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vSyncFileAlert.setVisibility(View.GONE);
            }
        });

        tvSyncCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload alert is offered only while no stream is running.
                if (!CommonSingleton.getInstance().isStreaming()) {
                    EventUpdateUI.postShowDialogSnapshotUploadAlert();
                }
            }
        });

        flashLightBtn.setOnClickListener(new FlashClickListener());
        irCamBtn.setOnClickListener(new IRCamClickListener());

        surfaceViewIR.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                irCamera.stopPreview();
            }
        });
    }

    /**
     * Like toggleIRCam, the argument is the current flash state, so the flash and its button are
     * inverted from it.
     */
    private void toggleFlashlight(boolean isEnabled) {
        if (isEnabled) {
            flashLightBtn.setActivated(false);
            turnFlashlight(false);
        } else {
            flashLightBtn.setActivated(true);
            turnFlashlight(true);
        }
    }

    public boolean isRestartStreaming() {
        return restartStreaming;
    }

    public void setRestartStreaming(boolean restartStreaming) {
        this.restartStreaming = restartStreaming;
    }

    /**
     * The argument is the current IR state, not the wanted one: false switches the IR camera on,
     * true switches it off. Callers pass isIRCamActive, so each call toggles.
     */
    private void toggleIRCam(boolean isEnabled) {
        if (!isEnabled) {
            showProgressDialog("");
            CommonSingleton.getInstance().setIRCameraActive(true);
            irCamBtn.setActivated(true);
            flashLightBtn.setEnabled(false);
            vFlashlightNewBtn.setEnabled(false);
            vFlashlightNewBtn.setActivated(false);
            if (videoStream != null) {
                videoStream.stopPreview();
            }
            surfaceView.setVisibility(View.GONE);
            surfaceViewIRBox.setVisibility(View.VISIBLE);
            surfaceViewIR.setVisibility(View.VISIBLE);
            irCamera.startPreview(RenderedImage.ImageType.BlendedMSXRGBA8888Image);
            turnIRCam(true);
        } else {
            surfaceViewIRBox.setVisibility(View.GONE);
            surfaceViewIR.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            CommonSingleton.getInstance().setIRCameraActive(false);
            irCamBtn.setActivated(false);
            vFlashlightNewBtn.setActivated(false);
            vFlashlightNewBtn.setEnabled(true);
            flashLightBtn.setEnabled(true);
            irCamera.stopPreview();
            turnIRCam(false);
            if (videoStream != null) {
                videoStream.startPreview();
            } else {
                streamersDelayInitialization();
            }

            // Going back to the normal camera, the stream is toggled again after 2000 ms with a
            // progress dialog, giving the preview or the delayed streamer setup time to start.
            if (isRestartStreaming()) {
                setRestartStreaming(false);
                showProgressDialog("");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new EventToggleStream());
                        dismissProgressDialog();
                    }
                }, 2000);

            }
        }
    }

    protected void turnIRCam(boolean enabled) {
        this.isIRCamActive = enabled;
    }

    @Override
    protected void onCallState(int state, String incomingNumber) {
        // The base handling runs first, then the VoIP reaction to the phone state.
        super.onCallState(state, incomingNumber);
        onCallStateForVoip(state, incomingNumber);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRemoteActivation(EventRemoteActivation event) {
        if (event.takeSnapshotAction)
            takePhotoAction();

        if (event.enableGPS && !CommonUtils.isEnabledGPS(getApplicationContext())) {
            DialogsHelper.showEnableGPSDialog(this);
        }

        if (event.flashlightTurnOn && !isFlashlight()) {
            turnFlashlight(true);
        }
        if (event.flashlightTurnOff && isFlashlight()) {
            turnFlashlight(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCallState(EventCallState event) {
        String message = null;
        if (event.state == VoipController.CallState.RECEIVING) {
            showIncomingCall();
        }

        if (event.state == VoipController.CallState.CONNECTING) {
            hideIncomingCall();
        }

        // After a VoIP call ends the call is cancelled, the incoming-call box is hidden and
        // polling resumes.
        if (event.state == VoipController.CallState.DISCONNECTING) {
            VoipController.cancelCall();
            hideIncomingCall();
            initHandler();
        }

        if (event.state == VoipController.CallState.CONNECTING || event.state == VoipController.CallState.CALL) {
            showHangUpButton();
        } else {
            hideHangUpButton();
        }

        // back to default
        if (mMessageBox.getVisibility() == View.VISIBLE)
            dismissNotification();

        if (event.state == VoipController.CallState.CONNECTING) {
            showNotification(getString(R.string.voip_call_connecting));
        }

        // A message is built only when a call ends other than by a voice call: DROP gives the
        // completed text, ERROR the text for its error type, and any other completion type shows
        // nothing.
        if (event.state == VoipController.CallState.IDLE && event.completeType != VoipController.CallCompleteType.VOICE_CALL) {
            if (event.completeType == VoipController.CallCompleteType.DROP) {
                message = getString(R.string.voip_call_completed);
            } else if (event.completeType == VoipController.CallCompleteType.ERROR) {
                switch (event.errorType) {
                    case CONNECTING:
                        message = getString(R.string.voip_call_error_connecting);
                        break;
                    case DISCONNECT:
                        message = getString(R.string.voip_call_error_disconnect);
                        break;
                    case TWILIO:
                        message = getString(R.string.voip_call_error_twilio);
                        break;
                    case INTERNET:
                        message = getString(R.string.voip_call_error_internet);
                        break;
                    default:
                        message = getString(R.string.voip_call_error_unknown);
                }
            }
        }

        // A NONE message is queued on mHandler 3000 ms later, the same as after the IR
        // camera notification.
        if (message != null) {
            showNotification(message);
            Message msg = new Message();
            msg.what = HandlerActivity.NONE;
            mHandler.sendMessageDelayed(msg, 3000);
        }
    }

    private void onCallStateForVoip(int state, String incomingNumber) {
        // Reacts to the phone's own calls: going off hook stops polling and reports the voice call
        // as accepted, returning to idle reports it as declined. Ringing changes nothing.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                removeHandler();
                VoipController.voiceCallAccepted();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                VoipController.voiceCallDeclined();
                break;
        }
    }

    private void showIncomingCall() {
        // Communication mode with the speaker on is set before the ringtone starts; onPause puts
        // the mode back to normal.
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);

        // Polling stops and the rest of the UI is disabled while the incoming call is shown.
        removeHandler();
        disableUI();
        mCallBox.setVisibility(View.VISIBLE);

        // If a ringtone is already playing it keeps playing, otherwise a new looping player is
        // built from the raw resource, in place of one left paused by onPause.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.start();
        } else {
            try {
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.incoming_call);
                if (mPlayer != null) {
                    mPlayer.release();
                }
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mPlayer.setLooping(true);
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void hideIncomingCall() {
        // Polling resumes whenever the incoming call box goes away.
        initHandler();
        mCallBox.setVisibility(View.GONE);
        // The player is released whether it is playing or was paused by onPause; afterwards
        // mPlayer is null, so the next call builds a fresh one.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        enableUI();
    }

    private void showHangUpButton() {
        mHangUpBtn.setVisibility(View.VISIBLE);
    }

    private void hideHangUpButton() {
        mHangUpBtn.setVisibility(View.GONE);
    }

    @Override
    protected void disableUI() {
        super.disableUI();
        mCheckoutSwitch.setEnabled(false);
        mHangUpBtn.setEnabled(false);
    }

    @Override
    protected void enableUI() {
        super.enableUI();
        mCheckoutSwitch.setEnabled(true);
        mHangUpBtn.setEnabled(true);
        // The snapshot button is not simply enabled; its state is derived again.
        updateTakeSnapshotButtonState();
    }

    @Override
    protected void backAction() {
        // Back works only when the configuration allows it.
        if (CommonSingleton.getInstance().getLvgConf().isBackBtnEnabled()) {
            onBackPressed();
        }
    }

    @Override
    protected void takePhotoAction() {
        // In IR mode the photo is the IR frame shown at the tap, saved and uploaded on a background
        // task together with the stream's RTSP session (none while the stream is not set up yet).
        if (!CommonSingleton.getInstance().isIRCameraActive()) {
            super.takePhotoAction();
        } else {
            final ZalrotiaSession session = videoStream != null ? videoStream.getSessionRTSP() : null;
            final Bitmap frame = irCamera.frameBitmap;
            CommonSingleton.submit(new Runnable() {
                @Override
                public void run() {
                    PhotoHelper.saveAndUploadFile(StreamActivity.this.getBaseContext(), session, frame);
                }
            });

        }
    }

    private class FlashClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            toggleFlashlight(isFlashlight());
        }
    }

    private class IRCamClickListener implements View.OnClickListener {


        @Override
        public void onClick(View view) {
            if (!Device.getSupportedDeviceClasses(StreamActivity.this).contains(FlirUsbDevice.class)) {
                if (CommonSingleton.getInstance().isStreaming()) {
                    // A running stream is stopped first and the switch happens in the stop
                    // callback; the flag, set there so that IR frames handled while the stream
                    // stops leave it, makes the new preview restart the stream afterwards.
                    videoStream.stopStream(false, new VideoStream.IOnStopStream() {
                        @Override
                        public void stop() {
                            setRestartStreaming(true);
                            toggleIRCam(isIRCamActive);
                        }
                    });
                } else {
                    setRestartStreaming(false);
                    toggleIRCam(isIRCamActive);
                }
            } else {
                showNotification("IR camera not found");
                Message msg = new Message();
                msg.what = HandlerActivity.NONE;
                mHandler.sendMessageDelayed(msg, 3000);
            }
        }
    }
}
