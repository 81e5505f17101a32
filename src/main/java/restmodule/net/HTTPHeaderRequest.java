/*
 * Builds Retrofit request interceptors that each keep a header map and copy its entries onto every
 * outgoing request. Subclass constructors stack headers on the inherited map: the simple one adds
 * Accept, application and API-version headers, the public one adds the API token, and the private
 * one adds the session auth headers. The JSON one sets JSON Content-Type and Accept instead.
 */
package restmodule.net;

import android.content.Context;

import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.HashMap;
import java.util.Map;

import restmodule.models.Session;

import retrofit.RequestInterceptor;

public class HTTPHeaderRequest {
    public static class SimpleHeaderRequest extends ExtendHeaderRequest {
        public SimpleHeaderRequest() {
            // Header values are read once, when the interceptor is built, so later changes to the
            // app config or version name are not picked up.
            String app = String.format("%s %s (%s)", CommonSingleton.getInstance().getLvgConf().getAppName(), CommonSingleton.getInstance().getVersionName(), "Android");
            headers.put("Accept", CommonSingleton.getInstance().getLvgConf().getAPIServerConf().apiVersion.getAPIValue());
            headers.put("Zalrotia-Application", app);
            headers.put("Zalrotia-Api-Version", "1.2.0");
        }

        @Override
        public void intercept(RequestFacade request) {
            super.intercept(request);
        }
    }

    public static class PublicHeaderRequest extends SimpleHeaderRequest {
        /**
         * The superclass constructor has already filled in the simple headers, so this adds the
         * API token on top of them; the token is read only once, here.
         */
        public PublicHeaderRequest() {
            headers.put("Zalrotia-Api-Token", CommonSingleton.getInstance().getAppSetting().getApiToken());
        }

        @Override
        public void intercept(RequestFacade request) {
            super.intercept(request);
        }
    }

    public static class PrivateHeaderRequest extends PublicHeaderRequest {
        Context context;

        /**
         * Sets the auth headers immediately, so getHeaders shows the session state before any
         * request is made.
         */
        public PrivateHeaderRequest(Context appContext) {
            context = appContext;
            setupCredentialsSession(context);
        }

        @Override
        public void intercept(RequestFacade request) {
            // Re-reads the stored session before every request so that a login or logout after
            // construction takes effect; it must run before super.intercept copies the map.
            setupCredentialsSession(context);
            super.intercept(request);
        }

        void setupCredentialsSession(Context context) {
            Session session = SessionPrefs.getSession(context);
            if (session != null) {
                headers.put("Zalrotia-Auth-Key", session.getEmail());
                headers.put("Zalrotia-Auth-Token", session.getToken());
            }else{
                headers.remove("Zalrotia-Auth-Key");
                headers.remove("Zalrotia-Auth-Token");
            }
        }
    }

    public static class JSONHeaderRequest extends ExtendHeaderRequest {
        public JSONHeaderRequest() {
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
        }
    }

    public static class ExtendHeaderRequest implements RequestInterceptor {
        /**
         * The one mutable map that every subclass constructor writes into; getHeaders returns this
         * same instance, so changes made through it affect later requests.
         */
        Map<String, String> headers = new HashMap<>();

        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public void intercept(RequestFacade request) {
            // Copies each entry with addHeader, in the HashMap's unspecified order.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
    }
}
