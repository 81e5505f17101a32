package com.zalrotia.sdk.helpers;

import android.app.Activity;
import android.content.Intent;

import com.zalrotia.sdk.activities.dialogs.DialogsHelper;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

import restmodule.models.Demonstration;
import restmodule.models.Video;

/**
 * Shares the link of the running stream through the system chooser.
 */
public class ShareHelper {
    private final Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Without a login session, or while not streaming, only an alert is shown. The link is built
     * from the current video's uuid hash, or from the demonstration's when there is no video yet.
     */
    public void actionShare(boolean isStreaming) {
        if (!SessionPrefs.isSession(activity)) {
            DialogsHelper.showAlertLogIn(activity);
            return;
        }
        if (!isStreaming) {
            DialogsHelper.showAlertRunStream(activity);
            return;
        }

        String hash = null;
        Video video = CommonSingleton.getInstance().getVideo();
        if (video != null) {
            hash = video.getVideoUUID();
        }
        if (hash == null) {
            Demonstration demonstration = CommonSingleton.getInstance().getDemonstration();
            if (demonstration != null) {
                hash = demonstration.getDemonstrationUUID();
            }
        }
        // Nothing to link to yet, which is the same situation as not streaming.
        if (hash == null) {
            DialogsHelper.showAlertRunStream(activity);
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, CommonUtils.getShareUrl(hash));
        activity.startActivity(Intent.createChooser(sendIntent, null));
    }
}
