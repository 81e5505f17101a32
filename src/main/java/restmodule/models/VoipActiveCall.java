/*
 * Holds the data of an active VoIP call mapped from JSON keys: the call id, a uuid hash, a
 * capability token and a cancel URL. The fields are public and also have plain getters and
 * setters, which read and write the same fields with no checks or conversion. Unlike the other
 * models here, no field carries an Expose annotation.
 */
package restmodule.models;

import com.google.gson.annotations.SerializedName;

public class VoipActiveCall {
    @SerializedName("id")
    public Integer id;
    /**
     * The JSON key "uuid_hash" is the same one that Video maps to its videoUUID field.
     */
    @SerializedName("uuid_hash")
    public String uuidHash;
    @SerializedName("capability_token")
    public String capabilityToken;
    @SerializedName("cancel_url")
    public String cancelUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUuidHash() {
        return uuidHash;
    }

    public void setUuidHash(String uuidHash) {
        this.uuidHash = uuidHash;
    }

    public String getCapabilityToken() {
        return capabilityToken;
    }

    public void setCapabilityToken(String capabilityToken) {
        this.capabilityToken = capabilityToken;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    public void setCancelUrl(String cancelUrl) {
        this.cancelUrl = cancelUrl;
    }
}
