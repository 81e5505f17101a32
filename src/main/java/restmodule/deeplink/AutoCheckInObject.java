package restmodule.deeplink;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Deep-link payload of a "checkin" action. The code stays null when the key is missing.
 */
public class AutoCheckInObject extends BaseDeepLink {

    @Expose
    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }
}
