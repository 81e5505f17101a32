/*
 * Runs an upload speed test against a stream server and turns the measured speed into a stream
 * quality mode, which it stores in CommonSingleton. The start button hands control to
 * WowzaConnectTest, which reports back through its result listener, while the
 * SpeedTestProgressView reports start and completion through SpeedTestCallback. On finish,
 * determineQuality grades the speed against the server bandwidth settings, updates the result
 * texts and quality mode, and sends a FINISH audit entry; a STOP entry built from the shared
 * speedTestResult follows. Pausing stops the test and marks it interrupted, which decides whether
 * completion and errors show the orange start panel or the green result panel.
 */
package com.zalrotia.sdk.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrotia.sdk.R;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.helpers.speedtest.WowzaConnectTest;
import com.zalrotia.sdk.log.CloudantAuditMaster;
import com.zalrotia.sdk.log.audit.ActionEnum;
import com.zalrotia.sdk.log.audit.AuditBean;
import com.zalrotia.sdk.log.audit.AuditLevelEnum;
import com.zalrotia.sdk.log.audit.AuditObjectTypeEnum;
import com.zalrotia.sdk.log.audit.AuditStreamQualityType;
import com.zalrotia.sdk.log.audit.StatusEnum;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.ui.SpeedTestProgressView;
import com.zalrotia.streaming.surfacehandler.SurfaceView;

/**
 * This activity represents SpeedTest screen.
 *
 */
public class LvgSpeedTestActivity extends LvgBaseActivity {

