package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One API version the server accepts for this app. Two instances are equal when their versions
 * are equal (case-sensitive), which is what List.contains relies on.
 */
public class ValidApi {

    @Expose
    @SerializedName("version")
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValidApi)) return false;
        ValidApi other = (ValidApi) o;
        return version != null ? version.equals(other.version) : other.version == null;
    }

    @Override
    public int hashCode() {
        return version != null ? version.hashCode() : 0;
    }
}
