package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user: id, name, and the email and token sent as auth headers. Built from the
 * login response or rebuilt from SessionPrefs; the id is a primitive int, so a missing id reads
 * as 0.
 */
public class Session {

    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("authentication_token")
    private String token;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("last_name")
    private String lastName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
