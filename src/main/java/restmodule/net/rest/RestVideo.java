/*
 * Creates video records on the server from live stream settings or from a stored upload entry,
 * sends heartbeats while a video runs, and stops a video. The constructor builds three proxies of
 * the same video API on one executor, each with a different client from the base class, and the
 * heartbeat proxy has logging turned off. The create methods gather form fields into a map keyed
 * "video[...]". In that map a -1 number or a null location or carrier leaves the field out.
 */
package restmodule.net.rest;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.streaming.video.VideoConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.RemoteActivationRequest;
import restmodule.models.Video;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class RestVideo extends Rest {

    /**
     * Shared parser for heartbeat replies, which arrive as raw responses and are decoded here
     * rather than by the proxy.
     */
    private static Gson gson = new Gson();
    /**
     * putStop uses service, createVideoObjectBackground uses serviceBackground and putHeartbeat
     * uses serviceHeartbeat. getNew and rxGetNew go through getVideoApi() instead.
     */
    IRestApi.IVideo service, serviceBackground, serviceHeartbeat;

    public RestVideo(Executor executor) {
        service = createPrivetThreadService(IRestApi.IVideo.class, uiHTTPCriticalClient, executor);
        serviceBackground = createPrivetThreadService(IRestApi.IVideo.class, srvHTTPLongOperationClient, executor);
        serviceHeartbeat = createPrivetThreadService(IRestApi.IVideo.class, executor,
                heartbeatHTTPClient, RestAdapter.LogLevel.NONE);
    }

    /**
     * Posts the map synchronously through getVideoApi() and returns the resulting video. Network
     * type and quality level are put even when null, unlike the carrier.
     */
    public Video getNew(int demoId, LatLng location, double videoBitrate, int audioBitrate, int audioChannels, int audioStatus,
                        String networkCarrier, String networkType, int tenantId,
                        int videoFPS, String videoAvgQualityLevel, int widthVideoFrame, int heightVideoFrame, UploadFiles uploadFile,
                        Callback<Video> callback) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (location != null) {
            map.put("video[longitude]", location.longitude);
            map.put("video[latitude]", location.latitude);
        }
        // The cast truncates toward zero, so a bitrate of 1499.9 is sent as 1499.
        map.put("video[video_bitrate]", (int) videoBitrate);
        if (audioBitrate != -1) map.put("video[audio_bitrate]", audioBitrate);
        if (audioChannels != -1) map.put("video[audio_channels]", audioChannels);
        if (audioStatus != -1) map.put("video[audio_recording_status]", audioStatus);
        if (networkCarrier != null) map.put("video[network_carrier]", networkCarrier);
        map.put("video[network_type]", networkType);
        if (tenantId != -1) map.put("video[tenant_id]", tenantId);
        map.put("video[video_bandwidth_level]", videoAvgQualityLevel);
        map.put("video[avg_fps]", videoFPS);
        // A 1280 by 720 frame gives "1280x720". The same dimensions are also sent as separate
        // width and height fields.
        map.put("video[avg_quality]", Integer.toString(widthVideoFrame) + "x" + Integer.toString(heightVideoFrame));
        map.put("video[width]", widthVideoFrame);
        map.put("video[height]", heightVideoFrame);

        return getVideoApi().post(demoId, map);
    }

    /**
     * Reads the carrier, network type and quality mode name (lowercased) from CommonSingleton and
     * the bitrate, fps and frame size from conf's stream configuration. It passes -1 as tenant, so
     * no tenant field is sent.
     */
    public rx.Observable<Video> rxGetNew(int demonstrationId,
                                                      LatLng latLng,
                                                      VideoConfiguration conf,
                                                      int audioBitrate,
                                                      int audioChannels,
                                                      int audioStatus) {
        String networkCarrier = CommonSingleton.getInstance().getCellularProvider();
        String networkType = CommonSingleton.getInstance().getCurrentNetworkType();
        String currentQualityLevelName = CommonSingleton.getInstance().getStreamQualityMode().getModeName().toLowerCase();
        return rxGetNew(demonstrationId, latLng,
                conf.getStreamConfiguration().bitrate,
                audioBitrate, audioChannels, audioStatus, networkCarrier, networkType, -1,
                conf.getStreamConfiguration().fps, currentQualityLevelName,
                conf.getStreamConfiguration().width, conf.getStreamConfiguration().height);
    }

    /**
     * Builds the same map as getNew but returns the Observable from rxPost, so nothing is sent
     * until it is subscribed.
     */
    public rx.Observable<Video> rxGetNew(int demoId, LatLng location, double videoBitrate, int audioBitrate, int audioChannels, int audioStatus,
                        String networkCarrier, String networkType, int tenantId,
                        int videoFPS, String videoAvgQualityLevel, int widthVideoFrame, int heightVideoFrame) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (location != null) {
            map.put("video[longitude]", location.longitude);
            map.put("video[latitude]", location.latitude);
        }
        map.put("video[video_bitrate]", (int) videoBitrate);
        if (audioBitrate != -1) map.put("video[audio_bitrate]", audioBitrate);
        if (audioChannels != -1) map.put("video[audio_channels]", audioChannels);
        if (audioStatus != -1) map.put("video[audio_recording_status]", audioStatus);
        if (networkCarrier != null) map.put("video[network_carrier]", networkCarrier);
        map.put("video[network_type]", networkType);
        if (tenantId != -1) map.put("video[tenant_id]", tenantId);
        map.put("video[video_bandwidth_level]", videoAvgQualityLevel);
        map.put("video[avg_fps]", videoFPS);
        map.put("video[avg_quality]", Integer.toString(widthVideoFrame) + "x" + Integer.toString(heightVideoFrame));
        map.put("video[width]", widthVideoFrame);
        map.put("video[height]", heightVideoFrame);

        return getVideoApi().rxPost(demoId, map);
    }

    /**
     * Throws ENoAuthSession when there is no session. An upload with a user must pass
     * Users.checkFileLogin against the session, or EUserFromOtherTenant is thrown; an upload with
     * no user skips that check. The arguments are positional and must match IVideo.post, where
     * height comes before width.
     */
    public Video createVideoObjectBackground(UploadFiles videoFiles) throws ENoAuthSession, EUserFromOtherTenant {
        if (!SessionPrefs.isSession(sContext)) throw new ENoAuthSession();
        if (videoFiles.getUser() != null && !Users.checkFileLogin(videoFiles.getUser(),
                SessionPrefs.getSession(sContext))) throw new EUserFromOtherTenant();

        // A zero coordinate means no location was recorded
        return serviceBackground.post(videoFiles.getVideoRequestID(), videoFiles.getDemonstrationId(),
                videoFiles.getLongitude() == 0 ? null : Double.valueOf(videoFiles.getLongitude()),
                videoFiles.getLatitude() == 0 ? null : Double.valueOf(videoFiles.getLatitude()),
                videoFiles.getVideoBitrate(),
                videoFiles.getAudioBitrate(), videoFiles.getAudioChannels(), videoFiles.getAudioStatus(),
                videoFiles.getFps(),
                videoFiles.getHeight(), videoFiles.getWidth(),
                videoFiles.getDuration(), videoFiles.getFileSize(),
                videoFiles.getChecksum(),
                getAppId(), getDeviceUUID(),
                videoFiles.getFilePath());
    }

    /**
     * Runs synchronously on the calling thread and always ends by calling the listener, even when
     * the request fails. Several numeric fields are sent as zero, and a null location sends null
     * coordinates.
     */
    public void putHeartbeat(RemoteActivationRequest activationRequest,
                             String videoRequestId,
                             LatLng location,
                             long currentTime,
                             long dataUpload,
                             long startTime,
                             OnHeartbeat listener) {
        long startHttpTimeRequest = System.currentTimeMillis();

        Video video = null;
        try {
            // The token and the flashlight, snapshoter and gps flags come from activationRequest,
            // which must not be null.
            Response response = serviceHeartbeat.putHeartbeat(videoRequestId,
                    0.0,
                    currentTime, 0, 0.0, 0, dataUpload, startTime,
                    location != null ? Double.valueOf(location.longitude) : null,
                    location != null ? Double.valueOf(location.latitude) : null,
                    activationRequest.token,
                    activationRequest.state.flashlight,
                    activationRequest.state.snapshoter,
                    activationRequest.state.gps);
            // Casts the body to TypedByteArray and decodes the bytes with the platform default
            // charset before Gson maps them onto Video.
            video = gson.fromJson(new String(((TypedByteArray) response.getBody()).getBytes()), Video.class);
        } catch (RetrofitError error) {
            // A failed heartbeat is reported to the listener with a null video
        }

        // The elapsed milliseconds cover the request and the parsing, and also the time spent
        // before a failure.
        long requestTime = System.currentTimeMillis() - startHttpTimeRequest;
        // A latency level of 0 reaches the listener as 3, while any other level passes through
        // unchanged.
        if (video != null && video.latencyData != null && video.latencyData.level == 0) video.latencyData.level = 3;
        listener.heartbeat(requestTime, video);
    }

    /**
     * Sends asynchronously on the UI-critical proxy, and the outcome is delivered to the callback.
     */
    public void putStop(String videoRequestID, String reason, Callback<Video> callback) {
        service.putStop(videoRequestID, reason, callback);
    }

    /**
     * Receives the heartbeat's elapsed time in milliseconds and the parsed video, which is null
     * when the request failed.
     */
    public interface OnHeartbeat {
        void heartbeat(long requestTime, Video video);
    }
}
