/*
 * Declares Retrofit service interfaces, grouped by resource, for demonstrations, videos, photos,
 * tickets, public settings and uploads, user profiles and voice ref codes. A RestAdapter turns
 * each method into an HTTP call: the annotations supply the verb, the relative path, path
 * substitutions, query parameters, headers and the form or multipart body. The method's shape
 * decides how the call runs. A plain return type blocks the calling thread and either returns the
 * converted body or throws RetrofitError. A trailing Callback makes the method void and delivers
 * the result asynchronously. An rx Observable waits until it is subscribed. Several endpoints
 * appear in more than one shape, sometimes with an extra header or different field types.
 */
package restmodule.net;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.db.model.Users;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import restmodule.models.AssigmentResponse;
import restmodule.models.Chunk;
import restmodule.models.Demonstration;
import restmodule.models.LvgSettings;
import restmodule.models.Photo;
import restmodule.models.ResetPassword;
import restmodule.models.Session;
import restmodule.models.Ticket;
import restmodule.models.ValidApi;
import restmodule.models.Video;
import restmodule.models.VoipActiveCall;
import restmodule.models.VoipAudio;
import restmodule.models.VoipRefCode;
import restmodule.models.claim.CapabilityToken;
import restmodule.models.claim.DetailedClaim;
import restmodule.models.claim.Note;
import restmodule.models.claim.notes.NotesResponse;
import restmodule.models.claim.shares.ShareResponse;
import restmodule.models.profile.UserProfile;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

import rx.Observable;

/**
 * ZalroTia API.
 */
public interface IRestApi {

    /**
     * Session API.
     */
    interface ISession {
        /**
         * Used to log users off Zalrotia database.
         */
        @DELETE("/api/sessions")
        void delete(@Header("Zalrotia-Auth-Key") String email, @Header("Zalrotia-Auth-Token") String token, @Header("Zalrotia-Api-Token") String apiToken,
                    @Query("auth_key") String authKey,
                    @Query("auth_token") String authToken,
                    Callback<Response> callback);
    }

