/*
 * Builds Retrofit service proxies over OkHttp and turns their failures into one UI error event
 * each. The static block sets timeouts on four shared OkHttp clients. A caller passes one of those
 * clients, with an executor, into createThreadService; that method builds a new adapter on every
 * call. getPublicApi and getPrivateApi instead cache one proxy per interface in sRestApis until
 * clearRestApis empties the map. Every adapter starts from setupRestAdapter, which takes the
 * endpoint from configuration, adds the shared Gson converter and wraps the client so bodiless PUT
 * or POST calls get an empty body. sContext stays null until init is called, and private headers
 * and the app getters read it.
 */
package restmodule.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.http.HttpMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import restmodule.ENetworkError;
import restmodule.models.RestError;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

public class Rest {

    /**
     * Callback for the asynchronous directRequest. success is called only for status 200. failure
     * is called for any other status or for an IOException. Both are called from the task handed
     * to CommonSingleton.submit, not on the caller's thread.
     */
    public interface OnDirectRequestListener {
        void success(Response response);
        void failure(ENetworkError error);
    }

    //Http timeouts
    public static final int TIMEOUT_HEARTBEAT = 3000;
    /**
     * All timeouts are in milliseconds, as the static block passes them with
     * TimeUnit.MILLISECONDS. The critical UI client and the heartbeat client both allow 3 seconds
     * for each connect, write and read phase.
     */
    public static final int TIMEOUT_UI_CRITICAL = 3000;
    public static final int TIMEOUT_UI_NORMAL = 15000;
    public static final int TIMEOUT_LONG_OPERATION = 60000;

    /**
     * processUIError branches on these statuses. Any other HTTP status falls into its default
     * branch and is reported as HTTP_UNPARSEABLE_ERROR.
     */
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_UNPROCESSABLE_ENTRY = 422;
    public static final int HTTP_UPGRADE_REQUIRED = 426;
    public static final int HTTP_INTERNAL_SERVER_ERROR = 500;
    /**
     * Negative codes are local and cannot clash with real HTTP statuses. -1 marks unparseable or
     * unhandled responses and -2 marks a missing connection.
     */
    public static final int HTTP_UNPARSEABLE_ERROR = -1;
    public static final int NETWORK_ERROR = -2;
    public static final int INTERNAL_ERROR = -3;
    /**
     * Set by init and read by the private header interceptor and by the instance getters for app
     * and device data.
     */
    protected static Context sContext;
    final static RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.BASIC;

    /**
     * Keyed by service interface only. A cache hit does not depend on whether the proxy was built
     * as public or private.
     */
    private static HashMap<Class, Object> sRestApis = new HashMap<>(); //Used for storing rest api services
    /**
     * Plain Gson, used only to read error bodies in processUIError. Service responses go through
     * mGsonConverter and its date format instead.
     */
    private static Gson gson = new Gson();
    /**
     * Created on first use by getGsonConverter and then reused by every adapter.
     */
    private static GsonConverter mGsonConverter;

    /**
     * Shared clients, each configured once in the static block. createThreadService may add the
     * test interceptor to one of them, and every service that uses the same client then sees that
     * change.
     */
    protected static OkHttpClient uiHTTPCriticalClient = new OkHttpClient();
    protected static OkHttpClient uiHTTPNormalClient = new OkHttpClient();
    protected static OkHttpClient srvHTTPLongOperationClient = new OkHttpClient();
    protected static OkHttpClient heartbeatHTTPClient = new OkHttpClient();

    static {
        uiHTTPCriticalClient.setConnectTimeout(TIMEOUT_UI_CRITICAL, TimeUnit.MILLISECONDS);
        uiHTTPCriticalClient.setWriteTimeout(TIMEOUT_UI_CRITICAL, TimeUnit.MILLISECONDS);
        uiHTTPCriticalClient.setReadTimeout(TIMEOUT_UI_CRITICAL, TimeUnit.MILLISECONDS);

        uiHTTPNormalClient.setConnectTimeout(TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);
        uiHTTPNormalClient.setWriteTimeout(TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);
        uiHTTPNormalClient.setReadTimeout(TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);

        // The connect timeout is fixed at 30 s, while write and read use the 60 s long-operation
        // value.
        srvHTTPLongOperationClient.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
        srvHTTPLongOperationClient.setWriteTimeout(TIMEOUT_LONG_OPERATION, TimeUnit.MILLISECONDS);
        srvHTTPLongOperationClient.setReadTimeout(TIMEOUT_LONG_OPERATION, TimeUnit.MILLISECONDS);

        heartbeatHTTPClient.setConnectTimeout(TIMEOUT_HEARTBEAT, TimeUnit.MILLISECONDS);
        heartbeatHTTPClient.setWriteTimeout(TIMEOUT_HEARTBEAT, TimeUnit.MILLISECONDS);
        heartbeatHTTPClient.setReadTimeout(TIMEOUT_HEARTBEAT, TimeUnit.MILLISECONDS);
    }

