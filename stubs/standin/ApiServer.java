/*
 * Stand-in for the vendor's API server, for runs and tests on this machine: a small HTTP server on 127.0.0.1 that
 * does the server's work for the endpoints the app calls. It holds its state in memory and answers from it. Point
 * the app at it with the system property APIServerConfiguration.SERVER_PROPERTY set to url().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class ApiServer
{
    /** One area's endpoints: answers the requests it serves and returns true, or returns false for the next. */
    interface Routes
    {
        boolean handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException;
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    /** The endpoints past the start-up checks, one object per area; each keeps its own state. */
    public final StreamingApi streaming = new StreamingApi(this);
    public final UploadApi uploads = new UploadApi(this);
    public final VoipApi voip = new VoipApi(this);
    public final LinkApi links = new LinkApi(this);
    public final AccountApi accounts = new AccountApi(this);
    private final List<Routes> routes = Arrays.<Routes>asList(streaming, accounts, uploads, voip, links);

    /** The API versions this server speaks, as GET /api/versions lists them. */
    public final List<String> apiVersions = new CopyOnWriteArrayList<String>();
    /** The tenant's settings, as GET /api/settings hands them to apps. */
    public final JsonObject settings = new JsonObject();
    /** The API token an app must send; any other gets 401. */
    public volatile String apiToken;
    /** The oldest app version the server still serves; a request naming an older one gets 426. */
    public volatile String minAppVersion = "0";

    public ApiServer(String apiToken) throws IOException
    {
        this.apiToken = apiToken;
        apiVersions.add("v1");
        apiVersions.add("v2");
        settings.addProperty("tenant_id", 1);
        settings.addProperty("tenant_name", "Stand-in tenant");
        settings.addProperty("checkin_timeout", 60);
        settings.addProperty("offline_recording_only", false);
        settings.addProperty("offline_recording_default_mode", "online");
        settings.addProperty("heartbeat_interval", 1);
        settings.addProperty("video_bandwidth_hd", 2000000);
        settings.addProperty("video_bandwidth_md", 1000000);
        settings.addProperty("video_bandwidth_ld", 500000);
        settings.addProperty("video_bitrate_offline", 1000000);
        for (String level : new String[]{"hd", "md", "ld"})
        {
            settings.addProperty("snapshot_resolution_" + level, "640x480");
            settings.addProperty("snapshot_behavior_" + level, "snapshots_in_background");
            settings.addProperty("snapshot_quality_" + level, 90);
        }
        settings.addProperty("thumbnail_resolution", "480x320");
        settings.add("source_tags", new JsonArray());
        settings.addProperty("cloudant_api_key", "audit-key");
        settings.addProperty("cloudant_api_password", "audit-password");
        settings.addProperty("cloudant_audit_database", "audit");

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (path.equals("/ping.html"))
            {
                ping(exchange);
            } else if (path.equals("/api/versions") && exchange.getRequestMethod().equals("GET"))
            {
                JsonArray versions = new JsonArray();
                for (String version : apiVersions)
                {
                    JsonObject item = new JsonObject();
                    item.addProperty("version", version);
                    versions.add(item);
                }
                send(exchange, 200, versions.toString());
            } else if (!apiToken.equals(exchange.getRequestHeaders().getFirst("Zalrotia-Api-Token")))
            {
                send(exchange, 401, error("unauthorized", "Unauthorized", "The API token of this app is not valid."));
            } else if (query.containsKey("app[version]") && compareVersions(query.get("app[version]"), minAppVersion) < 0)
            {
                send(exchange, 426, error("upgrade_required", "Update required", "This app version is no longer supported. Please update the app."));
            } else if (path.equals("/api/settings") && exchange.getRequestMethod().equals("GET"))
            {
                send(exchange, 200, settings.toString());
            } else if (!routed(exchange, method, path, query))
            {
                send(exchange, 404, error("not_found", "Not found", method + " " + path));
            }
        } finally
        {
            exchange.close();
        }
    }

    private boolean routed(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException
    {
        for (Routes area : routes)
        {
            if (area.handle(exchange, method, path, query))
            {
                return true;
            }
        }
        return false;
    }

    /** The app's connection check: a one-byte range of the page, answered 206 as a real web server does. */
    private void ping(HttpExchange exchange) throws IOException
    {
        byte[] page = "<html><body>pong</body></html>".getBytes(StandardCharsets.UTF_8);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=0-0"))
        {
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-0/" + page.length);
            exchange.sendResponseHeaders(206, 1);
            exchange.getResponseBody().write(page, 0, 1);
        } else
        {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        }
    }

    String error(String error, String title, String message)
    {
        JsonObject details = new JsonObject();
        details.addProperty("title", title);
        details.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.add("error_details", details);
        return gson.toJson(body);
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException
    {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }

    /**
     * The request's url-encoded form body, as Retrofit's @FormUrlEncoded calls send it; the body stays readable, so
     * an area that passes the request on leaves it to the next.
     */
    static Map<String, String> form(HttpExchange exchange) throws IOException
    {
        byte[] body = readAll(exchange.getRequestBody());
        exchange.setStreams(new ByteArrayInputStream(body), null);
        return parse(new String(body, StandardCharsets.UTF_8));
    }

    /**
     * The parts of a multipart/form-data body (Retrofit's @Multipart calls), by their form names; a part's bytes
     * are kept as sent.
     */
    static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException
    {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0)
        {
            return parts;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        for (int start = text.indexOf(boundary), next; start >= 0; start = next)
        {
            next = text.indexOf("\r\n" + boundary, start + boundary.length());
            int head = text.indexOf("\r\n\r\n", start);
            if (next < 0 || head < 0 || head > next)
            {
                break;
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(start, head));
            if (name.find())
            {
                parts.put(name.group(1), Arrays.copyOfRange(body, head + 4, next));
            }
        }
        return parts;
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parse(String rawQuery) throws IOException
    {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery != null && !rawQuery.isEmpty())
        {
            for (String pair : rawQuery.split("&"))
            {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    /** Compares dotted versions part by part; a missing version counts as the oldest. */
    static int compareVersions(String a, String b)
    {
        if (a == null) return -1;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }
}
