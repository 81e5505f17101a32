/*
 * Checked exception for configuration errors. Its getMessage and toString both return only the
 * constructor's message, without the class name.
 */
package com.zalrotia.sdk.exceptions;

/**
 * Class for handle exceptions in Lvg configuration operations.
 *
 */
public class LvgConfException extends Exception {

    private String mMessage;

    public LvgConfException(String exception) {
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
