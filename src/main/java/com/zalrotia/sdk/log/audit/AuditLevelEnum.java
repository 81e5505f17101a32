package com.zalrotia.sdk.log.audit;

/**
 * Audience of an audit record; getLevel gives the "level" JSON value.
 */
public enum AuditLevelEnum {
    TENANT("tenant"),
    SYSTEM("system");

    private String mLevel;

    AuditLevelEnum(String level) {
        mLevel = level;
    }

    public String getLevel() {
        return mLevel;
    }
}
