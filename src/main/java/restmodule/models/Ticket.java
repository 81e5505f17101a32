/*
 * Holds a ticket as read by Gson from JSON, with each mapped field tied to its snake_case key, and
 * turns it into a stored Claims row. toLocalModel looks for an existing claim whose ticketId
 * matches either the server id or the local id it is given, or else makes a new one. It copies the
 * fields across, putting defaults in place of nulls, and links the claim to the user of the
 * current session. It then saves the claim and returns it.
 */
package restmodule.models;

import android.content.Context;

import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;

import java.util.Date;

public class Ticket {

    @Expose
    public Integer id;
    @Expose
    public TicketCustomer customer;
    @SerializedName("owner_id")
    @Expose
    public Integer ownerId;
    @SerializedName("reference_uid")
    @Expose
    public String referenceUid;
    @Expose
    public Integer status;
    @SerializedName("status_text")
    @Expose
    public String statusText;
    @SerializedName("claim_number")
    @Expose
    public String claimNumber;
    @SerializedName("customer_id")
    @Expose
    public Integer customerId;
    @SerializedName("arrival_confirmed_at")
    @Expose
    public Date arrivalConfirmedAt;
    @SerializedName("refreshed_at")
    @Expose
    public Date refreshedAt;
    @SerializedName("inspection_completed_at")
    @Expose
    public Date inspectionCompletedAt;
    @SerializedName("is_assigned")
    @Expose
    public boolean isAssigned;
    @Expose
    public Double longitude;
    @Expose
    public Double latitude;
    @SerializedName("updated_at")
    @Expose
    public Date updatedAt;
    @SerializedName("created_at")
    @Expose
    public Date createdAt;
    /**
     * Unlike the fields above, this one has no Expose annotation; toLocalModel copies its value
     * onto the claim as it stands.
     */
    public boolean isLocal = false;

    public Claims toLocalModel(Context context, int localTicketId) {

        // The query matches either id, so a claim first saved under the local id is found and
        // updated once the server id is known, rather than being added a second time.
        Claims claim = new Select()
                .from(Claims.class)
                .where("ticketId IN (?, ?)", id, localTicketId)
                .executeSingle();
        if (claim == null)
            claim = new Claims();

        // The server id wins over the local one: with id null and localTicketId 5, the claim gets
        // ticketId 5.
        claim.setTicketId(id != null ? id : localTicketId);
        if (customerId != null)
            claim.setCustomerId(customerId);
        claim.setStatus(status != null ? status : 0);
        claim.setStatusText(statusText);
        claim.setClaimNumber(claimNumber);
        // The privacy number is cleared on every conversion.
        claim.setPrivacyNumber(null);
        // When a customer object is present, its id overrides the top-level customerId set just
        // above.
        if (customer != null) {
            claim.setCustomerId(customer.id);
            claim.setLastName(customer.lastName);
            claim.setFirstName(customer.firstName);
            claim.setAddress(customer.address);
            claim.setCity(customer.city);
            claim.setState(customer.state);
            claim.setZip(customer.zip);
            claim.setPhone(customer.phone);
        }
        // Dates are stored as epoch milliseconds. If an arrival or inspection date is missing, the
        // claim keeps its earlier value, while created and updated times fall back to 0.
        if (arrivalConfirmedAt != null)
            claim.setArrivalConfirmedAt(arrivalConfirmedAt.getTime());
        if (inspectionCompletedAt != null)
            claim.setInspectionCompletedAt(inspectionCompletedAt.getTime());
        claim.setCreatedAt(createdAt != null ? createdAt.getTime() : 0);
        claim.setUpdatedAt(updatedAt != null ? updatedAt.getTime() : 0);
        // This must follow the createdAt step, because the fallback reads the value just set. With
        // no refresh date and createdAt at 1000 ms, refreshedAt becomes 1000.
        claim.setRefreshedAt(refreshedAt != null ? refreshedAt.getTime() : claim.getCreatedAt());
        claim.setLongitude(longitude != null ? longitude : 0.0);
        claim.setLatitude(latitude != null ? latitude : 0);
        claim.setReferenceUID(referenceUid);
        claim.setOwnerId(ownerId != null ? ownerId : 0);
        claim.setIsLocal(isLocal);
        claim.setAssigned(isAssigned);

        // The context is needed only to read the session that picks the owning user.
        claim.setUser(Users.getUserBySession(SessionPrefs.getSession(context)));
        claim.save();
        return claim;
    }
}
