/*
 * Posts a request to stop the stream on the default EventBus. It carries why (Reason), where the
 * request came from (Source) and an optional free-text message. Both enums hold readable labels
 * that getLogString joins into one line.
 */
package com.zalrotia.sdk.activities.events;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;

public class EventStopStream {

    /**
     * Each constant keeps readable text returned by getReason. The names API_REQUEST_DEMONSTRATION
     * and API_REQUEST_VIDEO also exist in Source, but the two enums are distinct types.
     */
    public enum Reason {

        NO_CONNECTION_REASON("has not connection reason"),
        CHANGE_QUALITY_REASON("fatal stop in time change quality"),
        BAD_WIFI_SIGNAL_REASON("bad wifi signal stop reason"),
        TIMEOUT_ACTION_REASON("timeout stop reason"),
        USER_LEFT_APP("user left application"),

        HEARTBEAT_REASON_INC_QUALITY("heartbeat increase quality"),
        HEARTBEAT_REASON_NO_DATA("heartbeat can't start stream no data"),
        HEARTBEAT_REASON_DEC_QUALITY("heartbeat decrease quality"),

        WOWZA_REASON("wowza stop reason(connection lost with wowza)"),
        WOWZA_REASON_CREDENTIALS("wowza stop reason(wrong credentials)"),

        API_REQUEST_DEMONSTRATION("can't get demonstration code"),
        API_REQUEST_VIDEO("can't get video"),
        API_ERROR_UNAUTHORIZED_UPDATE("application or user is unauthorized or update application request"),

        SESSION_REASON("Session error"),
        SESSION_REASON_HARDWARE("Session hardware error"),

        EVENT_BUS_EXCEPTION("EventBus exception"),
        EVENT_BUS_NO_SUBSCRIBER("EventBus no subscriber"),
        UNKNOWN_ERROR("Unknown error"),

        UNKNOWN_ERROR_NO_MESSAGE("");

        private String reason;

        Reason(String reason) {
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }
    }

    public enum Source {
        TIMER("Timer"),
        CHANGE_QUALITY("Change quality"),
        HEARTBEAT("Heartbeat - Analysis"),
        WIFI("WiFi"),

        API_REQUESTS("Rest API request"),
        API_REQUEST_DEMONSTRATION("API on request demonstration"),
        API_REQUEST_VIDEO("API on request video"),

        RTSP_CLIENT_ERROR("RTSP Client error"),
        RTSP_SESSION_ERROR("RTSP Session error"),

        EVENT_BUS("EventBus");

        private String source;

        Source(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }
    }

    /**
     * Public and mutable, so a subscriber reads them directly; message is null when posted through
     * the two-argument overload.
     */
    public Reason reason;
    public String message;
    public Source source;

    public EventStopStream(Reason reason, Source source, String message) {
        this.reason = reason;
        this.source = source;
        this.message = message;
    }

    /**
     * Posts with a null message and writes nothing to the log.
     */
    public static void stopStream(Reason reason, Source source) {
        EventBus.getDefault().post(new EventStopStream(reason, source, null));
    }

    /**
     * Posts first, then writes the message to the debug log under tag "EventStopStream" only when
     * it is non-null. The posted event carries the message either way.
     */
    public static void stopStream(Reason reason, Source source, String message) {
        EventBus.getDefault().post(new EventStopStream(reason, source, message));
        if (message != null) {
            Log.d("EventStopStream", message);
        }
    }

    /**
     * Joins the two labels and leaves out the message. For example, TIMEOUT_ACTION_REASON from
     * TIMER gives "Stop reason:timeout stop reason Source: Timer".
     */
    public String getLogString() {
        return "Stop reason:" + reason.getReason() + " Source: " + source.getSource();
    }
}
