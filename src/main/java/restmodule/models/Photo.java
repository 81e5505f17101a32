package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a created photo record: its uuid and the signed fields for the S3 upload. Fields
 * stay null when their key is absent.
 */
public class Photo {

    @Expose
    @SerializedName("uuid_hash")
    private String photoUUID;
    @Expose
    @SerializedName("uploading_key")
    private String key;
    @Expose
    @SerializedName("uploading_policy")
    private String policy;
    @Expose
    @SerializedName("uploading_signature")
    private String signature;

    public String getPhotoUUID() {
        return photoUUID;
    }

    /**
     * As in Video, key, policy and signature map to the uploading_key, uploading_policy and
     * uploading_signature JSON fields.
     */
    public String getAwsKey() {
        return key;
    }

    public String getAwsPolicy() {
        return policy;
    }

    public String getAwsSignature() {
        return signature;
    }
}
