/*
 * Part of the stand-in API server (ApiServer): the endpoints for photos and uploads. It keeps the photo objects the
 * app created (under a demonstration it knows, with the thumbnail sent), gives each the S3 key its file goes to,
 * records the progress reports, and completes an upload only when the S3 stand-in holds the object and its bytes
 * match the checksum the app sends. A run can drop the completion requests, as a failing network does.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadApi implements ApiServer.Routes
{
    /** A media object (a photo, or a video an upload is made for) and the S3 key its file is uploaded under. */
    public static class Media
    {
        public final String uuidHash;
        public final String key;
        public final Map<String, String> fields = new ConcurrentHashMap<String, String>();
        public volatile byte[] thumbnail;
        /** The percentages PUT /api/uploads reported, in order. */
        public final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        public volatile boolean completed;

        Media(String uuidHash, String folder, String extension)
        {
            this.uuidHash = uuidHash;
            key = folder + "/" + uuidHash + extension;
        }
    }

    private final ApiServer server;
    /** The S3 stand-in the uploads go to; completion is checked against it. */
    public volatile S3Server s3;
    /** Media objects (photos, and the videos StreamingApi created) by uuid_hash. */
    public final Map<String, Media> media = new ConcurrentHashMap<String, Media>();
    /** While set, POST /api/uploads/complete gets no answer: the connection is closed, as when the network drops. */
    public volatile boolean dropCompletions;
    /** Media objects by the X-Request-Id they were created with: a repeated request gets the same object. */
    private final Map<String, Media> requests = new ConcurrentHashMap<String, Media>();

    UploadApi(ApiServer server)
    {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException
    {
        if (path.equals("/api/photos/") && method.equals("POST"))
        {
            createPhoto(exchange);
        } else if (path.equals("/api/uploads") && method.equals("PUT"))
        {
            Map<String, String> form = ApiServer.form(exchange);
            Media item = media.get(String.valueOf(form.get("uuid_hash")));
            if (item == null || !String.valueOf(form.get("percent")).matches("\\d{1,3}"))
            {
                ApiServer.send(exchange, 404, server.error("not_found", "Not found", "No upload " + form.get("uuid_hash")));
                return true;
            }
            item.progress.add(Integer.parseInt(form.get("percent")));
            ApiServer.send(exchange, 200, "{}");
        } else if (path.equals("/api/uploads/complete") && method.equals("POST"))
        {
            if (!dropCompletions)
            {
                complete(exchange, ApiServer.form(exchange));
            }
        } else
        {
            return false;
        }
        return true;
    }

    /** POST /api/photos/: a photo under a demonstration the server started, with its thumbnail. */
    private void createPhoto(HttpExchange exchange) throws IOException
    {
        String requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
        Map<String, byte[]> parts = ApiServer.multipart(exchange);
        String demonstration = text(parts, "demonstration_uuid_hash");
        boolean known = false;
        for (StreamingApi.Demonstration item : server.streaming.demonstrations.values())
        {
            known |= item.uuidHash.equals(demonstration);
        }
        if (!known)
        {
            ApiServer.send(exchange, 404, server.error("not_found", "Demonstration not found", "No demonstration " + demonstration));
            return;
        }
        if (!parts.containsKey("photo[thumbnail]"))
        {
            ApiServer.send(exchange, 422, server.error("invalid_photo", "Photo not created", "A photo needs its thumbnail."));
            return;
        }
        Media photo = requestId != null ? requests.get(requestId) : null;
        if (photo == null)
        {
            photo = new Media(UUID.randomUUID().toString().replace("-", ""), "photos/" + demonstration, ".jpg");
            for (Map.Entry<String, byte[]> part : parts.entrySet())
            {
                if (!part.getKey().equals("photo[thumbnail]"))
                {
                    photo.fields.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
                }
            }
            photo.thumbnail = parts.get("photo[thumbnail]");
            media.put(photo.uuidHash, photo);
            if (requestId != null)
            {
                requests.put(requestId, photo);
            }
        }
        ApiServer.send(exchange, 201, describe(photo).toString());
    }

    /** The upload of a video the streaming endpoints created, under its demonstration's folder. */
    Media video(String uuidHash, String demonstration)
    {
        Media video = new Media(uuidHash, "videos/" + demonstration, ".mp4");
        media.put(uuidHash, video);
        return video;
    }

    /**
     * The media object's JSON with the S3 upload fields: the key, a policy naming the bucket and key, and its
     * signature.
     */
    JsonObject describe(Media item)
    {
        String bucket = server.settings.has("uploading_bucket") ? server.settings.get("uploading_bucket").getAsString() : "";
        String policy = Base64.getEncoder().encodeToString(("{\"conditions\":[{\"bucket\":\"" + bucket + "\"},{\"key\":\""
                + item.key + "\"}]}").getBytes(StandardCharsets.UTF_8));
        JsonObject body = new JsonObject();
        body.addProperty("uuid_hash", item.uuidHash);
        body.addProperty("uploading_key", item.key);
        body.addProperty("uploading_policy", policy);
        body.addProperty("uploading_signature", Base64.getEncoder().encodeToString(digest("SHA-1", (server.apiToken + policy)
                .getBytes(StandardCharsets.UTF_8))));
        return body;
    }

    /**
     * POST /api/uploads/complete: done once S3 holds the object under the media's key; a checksum sent must be
     * the object's MD5 or SHA-256 (hex).
     */
    private void complete(HttpExchange exchange, Map<String, String> form) throws IOException
    {
        Media item = media.get(String.valueOf(form.get("uuid_hash")));
        if (item == null)
        {
            ApiServer.send(exchange, 404, server.error("not_found", "Not found", "No upload " + form.get("uuid_hash")));
            return;
        }
        String bucket = server.settings.has("uploading_bucket") ? server.settings.get("uploading_bucket").getAsString() : "";
        byte[] object = s3 != null ? s3.objects.get(bucket + "/" + item.key) : null;
        String checksum = form.get("checksum");
        if (object == null)
        {
            ApiServer.send(exchange, 422, server.error("not_uploaded", "Upload not complete", "No file under " + item.key));
            return;
        }
        if (checksum != null && !checksum.equalsIgnoreCase(S3Server.hex(digest("MD5", object)))
                && !checksum.equalsIgnoreCase(S3Server.hex(digest("SHA-256", object))))
        {
            ApiServer.send(exchange, 422, server.error("checksum_mismatch", "Upload not complete", "The file's checksum differs."));
            return;
        }
        item.completed = true;
        ApiServer.send(exchange, 200, "{}");
    }

    private static String text(Map<String, byte[]> parts, String name)
    {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : null;
    }

    private static byte[] digest(String algorithm, byte[] bytes)
    {
        try
        {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
