/*
 * Abstract base screen for camera streaming that binds the control views, turns bus events into
 * button states and short status messages, and forwards clicks to subclasses or to the event bus.
 * Setup runs in three steps, each calling its super first: initViews looks up the views, init
 * styles them and sets the pitch-sensor callback, and initListeners attaches click handlers and
 * starts the orientation listener. Stream and snapshot events arrive in onEventUpdateUI on the
 * main thread and are routed to processStreamState, which switches between disableUI and enableUI.
 * Status text goes through HandlerActivity, where a queued what code decides whether mMessageBox
 * is shown or hidden. CommonSingleton settings and the LvgSensorManager singleton are shared with
 * the rest of the program; this class sets the sensor callback and clears it again on destroy.
 */
package com.zalrotia.sdk.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrotia.sdk.R;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventCloseStreamActivity;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.LvgSensorManager;
import com.zalrotia.sdk.voip.VoipController;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class LvgBaseStreamActivity extends LvgDebugStreamActivity {

    private LinearLayout mBackBtn;
    private TextView mDemoCodeTxt;
    private TextView mTimerTxt;
    private TextView mPoweredByLvgTxt;
    private View mTimerBox;
    private View mDemoCodeBox;
    private View mLeftBottomCornerImg;
    private ImageView mStreamBtnImg;
    /**
     * Portrait warnings on either side of the screen; CustomOrientationListener shows at most one
     * of them at a time.
     */
    private TextView orientationLeftWarning;
    private TextView orientationRightWarning;
    private TextView mHintTv;
    private ImageView mTorchImg;
    private View mHintBox;
    private View mStreamBtn;
    private ImageView mSpeedTestBtn;
    private View mInfoBtn;
    private ImageView gaugeBtn;
    private View vDialogInit;
    private View vFlashlightOldBtn;
    private View vLeftMenu;
    private View pitchGaugeView;
    /**
     * The pitch gauge fields are protected so subclasses can restyle or relabel the gauge; the
     * sensor callback set in init writes into pitchGaugeValue and pitchGaugeValueDecimal.
     */
    protected TextView pitchGaugeDescription;
    protected TextView pitchGaugeValue;
    protected TextView pitchGaugeValueDecimal;
    protected View vFlashlightNewBtn;

    protected TextView mMessageBox;
    protected TextView pitchGaugeDegree;
    protected ImageView mSnapshotImg;
    protected ImageView ivAudioIcon;
    protected ImageView mBackImg;
    protected TextView mBackTxt;
    /**
     * Receives every status message code; it is created in init, so sendMessage and
     * sendEmptyMessage must not run before init.
     */
    protected HandlerActivity mHandler;
    protected Handler mEnableHandler;
    /**
     * Created in initListeners and disabled in onDestroy; onDestroy throws a NullPointerException
     * if initListeners never ran.
     */
    private CustomOrientationListener orientationListener;

    /**
     * Hides the hint and stores that it was seen, so init does not show it again on later
     * launches.
     */
    private final View.OnClickListener closeHintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mHintBox.setVisibility(View.GONE);
            CommonSingleton.getInstance().getAppSetting().setHintSeen(true);
        }
    };

    /**
     * Log tag for the stream state transitions in processStreamState.
     */
    String UI_TAG = "UITag";

    /**
     * Each state pairs the snapshot button drawable with whether the button accepts taps;
     * setTakeSnapshotButtonState applies the flag to both enabled and clickable.
     */
    public enum ButtonTakeSnapshotState {
        ENABLE(R.drawable.photo_enabled, true),
        DISABLE(R.drawable.photo_press, false),
        TAKING_SNAPSHOT(R.drawable.photo_disabled_press, false);

        public final int resource;
        public final boolean enabled;

        ButtonTakeSnapshotState(final int resource, final boolean enabled) {
            this.resource = resource;
            this.enabled = enabled;
        }
    }

    @Override
    protected void initViews() {
        // The parent lookups run first; every view found below is used later without a null check,
        // so the layout must contain each of these ids or a later call fails with a
        // NullPointerException.
        super.initViews();
        mTimerTxt = (TextView) findViewById(R.id.timer_txt);
        mDemoCodeTxt = (TextView) findViewById(R.id.demo_code_txt);
        mDemoCodeBox = findViewById(R.id.demo_code_box);
        mTimerBox = findViewById(R.id.timer_box);
        mInfoBtn = findViewById(R.id.info_btn);

        mMessageBox = (TextView) findViewById(R.id.message_box);
        mStreamBtn = findViewById(R.id.stream_btn);
        mSnapshotImg = (ImageView) findViewById(R.id.snapshot);
        mLeftBottomCornerImg = findViewById(R.id.bottom_left_corner);
        mPoweredByLvgTxt = (TextView) findViewById(R.id.powered_by_zalrotia);
        mStreamBtnImg = (ImageView) findViewById(R.id.stream_btn_img);
        mBackBtn = (LinearLayout) findViewById(R.id.btnBack);
        mTorchImg = (ImageView) findViewById(R.id.torch);
        mSpeedTestBtn = (ImageView) findViewById(R.id.speed_test_btn);
        ivAudioIcon = (ImageView) findViewById(R.id.audio_status);
        mBackImg = (ImageView) findViewById(R.id.back_img);
        mBackTxt = (TextView) findViewById(R.id.back_txt);
        orientationLeftWarning = (TextView) findViewById(R.id.left_rotate_screen);
        orientationRightWarning = (TextView) findViewById(R.id.right_rotate_screen);
        mHintTv = (TextView) findViewById(R.id.hint_tv);
        mHintBox = findViewById(R.id.hint_box);
        vDialogInit = findViewById(R.id.dialog_init);
        vLeftMenu = findViewById(R.id.left_menue_layout);
        gaugeBtn = (ImageView) findViewById(R.id.gauge);
        vFlashlightOldBtn = findViewById(R.id.torch_box);
        vFlashlightNewBtn = findViewById(R.id.flash_light);
        pitchGaugeView = findViewById(R.id.pitch_gauge_view);
        pitchGaugeDescription = (TextView) findViewById(R.id.pitch_gauge_description);
        pitchGaugeValue = (TextView) findViewById(R.id.pitch_gauge_value);
        pitchGaugeValueDecimal = (TextView) findViewById(R.id.pitch_gauge_value_decimal);
        pitchGaugeDegree = (TextView) findViewById(R.id.pitch_gauge_degree);
    }

    @Override
    protected void init() {
        // Runs after initViews, because every view touched here must already be bound.
        super.init();

        // Both handlers are created on the thread that runs init, and Handler() binds to that
        // thread's looper.
        mHandler = new HandlerActivity();
        mEnableHandler = new Handler();

        // Whether the powered-by label is shown depends only on the library configuration.
        if (!CommonSingleton.getInstance().getLvgConf().isShowPoweredByLvg()) {
            mPoweredByLvgTxt.setVisibility(View.GONE);
        } else {
            mPoweredByLvgTxt.setVisibility(View.VISIBLE);
        }

        if (!CommonSingleton.getInstance().getLvgConf().isBackBtnEnabled()) {
            mBackBtn.setVisibility(View.GONE);
        } else {
            mBackBtn.setVisibility(View.VISIBLE);
        }

        // The asset path comes from a string resource, so one Typeface object is shared by all the
        // labels below.
        Typeface typefaceMedium = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_medium));
        mTimerTxt.setTypeface(typefaceMedium);
        mDemoCodeTxt.setTypeface(typefaceMedium);

        orientationLeftWarning.setTypeface(typefaceMedium);
        orientationRightWarning.setTypeface(typefaceMedium);

        mHintTv.setTypeface(typefaceMedium);
        // The hint starts hidden and is shown only for the PRO variant when the user has not yet
        // dismissed it or started a stream.
        mHintBox.setVisibility(View.GONE);
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO
                && !CommonSingleton.getInstance().getAppSetting().isHintSeen()) {
            mHintBox.setVisibility(View.VISIBLE);
        }
        pitchGaugeDescription.setTypeface(typefaceMedium);
        pitchGaugeValue.setTypeface(typefaceMedium);
        pitchGaugeValueDecimal.setTypeface(typefaceMedium);
        pitchGaugeDegree.setTypeface(typefaceMedium);

        // Splits the pitch into a whole part and one decimal digit, both without a sign. For
        // example, -12.37 casts to -12 (the cast rounds toward zero), (-12.37 - -12) * 10 = -3.7
        // becomes -3, and the labels read "12." and "3"; -0.5 and 0.5 both read "0." and "5".
        LvgSensorManager.getInstance(getApplicationContext()).sensorUtilEvents = new LvgSensorManager.LvgSensorManagerEvents() {
            @Override
            public void onChanged(float pitchValue) {

                int value = (int) pitchValue;
                int decimalValue = Math.abs((int) ((pitchValue - value) * 10));
                pitchGaugeValue.setText(String.format(Locale.US, "%s.", String.valueOf(Math.abs(value))));
                pitchGaugeValueDecimal.setText(String.valueOf(decimalValue));
            }
        };

        // The sensor is resumed here only if the gauge was left on; onResume below resumes it
        // again without checking the flag.
        if (CommonSingleton.getInstance().isPitchGauge()) {
            LvgSensorManager.getInstance(getApplicationContext()).onResume();
        }
        // With the pitch gauge feature on, the old torch box is hidden and the left menu layout is
        // shown.
        if (CommonSingleton.getInstance().getLvgConf().isEnablePitchGaugeFeature()) {
            vFlashlightOldBtn.setVisibility(View.GONE);
            vLeftMenu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // SENSOR_DELAY_UI sets how often orientation updates arrive; the listener keeps running
        // until onDestroy.
        orientationListener = new CustomOrientationListener(this, SensorManager.SENSOR_DELAY_UI);
        orientationListener.enable();
        mInfoBtn.setOnClickListener(new InfoClickListener());
        mSpeedTestBtn.setOnClickListener(new SpeedTestClickListener());
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                backAction();
            }
        });
        mHintBox.setOnClickListener(closeHintClickListener);
        mSnapshotImg.setOnClickListener(new SnapshotClickListener());
        mStreamBtn.setOnClickListener(new StartClickListener());
        // Both flashlight buttons share the same toggle logic, and setFlashlightActivated always
        // updates both, so they stay in step.
        vFlashlightOldBtn.setOnClickListener(new FlashClickListener());
        vFlashlightNewBtn.setOnClickListener(new FlashClickListener());
        gaugeBtn.setOnClickListener(new GaugeClickListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideTimerBox();
        enableUI();

        mSpeedTestBtn.setEnabled(true);
        mSpeedTestBtn.setImageResource(R.drawable.speed_test_selector);

        // The stream and info buttons are reset to their idle look here, after enableUI: the
        // stream's onPause stops a live stream, so none is live at resume.
        mStreamBtn.setActivated(false);
        mStreamBtn.setBackgroundResource(R.drawable.camera_bg_selector);
        mInfoBtn.setEnabled(true);
        mInfoBtn.setBackgroundResource(R.drawable.info_btn_selector);

        dismissNotification();
        mSpeedTestBtn.setEnabled(true);
        mSpeedTestBtn.setImageResource(R.drawable.speed_test_selector);

        // Keeps the soft keyboard hidden whenever the screen returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Only the old torch button is synced from the singleton here; the new one is updated by
        // stream and flashlight events through checkFlashlight.
        vFlashlightOldBtn.setActivated(CommonSingleton.getInstance().isFlashlight());

        // The audio icon defaults to hidden with the mic image, and switches to the visible phone
        // image only while a call is active.
        ivAudioIcon.setVisibility(View.GONE);
        ivAudioIcon.setImageResource(R.drawable.mic_white);
        if (CommonSingleton.getInstance().isCall()) {
            ivAudioIcon.setVisibility(View.VISIBLE);
            ivAudioIcon.setImageResource(R.drawable.mobile_white);
        }
        // The sensor is resumed on every resume and paused in onPause, whatever state the gauge
        // toggle is in.
        LvgSensorManager.getInstance(getApplicationContext()).onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LvgSensorManager.getInstance(getApplicationContext()).onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops orientation callbacks so they no longer touch this screen's views.
        orientationListener.disable();
        LvgSensorManager.getInstance(getApplicationContext()).onDestroy();
        // Clears the callback so the long-lived sensor singleton stops writing into this
        // activity's views after it is gone.
        LvgSensorManager.getInstance(getApplicationContext()).sensorUtilEvents = null;
    }

    /**
     * Hook for the on-screen back button; empty by default, so the button does nothing unless a
     * subclass overrides it.
     */
    protected void backAction() {

    }

    @Override
    public void onBackPressed() {
        // PRO keeps the framework's default back handling; every other variant closes the screen
        // at once.
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * The starting message is posted with no delay; for PRO it is shown only in online mode, for
     * other variants always.
     */
    private void actionStartStream() {
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {
                sendMessage(getString(R.string.message_stream_starting), 0, HandlerActivity.STREAM_STATE);
            }
        } else {
            sendMessage(getString(R.string.message_stream_starting), 0, HandlerActivity.STREAM_STATE);
        }

        // The controls stay disabled until a STREAMING or NOT_STREAM event re-enables them.
        disableUI();
    }

    private void actionStopStream() {
        // The timer is hidden before the message is sent, so a stopping stream no longer shows its
        // elapsed time.
        hideTimerBox();

        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {
                sendMessage(getString(R.string.message_stopping_stream), 0, HandlerActivity.STREAM_STATE);
            }
        } else {
            sendMessage(getString(R.string.message_stopping_stream), 0, HandlerActivity.STREAM_STATE);
        }

        disableUI();
    }

    /**
     * Puts the stream, info and torch controls into their pressed look and blocks the stream and
     * info buttons while a start or stop is in progress.
     */
    protected void disableUI() {
        mStreamBtn.setBackgroundResource(R.drawable.camera_bg_press);
        mStreamBtnImg.setImageResource(R.drawable.camera_press);
        mInfoBtn.setBackgroundResource(R.drawable.ic_info_press);
        mTorchImg.setImageResource(R.drawable.torch_press_img);
        mStreamBtn.setEnabled(false);
        mInfoBtn.setEnabled(false);

        setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);

        // While streaming, the speed test button is left as it is, so a latency indicator drawn on
        // it is not replaced; enableUI had already disabled it for the stream.
        if (!isStreaming()) {
            mSpeedTestBtn.setEnabled(false);
            mSpeedTestBtn.setImageResource(R.drawable.ic_speedtest_press);
        }
    }

    /**
     * Every choice follows isStreaming(): while streaming, the stream button is activated with the
     * on background and both speed test and info are disabled; when idle, the reverse holds. The
     * flashlight buttons are enabled in both cases.
     */
    protected void enableUI() {
        mStreamBtnImg.setImageResource(R.drawable.stream_btn_selector);
        mStreamBtn.setEnabled(true);
        mStreamBtn.setActivated(isStreaming());

        if (!isStreaming()) {
            mStreamBtn.setBackgroundResource(R.drawable.camera_bg_selector);
        } else {
            mStreamBtn.setBackgroundResource(R.drawable.camera_on_bg_selector);
        }

        mTorchImg.setImageResource(R.drawable.torch_selector);

        if (isStreaming()) {
            mSpeedTestBtn.setEnabled(false);
            mSpeedTestBtn.setImageResource(R.drawable.ic_speedtest_press);
        } else {
            mSpeedTestBtn.setEnabled(true);
            mSpeedTestBtn.setImageResource(R.drawable.speed_test_selector);
        }

        if (isStreaming()) {
            mInfoBtn.setEnabled(false);
            mInfoBtn.setBackgroundResource(R.drawable.ic_info_press);
        } else {
            mInfoBtn.setEnabled(true);
            mInfoBtn.setBackgroundResource(R.drawable.info_btn_selector);
        }

        vFlashlightOldBtn.setEnabled(true);
        vFlashlightNewBtn.setEnabled(true);
    }

    private void hideTimerBox() {
        // INVISIBLE rather than GONE keeps the timer's layout space, so the surrounding controls
        // do not shift when it toggles.
        mTimerBox.setVisibility(View.INVISIBLE);
        mTimerTxt.setVisibility(View.INVISIBLE);
        mDemoCodeBox.setVisibility(View.INVISIBLE);
        mDemoCodeTxt.setVisibility(View.INVISIBLE);
        mLeftBottomCornerImg.setActivated(false);
    }

    /**
     * Called only from INFO_STREAM events while streaming; the demo code appears only in online
     * mode.
     */
    private void showTimerBox() {
        mTimerBox.setVisibility(View.VISIBLE);
        mTimerTxt.setVisibility(View.VISIBLE);
        if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {
            mDemoCodeBox.setVisibility(View.VISIBLE);
            mDemoCodeTxt.setVisibility(View.VISIBLE);
        } else {
            mDemoCodeBox.setVisibility(View.INVISIBLE);
            mDemoCodeTxt.setVisibility(View.INVISIBLE);
        }
        mLeftBottomCornerImg.setActivated(true);
        ivAudioIcon.setVisibility(View.GONE);
        ivAudioIcon.setImageResource(R.drawable.mic_white);
        if (CommonSingleton.getInstance().isCall()) {
            ivAudioIcon.setVisibility(View.VISIBLE);
            ivAudioIcon.setImageResource(R.drawable.mobile_white);
        }

        // In offline mode the audio icon is always shown, with the mic image unless a call made it
        // the phone image.
        if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
            ivAudioIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called right after the info screen is started from the info button.
     */
    abstract protected void processInfoOnClick();

    /**
     * Called from the speed test button; this class does not start the test itself.
     */
    abstract protected void processSpeedTestOnClick();

    /**
     * Any close event ends this screen, whatever state the stream is in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCloseStreamActivity(EventCloseStreamActivity eventCloseStreamActivity) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(final EventUpdateUI eventUpdate) {

        // The subclass hook sees every event before the shared handling below, including the ones
        // the switch ignores.
        processEventUpdateUI(eventUpdate);

        switch (eventUpdate.element) {
            case BTN_STREAM: {
                // The previous status text is cleared before the new stream state can post its
                // own.
                dismissNotification();
                processStreamState(eventUpdate.streamState);
            }
            break;
            case ICON_CALL:
                processCallSate(eventUpdate.callState);
                break;
            case INFO_STREAM:
                // The timer text is always updated, but the demo code only when one is sent, so a
                // null code keeps the last one shown.
                mTimerTxt.setText(eventUpdate.timer);
                if (eventUpdate.code != null) {
                    mDemoCodeTxt.setText(eventUpdate.code);
                }
                // The box is shown only while streaming, so a timer update that arrives after a
                // stop does not bring it back.
                if (isStreaming()) {
                    showTimerBox();
                }
                break;
            case TAKE_SNAPSHOT_START:
                setTakeSnapshotButtonState(ButtonTakeSnapshotState.TAKING_SNAPSHOT);
                break;
            case TAKE_SNAPSHOT_RELEASE:
                setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                // Queues a NONE message three seconds later to clear any snapshot text.
                sendEmptyMessage();
                break;
            case TAKE_SNAPSHOT_RESULT:
                // The button goes back to ENABLE, or to DISABLE for BASE when not checked in and
                // not streaming.
                updateTakeSnapshotButtonState();

                Message msg = new Message();
                msg.what = HandlerActivity.SNAPSHOT_TAKEN;
                if (eventUpdate.isSnapshotSuccess) {
                    // The text is stored on the handler before the code is sent; SNAPSHOT_TAKEN
                    // shows it and hides it three seconds later.
                    mHandler.setMessage(getString(R.string.message_snapshot_taken));
                } else {
                    mHandler.setMessage(getString(R.string.snapshot_not_taken));
                }

                mHandler.sendMessage(msg);
                break;

            // Both save errors use ERROR_MESSAGE, which shows the text for two seconds before a
            // NONE message hides it.
            case SAVE_VIDEO_ERROR:
                Message errorMsg = new Message();
                errorMsg.what = HandlerActivity.ERROR_MESSAGE;
                mHandler.setMessage(getString(R.string.video_not_taken));
                mHandler.sendMessage(errorMsg);
                break;
            case SAVE_SNAPSHOT_ERROR:
                Message errorSnapshotMsg = new Message();
                errorSnapshotMsg.what = HandlerActivity.ERROR_MESSAGE;
                mHandler.setMessage(getString(R.string.snapshot_not_taken));
                mHandler.sendMessage(errorSnapshotMsg);
                break;

            case BTN_FLESH_LIGHT:
                setFlashlightActivated(eventUpdate.isFlashlight);
                // An optional message is shown as an error after a 500 ms delay.
                if (eventUpdate.isHasMessages()) {
                    sendMessage(eventUpdate.message, 500, HandlerActivity.ERROR_MESSAGE);
                }
                break;
            case LATENCY:
                // Latency is drawn only while streaming; each level multiplies the indicator with
                // its own colour, and processStreamState clears the filter when the stream stops.
                if (isStreaming()) {
                    mSpeedTestBtn.setImageResource(R.drawable.latency_indicator);
                    switch (eventUpdate.level) {
                        case LATENCY_UNK:
                            mSpeedTestBtn.setColorFilter(eventUpdate.level.getColor(), PorterDuff.Mode.MULTIPLY);
                            break;
                        case LATENCY_HIG:
                            mSpeedTestBtn.setColorFilter(eventUpdate.level.getColor(), PorterDuff.Mode.MULTIPLY);
                            break;
                        case LATENCY_MED:
                            mSpeedTestBtn.setColorFilter(eventUpdate.level.getColor(), PorterDuff.Mode.MULTIPLY);
                            break;
                        case LATENCY_LOW:
                            mSpeedTestBtn.setColorFilter(eventUpdate.level.getColor(), PorterDuff.Mode.MULTIPLY);
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    protected abstract void processEventUpdateUI(final EventUpdateUI eventUpdate);

    /**
     * Maps a stream state to UI changes. Quality changes and snapshot processing stop and restart
     * the stream internally, so during them the normal start and stop handling is skipped to avoid
     * resetting the controls.
     */
    private void processStreamState(StreamState streamState) {
        switch (streamState) {
            case NOT_STREAM:
                Log.d(UI_TAG, "Stream stop");
                // In offline mode the stop is reported as the recording stopping.
                if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
                    sendMessage(getString(R.string.recording_stopping), 0, HandlerActivity.STREAM_STATE);
                }
                // Only a real stop resets the controls and removes the latency colour; otherwise
                // the UI stays disabled and the reason is shown, with snapshot processing taking
                // priority over the quality notice.
                if (!isAdjQualityStream() && !isProcessingSnapshot()) {
                    actionNotStream();
                    mSpeedTestBtn.setColorFilter(null);
                } else {
                    disableUI();
                    hideTimerBox();

                    if (!isProcessingSnapshot()) {
                        sendMessage(getString(R.string.stream_quality_decreased), 0, HandlerActivity.START_CHANGE_QUALITY);
                    } else {
                        sendMessage(getString(R.string.processing_snapshot), 0, HandlerActivity.PROCESSING_SNAPSHOT);
                    }
                }
                break;
            case STARTING_STREAM:
                Log.d(UI_TAG, "Stream starting");
                // A restart caused by a quality change does not disable the controls again or show
                // the starting text.
                if (!isAdjQualityStream()) {
                    actionStartStream();
                }
                break;
            case STREAMING:
                Log.d(UI_TAG, "Streaming");
                if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
                    sendMessage(getString(R.string.recording_starting), 0, HandlerActivity.STREAM_STATE);
                }
                // After a quality change the stream resumes without a full reset;
                // STOP_CHANGE_QUALITY only hides the quality notice.
                if (!isAdjQualityStream()) {
                    actionStreaming();
                } else {
                    sendMessage(getString(R.string.stream_quality_decreased), 0, HandlerActivity.STOP_CHANGE_QUALITY);
                }
                break;
            case STOPPING_STREAM:
                Log.d(UI_TAG, "Stream stopping");
                // The same guard as NOT_STREAM: the stop text and the disabled look appear only
                // for a stop the user asked for.
                if (!isAdjQualityStream() && !isProcessingSnapshot()) {
                    actionStopStream();
                    mSpeedTestBtn.setColorFilter(null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unknown states keep the icon's visibility and only reset its image to the mic.
     */
    private void processCallSate(EventUpdateUI.CallState callState) {
        switch (callState) {
            case OFF_CALL_STATUS:
                ivAudioIcon.setVisibility(View.GONE);
                ivAudioIcon.setImageResource(R.drawable.mic_white);
                break;
            case ON_CALL_STATUS:
                ivAudioIcon.setVisibility(View.VISIBLE);
                ivAudioIcon.setImageResource(R.drawable.mobile_white);
                break;
            default:
                ivAudioIcon.setImageResource(R.drawable.mic_white);
                break;
        }
    }

    protected void actionStreaming() {
        // The NONE message three seconds later clears the "starting" text.
        sendEmptyMessage();
        // The button is activated before enableUI, which sets the same value from isStreaming()
        // and picks the matching background.
        mStreamBtn.setActivated(true);
        enableUI();
        checkFlashlight();
    }

    protected void actionNotStream() {
        // Clears the status text after three seconds and resets the controls to idle, syncing the
        // flashlight buttons with the real torch state.
        sendEmptyMessage();
        hideTimerBox();
        enableUI();
        mStreamBtn.setActivated(false);
        checkFlashlight();
    }

    /**
     * Makes both flashlight buttons match isFlashlight() after a stream starts or stops.
     */
    private void checkFlashlight() {
        if (isFlashlight()) {
            setFlashlightActivated(true);
        } else {
            setFlashlightActivated(false);
        }
    }

    /**
     * While a dialog is shown, the text is not displayed and any current text is cleared instead.
     */
    protected void showNotification(String message) {
        if (!LvgDialogs.isDialogShow()) {
            mMessageBox.setText(message);
            mMessageBox.setVisibility(View.VISIBLE);
        } else {
            dismissNotification();
        }
    }

    protected void dismissNotification() {
        mMessageBox.setText("");
        mMessageBox.setVisibility(View.GONE);
    }

    /**
     * The text and code are applied together inside the delayed runnable, so mMessage holds this
     * text when the handler reads it; time is in milliseconds and 0 still goes through the queue.
     */
    private void sendMessage(final String message, int time, final int type) {
        final Message msg = new Message();
        msg.what = type;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.setMessage(message);
                mHandler.sendMessage(msg);
            }
        }, time);
    }

    /**
     * Fixed three-second delay; the NONE message hides the message box.
     */
    private void sendEmptyMessage() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = HandlerActivity.NONE;
                mHandler.sendMessage(msg);
            }
        }, 3 * 1000);
    }

    private void setFlashlightActivated(boolean activated) {
        vFlashlightNewBtn.setActivated(activated);
        vFlashlightOldBtn.setActivated(activated);
    }

    /**
     * The argument is the current torch state, and the result is its inverse. For example,
     * isFlashlight() true switches both buttons off and calls turnFlashlight(false).
     */
    private void toggleFlashlight(boolean isEnabled) {
        if (isEnabled) {
            setFlashlightActivated(false);
            turnFlashlight(false);
        } else {
            setFlashlightActivated(true);
            turnFlashlight(true);
        }
    }

    private class StartClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            // Starting a stream counts as seeing the hint, so it is dismissed for good.
            CommonSingleton.getInstance().getAppSetting().setHintSeen(true);
            mHintBox.setVisibility(View.GONE);
            // The toggle is only posted on the bus; button changes come back later through
            // BTN_STREAM events.
            EventBus.getDefault().post(new EventToggleStream());
        }
    }

    private class SnapshotClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The snapshot event is posted before takePhotoAction runs.
            EventUpdateUI.postTakeSnapshot();
            takePhotoAction();
        }
    }

    private class FlashClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The current state is passed, and toggleFlashlight inverts it.
            toggleFlashlight(isFlashlight());
        }
    }

    private class GaugeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The singleton flag is the single source of truth, so the button, the gauge view and
            // the sensor all flip together on each tap.
            if (!CommonSingleton.getInstance().isPitchGauge()) {
                gaugeBtn.setActivated(true);
                CommonSingleton.getInstance().setIsPitchGauge(true);
                pitchGaugeView.setVisibility(View.VISIBLE);
                LvgSensorManager.getInstance(getApplicationContext()).onResume();
            } else {
                CommonSingleton.getInstance().setIsPitchGauge(false);
                gaugeBtn.setActivated(false);
                pitchGaugeView.setVisibility(View.GONE);
                LvgSensorManager.getInstance(getApplicationContext()).onPause();
            }
        }
    }

    private class InfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            // The info screen is opened before the subclass hook runs.
            LvgInfoActivity.startActivity(LvgBaseStreamActivity.this, StreamActivity.class);
            LvgBaseStreamActivity.this.processInfoOnClick();
        }
    }

    private class SpeedTestClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            LvgBaseStreamActivity.this.processSpeedTestOnClick();
        }
    }

    @Override
    protected void showProgressDialog(final String message) {
        vDialogInit.setVisibility(View.VISIBLE);
    }

    @Override
    protected void dismissProgressDialog() {
        vDialogInit.setVisibility(View.GONE);
    }

    /**
     * Both enabled and clickable are set, so the DISABLE and TAKING_SNAPSHOT states ignore taps.
     */
    protected void setTakeSnapshotButtonState(ButtonTakeSnapshotState takeSnapshotButtonState) {
        mSnapshotImg.setImageResource(takeSnapshotButtonState.resource);
        mSnapshotImg.setEnabled(takeSnapshotButtonState.enabled);
        mSnapshotImg.setClickable(takeSnapshotButtonState.enabled);
    }

    protected void updateTakeSnapshotButtonState() {
        // ENABLE is the default; only BASE without a VoIP check-in overrides it, enabling the
        // button only while streaming, so a BASE user who is not checked in and not streaming gets
        // DISABLE.
        setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);

        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE) {
            if (!VoipController.isCheckedIn()) {
                setTakeSnapshotButtonState(
                        isStreaming() ? ButtonTakeSnapshotState.ENABLE : ButtonTakeSnapshotState.DISABLE);
            }
        }
    }

    /**
     * Only results of 90 or 270 from CommonUtils.getPortraitRotation show a warning, rotated by that many
     * degrees. Any other value hides both warnings.
     */
    private class CustomOrientationListener extends OrientationEventListener {
        /**
         * constructor for setting the orientation listener
         *
         * @param context context
         * @param rate    rate of changing the orientation value.
         */
        private CustomOrientationListener(Context context, int rate) {
            // rate is a SensorManager delay constant, such as SENSOR_DELAY_UI as passed from
            // initListeners.
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Callbacks can arrive before the views are bound, so nothing is done until both
            // warnings exist.
            if (orientationLeftWarning != null && orientationRightWarning != null) {
                int rotation = CommonUtils.getPortraitRotation(orientation);
                if (rotation == 90) {
                    // Only the warning being shown gets its rotation set.
                    orientationLeftWarning.setRotation(rotation);
                    orientationLeftWarning.setVisibility(View.VISIBLE);
                    orientationRightWarning.setVisibility(View.INVISIBLE);
                } else if (rotation == 270) {
                    orientationRightWarning.setRotation(rotation);
                    orientationLeftWarning.setVisibility(View.INVISIBLE);
                    orientationRightWarning.setVisibility(View.VISIBLE);
                } else {
                    orientationLeftWarning.setVisibility(View.INVISIBLE);
                    orientationRightWarning.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Message codes passed as what. NONE hides the box, the error and snapshot codes show text and
     * queue a NONE, and the stream, quality and processing codes show text that stays until a
     * later message replaces or hides it.
     */
    protected class HandlerActivity extends Handler {
        public static final int NONE = 0;
        public static final int ERROR_MESSAGE = 1;
        public static final int SNAPSHOT_TAKEN = 2;
        public static final int STREAM_STATE = 3;
        public static final int START_CHANGE_QUALITY = 4;
        public static final int STOP_CHANGE_QUALITY = 5;
        public static final int PROCESSING_SNAPSHOT = 6;
        /**
         * A single text slot shared by every code, so a setMessage call made before an earlier
         * message is handled replaces that message's text.
         */
        private String mMessage;
        private int mCurrentState = NONE;

        @Override
        public void handleMessage(Message msg) {
            // The last code is recorded even when a dialog blocks handling below.
            mCurrentState = msg.what;
            // While a dialog is shown, the message is dropped rather than delayed, so its text
            // never appears.
            if (!LvgDialogs.isDialogShow()) {
                Log.v("STATE", Integer.toString(msg.what));
                switch (msg.what) {
                    case ERROR_MESSAGE:
                        showNotification(mMessage);
                        // The error text stays visible for two seconds.
                        mHandler.sendMessageDelayed(getNoneMessage(), 2 * 1000);
                        break;
                    // Hides the message box whatever text it holds.
                    case NONE: {
                        String currentTxt = mMessageBox.getText().toString();
                        if (!currentTxt.equalsIgnoreCase(getString(R.string.stream_quality_decreased)) && !mMessageBox.getText().toString().
                                equalsIgnoreCase(getString(R.string.processing_snapshot))) {
                            mMessageBox.setVisibility(View.GONE);
                        }
                        mMessageBox.setVisibility(View.GONE);
                    }
                    break;
                    case SNAPSHOT_TAKEN:
                        showNotification(mMessage);
                        // Snapshot results stay visible for three seconds, one longer than errors.
                        mHandler.sendMessageDelayed(getNoneMessage(), 3 * 1000);
                        break;
                    case STREAM_STATE:
                        // Stream state text has no timeout; it stays until a later message
                        // replaces or hides it.
                        showNotification(mMessage);
                        break;
                    case START_CHANGE_QUALITY:
                        showNotification(mMessage);
                        break;
                    case PROCESSING_SNAPSHOT:
                        showNotification(mMessage);
                        break;
                    case STOP_CHANGE_QUALITY:
                        // Hides the quality notice without showing any text.
                        mMessageBox.setVisibility(View.GONE);
                        break;
                }
            }
        }

        public Message getNoneMessage() {
            // A new Message each time, because Android does not allow a Message that is already
            // queued to be sent again.
            Message msg = new Message();
            msg.what = NONE;
            return msg;
        }

        /**
         * Returns the last code received, including codes dropped while a dialog was shown.
         */
        public int getCurrentState() {
            return mCurrentState;
        }

        public void setMessage(String message) {
            mMessage = message;
        }
    }
}
