/*
 * Holds the customer object nested inside a ticket's JSON, mapped through the SerializedName keys.
 * When a ticket has a customer, Ticket.toLocalModel copies each of these fields onto the stored
 * claim.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TicketCustomer {
    @Expose
    @SerializedName("last_name")
    public String lastName;
    @Expose
    @SerializedName("phone")
    public String phone;
    @Expose
    @SerializedName("city")
    public String city;
    @Expose
    @SerializedName("first_name")
    public String firstName;
    @Expose
    @SerializedName("id")
    public Integer id;
    @Expose
    @SerializedName("address")
    public String address;
    @Expose
    @SerializedName("state")
    public String state;
    @Expose
    @SerializedName("zip")
    public String zip;
}
