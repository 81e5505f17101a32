package com.zalrotia.sdk.constants;

/**
 * Пул для констант фильтров для интентов
 */
public class IntentFiltersConstants {
    // константа для фильтра интентов по снимку
    public static final String PHOTO_ACTION_STATUS = "com.zalrotia.PHOTO_ACTION_STATUS";
    // константа для фильтра интентов по видео
    public static final String VIDEO_LIVE_UPDATE = "com.zalrotia.VIDEO_LIVE_UPDATE";
    /**
     * All actions share the com.zalrotia prefix. Sender and receiver must use the same constant
     * for the filter to match.
     */
    public static final String CONNECTION_STATE_CHANGED = "com.zalrotia.CONNECTION_STATE_CHANGED";
    public static final String LOCATION_CHANGED = "com.zalrotia.LOCATION_CHANGED";
}
