/*
 * Carries debug values about streaming to subscribers on the default EventBus. Each post helper
 * picks a constructor overload that stores the payload in one field, tags the instance with a
 * Value and posts it. The tag tells a subscriber which getter holds meaningful data. Several
 * getters share storage: both double getters read the same field, and all the string getters read
 * message.
 */
package com.zalrotia.sdk.activities.events;

import com.zalrotia.streaming.ZalrotiaSession;
import com.zalrotia.streaming.video.VideoConfiguration;

import org.greenrobot.eventbus.EventBus;

public class EventDebugLog {

    public Value getValue() {
        return value;
    }

    /**
     * Private and returning this so the post helpers can tag a freshly built instance in one
     * expression.
     */
    private EventDebugLog setValue(Value value) {
        this.value = value;
        return this;
    }

    public enum Value {
        VALUE_BITRATE,
        VALUE_MESSAGE,
        VALUE_WIFI_SIGNAL,
        VALUE_QUALITY_STATUS,
        VALUE_HEARTBEAT_RESULT,
        VALUE_HEARTBEAT_STATUS,
        VALUE_STREAM_STATUS
    }

    private Value value;
    private double doubleValue;
    private int intValue;
    private long longValue;
    private String message;

    /**
     * Reads the same field as getWiFiSignalLevel; it is meaningful only when the value is
     * VALUE_BITRATE.
     */
    public double getBitrate() {
        return doubleValue;
    }

    public String getMessage() {
        return message;
    }

    private EventDebugLog(double value) {
        this.doubleValue = value;
    }

    private EventDebugLog(String value) {
        this.message = value;
    }

    private EventDebugLog(int value) {
        this.intValue = value;
    }

    public double getWiFiSignalLevel() {
        return doubleValue;
    }

    /**
     * Returns the same message field as getMessage, getStreamQuality and getHeartbeatStatus; the
     * Value tag tells which meaning holds.
     */
    public String getStreamStatus() {
        return message;
    }

    public String getStreamQuality() {
        return message;
    }

    private EventDebugLog(long value) {
        this.longValue = value;
    }

    public long getHeartbeatResult() {
        return longValue;
    }

    public String getHeartbeatStatus() {
        return message;
    }


    public static void postLogBitrate(double bitrate) {
        EventBus.getDefault().post(new EventDebugLog(bitrate).setValue(Value.VALUE_BITRATE));
    }

    public static void postLogMessage(String message) {
        EventBus.getDefault().post(new EventDebugLog(message).setValue(Value.VALUE_MESSAGE));
    }

    public static void postLogWifiSignal(double wifiSignal) {
        EventBus.getDefault().post(new EventDebugLog(wifiSignal).setValue(Value.VALUE_WIFI_SIGNAL));
    }

    public static void postLogQualityStatus(String message) {
        EventBus.getDefault().post(new EventDebugLog(message).setValue(Value.VALUE_QUALITY_STATUS));
    }

    /**
     * The long argument selects the long constructor, so the result is read back through
     * getHeartbeatResult and the other numeric fields stay 0.
     */
    public static void postLogHeartbeatResult(long mils) {
        EventBus.getDefault().post(new EventDebugLog(mils).setValue(Value.VALUE_HEARTBEAT_RESULT));
    }

    public static void postLogHeartbeatStatus(String status) {
        EventBus.getDefault().post(new EventDebugLog(status).setValue(Value.VALUE_HEARTBEAT_STATUS));

    }

    public static void postLogStreamStatus(String message) {
        EventBus.getDefault().post(new EventDebugLog(message).
                setValue(Value.VALUE_STREAM_STATUS));
    }

    /**
     * Formats the session's stream configuration into three lines of text. It is posted as
     * VALUE_MESSAGE, so subscribers read it through getMessage. Bitrate is divided by 1000 with
     * integer division. For example, 1280, 720, 30 fps and 2500999 give "Resolution: 1280x720",
     * "Frame rate: 30 fps. " and "Bitrate: 2500 kbps".
     */
    public static void postLogSessionConfiguration(ZalrotiaSession session) {
        VideoConfiguration.StreamConfiguration streamConfiguration = session.getVideoTrack().getVideoQuality().getStreamConfiguration();
        String message = "Resolution: " + Integer.toString(streamConfiguration.width) + "x" +
                Integer.toString(streamConfiguration.height) + "\n" +
                "Frame rate: " + Integer.toString(streamConfiguration.fps) + " fps. " + "\n" +
                "Bitrate: " + Integer.toString(streamConfiguration.bitrate / 1000) + " kbps";

        EventBus.getDefault().post(new EventDebugLog(message).
                setValue(Value.VALUE_MESSAGE));
    }


}
