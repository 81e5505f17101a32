/*
 * Checked exception for offline record errors. Its getMessage and toString both return only the
 * constructor's message, without the class name.
 */
package com.zalrotia.sdk.exceptions;

/**
 * Class for handle exceptions in Lvg offline records.
 *
 */
public class LvgOfflineRecordException extends Exception {

    private String mMessage;

    public LvgOfflineRecordException(String exception) {
        super(exception);
        mMessage = exception;
    }

    @Override
    public String toString() {
        return mMessage;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }
}
