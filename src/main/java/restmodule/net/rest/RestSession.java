/*
 * Ends a server session through ISession.delete on the normal client with Retrofit logging off,
 * and reports the result through a callback.
 */
package restmodule.net.rest;

import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.concurrent.Executor;

import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;

public class RestSession extends Rest {
    IRestApi.ISession service;

    public RestSession(Executor executor) {

        service = createThreadService(IRestApi.ISession.class, false, executor, uiHTTPNormalClient, RestAdapter.LogLevel.NONE);
    }

    /**
     * login and token each appear twice in the argument list, on either side of the API token read
     * from app settings at call time.
     */
    public void delete(String login, String token, Callback<Response> callback) {
        service.delete(login, token, CommonSingleton.getInstance().getAppSetting().getApiToken(), login, token, callback);
    }
}