    /**
     * Demonstration API.
     */
    interface IDemonstration {
        /**
         * Blocking form: it form-encodes every params entry plus the code field, sends the
         * X-Request-Id header, and returns the parsed Demonstration or throws on failure.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations")
        Demonstration post(@Header("X-Request-Id") String postUUID, @FieldMap Map<String, Object> params, @Field("code") String code);

        /**
         * Asynchronous form of the same POST, without the request-id header; the result or error
         * arrives through the callback.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations")
        void post(@FieldMap Map<String, Object> params, @Field("code") String code, Callback<Demonstration> callback);

        /**
         * Rx form of the same POST; no request is sent until the Observable is subscribed.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations")
        Observable<Demonstration> rxPost(@FieldMap Map<String, Object> params, @Field("code") String code);

    }

    /**
     * Video calls: creation under a numeric demonstration id, plus heartbeat and stop calls
     * addressed by the video's hash string.
     */
    interface IVideo {
        /**
         * The params keys are sent exactly as given, so callers supply bracketed names such as the
         * video[...] and metadata[...] ones listed in the explicit overload below.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations/{demonstration_id}/videos")
        Video post(@Path("demonstration_id") int demonstrationId, @FieldMap Map<String, Object> params);

        /**
         * Same request as an Observable, which is sent only once subscribed.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations/{demonstration_id}/videos")
        Observable<Video> rxPost(@Path("demonstration_id") int demonstrationId, @FieldMap Map<String, Object> params);


        /**
         * The boxed Double and Integer arguments may be null, and Retrofit then leaves that field
         * out. The int and long primitives are always sent, so a zero duration goes out as
         * video[duration]=0.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations/{demonstration_id}/videos")
        Video post(@Header("X-Request-Id") String postUUID,
                   @Path("demonstration_id") int demonstrationId,
                   @Field("video[longitude]") Double longitude,
                   @Field("video[latitude]") Double latitude,
                   @Field("video[video_bitrate]") int videoBitrate,
                   @Field("video[audio_bitrate]") Integer audioBitrate,
                   @Field("video[audio_channels]") Integer audioChannels,
                   @Field("video[audio_recording_status]") Integer audioRecordingStatus,
                   @Field("video[avg_fps]") int fps,
                   @Field("video[height]") int videoHeight,
                   @Field("video[width]") int videoWidth,
                   @Field("video[duration]") int videoDuration,
                   @Field("video[file_size]") long videoFileSize,
                   @Field("video[file_checksum]") String videoFileChecksum,
                   @Field("metadata[app_id]") String app_id,
                   @Field("metadata[device_id]") String device_id,
                   @Field("metadata[file_path]") String file_path
        );

        /**
         * Blocking heartbeat that returns the raw Response without converting the body; a non-2xx
         * status still throws. The streaming_start_aprox argument becomes heartbeat[start_time],
         * and any null String or Double is left out of the form.
         */
        @FormUrlEncoded
        @PUT("/api/videos/{video_hash_uuid}/live")
        Response putHeartbeat(@Path("video_hash_uuid") String video_hash_uuid,
                              @Field("heartbeat[buffer_size]") double buffer_size,
                              @Field("heartbeat[current_time]") long current_time,
                              @Field("heartbeat[dropped_frames]") int dropped_frames,
                              @Field("heartbeat[fps]") double fps,
                              @Field("heartbeat[frames]") int frames,
                              @Field("heartbeat[size]") long size,
                              @Field("heartbeat[start_time]") long streaming_start_aprox,
                              @Field("video[longitude]") Double longitude,
                              @Field("video[latitude]") Double latitude,
                              @Field("remote_activation[token]") String token,
                              @Field("remote_activation[state][flashlight]") String flashlight,
                              @Field("remote_activation[state][snapshoter]") String snapshoter,
                              @Field("remote_activation[state][gps]") String gps
        );

        /**
         * Asynchronous stop with a reason field; the callback receives the response parsed as a
         * Video.
         */
        @FormUrlEncoded
        @PUT("/api/videos/{video_hash_uuid}/stop")
        void putStop(@Path("video_hash_uuid") String video_hash_uuid, @Field("reason") String reason, Callback<Video> callback);
    }

    /**
     * Photo upload, sent as a single multipart POST.
     */
    interface IPhoto {
        /**
         * Each String argument becomes its own plain-text part, numbers included, and a null
         * argument drops its part. X-Request-Id travels as a header, not as a part.
         */
        @Multipart
        @POST("/api/photos/")
        Photo createPhoto(@Header("X-Request-Id") String postUUID,
                          @Part("demonstration_uuid_hash") String demonstration_hashUUID,
                          @Part("video_uuid_hash") String video_hashUUID,
                          @Part("photo[latitude]") String latitude,
                          @Part("photo[longitude]") String longitude,
                          @Part("photo[file_size]") String photoFileSize,
                          @Part("photo[file_checksum]") String photoFileChecksum,
                          @Part("photo[position]") String photoPosition,
                          @Part("photo[thumbnail]") TypedInput thumbFile, // sended as binary multipart data
                          @Part("metadata[app_id]") String app_id,
                          @Part("metadata[device_id]") String device_id,
                          @Part("metadata[file_path]") String file_path);
    }

    /**
     * Ticket API.
     */
    interface ITicket {
        /**
         * The assigned_to_me=true filter is fixed in the path, and no page or count is sent.
         */
        @GET("/api/tickets?assigned_to_me=true")
        Observable<List<Ticket>> getTicketsAssignedToMe();

        /**
         * The %20 in the fixed query is an encoded space, so the sort value is "created_at desc".
         * The page and count parameters are appended after it, for example
         * ...desc&page=2&count=20.
         */
        @GET("/api/tickets?q[s]=created_at%20desc")
        Observable<List<Ticket>> getTicketsOrderByDate(@Query("page") int page, @Query("count") int count);

