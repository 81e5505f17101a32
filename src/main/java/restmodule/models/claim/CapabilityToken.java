/*
 * Holds the single string found under the capability_token key of a JSON response. Gson fills it
 * through the field annotations, and callers read it with the getter.
 */
package restmodule.models.claim;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CapabilityToken {

    @SerializedName("capability_token")
    @Expose
    private String capabilityToken;

    /**
     * @return The capabilityToken
     */
    public String getCapabilityToken() {
        return capabilityToken;
    }

    /**
     * @param capabilityToken The capability_token
     */
    public void setCapabilityToken(String capabilityToken) {
        this.capabilityToken = capabilityToken;
    }

}
