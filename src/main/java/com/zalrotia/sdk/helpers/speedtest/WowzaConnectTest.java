/*
 * Measures upload throughput. It publishes a 640x480, 30 fps, 5 Mbit/s test video over RTSP for a
 * fixed time and compares the app's traffic counters before and after. The constructor builds the
 * session, then its video quality, then an RTSP client bound to that session. startStream
 * publishes to a per-device path. SessionCallback takes the start counters and arms a timer that
 * calls stopStream; when the session stops, it computes Mbit/s and reports through
 * OnResultListener. Session and RTSP errors both go through stopStream, and setNeedStop makes the
 * session start and stop callbacks return early.
 */
package com.zalrotia.sdk.helpers.speedtest;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.zalrotia.sdk.R;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.ui.SpeedTestProgressView;
import com.zalrotia.streaming.ZalrotiaSession;
import com.zalrotia.streaming.ZalrotiaStream;
import com.zalrotia.streaming.SessionCreator;
import com.zalrotia.streaming.rtsp.ClientRTSP;
import com.zalrotia.streaming.surfacehandler.SurfaceView;
import com.zalrotia.streaming.video.VideoConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.LvgSettings;

public class WowzaConnectTest {

    /**
     * Length of one measurement in milliseconds, counted from onSessionStarted to the timer that
     * calls stopStream(null).
     */
    public static final int TEST_TIME = 12 * 1000;
    public static final int WARM_TEST_TIME = 2 * 1000;
    private Context context;
    /**
     * Static, so every instance shares one handler, and stopStream clears all its pending work,
     * including a timer armed by another instance; it is created at class load and binds to that
     * thread's Looper.
     */
    private static Handler handler = new Handler();


    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;
    public static final int FPS = 30;
    /**
     * Target bitrate in bits per second, used by both the recorder and the stream configuration;
     * 5,000,000 is 5 Mbit/s.
     */
    public static final int BITRATE = 5000000;

    /**
     * Cumulative byte counts from getTraffic; the delta fields are filled in onSessionStopped, and
     * deltaTraffic is what onFinish receives.
     */
    private long startTraffic = 0;
    private long endTraffic = 0;
    private long deltaTraffic = 0;

    private long startTime = 0;
    private long endTime = 0;
    private long deltaTime = 0;


    private SurfaceView svStream;
    private SpeedTestProgressView progressView;


    /**
     * Set by setNeedStop and cleared by startStream; while it is set, the session callbacks
     * neither arm the timer nor report a result.
     */
    private AtomicBoolean isNeedStop = new AtomicBoolean(false);


    private ZalrotiaSession RTSPSession;
    private ClientRTSP RTSPClient;

    private OnResultListener onResultListener;


    public WowzaConnectTest(Context ctx, SpeedTestProgressView progressView, SurfaceView svStream, OnResultListener onResultListener) {
        this.context = ctx;
        this.progressView = progressView;
        this.svStream = svStream;
        this.onResultListener = onResultListener;
        init();
    }

    /**
     * The session must exist before its quality is set and before the client takes it, so these
     * three calls can't be reordered.
     */
    private void init() {
        configureSessionBuilder();
        initStreamQuality();
        configureRTSPClient();
    }

    private void configureRTSPClient() {
        RTSPClient = new ClientRTSP();
        RTSPClient.setSession(RTSPSession);
        RTSPClient.setCredentials("STREAMING_USER", "STREAMING_PASSWORD");

        // Host and port come from the server settings held by CommonSingleton, so those settings
        // must be loaded before construction.
        LvgSettings lvgSettings = CommonSingleton.getInstance().getServerSetting();
        RTSPClient.setServerAddress(lvgSettings.getStreamingServerHost(), lvgSettings.getStreamingServerPort());
        RTSPClient.setCallback(new RTSPClientCallback());
    }


    private void configureSessionBuilder() {
        SessionCreator sessionCreator = SessionCreator.getInstance();
        sessionCreator.setContext(context);
        // encoder ids as defined by the streaming library
        sessionCreator.setVideoEncoder(1);
        sessionCreator.setAudioEncoder(0);

        RTSPSession = sessionCreator
                .setCallback(new SessionCallback())
                .setSurfaceView(svStream)
                .build();
    }

    private void initStreamQuality() {
        VideoConfiguration.RecorderConfiguration recorderConfiguration = new VideoConfiguration.RecorderConfiguration(
                FRAME_WIDTH, FRAME_HEIGHT, FPS, BITRATE, null
        );
        VideoConfiguration.StreamConfiguration streamConfiguration = new VideoConfiguration.StreamConfiguration(
                FRAME_WIDTH, FRAME_HEIGHT, FPS, BITRATE
        );

        RTSPSession.getVideoTrack().setStreamingMethod(ZalrotiaStream.Mode.MEDIACODEC_BUFFER_TEST);
        RTSPSession.setVideoQuality(new VideoConfiguration(
                recorderConfiguration,
                streamConfiguration,
                new VideoConfiguration.ScreenSize(640, 480),
                new VideoConfiguration.ScreenSize(640, 480)
        ));
    }


    /**
     * Clears the stop flag so the callbacks of the new run are handled, then names the stream
     * after the device's ANDROID_ID, giving each device its own path under /speedtest.
     */
    public void startStream() {
        isNeedStop.set(false);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        RTSPClient.setStreamPath("/speedtest/speedtest_" + androidId);
        RTSPClient.startStream(null);
        progressView.startTestStream();
    }

