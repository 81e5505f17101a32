package com.zalrotia.sdk.log.audit;

/**
 * Audited object; getType gives the "object_name" JSON value.
 */
public enum AuditObjectTypeEnum {
    TICKET("ticket"),
    DEMO("demo"),
    PHOTO("photo"),
    VIDEO("video"),
    SPEEDTEST("speedtest");

    private String mType;

    AuditObjectTypeEnum(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
