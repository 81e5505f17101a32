/*
 * Starts the offline-file and online-snapshot upload services each time this receiver gets a
 * broadcast, whatever the intent holds.
 */
package com.zalrotia.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.services.UploadOnlineSnapshotService;

public class BootCompleted extends BroadcastReceiver {

    public BootCompleted() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UploadOfflineFileService.startService(context);
        UploadOnlineSnapshotService.startService(context);
    }
}
