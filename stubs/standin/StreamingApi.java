/*
 * Part of the stand-in API server (ApiServer): the endpoints for demonstrations, videos, heartbeats and stops. It
 * keeps what the app created and sent (demonstrations, videos, each video's heartbeats and stop reasons) and answers
 * from that state; a run can raise a video's remote activation counters and set the latency level the heartbeat
 * answers carry.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamingApi implements ApiServer.Routes
{
    private static final Pattern VIDEOS = Pattern.compile("/api/demonstrations/(\\d+)/videos");
    private static final Pattern VIDEO = Pattern.compile("/api/videos/([^/]+)/(live|stop)");
    private static final String[] COUNTERS = {"flashlight_on", "flashlight_off", "snapshoter_take", "gps_allow_request"};

    public static class Demonstration
    {
        public final int id;
        public final String code;
        public final String uuidHash;
        public final Map<String, String> fields;

        Demonstration(int id, String code, Map<String, String> fields)
        {
            this.id = id;
            this.code = code;
            this.uuidHash = UUID.randomUUID().toString().replace("-", "");
            this.fields = fields;
        }
    }

    public static class Video
    {
        public final int id;
        public final Demonstration demonstration;
        /** The stream path is live/<uuidHash>; the part after '-' is the SHA-1 of the demonstration's code. */
        public final String uuidHash;
        public final Map<String, String> fields;
        public final List<Map<String, String>> heartbeats = new CopyOnWriteArrayList<Map<String, String>>();
        public final List<String> stopReasons = new CopyOnWriteArrayList<String>();
        private final Map<String, AtomicInteger> remoteActivation = new ConcurrentHashMap<String, AtomicInteger>();

        Video(int id, Demonstration demonstration, Map<String, String> fields)
        {
            this.id = id;
            this.demonstration = demonstration;
            this.uuidHash = UUID.randomUUID().toString().replace("-", "") + "-" + sha1(demonstration.code);
            this.fields = fields;
            for (String counter : COUNTERS)
            {
                remoteActivation.put(counter, new AtomicInteger());
            }
        }

        /** Raises a remote activation counter (flashlight_on, flashlight_off, snapshoter_take, gps_allow_request). */
        public void raise(String counter)
        {
            remoteActivation.get(counter).incrementAndGet();
        }
    }

    private final ApiServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    public final Map<Integer, Demonstration> demonstrations = new ConcurrentHashMap<Integer, Demonstration>();
    public final Map<String, Video> videos = new ConcurrentHashMap<String, Video>();
    /** The latency level (1 poor .. 3 good) that heartbeat answers carry. */
    public volatile int latencyLevel = 3;
    /** When not 0, POST /api/demonstrations answers this HTTP status with an error body instead. */
    public volatile int demonstrationError;

    StreamingApi(ApiServer server)
    {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException
    {
        Matcher videos = VIDEOS.matcher(path);
        Matcher video = VIDEO.matcher(path);
        if (path.equals("/api/demonstrations") && method.equals("POST"))
        {
            Map<String, String> form = ApiServer.form(exchange);
            if (demonstrationError != 0)
            {
                ApiServer.send(exchange, demonstrationError, server.error("demonstration_refused", "Demonstration refused",
                        "The server cannot start a demonstration now."));
                return true;
            }
            Demonstration demonstration = new Demonstration(ids.incrementAndGet(), String.format("%06d", random.nextInt(1000000)), form);
            demonstrations.put(demonstration.id, demonstration);
            JsonObject body = new JsonObject();
            body.addProperty("id", demonstration.id);
            body.addProperty("code", demonstration.code);
            body.addProperty("uuid_hash", demonstration.uuidHash);
            body.addProperty("tenant_id", server.settings.get("tenant_id").getAsInt());
            ApiServer.send(exchange, 201, body.toString());
        } else if (videos.matches() && method.equals("POST"))
        {
            Demonstration demonstration = demonstrations.get(Integer.parseInt(videos.group(1)));
            if (demonstration == null)
            {
                ApiServer.send(exchange, 404, server.error("not_found", "Not found", "No such demonstration"));
                return true;
            }
            Video created = new Video(ids.incrementAndGet(), demonstration, ApiServer.form(exchange));
            this.videos.put(created.uuidHash, created);
            JsonObject body = json(created, "created");
            for (Map.Entry<String, com.google.gson.JsonElement> field : server.uploads.describe(server.uploads.video(created.uuidHash,
                    demonstration.uuidHash)).entrySet())
            {
                body.add(field.getKey(), field.getValue());
            }
            ApiServer.send(exchange, 201, body.toString());
        } else if (video.matches() && method.equals("PUT"))
        {
            Video found = this.videos.get(video.group(1));
            Map<String, String> form = ApiServer.form(exchange);
            if (found == null)
            {
                ApiServer.send(exchange, 404, server.error("not_found", "Not found", "No such video"));
            } else if (video.group(2).equals("live"))
            {
                found.heartbeats.add(form);
                ApiServer.send(exchange, 200, json(found, "live").toString());
            } else
            {
                found.stopReasons.add(form.getOrDefault("reason", ""));
                ApiServer.send(exchange, 200, json(found, "stopped").toString());
            }
        } else
        {
            return false;
        }
        return true;
    }

    private JsonObject json(Video video, String state)
    {
        JsonObject body = new JsonObject();
        body.addProperty("id", video.id);
        body.addProperty("demonstration_id", video.demonstration.id);
        body.addProperty("uuid_hash", video.uuidHash);
        body.addProperty("state", state);
        for (String field : new String[]{"width", "height", "avg_fps", "avg_quality", "video_bitrate", "network_type"})
        {
            if (video.fields.containsKey("video[" + field + "]"))
            {
                body.addProperty(field, video.fields.get("video[" + field + "]"));
            }
        }
        JsonObject latency = new JsonObject();
        latency.addProperty("level", latencyLevel);
        int beats = video.heartbeats.size();
        if (beats > 0)
        {
            latency.addProperty("bitrate", Long.parseLong(video.heartbeats.get(beats - 1).getOrDefault("heartbeat[size]", "0")) * 8 / beats);
        }
        body.add("latency_data", latency);
        JsonObject counters = new JsonObject();
        for (String counter : COUNTERS)
        {
            counters.addProperty(counter, video.remoteActivation.get(counter).get());
        }
        JsonObject remote = new JsonObject();
        remote.add("state", counters);
        body.add("remote_activation", remote);
        return body;
    }

    static String sha1(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
