/*
 * Maps a boolean to an offline or online work mode and back, where true is ONLINE_MODE and false
 * is OFFLINE_MODE.
 */
package com.zalrotia.sdk.enums;

/**
 * Enum class for handle work statuses.
 */
public enum WorkStatus {

    OFFLINE_MODE(false), ONLINE_MODE(true);

    private boolean value;

    private WorkStatus(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public static WorkStatus getStatus(boolean value) {
        return value ? ONLINE_MODE : OFFLINE_MODE;
    }
}