    /**
     * A later call replaces the stored context. Proxies already built keep the interceptor created
     * with the earlier value.
     */
    public static void init(Context context) {
        sContext = context;
    }

    /**
     * Creates a public thread service with the given client and executor.
     */
    public static <T> T createPublicThreadService(Class<T> classOfT, OkHttpClient okHttpClient, Executor executor) {
        return createThreadService(classOfT, false, executor, okHttpClient, logLevel);
    }

    /**
     * Creates a public thread service with user defined thread executor.
     */
    public static <T> T createPublicThreadService(Class<T> classOfT, Executor executor, OkHttpClient okHttpClient, RestAdapter.LogLevel logLevel) {
        return createThreadService(classOfT, false, executor, okHttpClient, logLevel);
    }

    /**
     * Creates a private thread service with the given client and executor.
     */
    public static <T> T createPrivetThreadService(Class<T> classOfT, OkHttpClient okHttpClient, Executor executor) {
        // Forwards with the class default BASIC log level: request line and status, no headers or bodies.
        return createPrivetThreadService(classOfT, executor, okHttpClient, logLevel);
    }

    /**
     * Creates a private thread service with user defined thread executor.
     */
    public static <T> T createPrivetThreadService(Class<T> classOfT, Executor executor, OkHttpClient okHttpClient, RestAdapter.LogLevel logLevel) {
        return createThreadService(classOfT, true, executor, okHttpClient, logLevel);
    }

    /**
     * Creates a thread service using Executor.
     * @param classOfT Service class
     * @param executor Executor which can execute commands in thread
     */
    public static <T> T createThreadService(Class<T> classOfT, boolean isPrivate, Executor executor, OkHttpClient okHttpClient, RestAdapter.LogLevel logLevel) {
        // Starts from a fresh builder with its own new OkHttpClient. That client is replaced below
        // when okHttpClient is given.
        RestAdapter.Builder restAdapter = setupRestAdapter();
        // Overrides the NONE level that setupRestAdapter sets.
        restAdapter.setLogLevel(logLevel);
        // With a null executor, Retrofit keeps its default HTTP and callback executors.
        if (executor != null) {
            // The second executor delivers callbacks. Running each command inline means success
            // and failure callbacks run on the same executor thread that made the HTTP call, not
            // on the Android main thread.
            restAdapter.setExecutors(executor, new Executor() {
                @Override
                public void execute(@NonNull Runnable command) {
                    command.run();
                }
            });
        }

        // Private services get headers built with sContext. Public ones get a header set that
        // needs no context.
        if(isPrivate) {
            restAdapter.setRequestInterceptor(new HTTPHeaderRequest.PrivateHeaderRequest(sContext));
        } else {
            restAdapter.setRequestInterceptor(new HTTPHeaderRequest.PublicHeaderRequest());
        }

        // A null client keeps the per-adapter client from setupRestAdapter, which already has the
        // test interceptor in debuggable builds.
        if(okHttpClient != null) {
            restAdapter.setClient(okClient(okHttpClient));

            //For testing server error
            if (CommonSingleton.getDebug().isDebuggable()
                    && !okHttpClient.networkInterceptors().contains(NETWORK_TEST_INTERCEPTOR)) {
                // The heartbeat client is recognised by hashCode. It receives the test interceptor
                // only when the heartbeat error switch is on. Every other passed client receives
                // it once whenever the build is debuggable: the clients are shared by services.
                if(okHttpClient.hashCode() == heartbeatHTTPClient.hashCode()) {
                    if(CommonSingleton.getDebug().isEnabledHeartbeatNetworkError())
                        okHttpClient.networkInterceptors().add(NETWORK_TEST_INTERCEPTOR);
                } else
                    okHttpClient.networkInterceptors().add(NETWORK_TEST_INTERCEPTOR);
            }
        }

        // Nothing is cached here, unlike getPublicApi and getPrivateApi. Each call returns a new
        // proxy on a new adapter.
        return restAdapter.build().create(classOfT);
    }

