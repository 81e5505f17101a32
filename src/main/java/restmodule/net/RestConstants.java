/*
 * Holds string constants for the REST layer: custom and standard header names and values, endpoint
 * paths, and form or query parameter keys. Path templates build their placeholders by
 * concatenating a name constant between braces, so the placeholder text always equals that
 * constant's value. Field keys use bracket notation to nest values. For example,
 * ticket[customer_attributes[first_name]] places first_name under customer_attributes inside
 * ticket.
 */
package restmodule.net;

/**
 * Holds only constants and has no instances or methods.
 */
public final class RestConstants {
    /**
     * Custom header names for the API token, API version, auth token, application and auth key.
     */
    public static final String HEADER_API_TOKEN = "Zalrotia-Api-Token";
    public static final String HEADER_API_VERSION = "Zalrotia-Api-Version";
    /**
     * The two Accept values differ only in the version tag, v1 or v2, inside the vendor media
     * type.
     */
    public static final String HEADER_ACCEPT_KEY = "Accept";
    public static final String HEADER_ACCEPT_VALUE_V1 = "application/vnd.zalrotia-v1+json";
    public static final String HEADER_ACCEPT_VALUE_V2 = "application/vnd.zalrotia-v2+json";
    public static final String HEADER_AUTH_TOKEN = "Zalrotia-Auth-Token";
    public static final String HEADER_APP = "Zalrotia-Application";
    public static final String HEADER_AUTH_KEY = "Zalrotia-Auth-Key";
    /**
     * Declares JSON as the request content type.
     */
    public static final String HEADER_CONTENT_TYPE_KEY = "Content-Type";
    public static final String HEADER_CONTENT_TYPE_VALUE = "application/json";

    /**
     * api urls
     */
    public static final String VERSION_URL = "/api/versions";
    /**
     * These paths are relative and are appended to the endpoint configured on each adapter.
     */
    public static final String SETTINGS_URL = "/api/settings";
    /**
     * Resolves to /api/photos/{photo_hash_uuid}. The braces make photo_hash_uuid a placeholder
     * that is filled in for each request.
     */
    public static final String PUT_PHOTO_URL = "/api/photos/{" + RestConstants.PHOTO_UUID + "}";
    /**
     * Ends with a slash, unlike TICKETS_URL and DEMONSTRATION_URL.
     */
    public static final String PHOTOS_URL = "/api/photos/";
    public static final String TICKETS_URL = "/api/tickets";
    /**
     * Resolves to /api/demonstrations/{demonstration_id}/videos.
     */
    public static final String VIDEO_URL = "/api/demonstrations/{" + RestConstants.DEMONSTRATION_ID + "}/videos";
    /**
     * Both video paths use VIDEO_UUID (video_hash_uuid) as their placeholder, not
     * VIDEO_UUID_HASH_FIELD (video_uuid_hash).
     */
    public static final String STOP_VIDEOS_URL = "/api/videos/{" + RestConstants.VIDEO_UUID + "}/stop";
    public static final String LIVE_VIDEOS_URL = "/api/videos/{" + RestConstants.VIDEO_UUID + "}/live";
    public static final String AUTH_URL = "/api/sessions";
    public static final String RESET_PASSWORD_URL = "/api/password";
    public static final String DEMONSTRATION_URL = "/api/demonstrations";

    /**
     * App name, version and platform, each keyed under app.
     */
    public static final String APP_NAME = "app[name]";
    public static final String APP_VERSION = "app[version]";
    public static final String APP_PLATFORM = "app[platform]";

    /**
     * api tickets
     */
    public static final String TICKET_REFERENCE_UID_FIELD = "ticket[reference_uid]";
    /**
     * First name, last name, account id and address all nest under customer_attributes inside
     * ticket.
     */
    public static final String TICKET_FIRST_NAME_FIELD = "ticket[customer_attributes[first_name]]";
    public static final String TICKET_LAST_NAME_FIELD = "ticket[customer_attributes[last_name]]";
    public static final String TICKET_ACCOUNT_UID_FIELD = "ticket[customer_attributes[account_uid]]";
    public static final String TICKET_ADDRESS_FIELD = "ticket[customer_attributes[address]]";
    /**
     * Ticket location is sent as separate latitude and longitude fields.
     */
    public static final String TICKET_LATITUDE_FIELD = "ticket[latitude]";
    public static final String TICKET_LONGITUDE_FIELD = "ticket[longitude]";

