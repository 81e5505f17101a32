/*
 * When a broadcast arrives and CommonUtils reports an internet connection, runs
 * NetworkStateHelper.checkState and then starts both upload services; without a connection it does
 * nothing.
 */
package com.zalrotia.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrotia.sdk.helpers.NetworkStateHelper;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.services.UploadOnlineSnapshotService;
import com.zalrotia.sdk.utils.CommonUtils;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(CommonUtils.isHasInternetConnection(context)) {
            NetworkStateHelper networkHelper = new NetworkStateHelper();
            // The state check runs before the services start, in the receiver's own call.
            networkHelper.checkState(context);

            UploadOfflineFileService.startService(context);
            UploadOnlineSnapshotService.startService(context);
        }
    }
}