    /**
     * Maps a Retrofit failure to one EventAlert.error call with a RestError body and a code. For
     * example, an HTTP 401 whose body parses into RestError is forwarded as is with 401. A 401
     * whose body does not parse gets the fallback message "Authentication error". UNEXPECTED
     * errors are rethrown to the caller and raise no alert.
     */
    public static void processUIError(RetrofitError error) {
        RestError body = null;

        switch (error.getKind()) {
            case NETWORK: {
                body = new RestError();
                body.setError("No internet connection");
                // NETWORK_ERROR (-2) lets listeners tell lost connectivity apart from server
                // answers.
                EventAlert.error(body, NETWORK_ERROR);
            } break;

            case HTTP: {
                //Get body information
                try {
                    // Casts the response body to TypedByteArray and decodes it with the platform
                    // default charset. If the cast, the body or the JSON parse fails, the error is
                    // logged and body stays null, which leads to the fallback messages below.
                    String bodyString = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                    body = gson.fromJson(bodyString, RestError.class);
                } catch (Exception ex) {
                    ErrorHandler.getInstance().setError(ex, "Fatal error");
                }

                //Set error body (messages will be used to ui)
                switch (error.getResponse().getStatus()) {
                    // For 400, 401 and 426, a body that parsed is passed through unchanged, so the
                    // server's own message reaches the UI.
                    case HTTP_BAD_REQUEST: {
                        if (body != null)
                            EventAlert.error(body, HTTP_BAD_REQUEST);
                        else {
                            body = new RestError();
                            body.setError("Request error: bad request");
                            EventAlert.error(body, HTTP_BAD_REQUEST);
                        }
                    }
                    break;

                    case HTTP_UNAUTHORIZED: {
                        if (body != null)
                            EventAlert.error(body, HTTP_UNAUTHORIZED);
                        else {
                            body = new RestError();
                            body.setError("Authentication error");
                            EventAlert.error(body, HTTP_UNAUTHORIZED);
                        }
                    }
                    break;

                    // 422 and 500 always replace any parsed body with a fixed message and also log
                    // the failure to ErrorHandler.
                    case HTTP_UNPROCESSABLE_ENTRY: {
                        body = new RestError();
                        body.setError("Request error: unprocessable entry");
                        EventAlert.error(body, HTTP_UNPROCESSABLE_ENTRY);
                        ErrorHandler.getInstance().setError(error, "Request status:"+error.getResponse().getStatus());
                    }
                    break;

                    case HTTP_UPGRADE_REQUIRED: {
                        if (body != null)
                            EventAlert.error(body, HTTP_UPGRADE_REQUIRED);
                        else {
                            body = new RestError();
                            body.setError("Upgrade required");
                            EventAlert.error(body, HTTP_UPGRADE_REQUIRED);
                        }
                    }
                    break;

                    case HTTP_INTERNAL_SERVER_ERROR: {
                        body = new RestError();
                        body.setError("Internal server error");
                        EventAlert.error(body, HTTP_INTERNAL_SERVER_ERROR);
                        ErrorHandler.getInstance().setError(error, "Request status:"+error.getResponse().getStatus());
                    }
                    break;

                    // Sends an empty RestError with -1. The real status reaches only ErrorHandler;
                    // a 404, for example, is logged as "Request status:404".
                    default: {
                        body = new RestError();
                        EventAlert.error(body, HTTP_UNPARSEABLE_ERROR);
                        ErrorHandler.getInstance().setError(error, "Request status:"+error.getResponse().getStatus());
                    }
                }
            } break;

            // A response arrived but could not be converted into the service's return type. It is
            // reported as -1 with a generic message.
            case CONVERSION: {
                ErrorHandler.getInstance().setError(error, "Conversion error");
                body = new RestError();
                body.setError("Internal application error");
                EventAlert.error(body, HTTP_UNPARSEABLE_ERROR);
            } break;

            case UNEXPECTED: {
                // Propagates to whoever called processUIError; no alert is sent for this kind.
                throw error;
            }
        }
    }

