package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Carries no data; posting it asks an open stream screen to finish itself.
 */
public class EventCloseStreamActivity {

    public EventCloseStreamActivity() {
    }

    public static void post() {
        EventBus.getDefault().post(new EventCloseStreamActivity());
    }
}
