/*
 * Tracks whether a wired headset is plugged in by listening for ACTION_HEADSET_PLUG while an
 * activity is resumed. The state goes into an AtomicBoolean and, when a listener is set, to
 * OnPlugHeadphone. onPause also drops the listener, so it must be set again to get callbacks after
 * the next onResume.
 */
package com.zalrotia.sdk.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class HeadphoneControl extends BroadcastReceiver {
    private final String TAG = HeadphoneControl.class.getName();
    private AtomicBoolean isHeadsetPresent = new AtomicBoolean(false);
    private OnPlugHeadphone onPlugHeadphone;

    private void updateOnPlugHeadphone(Boolean isPresent) {
        isHeadsetPresent.set(isPresent);
        if (onPlugHeadphone != null)
            onPlugHeadphone.state(isHeadsetPresent.get());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // 0 means unplugged and 1 plugged; a missing extra reads as -1 and, like any other
            // value, counts as unplugged.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    Log.d(TAG, "Headset unplug");
                    updateOnPlugHeadphone(false);
                    break;
                case 1:
                    Log.d(TAG, "Headset plug");
                    updateOnPlugHeadphone(true);
                    break;
                default:
                    Log.d(TAG, "Can't get headset status, set headset unplug");
                    updateOnPlugHeadphone(false);
            }

        }
    }

    public void onResume(Activity ctx) {
        try {
            IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // Headset plug is a sticky broadcast, so registering delivers the current state at
            // once.
            ctx.registerReceiver(this, receiverFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onPause(Activity ctx) {
        try {
            ctx.unregisterReceiver(this);
            // Skipped when unregistering throws, for example if the receiver was not registered,
            // so the listener then stays set.
            onPlugHeadphone = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the live AtomicBoolean, so holders see later updates.
     */
    public AtomicBoolean IsHeadsetPresent() {
        return isHeadsetPresent;
    }

    public void setOnPlugHeadphone(OnPlugHeadphone onPlugHeadphone) {
        this.onPlugHeadphone = onPlugHeadphone;
    }

    public interface OnPlugHeadphone {
        void state(boolean isPresent);
    }

}