    /**
     * The ticket, photo and video proxies carry private headers, while the voip and user profile
     * proxies carry public ones. Each proxy is cached after its first use.
     */
    public static IRestApi.ITicket getTicketApi() {
        return (IRestApi.ITicket) getPrivateApi(IRestApi.ITicket.class);
    }

    public static IRestApi.IPhoto getPhotoApi() {
        return (IRestApi.IPhoto) getPrivateApi(IRestApi.IPhoto.class);
    }

    public static IRestApi.IVideo getVideoApi() {
        return (IRestApi.IVideo) getPrivateApi(IRestApi.IVideo.class);
    }

    public static IRestApi.IVoip getVoipApi() {
        return (IRestApi.IVoip) getPublicApi(IRestApi.IVoip.class);
    }

    public static IRestApi.IUserProfile getUserApi() {
        return (IRestApi.IUserProfile) getPublicApi(IRestApi.IUserProfile.class);
    }

    /**
     * A missing entry, on first use or after clearRestApis, triggers a rebuild. The rebuild reads
     * the current endpoint from configuration. Both the NONE log level and Log.NONE keep this
     * adapter silent.
     */
    private static Object getPublicApi(Class api) {
        if(sRestApis.get(api) == null) {
            sRestApis.put(api, setupRestAdapter()
                            .setRequestInterceptor(new HTTPHeaderRequest.PublicHeaderRequest())
                            .setLog(RestAdapter.Log.NONE)
                            .build()
                            .create(api));
        }

        return sRestApis.get(api);
    }

    /**
     * Same caching as getPublicApi, but it keeps the AndroidLog from setupRestAdapter at level
     * NONE. It adds an interceptor created with the sContext current at build time.
     */
    private static Object getPrivateApi(Class api) {
        if(sRestApis.get(api) == null) {
            sRestApis.put(api, setupRestAdapter()
                            .setRequestInterceptor(new HTTPHeaderRequest.PrivateHeaderRequest(sContext))
                            .build()
                            .create(api));
        }

        return sRestApis.get(api);
    }


