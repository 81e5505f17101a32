package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a voip check-in with a reference code. The id is a primitive int, so a missing id
 * reads as 0.
 */
public class VoipRefCode {

    @Expose
    @SerializedName("id")
    public int id;
    @Expose
    @SerializedName("code")
    public String code;
}