        /**
         * Callback form of the same date-ordered page query.
         */
        @GET("/api/tickets?q[s]=created_at%20desc")
        void getOrderByDate(@Query("page") int page, @Query("count") int count, Callback<List<Ticket>> callback);

        /**
         * q[origin][] is declared twice, so two values go out in argument order, latitude first,
         * then longitude. A null within, latitude or longitude argument is omitted from the query.
         */
        @GET("/api/tickets?q[by_distance]=1")
        Observable<List<Ticket>> getTicketsOrderByLocation(@Query("page") int page, @Query("count") int count, @Query("q[within]") Integer within, @Query("q[origin][]") Double latitude, @Query("q[origin][]") Double longitude);

        /**
         * Callback form of the distance-ordered query, with the same parameter rules.
         */
        @GET("/api/tickets?q[by_distance]=1")
        void getOrderByLocation(@Query("page") int page, @Query("count") int count, @Query("q[within]") Integer within, @Query("q[origin][]") Double latitude, @Query("q[origin][]") Double longitude, Callback<List<Ticket>> callback);

        /**
         * The contain argument is URL-encoded into the search parameter; a null argument sends no
         * search parameter.
         */
        @GET("/api/tickets/search")
        Observable<List<Ticket>> getTicketSearch(@Query("search") String contain);

        /**
         * Takes the id as a String that is encoded into the path; Retrofit rejects a null path
         * value.
         */
        @GET("/api/tickets/{id}")
        void getTicketById(@Path("id") String ticketId, Callback<Ticket> callback);

        /**
         * Rx lookup on the same path, taking a numeric id.
         */
        @GET("/api/tickets/{id}")
        Observable<Ticket> getTicketById(@Path("id") int ticketId);

        /**
         * Fetches the /details resource, which is parsed into DetailedClaim rather than Ticket.
         */
        @GET("/api/tickets/{id}/details")
        void getTicketDetailed(@Path("id") int ticketId, Callback<DetailedClaim> callback);

        /**
         * Observable form of the same details request.
         */
        @GET("/api/tickets/{id}/details")
        Observable<DetailedClaim> getTicketDetailed(@Path("id") int ticketId);

        /**
         * The callback receives the ticket's shares as a list.
         */
        @GET("/api/tickets/{id}/shares")
        void getTicketShares(@Path("id") int id, Callback<List<ShareResponse>> callback);

        /**
         * Addresses the share directly under /api/shares, not under its ticket.
         */
        @DELETE("/api/shares/{id}")
        void deleteShare(@Path("id") int id, Callback<ShareResponse> callback);

        /**
         * Callback creation with String coordinates and nested ticket[customer_attributes][...]
         * fields; any null argument leaves its field out.
         */
        @FormUrlEncoded
        @POST("/api/tickets")
        void postNew(@Field("ticket[reference_uid]") String reference_uid,
                     @Field("ticket[longitude]") String longitude,
                     @Field("ticket[latitude]") String latitude,
                     @Field("ticket[customer_attributes][first_name]") String customer_first_name,
                     @Field("ticket[customer_attributes][last_name]") String customer_last_name,
                     @Field("ticket[customer_attributes][address]") String customer_address,
                     @Field("ticket[customer_attributes][city]") String customer_city,
                     @Field("ticket[customer_attributes][state]") String customer_state,
                     @Field("ticket[customer_attributes][zip]") String customer_zip,
                     @Field("ticket[customer_attributes][account_uid]") String customer_uid,
                     Callback<Ticket> callback);

