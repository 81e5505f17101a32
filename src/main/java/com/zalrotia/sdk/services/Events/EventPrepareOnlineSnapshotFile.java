/*
 * Event carrying an optional photo record that asks for a prepare pass over pending snapshot
 * files. The constructor is private, so instances are only created and posted through the static
 * method.
 */
package com.zalrotia.sdk.services.Events;

import com.zalrotia.sdk.db.model.PhotoFiles;

import org.greenrobot.eventbus.EventBus;

public class EventPrepareOnlineSnapshotFile {


    /**
     * Starts false and is changed only by setCompleted.
     */
    private boolean isCompleted = false;
    private PhotoFiles photoFiles;

    private EventPrepareOnlineSnapshotFile(PhotoFiles photoFiles) {
        this.photoFiles = photoFiles;
    }

    public PhotoFiles getPhotoFiles() {
        return photoFiles;
    }

    public static void postStartProcessFile(PhotoFiles photoFiles) {
        EventBus.getDefault().post(new EventPrepareOnlineSnapshotFile(photoFiles));
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }
}
