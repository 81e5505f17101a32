package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Voip audio record; only its state is read ("pending" means the call is still ringing).
 */
public class VoipAudio {

    @Expose
    @SerializedName("state")
    public String state;
}