        /**
         * Unlike the callback form, this takes Double coordinates and adds ticket[source_tag_id];
         * because sourceId is boxed, a null value omits that field.
         */
        @FormUrlEncoded
        @POST("/api/tickets")
        Observable<Ticket> rxPostNew(
                @Field("ticket[reference_uid]") String reference_uid,
                @Field("ticket[longitude]") Double longitude,
                @Field("ticket[latitude]") Double latitude,
                @Field("ticket[source_tag_id]") Integer sourceId,
                @Field("ticket[customer_attributes][first_name]") String customer_first_name,
                @Field("ticket[customer_attributes][last_name]") String customer_last_name,
                @Field("ticket[customer_attributes][address]") String customer_address,
                @Field("ticket[customer_attributes][city]") String customer_city,
                @Field("ticket[customer_attributes][state]") String customer_state,
                @Field("ticket[customer_attributes][zip]") String customer_zip,
                @Field("ticket[customer_attributes][account_uid]") String customer_uid
        );

        /**
         * Blocking creation that adds the X-Request-Id header and has no source_tag_id field; it
         * returns the parsed Ticket or throws.
         */
        @FormUrlEncoded
        @POST("/api/tickets")
        Ticket postNew(@Header("X-Request-Id") String postUUID,
                       @Field("ticket[reference_uid]") String reference_uid,
                       @Field("ticket[longitude]") String longitude,
                       @Field("ticket[latitude]") String latitude,
                       @Field("ticket[customer_attributes][first_name]") String customer_first_name,
                       @Field("ticket[customer_attributes][last_name]") String customer_last_name,
                       @Field("ticket[customer_attributes][address]") String customer_address,
                       @Field("ticket[customer_attributes][city]") String customer_city,
                       @Field("ticket[customer_attributes][state]") String customer_state,
                       @Field("ticket[customer_attributes][zip]") String customer_zip,
                       @Field("ticket[customer_attributes][account_uid]") String customer_uid);

        /**
         * Posts one note as the note[content] form field; the Observable emits the parsed Note.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/notes")
        Observable<Note> rxPostNote(@Path("id") int id, @Field("note[content]") String content);

        /**
         * Sends the JsonObject as the request body through the adapter's converter, so this method
         * is not form-encoded.
         */
        @POST("/api/tickets/{id}/notes/bulk")
        Observable<NotesResponse> rxPostNoteBulk(@Path("id") int id, @Body JsonObject noteBody);

        /**
         * Both the ticket id and the note id are substituted into the path.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}/notes/{noteId}")
        Observable<Note> rxPutNote(@Path("id") int id,
                                   @Path("noteId") int noteId,
                                   @Field("note[content]") String content);

        /**
         * Each list element becomes its own emails[] field, in list order, so two addresses
         * produce emails[]=a&emails[]=b, followed by one message field.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/shares")
        void createTicketShares(@Path("id") int id, @Field("emails[]") ArrayList<String> emails,
                                @Field("message") String message, Callback<List<ShareResponse>> callback);

        /**
         * PUT with the same fields as rxPostNew, but sourceId is a primitive int here, so
         * ticket[source_tag_id] is always sent, zero included.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}")
        Observable<Ticket> rxPutNew(
                @Path("id") int id,
                @Field("ticket[reference_uid]") String reference_uid,
                @Field("ticket[longitude]") Double longitude,
                @Field("ticket[latitude]") Double latitude,
                @Field("ticket[source_tag_id]") int sourceId,
                @Field("ticket[customer_attributes][first_name]") String customer_first_name,
                @Field("ticket[customer_attributes][last_name]") String customer_last_name,
                @Field("ticket[customer_attributes][address]") String customer_address,
                @Field("ticket[customer_attributes][city]") String customer_city,
                @Field("ticket[customer_attributes][state]") String customer_state,
                @Field("ticket[customer_attributes][zip]") String customer_zip,
                @Field("ticket[customer_attributes][account_uid]") String customer_uid
        );

        /**
         * Takes no fields and no body parameter; only the path id varies.
         */
        @POST("/api/tickets/{id}/assignment/accept")
        void acceptAssigment(@Path("id") int id, Callback<AssigmentResponse> callback);

