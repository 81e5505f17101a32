/*
 * Names the three stream quality levels, each with a short name and a level number, and steps
 * between them. incLevel moves one step toward HIGH and decLevel one step toward LOW, and both
 * stop at the end of the range.
 */
package com.zalrotia.sdk.helpers.online.quality;

public enum StreamQualityMode {

    HIGH_QUALITY_MODE("HD", 1),

    STANDARD_QUALITY_MODE("SD", 2),

    LOW_QUALITY_MODE("LD", 3);

    /**
     * A static flag shared by the whole process; these methods set and return it without reading
     * it elsewhere.
     */
    private static boolean isLockHDQuality = false;
    private String mMode;
    private int mLevel;

    private StreamQualityMode(String mode, int level) {
        this.mMode = mode;
        this.mLevel = level;
    }

    public String getModeName() {
        return mMode;
    }

    public int getModeLevel() {
        return mLevel;
    }

    /**
     * Any value not matched, including null, yields HIGH.
     */
    public static StreamQualityMode incLevel(StreamQualityMode qualityLevel) {
        if (qualityLevel == LOW_QUALITY_MODE) {
            return STANDARD_QUALITY_MODE;
        } else if (qualityLevel == STANDARD_QUALITY_MODE) {
            return HIGH_QUALITY_MODE;
        } else if (qualityLevel == HIGH_QUALITY_MODE) {
            return HIGH_QUALITY_MODE;
        }
        return HIGH_QUALITY_MODE;
    }

    /**
     * Only HIGH steps down to STANDARD; STANDARD, LOW and null all yield LOW.
     */
    public static StreamQualityMode decLevel(StreamQualityMode qualityLevel) {
        if (qualityLevel == HIGH_QUALITY_MODE) {
            return STANDARD_QUALITY_MODE;
        }
        return LOW_QUALITY_MODE;
    }

    public static void setLockHDQuality(boolean locked) {
        isLockHDQuality = locked;
    }

    public static boolean isLockHDQuality() {
        return isLockHDQuality;
    }
}