    public void stopStream(String error) {
        // Cancels the pending end-of-test timer, so a stop caused by an error doesn't trigger a
        // second stop when the timer would have fired.
        handler.removeCallbacksAndMessages(null);
        // A null error means a normal end, and nothing is reported from here. An error is
        // reported before the session stops, so the listener knows of it when the stopped
        // session's onFinish follows.
        if (error != null) {
            onResultListener.onError(error);
        }
        if (RTSPSession != null)
            RTSPSession.syncStop();
        if (RTSPClient != null)
            RTSPClient.stopStream(null);
    }


    private class SessionCallback implements ZalrotiaSession.Callback {
        @Override
        public void onBitrateUpdate(long bitrate) {

        }

        @Override
        public void onSessionError(int reason, int streamType, Exception e) {
            // Every session error ends the test with the single key session_error; reason,
            // streamType and the exception are not passed on.
            stopStream("session_error");
        }

        @Override
        public void onPreviewStarted() {

        }

        @Override
        public void onSessionConfigured() {

        }

        @Override
        public void onSessionStarted() {
            // After setNeedStop, the run neither measures nor arms the timer.
            if (isNeedStop.get())
                return;
            // Baseline counters are taken here, not in startStream, so traffic spent setting up
            // the connection is left out of the measurement.
            startTraffic = getTraffic();
            startTime = System.currentTimeMillis();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopStream(null);
                }
            }, TEST_TIME);
            onResultListener.onStart();
        }

        @Override
        public void onSessionStopped() {
            if (isNeedStop.get())
                return;
            double result = 0;
            try {
                endTraffic = getTraffic();
                endTime = System.currentTimeMillis();
                deltaTraffic = endTraffic - startTraffic;
                deltaTime = endTime - startTime;
                // Bytes times 8 over whole seconds: 7,500,000 bytes in 12,400 ms gives 60,000,000
                // / 12 = 5,000,000 bps, so result is 5.0. Seconds are truncated, and a run under
                // 1,000 ms divides by zero, which the catch below turns into 0.
                long speedBPS = (deltaTraffic * 8) / (deltaTime / 1000);
                result = speedBPS / 1000.0 / 1000.0; // Mbits per seconds (MPS)

                toLog(String.format("Uploaded: %d Kb. Time: %d s. Speed: %d bps/ %.2f", deltaTraffic / 1024, deltaTime / 1000L, speedBPS, result));

                // Server bandwidth values are divided by 1,000,000 so they share the Mbit/s unit
                // of result; for example, 1,500,000 becomes 1.5.
                float ldQualityValue = CommonSingleton.getInstance().getServerSetting().getVideoBandwidthLd() / 1000f / 1000f;
                float sdQualityValue = CommonSingleton.getInstance().getServerSetting().getVideoBandwidthMd() / 1000f / 1000f;
                float hdQualityValue = CommonSingleton.getInstance().getServerSetting().getVideoBandwidthHd() / 1000f / 1000f;


                // The quality band is only logged; the listener receives the raw speed.
                if (result < ldQualityValue)
                    toLog(context.getString(R.string.speedtest_insufficient_bandwidth));
                else if (result > ldQualityValue && result < sdQualityValue)
                    toLog(context.getString(R.string.speedtest_ld));
                else if (result > sdQualityValue && result < hdQualityValue)
                    toLog(context.getString(R.string.speedtest_sd));
                else if (result > hdQualityValue)
                    toLog(context.getString(R.string.speedtest_hd));

            } catch (Exception e) {
                // Any exception in the block above reports 0 speed and 0 traffic through onFinish
                // instead of calling onError.
                result = 0;
                deltaTraffic = 0;
            }
            onResultListener.onFinish(result, deltaTraffic);
        }
    }

    private class RTSPClientCallback implements ClientRTSP.Callback {

        @Override
        public void onRtspUpdate(int message, Exception exception) {
            // Three codes each end the test with their own error key; any other code is ignored.
            switch (message) {
                case 1:
                    stopStream("error_connection_failed");
                    break;
                case 3:
                    stopStream("error_wrong_credentials");
                    break;
                case 4:
                    stopStream("error_connection_lost");
                    break;
                default:
                    break;
            }
        }
    }

    public void toLog(String message) {
        Log.d("WowzaConnectTest", message);
    }


    /**
     * Sum of the bytes sent and received under this app's UID, as kept by TrafficStats. The
     * counters are cumulative and include all of the app's traffic, so only the difference between
     * two calls means anything.
     */
    public long getTraffic() {
        int uid = android.os.Process.myUid();
        long totalTxBytes = TrafficStats.getUidTxBytes(uid);
        long totalRxBytes = TrafficStats.getUidRxBytes(uid);
        long totalRxAndTxBytes = totalTxBytes + totalRxBytes;
        toLog("TRAFFIC: sent:" + totalTxBytes + " bytes, received:" + totalRxBytes + "bytes, total:" + totalRxAndTxBytes / 1024 / 1024 + "Mb");
        return totalRxAndTxBytes;
    }

    /**
     * onStart follows the session start, onFinish gets the speed in Mbit/s and the counted bytes,
     * and onError gets a string key.
     */
    public interface OnResultListener {
        void onError(String message);

        void onFinish(double speed, long traffic);
        void onStart();
    }

    /**
     * Silences the session callbacks for the current run without stopping the stream itself;
     * startStream clears it again.
     */
    public void setNeedStop() {
        isNeedStop.set(true);
    }
}
