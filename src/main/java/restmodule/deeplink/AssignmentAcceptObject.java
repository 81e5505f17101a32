/*
 * Holds the fields of an assignment-accept deep link, which BaseDeepLink.createObject can fill
 * with Gson from the stored JSON, and turns its coordinate pair into a map position.
 */
package restmodule.deeplink;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.claim.Customer;

public class AssignmentAcceptObject extends BaseDeepLink {

    @Expose public Integer id;

    @Expose
    @SerializedName("status")
    public Integer status;

    @Expose
    @SerializedName("status_text")
    public String statusText;

    @Expose
    @SerializedName("source_tag_id")
    public Integer sourceTagId;

    @Expose
    @SerializedName("reference_uid")
    public String referenceUID;

    @Expose
    @SerializedName("latitude")
    public Double latitude;

    @Expose
    @SerializedName("longitude")
    public Double longitude;

    @Expose
    @SerializedName("is_assigned")
    public Boolean isAssigned;

    @Expose
    @SerializedName("created_at")
    public String createdAt;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    /* related entities */

    @Expose
    @SerializedName("Customer")
    public Customer customer;

    /* helper methods*/

    public LatLng getLocation() {
        // Both coordinates must be present; with one or neither, this returns null instead of
        // unboxing a null Double, so callers must check for null.
        if (latitude != null && longitude != null) {
            return new LatLng(latitude, longitude);
        } else {
            return null;
        }
    }
}
