package com.zalrotia.sdk.log.audit;

import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;

/**
 * Stream quality as written to the audit ("quality_type", "quality_result"). The values match
 * StreamQualityMode.getModeName. Also stored by name in the upload_files table.
 */
public enum AuditStreamQualityType {
    LD("LD"),
    SD("SD"),
    HD("HD");

    private String mType;

    AuditStreamQualityType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    /**
     * LOW gives LD, STANDARD gives SD, HIGH gives HD; null gives null.
     */
    public static AuditStreamQualityType getType(StreamQualityMode mode) {
        if (mode == null) {
            return null;
        }
        switch (mode) {
            case HIGH_QUALITY_MODE:
                return HD;
            case STANDARD_QUALITY_MODE:
                return SD;
            default:
                return LD;
        }
    }
}
