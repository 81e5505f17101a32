package com.zalrotia.sdk.services.exception;

/**
 * Thrown when no Amazon S3 client could be created, because the server settings lack the
 * uploading bucket or Cognito region, or fetching them failed. The message is mailed as is.
 */
public class AwsClientNotReadyException extends Exception {

    public AwsClientNotReadyException() {
        super("AWS client is not ready: the S3 client could not be created (server settings lack "
                + "the uploading bucket or Cognito region, or fetching them failed)");
    }
}
