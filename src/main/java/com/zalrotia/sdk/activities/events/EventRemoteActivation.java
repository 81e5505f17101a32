/*
 * Signals remote actions to subscribers on the default EventBus: take a snapshot, turn the
 * flashlight on, turn it off, or enable GPS. Each post helper builds a new instance with exactly
 * one flag set to true. A subscriber tells the actions apart by which flag is true.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

public class EventRemoteActivation {

    public boolean takeSnapshotAction = false;

    /**
     * On and off are separate flags, and no helper sets both; both false means the event carries
     * another action.
     */
    public boolean flashlightTurnOn = false;
    public boolean flashlightTurnOff = false;

    public boolean enableGPS = false;

    public static void postTakeSnapshot() {
        EventRemoteActivation eventRemoteActivation = new EventRemoteActivation();
        eventRemoteActivation.takeSnapshotAction = true;
        EventBus.getDefault().post(eventRemoteActivation);
    }

    public static void postTurnOffFlashlight() {
        EventRemoteActivation eventRemoteActivation = new EventRemoteActivation();
        eventRemoteActivation.flashlightTurnOff = true;
        EventBus.getDefault().post(eventRemoteActivation);
    }

    public static void postTurnOnFlashlight() {
        EventRemoteActivation eventRemoteActivation = new EventRemoteActivation();
        eventRemoteActivation.flashlightTurnOn = true;
        EventBus.getDefault().post(eventRemoteActivation);
    }

    public static void postEnableGPS() {
        EventRemoteActivation eventRemoteActivation = new EventRemoteActivation();
        eventRemoteActivation.enableGPS = true;
        EventBus.getDefault().post(eventRemoteActivation);
    }

}
