package com.zalrotia.sdk.error;

/**
 * Receives errors from ErrorHandler; the overload called depends on which of message and
 * throwable are set.
 */
public interface ErrorObserver {

    void handleError(String errorMsg, Throwable throwable);

    void handleError(Throwable throwable);

    void handleError(String errorMsg);
}
