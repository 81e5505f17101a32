/*
 * Event with no data that signals the start of offline file preparation.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventPrepareOfflineFiles {

    public EventPrepareOfflineFiles() {
    }

    public static void postStartProcessFile() {
        EventBus.getDefault().post(new EventPrepareOfflineFiles());
    }
}
