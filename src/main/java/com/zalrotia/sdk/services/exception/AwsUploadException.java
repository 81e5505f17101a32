/*
 * Checked exception for a failed AWS upload, holding a message, an error code and an error type,
 * each of which can be replaced after construction.
 */
package com.zalrotia.sdk.services.exception;

public class AwsUploadException extends Exception {

    private String mMessage;
    private String mErrorCode;
    private String mErrorType;

    public AwsUploadException(String mMessage, String mErrorCode, String mErrorType) {
        this.mMessage = mMessage;
        this.mErrorCode = mErrorCode;
        this.mErrorType = mErrorType;
    }

    @Override
    public String getMessage() {
        // The constructor never passes the message to Exception, so this override is what makes
        // getMessage return it.
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(String errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public void setErrorType(String errorType) {
        mErrorType = errorType;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // super.toString() calls getMessage, so the Parent line already ends with the stored
        // message. For example, the message "denied" gives "...AwsUploadException: denied".
        result.append("Parent: ").append(super.toString()).append("\n")
                .append("Message: ").append(mMessage).append("\n")
                .append("ErrorCode: ").append(mErrorCode).append("\n")
                .append("ErrorType: ").append(mErrorType).append("\n");

        return result.toString();
    }
}
