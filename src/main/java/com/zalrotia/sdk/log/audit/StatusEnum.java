package com.zalrotia.sdk.log.audit;

/**
 * Outcome of an audited action; getStatus gives the "status" JSON value.
 */
public enum StatusEnum {
    SUCCESS("success"),
    ERROR("error");

    private String mStatus;

    StatusEnum(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * true gives ERROR, false gives SUCCESS.
     */
    public static StatusEnum getStatus(boolean isError) {
        return isError ? ERROR : SUCCESS;
    }
}