        /**
         * PUT that takes only the path id; the callback receives the reply parsed as a Ticket.
         */
        @PUT("/api/tickets/{id}/arrival")
        void acceptArrival(@Path("id") int id, Callback<Ticket> callback);

        /**
         * Same shape as the arrival call, aimed at complete_inspection.
         */
        @PUT("/api/tickets/{id}/complete_inspection")
        void putInspectionComplete(@Path("id") int id, Callback<Ticket> callback);

        /**
         * Sends the phone number as a query parameter; the reply maps onto CapabilityToken's
         * capability_token field.
         */
        @GET("/api/voip/twilio_capability_token")
        void getCapabilityToken(@Query("phone") String phone, Callback<CapabilityToken> callback);

    }

    /**
     * Public API: settings, authentication and uploads.
     */
    interface IPublic {

        /**
         * Identifies the app by name, platform and version query strings; a null one is dropped
         * from the URL.
         */
        @GET("/api/versions")
        void getApiVersions(@Query("app[name]") String appName, @Query("app[platform]") String appPlatform, @Query("app[version]") String appVersion, Callback<List<ValidApi>> callback);

        /**
         * Blocking settings fetch with the same three parameters; it returns LvgSettings or
         * throws.
         */
        @GET("/api/settings")
        LvgSettings getSettings(@Query("app[name]") String appName, @Query("app[platform]") String appPlatform, @Query("app[version]") String appVersion);

        /**
         * Callback form of the settings fetch.
         */
        @GET("/api/settings")
        void getSettings(@Query("app[name]") String appName, @Query("app[platform]") String appPlatform, @Query("app[version]") String appVersion, Callback<LvgSettings> callback);

        /**
         * Observable form of the settings fetch.
         */
        @GET("/api/settings")
        Observable<LvgSettings> getSettingsRx(@Query("app[name]") String appName, @Query("app[platform]") String appPlatform, @Query("app[version]") String appVersion);

        /**
         * Email and password go in the form body, not the URL; the callback receives a Session,
         * the type whose email and token PrivateHeaderRequest sends as auth headers.
         */
        @FormUrlEncoded
        @POST("/api/sessions")
        void postAuth(@Field("email") String email, @Field("password") String password, Callback<Session> authCallback);

        /**
         * Blocking progress report with percent passed as a String; the Object return type gives
         * the converted body no specific shape.
         */
        @FormUrlEncoded
        @PUT("/api/uploads")
        Object updateProgressUpload(@Field("upload_type") String type, @Field("uuid_hash") String id, @Field("percent") String percent);

        /**
         * Blocking completion check keyed by upload type, uuid_hash and checksum; the body comes
         * back as an untyped Object.
         */
        @FormUrlEncoded
        @POST("/api/uploads/complete")
        Object checkIfUploadCompleted(@Field("upload_type") String type, @Field("uuid_hash") String id, @Field("checksum") String checksum);

        /**
         * Overload of the same endpoint that sends only uuid_hash.
         */
        @FormUrlEncoded
        @POST("/api/uploads/complete")
        Object checkIfUploadCompleted(@Field("uuid_hash") String id);

        /**
         * Blocking reachability check against a static page outside /api; the raw Response is
         * returned, and a non-2xx status or network failure throws.
         */
        @GET("/ping.html")
        Response ping();

        /**
         * uuid_hash and type travel as query parameters, while the offset, file size and data are
         * multipart parts. The long values are not Strings, so they pass through the adapter's
         * converter.
         */
        @Multipart
        @POST("/api/file_chunks")
        Chunk postChunk(@Query("uuid_hash") String uuidHash,
                        @Query("file_chunkable_type") String type,
                        @Part("file_chunk[offset]") long offset,
                        @Part("file_chunk[file_size]") long fileSize,
                        @Part("file_chunk[file]") TypedInput file // sended as binary multipart data
        );

