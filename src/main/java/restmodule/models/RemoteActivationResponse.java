package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Remote activation section of a video reply. Each State counter grows every time the action is
 * requested, so a request is detected by comparing with the previous reply.
 */
public class RemoteActivationResponse {

    /**
     * Starts as an all-zero State, so a new instance is a valid baseline. A JSON null "state"
     * still replaces it with null.
     */
    @Expose
    @SerializedName("state")
    public State state = new State();

    public static class State {
        @Expose
        @SerializedName("flashlight_on")
        public int flashlightOn;
        @Expose
        @SerializedName("flashlight_off")
        public int flashlightOff;
        @Expose
        @SerializedName("snapshoter_take")
        public int snapshoterTake;
        @Expose
        @SerializedName("gps_allow_request")
        public int gpsAllowRequest;
    }
}
