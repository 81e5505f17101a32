/*
 * Empty marker event; postStartProcessFile posts a fresh instance on the default EventBus to
 * whichever subscribers are registered.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventUploadOnlineSnapshotFile {

    public EventUploadOnlineSnapshotFile() {
    }

    public static void postStartProcessFile() {
        EventBus.getDefault().post(new EventUploadOnlineSnapshotFile());
    }
}