    /**
     * Each call creates a new OkHttpClient with default timeouts and reads the endpoint from
     * configuration again. In debuggable builds the client gets the test interceptor, so forced
     * errors also reach the cached proxies.
     */
    protected static RestAdapter.Builder setupRestAdapter() {
        OkHttpClient httpClient = new OkHttpClient();
        //For testing server error
        if(CommonSingleton.getDebug().isDebuggable()) {
            httpClient.networkInterceptors().add(NETWORK_TEST_INTERCEPTOR);
        }

        return new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE)
                .setLog(new AndroidLog("API"))
                .setEndpoint(CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server)
                .setClient(okClient(httpClient))
                .setConverter(getGsonConverter());
    }

    /**
     * Same as setupRestAdapter but without the test interceptor and AndroidLog, so forced debug
     * errors never reach adapters built from it.
     */
    protected static RestAdapter.Builder setupRestAdapterWithoutDebug() {
        return new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server)
                .setClient(okClient(new OkHttpClient()))
                .setConverter(getGsonConverter());
    }

    /**
     * Retrofit hands a bodiless PUT or POST to OkHttp with no body, which OkHttp refuses; such a call is sent
     * with an empty body instead.
     */
    private static OkClient okClient(OkHttpClient httpClient) {
        return new OkClient(httpClient) {
            @Override
            public retrofit.client.Response execute(retrofit.client.Request request) throws IOException {
                // For example, a PUT with no body is rebuilt with a zero-byte TypedByteArray whose
                // mime type is null. Method, URL and headers are kept. Methods that need no body,
                // such as GET, pass through untouched.
                boolean bodiless = request.getBody() == null && HttpMethod.requiresRequestBody(request.getMethod());
                return super.execute(bodiless ? new retrofit.client.Request(request.getMethod(), request.getUrl(),
                        request.getHeaders(), new TypedByteArray(null, new byte[0])) : request);
            }
        };
    }

    /**
     * Built once on first call. The pattern reads timestamps with milliseconds and a numeric zone
     * offset such as +0000.
     */
    private static GsonConverter getGsonConverter() {
        if (mGsonConverter == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ");
            mGsonConverter = new GsonConverter(gsonBuilder.create());
        }
        return mGsonConverter;
    }

    /**
     * These getters delegate to CommonUtils with sContext, so they return meaningful data only
     * after init.
     */
    protected String getAppId() {
        return CommonUtils.getAppId(sContext);
    }

    protected String getAppName() {
        return CommonUtils.getAppName(sContext);
    }

    protected String getAppVersion() {
        return CommonUtils.getAppInfo(sContext).versionName;
    }

    protected static String getOsName() {
        return "Android";
    }

    protected static String getOsVersion() {
        return CommonUtils.getDeviceOSVersion();
    }

    protected String getDeviceUUID() {
        return CommonUtils.getDeviceUUID(sContext);
    }

    protected String getDeviceModel() {
        return CommonUtils.getDeviceModel();
    }

    protected String getDeviceType() {
        return CommonUtils.getDeviceType();
    }

    protected String getDeviceAppUUID() {
        return CommonUtils.getDeviceAppUUID(sContext);
    }

    /**
     * Clears the cached rest api services so they are created again on next use.
     */
    public static void clearRestApis() {
        // Only the proxies from getPublicApi and getPrivateApi are dropped. Services from
        // createThreadService are never stored here and keep their adapters.
        sRestApis.clear();
    }

    //For testing server error
    private static final Interceptor NETWORK_TEST_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // The real request always goes out first; only its response can be replaced.
            Response response = chain.proceed(chain.request());
            // When the debug switch is on, the status code, message and body are swapped for the
            // configured debug error while the original content type is kept. This lets
            // processUIError's branches be exercised without a failing server.
            if (CommonSingleton.getDebug().isDebuggable() && CommonSingleton.getDebug().isThrowError()) {
                response = response.newBuilder()
                        .code(CommonSingleton.getDebug().getError().getErrorNumber())
                        .body(ResponseBody.create(response.body().contentType(), CommonSingleton.getDebug().getError().getErrorMessage()))
                        .message(CommonSingleton.getDebug().getError().getErrorMessage())
                        .build();
            }
            return response;
        }
    };

    /**
     * Sends a synchronous GET on the calling thread with a fresh client that uses the 15 s normal
     * timeouts. Because the call blocks, it must not run on the Android main thread. An
     * IOException propagates to the caller, and any status, including error statuses, is returned
     * as is.
     */
    public static Response directRequest(String url, HTTPHeaderRequest.ExtendHeaderRequest headers) throws IOException{
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(Rest.TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(Rest.TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);
        client.setReadTimeout(Rest.TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);

        final Request.Builder request = new Request.Builder();
        for (Map.Entry<String, String> header : headers.getHeaders().entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        request.url(url);
        // no-cache makes the request go to the server instead of being answered from a stored
        // response.
        request.cacheControl(new CacheControl.Builder().noCache().build());
        Request httpRequest = request.build();

        return client.newCall(httpRequest)
                .execute();
    }

    /**
     * Asynchronous form of the request above. The same request is built inside a task handed to
     * CommonSingleton.submit, and the listener receives the outcome.
     */
    public static void directRequest(final String url, final HTTPHeaderRequest.ExtendHeaderRequest headers, final OnDirectRequestListener onDirectRequestListener){
        CommonSingleton.submit(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(Rest.TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);
                client.setWriteTimeout(Rest.TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);
                client.setReadTimeout(Rest.TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);

                final Request.Builder request = new Request.Builder();
                for (Map.Entry<String, String> header : headers.getHeaders().entrySet()) {
                    request.addHeader(header.getKey(), header.getValue());
                }
                request.url(url);
                request.cacheControl(new CacheControl.Builder().noCache().build());
                Request httpRequest = request.build();
                try {
                    Response response = client.newCall(httpRequest).execute();
                    // Only exactly 200 counts as success. A 204 or a 304, for example, goes to
                    // failure through ENetworkError.httpError.
                    if(response.code() == HttpURLConnection.HTTP_OK)
                        onDirectRequestListener.success(response);
                    else
                        onDirectRequestListener.failure(ENetworkError.httpError(url, response));
                } catch (IOException e) {
                    // Connection failures, timeouts and other I/O failures become a network error.
                    // Runtime exceptions are not caught here.
                    onDirectRequestListener.failure(ENetworkError.networkError(url, e));
                }
            }
        });
    }
}