        /**
         * Multipart user update with the photo sent as a file part; the Boolean goes through the
         * converter, and a null argument omits its part.
         */
        @Multipart
        @PUT("/api/users/{id}")
        Observable<Users> putUser(
                @Path("id") int id,
                @Part("user[first_name]") String user_first_name,
                @Part("user[last_name]") String user_last_name,
                @Part("user[phone]") String user_phone,
                @Part("user[mobile_registration_complete]") Boolean is_mobile_regist_comp,
                @Part("user[photo]") TypedFile photo
        );

        /**
         * Sends the email as the user[email] form field.
         */
        @FormUrlEncoded
        @POST("/api/password")
        void postResetPassword(@Field("user[email]") String email, Callback<ResetPassword> callback);
    }
    interface IUserProfile {
        /**
         * The user id is a String path segment; a null email or token leaves that header off.
         */
        @GET("/api/users/{id}")
        void getUserProfile(@Header("Zalrotia-Auth-Key") String email,
                                           @Header("Zalrotia-Auth-Token") String token,
                                           @Path("id") String userId,
                                           Callback<UserProfile> userCallback);

        /**
         * Form PUT to the user resource with the first name and nested user[photo[...]] file name,
         * size and checksum; the reply parses into UserProfile.
         */
        @FormUrlEncoded
        @PUT("/api/users/{id}")
        void getS3UploadAvatarSettings(
                @Header("Zalrotia-Auth-Key") String userEmail,
                @Header("Zalrotia-Auth-Token") String userAuth,
                @Path("id") String userId,
        @Field("user[first_name]") String firstName,
        @Field("user[photo[file_name]]") String photoFileName,
        @Field("user[photo[file_size]]") long photoFileSize,
        @Field("user[photo[file_checksum]]") String photoFileChecksum,
        Callback<UserProfile> userCallback);

        /**
         * Form PUT to the same user resource; null arguments, including a null Boolean, are left
         * out, so only the fields supplied are sent.
         */
        @FormUrlEncoded
        @PUT("/api/users/{id}")
        void updateUserProfile(
                @Header("Zalrotia-Auth-Key") String userEmail,
                @Header("Zalrotia-Auth-Token") String userAuth,
                @Path("id") String userId,

                @Field("user[first_name]") String firstName,
                @Field("user[last_name]") String lastName,
                @Field("user[phone]") String phone,
                @Field("user[email]") String email,
                @Field("user[is_mobile_registration_complete]") Boolean is_mobile_registration_complete,

                Callback<UserProfile> userCallback);

    }

    /**
     * Inject-in-live voip nomenclature
     */
    interface IVoip {
        /**
         * Sends code, token and demonstration id as form fields; a null demonstrationId is left
         * out.
         */
        @FormUrlEncoded
        @POST("/api/ref_codes")
        void postRefCode(@Field("code") String code, @Field("token") String token, @Field("demonstration_id") Integer demonstrationId, Callback<VoipRefCode> successResponse);

        /**
         * cancelUrl is inserted without URL-encoding, so a value like api/calls/7/cancel keeps its
         * slashes and becomes the path /api/calls/7/cancel.
         */
        @PUT("/{cancelUrl}")
        void cancel(@Path(value = "cancelUrl", encode = false) String cancelUrl, ResponseCallback callback);

        /**
         * The ref code string is encoded into the path.
         */
        @GET("/api/ref_codes/dials/{code}")
        void getActiveCalls(@Path("code") String refCode, Callback<VoipActiveCall> callback);

        /**
         * Deletes by numeric id; the ResponseCallback gets only the raw response.
         */
        @DELETE("/api/ref_codes/{refCodeID}")
        void deleteRefCode(@Path("refCodeID") int refCode, ResponseCallback callback);

        /**
         * Fetches one audio record by the hash string in the path.
         */
        @GET("/api/audios/{audioUuidHash}")
        void getAudio(@Path("audioUuidHash") String audioUuidHash, Callback<VoipAudio> callback);
    }
}
