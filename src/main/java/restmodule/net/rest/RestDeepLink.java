/*
 * Turns a deep link into a BaseDeepLink and reports the result through
 * OnDeepLinkActionObjectListener. getActionByDeepLink makes a single request through
 * Rest.directRequest, and the DirectRequestActionByDeepLink adapter parses the response body.
 * getActionByOpenURI runs as a task on CommonSingleton: it fetches JSON that names a second URL,
 * then requests that URL and parses the result. Both paths send private headers when SessionPrefs
 * holds a session and public headers otherwise. In getActionByOpenURI, every listener callback
 * fires on the submitted task's thread.
 */
package restmodule.net.rest;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import restmodule.ENetworkError;
import restmodule.deeplink.BaseDeepLink;
import restmodule.models.Session;
import restmodule.net.HTTPHeaderRequest;
import restmodule.net.Rest;

public class RestDeepLink {
    private static final String TAG = RestDeepLink.class.getSimpleName();

    public interface OnDeepLinkActionObjectListener {
        void success(BaseDeepLink baseDeepLink);

        void failure(ENetworkError networkError);
    }

    /**
     * One Gson instance is kept per RestDeepLink and reused by every task this object submits.
     */
    private Gson gson = new Gson();

    /**
     * The header choice depends only on whether a session is stored when this is called. The url
     * is also handed to the adapter so that parse failures are reported against it.
     */
    public void getActionByDeepLink(Context context, String url, final OnDeepLinkActionObjectListener onDeepLinkActionObjectListener) {
        Session session = SessionPrefs.getSession(context);

        HTTPHeaderRequest.PrivateHeaderRequest privateHeaderRequest = new HTTPHeaderRequest.PrivateHeaderRequest(context);
        HTTPHeaderRequest.PublicHeaderRequest publicHeaderRequest = new HTTPHeaderRequest.PublicHeaderRequest();

        if (session != null) {
            Rest.directRequest(url, privateHeaderRequest, new DirectRequestActionByDeepLink(url, onDeepLinkActionObjectListener));
        } else {
            Rest.directRequest(url, publicHeaderRequest, new DirectRequestActionByDeepLink(url, onDeepLinkActionObjectListener));
        }
    }

    /**
     * Resolution takes two steps. The first request uses JSON headers and must return an object
     * with a url field. The second request goes to that url with session-dependent headers and
     * returns the deep link body. A non-200 code at either step is reported as httpError tagged
     * with the original uri, not the second url.
     */
    public void getActionByOpenURI(final Context context, final String uri, final OnDeepLinkActionObjectListener onDeepLinkActionObjectListener) {

        CommonSingleton.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = Rest.directRequest(uri, new HTTPHeaderRequest.JSONHeaderRequest());

                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        String strAction = response.body().string();
                        URIResponse uriResponse = gson.fromJson(strAction, URIResponse.class);
                        // Gson returns null for an empty body. That case is turned into
                        // JsonSyntaxException, which the JsonParseException handler below catches
                        // and reports as unexpectedError.
                        if (uriResponse == null)
                            throw new JsonSyntaxException("Empty deep link response");

                        Session session = SessionPrefs.getSession(context);
                        if (session != null) {
                            response = Rest.directRequest(uriResponse.url, new HTTPHeaderRequest.PrivateHeaderRequest(context));
                        } else {
                            response = Rest.directRequest(uriResponse.url, new HTTPHeaderRequest.PublicHeaderRequest());
                        }

                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            strAction = response.body().string();

                            BaseDeepLink baseDeepLink = BaseDeepLink.createBaseDeepLink(strAction);

                            onDeepLinkActionObjectListener.success(baseDeepLink);

                            return;
                        }

                        onDeepLinkActionObjectListener.failure(ENetworkError.httpError(uri, response));
                        return;
                    }

                    onDeepLinkActionObjectListener.failure(ENetworkError.httpError(uri, response));
                } catch (IOException ex) {
                    ex.printStackTrace();

                    onDeepLinkActionObjectListener.failure(ENetworkError.networkError(uri, ex));
                } catch (JsonParseException ex) {
                    onDeepLinkActionObjectListener.failure(ENetworkError.unexpectedError(uri, ex));
                }
            }
        });
    }

    /**
     * Adapts Rest.OnDirectRequestListener to the deep link listener. A successful Response is
     * parsed into a BaseDeepLink, and transport failures pass through unchanged.
     */
    private class DirectRequestActionByDeepLink implements Rest.OnDirectRequestListener {
        private String url;
        private RestDeepLink.OnDeepLinkActionObjectListener onDeepLinkActionObjectListener;

        public DirectRequestActionByDeepLink(String url, RestDeepLink.OnDeepLinkActionObjectListener onDeepLinkActionObjectListener) {
            this.url = url;
            this.onDeepLinkActionObjectListener = onDeepLinkActionObjectListener;
        }

        @Override
        public void success(Response response) {
            try {
                String strAction = response.body().string();

                BaseDeepLink baseDeepLink = BaseDeepLink.createBaseDeepLink(strAction);

                onDeepLinkActionObjectListener.success(baseDeepLink);
            } catch (IOException ex) {
                ex.printStackTrace();

                onDeepLinkActionObjectListener.failure(ENetworkError.unexpectedError(url, ex));
            } catch (JsonParseException ex) {
                onDeepLinkActionObjectListener.failure(ENetworkError.unexpectedError(url, ex));
            }
        }

        @Override
        public void failure(ENetworkError networkError) {
            onDeepLinkActionObjectListener.failure(networkError);
        }
    }


    /**
     * Gson target for the first step of getActionByOpenURI. Only url is read, and any other JSON
     * fields are ignored.
     */
    private class URIResponse {
        public String url;
    }

}
