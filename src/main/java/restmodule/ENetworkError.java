package restmodule;

import com.squareup.okhttp.Response;

import java.io.IOException;

public class ENetworkError extends RuntimeException {

    /**
     * The message comes from the IOException; no response is attached.
     */
    public static ENetworkError networkError(String url, IOException exception) {
        return new ENetworkError(exception.getMessage(), url, null, Kind.NETWORK, exception);
    }

    /**
     * Builds an HTTP error whose message is the status code, a space, then the whole response
     * body.
     */
    public static ENetworkError httpError(String url, Response response) {
        String message;
        try {
            // The body is read here, and an OkHttp body can be read only once, so it is not
            // readable again through getResponse().
            message = response.code() + " " + response.body().string();
        } catch (IOException e) {
            // If the body cannot be read, the error becomes UNEXPECTED and carries no response.
            return new ENetworkError(e.getMessage(), url, null, Kind.UNEXPECTED, e);
        }
        return new ENetworkError(message, url, response, Kind.HTTP, null);
    }

    public static ENetworkError unexpectedError(String url, Throwable exception) {
        return new ENetworkError(exception.getMessage(), url, null, Kind.UNEXPECTED, exception);
    }

    /** Identifies the event kind which triggered a {@link ENetworkError}. */
    public enum Kind {
        /** An {@link IOException} occurred while communicating to the server. */
        NETWORK,
        /** An HTTP error response was received from the server. */
        HTTP,
        /** An internal error occurred while attempting to execute a request. */
        UNEXPECTED
    }

    private final String url;
    private final Response response;
    private final Kind kind;

    /**
     * Package-private; code outside this package builds instances through the static factories.
     */
    ENetworkError(String message, String url, Response response, Kind kind, Throwable exception) {
        super(message, exception);
        this.url = url;
        this.response = response;
        this.kind = kind;
    }

    /** The request URL which produced the error. */
    public String getUrl() {
        return url;
    }

    /** Response object containing status code, headers, body, etc. */
    public Response getResponse() {
        return response;
    }

    public boolean isNetworkError() { return kind == Kind.NETWORK; }

    /** The event kind which triggered this error. */
    public Kind getKind() {
        return kind;
    }
}
