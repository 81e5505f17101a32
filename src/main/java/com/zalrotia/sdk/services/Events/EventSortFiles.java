package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * Carries no data; posting it tells the offline upload service that the queue order changed, so
 * it re-queries the files after the current part.
 */
public class EventSortFiles {

    public EventSortFiles() {
    }

    public static void postStartProcessFile() {
        EventBus.getDefault().post(new EventSortFiles());
    }
}
