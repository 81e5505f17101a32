package com.zalrotia.sdk.log.debug;

/**
 * HTTP errors that the debug interceptor in Rest can put in place of a real response. The number
 * becomes the response code and the message both the reason phrase and the body. The constant
 * name is what the settings store.
 */
public enum NetworkError {
    BAD_REQUEST(400, "Bad Request"),
    UNAUTHORIZED(401, "Unauthorized"),
    NOT_FOUND(404, "Not Found"),
    UNPROCESSABLE_ENTRY(422, "Unprocessable Entity"),
    UPGRADE_REQUIRED(426, "Upgrade Required"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error");

    private int mErrorNumber;
    private String mErrorMessage;

    NetworkError(int errorNumber, String errorMessage) {
        mErrorNumber = errorNumber;
        mErrorMessage = errorMessage;
    }

    public int getErrorNumber() {
        return mErrorNumber;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
