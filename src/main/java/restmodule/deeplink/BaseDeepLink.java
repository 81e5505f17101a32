package restmodule.deeplink;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseDeepLink {

    /* Constants */

    public static final String ACTION_ASSIGNMENT_ACCEPT  = "assignment_accept";
    public static final String ACTION_CHECKIN  = "checkin";

    /* static stuff */

    protected static Gson gson = new Gson();

    /* static methods */

    public static BaseDeepLink createBaseDeepLink(String json) {
        // On empty input Gson returns null; an empty payload is refused like a malformed one.
        BaseDeepLink baseDeepLink = gson.fromJson(json, BaseDeepLink.class);
        if (baseDeepLink == null)
            throw new JsonSyntaxException("Empty deep link payload");
        baseDeepLink.json = json;
        return baseDeepLink;
    }

    /* object data */

    public String json;

    /* data fields */

    @Expose
    @SerializedName("action")
    public String action;

    /* Methods */

    public <T> T createObject(Class<T> tClass) {
        // Re-parses the stored json as the given class; json must already be set, as
        // createBaseDeepLink does.
        return gson.fromJson(json, tClass);
    }

    public boolean isAction(@NonNull String action) {
        // Compared from the argument's side, so a null stored action just gives false.
        return action.equalsIgnoreCase(this.action);
    }
}
