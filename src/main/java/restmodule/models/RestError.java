package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a server error body. Either part may be missing: callers prefer the details'
 * title and message and fall back to the plain error string.
 */
public class RestError {

    @Expose
    @SerializedName("error")
    private String error;
    /**
     * Null when the body has no "error_details" object.
     */
    @Expose
    @SerializedName("error_details")
    private ErrorDetails errorDetails;

    public RestError() {
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public ErrorDetails getErrorDetails() {
        return errorDetails;
    }

    /**
     * Title and message meant to be shown to the user as they are.
     */
    public static class ErrorDetails {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("message")
        private String message;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}