    private static Handler handler = new Handler();
    /**
     * This variable associated View which displays the speed test progress.
     */
    private SpeedTestProgressView vSpeedTestProgress;
    /**
     * This variable associated TextView which displayed result text.
     */
    private TextView tvResultTxt;
    /**
     * This variable associated TextView which displayed status text.
     */
    private TextView tvStatusText;
    /**
     * This variable associated TextView which displayed text Back button.
     */
    private TextView tvBackTxt;
    /**
     * This variable associated TextView which displayed text Start test button.
     */
    private TextView tvStartBtnTxt;
    /**
     * This variable associated TextView which displayed Test network connectivity.
     */
    private TextView tvOrangeTxt;
    /**
     * This variable associated TextView which displayed Test complete status.
     */
    private TextView tvGreenTxt;
    /**
     * This variable associated TextView which displayed result status.
     */
    private TextView tvStatusResultTxt;
    /**
     * This variable associated View which represents Back button.
     */
    private View vBackBtn;
    private View iBackBtn;
    /**
     * This variable associated View which represents Start test button.
     */
    private View vStartBtn;
    /**
     * This variable associated surfaceHandler which shows video for speed test
     */
    private SurfaceView svStream;
    /**
     * This variable associated View which displayed orange background, which showed on start test and Progress
     * activity states.
     */
    private View vBottomOrangeView;
    /**
     * This variable associated View which displayed green background, which show on stop test state.
     */
    private View vBottomGreenView;
    /**
     * This variable need for associate activity with connection to stream server.
     */
    private WowzaConnectTest streamSpeedTest;
    /**
     * Sends the audit entries for test start, finish and stop; it is created in onCreate before
     * init, because the listeners built there use it.
     */
    private CloudantAuditMaster audit;
    /**
     * This variable uses for detect error from StreamSpeedTest.
     */
    private boolean isStreamError = false;
    /**
     * This variable uses for detect that SpeedTest method was interrupted.
     */
    private boolean isSpeedTestInterrupted = false;
    /**
     * This variable uses for detect SpeedTestResult.
     */
    private AuditBean.SpeedTestResult speedTestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate and setContentView, since Android
        // rejects a feature request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        // audit and speedTestResult must exist before init runs, because the listeners created
        // there write to both.
        audit = new CloudantAuditMaster(getApplicationContext());
        // The qualified inner-class creation is required because SpeedTestResult is a non-static
        // inner class of AuditBean; this instance collects the connection flag, error, quality and
        // speed that go out with the STOP entry.
        speedTestResult = new AuditBean().new SpeedTestResult();
        // initViews must run first, because initListeners and init dereference the views it looks
        // up.
        initViews();
        initListeners();
        init();
    }

    /**
     * Init views corresponding method.
     */
    @Override
    protected void initViews() {
        tvResultTxt = (TextView) findViewById(R.id.result_txt);
        tvStatusText = (TextView) findViewById(R.id.status_txt);
        tvBackTxt = (TextView) findViewById(R.id.back_txt);
        tvStartBtnTxt = (TextView) findViewById(R.id.start_btn_txt);
        tvOrangeTxt = (TextView) findViewById(R.id.test_network_con);
        tvGreenTxt = (TextView) findViewById(R.id.test_complete);
        tvStatusResultTxt = (TextView) findViewById(R.id.status_result_txt);
        vStartBtn = findViewById(R.id.start_btn);
        vBackBtn = findViewById(R.id.btnBack);
        iBackBtn = findViewById(R.id.back_img);
        vBottomGreenView = findViewById(R.id.bottom_green_panel);
        vBottomOrangeView = findViewById(R.id.bottom_orange_panel);
        svStream = (SurfaceView) findViewById(R.id.surface_view_test);
        vSpeedTestProgress = (SpeedTestProgressView) findViewById(R.id.speed_test_view);
    }

    /**
     * this method should initialise instances and data.
     */
    @Override
    protected void init() {
        // SpeedTestCallback switches the panels in response to the progress view's start and
        // completion events.
        vSpeedTestProgress.setOnTestStatusCallback(new SpeedTestCallback());
        Typeface avenirNextLtProDemi = Typeface.createFromAsset(this.getAssets(), this.
                getString(R.string.typeface_avenir_next_ltpro_demi));
        Typeface avenirNextLtProMedium = Typeface.createFromAsset(this.getAssets(), this.
                getString(R.string.typeface_avenir_next_ltpro_medium));
        Typeface avenirNextLtProMediumCn = Typeface.createFromAsset(this.getAssets(), this.
                getString(R.string.typeface_avenir_next_ltpro_medium_cn));
        tvOrangeTxt.setTypeface(avenirNextLtProMediumCn);
        tvGreenTxt.setTypeface(avenirNextLtProMediumCn);
        tvStartBtnTxt.setTypeface(avenirNextLtProDemi);
        tvBackTxt.setTypeface(avenirNextLtProDemi);
        tvStatusText.setTypeface(avenirNextLtProMedium);
        tvResultTxt.setTypeface(avenirNextLtProMedium);
        // WowzaConnectTest gets the progress view and the surface so it can drive both; the
        // listener below records the outcome into speedTestResult.
        streamSpeedTest = new WowzaConnectTest(this, vSpeedTestProgress, svStream,
                new WowzaConnectTest.OnResultListener() {
                    @Override
                    public void onStart() {
                        // Clearing the flag at each start stops an error from an earlier run from
                        // suppressing grading in onFinish.
                        isStreamError = false;
                    }

                    @Override
                    public void onError(String error) {
                        // Setting isStreamError makes onFinish skip grading and send the STOP
                        // entry with an error status.
                        isStreamError = true;
                        speedTestResult.setConnectToStreamServer(false);
                        speedTestResult.setErrorDescription(error);
                        vBottomOrangeView.setVisibility(View.INVISIBLE);
                        // After a pause-triggered stop, the green panel stays hidden and
                        // visibleResult(false) shows the status text instead of the results.
                        if (!isSpeedTestInterrupted) {
                            vBottomGreenView.setVisibility(View.VISIBLE);
                        } else {
                            visibleResult(false);
                        }
                        // An error always ends at LD quality and low quality mode, whatever speed
                        // was measured.
                        speedTestResult.setQuality(AuditStreamQualityType.LD);
                        setBadInternetConnection();
                        vSpeedTestProgress.stop();
                    }

                    @Override
                    public void onFinish(double speedMbps, long response) {
                        // Grading happens only when there was no stream error; otherwise
                        // speedTestResult keeps the LD quality and error description that onError
                        // set.
                        if (!isStreamError) {
                            determineQuality(speedMbps);
                            speedTestResult.setUploadingSpeed(speedMbps);
                        }
                        // The STOP entry carries the shared speedTestResult, so its quality and
                        // speed come from determineQuality or from onError.
                        audit.sendLog(getString(R.string.info_stop_speed_test), ActionEnum.STOP,
                                AuditLevelEnum.SYSTEM, AuditObjectTypeEnum.SPEEDTEST,
                                StatusEnum.getStatus(isStreamError),
                                speedTestResult);
                        Log.v("LVG_STREAM_QTY_SPEEDTST",
                                Double.toString(speedMbps) + " Mbps");
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        // Resets the screen to the pre-test state each time the activity returns to the
        // foreground: orange panel and start button visible, results and status hidden. The status
        // text is preloaded for when visibleResult(false) shows it.
        tvStatusText.setText(R.string.speedtest_testing_network_connectivity);
        vBottomOrangeView.setVisibility(View.VISIBLE);
        tvResultTxt.setVisibility(View.GONE);
        tvStatusResultTxt.setVisibility(View.GONE);
        tvStatusText.setVisibility(View.GONE);
        vBottomGreenView.setVisibility(View.GONE);
        vStartBtn.setVisibility(View.VISIBLE);
        vStartBtn.setEnabled(true);
        // Cleared so that a test started after returning is not treated as interrupted by onError
        // and onComplete.
        isSpeedTestInterrupted = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stopping in onPause ends streaming whenever the screen leaves the foreground, and sets
        // isSpeedTestInterrupted so later callbacks show the start state instead of a result.
        stopTest();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * this method should initialise listeners for views.
     */
    @Override
    protected void initListeners() {
        vStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click hides the start controls and disables the button, so a second tap
                // cannot start another stream while this one runs; onResume enables it again.
                vBottomOrangeView.setVisibility(View.INVISIBLE);
                vStartBtn.setVisibility(View.GONE);

                visibleResult(false);
                vStartBtn.setEnabled(false);
                // Marked as connected up front; onError sets it to false if the connection fails,
                // and determineQuality reads it.
                speedTestResult.setConnectToStreamServer(true);
                streamSpeedTest.startStream();
            }
        });
        vBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Picks the stream quality for the measured upload speed, compared against the server's
     * bandwidth settings (bit/s converted to Mbps), and sends the result to the audit log.
     */
    private void determineQuality(double speedMbps) {
        // The builder collects a separate FINISH entry. The local speedTestResult below shadows
        // the field and feeds only this entry, while this.speedTestResult keeps the quality for
        // the STOP entry.
        AuditBean.AuditBuilder builder = new AuditBean.AuditBuilder();
        builder.objectType(AuditObjectTypeEnum.SPEEDTEST);
        builder.action(ActionEnum.FINISH);
        AuditBean.SpeedTestResult speedTestResult = new AuditBean().new SpeedTestResult();
        // Copies the connection state and the error text from the field into the FINISH entry.
        if (!this.speedTestResult.isConnectToStreamServer()) {
            speedTestResult.setConnectToStreamServer(false);
            builder.message(this.speedTestResult.getErrorDescription());
        } else {
            speedTestResult.setConnectToStreamServer(true);
        }
        builder.status(StatusEnum.ERROR);
        setBadInternetConnection();
        this.speedTestResult.setQuality(AuditStreamQualityType.LD);
        Log.v("LVG_SPEEDTST_RES_SPEED", "ERROR - EXCEPTION");
        Log.v("LVG_SPEEDTST_RES_SPEED",
                getString(R.string.speedtest_insufficient_bandwidth));

        // These calls replace the status and connection flag set above, so the FINISH entry is
        // sent as a success, as connected, and with the measured speed.
        builder.status(StatusEnum.SUCCESS);
        speedTestResult.setConnectToStreamServer(true);
        speedTestResult.setUploadingSpeed(speedMbps);
        // Server settings are in bit/s, and dividing by 1000 twice gives Mbps; for example, 500000
        // becomes 0.5. The three values split speeds into four bands.
        float minSpeedLowQuality = CommonSingleton.getInstance().getServerSetting().getVideoBandwidthLd()
                .intValue() / 1000f / 1000f;
        float maxSpeedLowQuality = CommonSingleton.getInstance().getServerSetting().getVideoBandwidthMd()
                .intValue() / 1000f / 1000f;
        float maxSpeedMiddleQuality = CommonSingleton.getInstance().getServerSetting().getVideoBandwidthHd()
                .intValue() / 1000f / 1000f;

        // A speed exactly equal to a threshold counts in the range above it. For example, with an
        // MD setting of 1500000, a speed of exactly 1.5 is graded SD.
        if (speedMbps < minSpeedLowQuality) {
            // A speed below the LD setting gets only the insufficient bandwidth text; for example,
            // 0.3 with an LD setting of 500000 (0.5 Mbps).
            builder.message(getString(R.string.speedtest_insufficient_bandwidth)
                    + " " + Double.toString(speedMbps) + " MB/s");
            speedTestResult.setQuality(AuditStreamQualityType.LD);
            this.speedTestResult.setQuality(AuditStreamQualityType.LD);
            setBadInternetConnection();
            Log.v("LVG_SPEEDTST_RES_SPEED",
                    getString(R.string.speedtest_insufficient_bandwidth));
        } else if (speedMbps >= minSpeedLowQuality && speedMbps < maxSpeedLowQuality) {
            // With thresholds of 0.5, 1.5 and 3.0, a speed of 1.0 lands here and gets the LD text
            // and low quality mode.
            builder.message(getString(R.string.speedtest_insufficient_bandwidth)
                    + " " + Double.toString(speedMbps) + " MB/s");
            speedTestResult.setQuality(AuditStreamQualityType.LD);
            setLowInternetConnection();
            this.speedTestResult.setQuality(AuditStreamQualityType.LD);
            Log.v("LVG_SPEEDTST_RES_SPEED",
                    getString(R.string.speedtest_ld));
        } else if (speedMbps >= maxSpeedLowQuality && speedMbps < maxSpeedMiddleQuality) {
            // With the same thresholds, 2.0 falls in [1.5, 3.0) and is graded SD with standard
            // quality mode.
            builder.message(getString(R.string.speedtest_sd)
                    + " " + Double.toString(speedMbps) + " MB/s");
            speedTestResult.setQuality(AuditStreamQualityType.SD);
            setMiddleInternetConnection();
            this.speedTestResult.setQuality(AuditStreamQualityType.SD);
            Log.v("LVG_SPEEDTST_RES_SPEED",
                    getString(R.string.speedtest_sd));
        } else if (speedMbps >= maxSpeedMiddleQuality) {
            // Any speed at or above the HD setting, such as 3.0 or more in the example, is graded
            // HD.
            builder.message(getString(R.string.speedtest_hd)
                    + " " + Double.toString(speedMbps) + " MB/s");
            speedTestResult.setQuality(AuditStreamQualityType.HD);
            setHighInternetConnection();
            this.speedTestResult.setQuality(AuditStreamQualityType.HD);
            Log.v("LVG_SPEEDTST_RES_SPEED",
                    getString(R.string.speedtest_hd));
        } else {
            // Reached only when speedMbps is NaN, since every comparison with NaN is false; it is
            // then graded like the lowest band.
            builder.message(getString(R.string.speedtest_insufficient_bandwidth)
                    + " " + Double.toString(speedMbps) + " MB/s");
            speedTestResult.setQuality(AuditStreamQualityType.LD);
            this.speedTestResult.setQuality(AuditStreamQualityType.LD);
            setBadInternetConnection();
            Log.v("LVG_SPEEDTST_RES_SPEED",
                    getString(R.string.speedtest_insufficient_bandwidth));
        }
        // This entry is logged at tenant level, unlike the system-level start and stop entries.
        builder.speedtestResult(speedTestResult);
        builder.auditLevel(AuditLevelEnum.TENANT);
        audit.sendLog(builder.build(this));
    }

    private void setUnexpectedError() {

        tvResultTxt.setText(getString(R.string.speedtest_insufficient_bandwidth));
        tvStatusResultTxt.setText(getString(R.string.speedtest_check_network_settings));
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LOW_QUALITY_MODE);
    }

    private void setBadInternetConnection() {
        // Only the text updates go through runOnUiThread; the quality mode is written straight
        // away on the calling thread, even if the posted update runs later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvResultTxt.setText(getString(R.string.speedtest_insufficient_bandwidth));
                tvStatusResultTxt.setText(getString(R.string.speedtest_check_network_settings));
            }
        });
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LOW_QUALITY_MODE);
    }

    private void setLowInternetConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvResultTxt.setText(getString(R.string.speedtest_ld));
                tvStatusResultTxt.setText(getString(R.string.speedtest_streaming_available));
            }
        });
        // LD and insufficient bandwidth share LOW_QUALITY_MODE; they differ only in the texts
        // shown.
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LOW_QUALITY_MODE);
    }

    private void setMiddleInternetConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvResultTxt.setText(getString(R.string.speedtest_sd));
                tvStatusResultTxt.setText(getString(R.string.speedtest_streaming_available));
            }
        });
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.STANDARD_QUALITY_MODE);
    }

    private void setHighInternetConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvResultTxt.setText(getString(R.string.speedtest_hd));
                tvStatusResultTxt.setText(getString(R.string.speedtest_streaming_available));
            }
        });
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.HIGH_QUALITY_MODE);
    }

    /**
     * Switches between the result pair and the status line: true shows the result and
     * status-result texts and hides the status text, and false does the reverse.
     */
    private void visibleResult(boolean value) {
        tvResultTxt.setVisibility(value ? View.VISIBLE : View.GONE);
        tvStatusResultTxt.setVisibility(value ? View.VISIBLE : View.GONE);
        tvStatusText.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    private void stopTest() {
        // The flag is set before stopping, so any callbacks fired by the stop see the test as
        // interrupted.
        isSpeedTestInterrupted = true;
        tvStatusText.setText(R.string.speedtest_stopping);
        // setNeedStop is called before stopStream, and the progress view is stopped as well, so
        // both the stream and the progress display end.
        streamSpeedTest.setNeedStop();
        streamSpeedTest.stopStream(null);
        vSpeedTestProgress.stop();
    }

    /**
     * Reacts to the progress view's lifecycle: it logs the start with the current video id from
     * CommonSingleton and switches the panels on completion. Its view changes are posted with
     * runOnUiThread so they run on the UI thread whatever thread calls.
     */
    private class SpeedTestCallback implements SpeedTestProgressView.OnTestStatusCallback {
        @Override
        public void onStart() {
            audit.sendLog(getString(R.string.info_start_speed_test), ActionEnum.START,
                    AuditLevelEnum.SYSTEM, AuditObjectTypeEnum.SPEEDTEST,
                    Integer.toString(CommonSingleton.getInstance().getVideoId()), StatusEnum.SUCCESS, null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // These are the same changes as the start button click, applied here to starts
                    // reported by the progress view.
                    vBottomOrangeView.setVisibility(View.INVISIBLE);
                    vStartBtn.setVisibility(View.GONE);

                    visibleResult(false);
                    vStartBtn.setEnabled(false);
                }
            });
        }

        @Override
        public void onComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An interrupted test returns to the orange start panel with the status text;
                    // a completed one shows the green panel with the results.
                    if (isSpeedTestInterrupted) {
                        vBottomOrangeView.setVisibility(View.VISIBLE);
                        vBottomGreenView.setVisibility(View.INVISIBLE);
                        visibleResult(false);
                    } else {
                        vBottomOrangeView.setVisibility(View.INVISIBLE);
                        vBottomGreenView.setVisibility(View.VISIBLE);
                        visibleResult(true);
                    }
                }
            });
        }
    }
}
