/*
 * Wraps a call state, completion type and error type in one event posted on the default EventBus.
 * The three senders keep one pairing: a non-IDLE state carries neither type, and IDLE always
 * carries a completion type. Only an ERROR completion carries an error type.
 */
package com.zalrotia.sdk.voip;

import org.greenrobot.eventbus.EventBus;

public class EventCallState {
    public VoipController.CallState state;
    public VoipController.CallCompleteType completeType;
    public VoipController.CallErrorType errorType;

    public EventCallState(VoipController.CallState state, VoipController.CallCompleteType completeType,
            VoipController.CallErrorType errorType) {
        this.state = state;
        this.completeType = completeType;
        this.errorType = errorType;
    }

    /**
     * IDLE is rejected with an IllegalArgumentException; an ending call goes through sendComplete
     * or sendError.
     */
    public static void send(VoipController.CallState state) {
        if (state == VoipController.CallState.IDLE)
            throw new IllegalArgumentException("IDLE state must have CallCompleteType");

        EventCallState stateEvent = new EventCallState(state, null, null);
        EventBus.getDefault().post(stateEvent);
    }

    /**
     * ERROR is rejected so that errors go through sendError and carry an error type.
     */
    public static void sendComplete(VoipController.CallCompleteType callCompleteType) {
        if (callCompleteType == VoipController.CallCompleteType.ERROR)
            throw new IllegalArgumentException("IDLE ERROR state must have CallErrorType");

        EventCallState stateEvent = new EventCallState(VoipController.CallState.IDLE, callCompleteType, null);
        EventBus.getDefault().post(stateEvent);
    }

    public static void sendError(VoipController.CallErrorType callErrorType) {
        EventCallState stateEvent = new EventCallState(VoipController.CallState.IDLE,
                VoipController.CallCompleteType.ERROR, callErrorType);
        EventBus.getDefault().post(stateEvent);
    }


}
