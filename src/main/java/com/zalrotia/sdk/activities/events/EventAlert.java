/*
 * Builds alert events and posts them on the default EventBus for subscribers to show or hide a
 * spinner, show an info message or show an error. Each static helper creates one instance, sets
 * only the fields its case needs and posts it at once. Fields a case leaves alone stay null or 0.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.RestError;

public class EventAlert {

    /**
     * Tells subscribers which other fields to read; only ERROR instances get an errorType.
     */
    public enum Type {
        SPINNER_SHOW,
        SPINNER_HIDE,
        ERROR,
        INFO
    }

    public enum ErrorType {
        CUSTOM,
        CONNECTION
    }

    public Type type;
    public ErrorType errorType;
    public String message;
    public String title;
    public int errorCode;

    public EventAlert(Type type) {
        this.type = type;
    }

    public static void spinnerShow() {
        EventBus.getDefault().post(new EventAlert(Type.SPINNER_SHOW));
    }

    public static void spinnerHide() {
        EventBus.getDefault().post(new EventAlert(Type.SPINNER_HIDE));
    }

    public static void message(String message) {
        EventAlert eventAlert = new EventAlert(Type.INFO);
        eventAlert.message = message;
        EventBus.getDefault().post(eventAlert);
    }

    public static void error(String message) {
        EventAlert eventAlert = new EventAlert(Type.ERROR);
        eventAlert.errorType = ErrorType.CUSTOM;
        eventAlert.message = message;
        EventBus.getDefault().post(eventAlert);
    }

    /**
     * Message and title come from the error details when present. Without details they come from
     * the plain error string with the title "Warning", and with neither they are the fixed pair
     * "Unknown error" and "Error". For example, no details and error "timeout" give message
     * "timeout" and title "Warning". errorType stays CUSTOM in every branch.
     */
    public static void error(RestError restError, int code) {
        EventAlert eventAlert = new EventAlert(Type.ERROR);
        eventAlert.errorType = ErrorType.CUSTOM;
        if (restError.getErrorDetails() != null) {
            eventAlert.message = restError.getErrorDetails().getMessage();
            eventAlert.title = restError.getErrorDetails().getTitle();
        } else if (restError.getError() != null) {
            eventAlert.message = restError.getError();
            eventAlert.title = "Warning";
        } else {
            eventAlert.message = "Unknown error";
            eventAlert.title = "Error";
        }
        eventAlert.errorCode = code;
        EventBus.getDefault().post(eventAlert);
    }

    /**
     * Sets no message or title, so only errorType CONNECTION marks this case.
     */
    public static void connectionError() {
        EventAlert eventAlert = new EventAlert(Type.ERROR);
        eventAlert.errorType = ErrorType.CONNECTION;
        EventBus.getDefault().post(eventAlert);
    }
}