    /**
     * api demonstrations
     */
    public static final String DEM_LATITUDE_FIELD = "demonstration[latitude]";
    /**
     * These demonstration keys carry location, app, API version, device details and a ticket id.
     */
    public static final String DEM_LONGITUDE_FIELD = "demonstration[longitude]";
    public static final String DEM_APP_NAME_FIELD = "demonstration[app_name]";
    public static final String DEM_APP_VERSION_FIELD = "demonstration[app_version]";
    public static final String DEM_API_VERSION_FIELD = "demonstration[api_version]";
    public static final String DEM_DEVICE_APP_UUID_FIELD = "demonstration[device_app_uuid]";
    public static final String DEM_DEVICE_OS_VERSION_FIELD = "demonstration[device_os_version]";
    public static final String DEM_DEVICE_MODEL_FIELD = "demonstration[device_model]";
    public static final String DEM_DEVICE_UUID_FIELD = "demonstration[device_uuid]";
    public static final String DEM_DEVICE_TYPE_FIELD = "demonstration[device_type]";
    public static final String DEM_TICKET_ID_FIELD = "demonstration[ticket_id]";

    /**
     * api users
     */
    public static final String AUTH_EMAIL_FIELD = "email";
    /**
     * Plain top-level keys, unlike the nested user[email].
     */
    public static final String AUTH_PASSWORD_FIELD = "password";
    public static final String AUTH_USER_EMAIL_FIELD = "user[email]";

    /**
     * api photo
     */
    public static final String PHOTO_FILE_BYTES = "photo[file]";
    /**
     * Checksum and size are sent next to the file bytes under photo.
     */
    public static final String PHOTO_FILE_CHECKSUM = "photo[file_checksum]";
    public static final String PHOTO_FILE_SIZE = "photo[file_size]";
    public static final String PHOTO_LATITUDE_FIELD = "photo[latitude]";
    public static final String PHOTO_LONGITUDE_FIELD = "photo[longitude]";
    public static final String PHOTO_THUMBNAIL = "photo[thumbnail]";
    public static final String PHOTO_POSITION_FIELD = "photo[position]";
    /**
     * A path placeholder inside PUT_PHOTO_URL, not a form field.
     */
    public static final String PHOTO_UUID = "photo_hash_uuid";
    /**
     * Metadata fields sit under metadata rather than photo.
     */
    public static final String METADATA_APP_ID = "metadata[app_id]";
    public static final String METADATA_FILE_PATH = "metadata[file_path]";
    public static final String METADATA_DEVICE_ID = "metadata[device_id]";


    /**
     * VIDEO
     */
    public static final String VIDEO_STOP_REASON_FIELD = "reason";
    /**
     * Frame size, frame rate, bitrates, network and audio details, all keyed under video.
     */
    public static final String VIDEO_TENANT_ID_FIELD = "video[tenant_id]";
    public static final String VIDEO_WIDTH_FRAME_FIELD = "video[width]";
    public static final String VIDEO_HEIGHT_FRAME_FIELD = "video[height]";
    public static final String VIDEO_AVG_FPS_FIELD = "video[avg_fps]";
    public static final String VIDEO_LATITUDE_FIELD = "video[latitude]";
    public static final String VIDEO_LONGITUDE_FIELD = "video[longitude]";
    public static final String VIDEO_NETWORK_TYPE_FIELD = "video[network_type]";
    public static final String VIDEO_NETWORK_CARRIER_FIELD = "video[network_carrier]";
    public static final String VIDEO_BITRATE_FIELD = "video[video_bitrate]";
    public static final String VIDEO_AUDIO_BITRATE_FIELD = "video[audio_bitrate]";
    public static final String VIDEO_AVG_QUALITY_FIELD = "video[avg_quality]";
    public static final String VIDEO_AUDIO_RECORDING_STATUS_FIELD = "video[audio_recording_status]";
    public static final String VIDEO_AUDIO_CHANNELS_FIELD = "video[audio_channels]";
    public static final String VIDEO_BANDWIDTH_LEVEL = "video[video_bandwidth_level]";
    public static final String VIDEO_UUID_HASH_FIELD = "video_uuid_hash";
    /**
     * The placeholder name used in STOP_VIDEOS_URL and LIVE_VIDEOS_URL.
     */
    public static final String VIDEO_UUID = "video_hash_uuid";
    public static final String AUTH_KEY = "auth_key";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String API_TOKEN = "api_token";
    public static final String DEMONSTRATION_UUID_HASH_FIELD = "demonstration_uuid_hash";
    /**
     * The placeholder name used in VIDEO_URL.
     */
    public static final String DEMONSTRATION_ID = "demonstration_id";

    /**
     * Query keys in bracket form. Q_ORIGIN ends in [], the array form of this notation, for
     * sending several values under one key.
     */
    public static final String Q_WITHIN = "q[within]";
    public static final String Q_BY_DISTANCE = "q[by_distance]";
    public static final String Q_ORIGIN = "q[origin][]";
    public static final String Q_S = "q[s]";
    public static final String COUNT = "count";
}
