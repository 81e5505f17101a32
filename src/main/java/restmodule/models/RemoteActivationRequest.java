/*
 * Builds a request body that pairs a token with a device state, for Gson to serialize under the
 * SerializedName keys.
 */
package restmodule.models;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoteActivationRequest {

    public static final String ON = "ON";
    public static final String OFF = "OFF";
    public static final String READY = "READY";
    public static final String UNAVAILABLE = "UNAVAILABLE";


    @Expose
    @SerializedName("token")
    public String token;
    @Expose
    @SerializedName("state")
    public State state;

    /**
     * Sets only the token and an empty State: snapshoter, gps and flashlight start null, and a
     * default Gson leaves null fields out when serializing, so only the token appears until a
     * caller sets them.
     */
    public static RemoteActivationRequest create(Context context, String token){
        RemoteActivationRequest request = new RemoteActivationRequest();
        request.token = token;
        request.state = new State();

        return request;
    }

    public static class State {
        @Expose
        @SerializedName("snapshoter")
        public String snapshoter;
        @Expose
        @SerializedName("gps")
        public String gps;
        @Expose
        @SerializedName("flashlight")
        public String flashlight;
    }

}
