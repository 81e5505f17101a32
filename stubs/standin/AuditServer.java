/*
 * Stand-in for the CouchDB-style audit database server, for runs and tests on this machine: a small HTTP server on
 * 127.0.0.1 that keeps, per database, the documents it receives, in memory. It speaks the part of CouchDB's HTTP
 * replication protocol that the Cloudant replacement in stubs/ uses: GET/PUT /{db}, POST /{db}/_revs_diff,
 * POST /{db}/_bulk_docs and GET /{db}/_all_docs, with basic authentication. Point the app at it with the system
 * property CloudantAuditMaster.SERVER_PROPERTY set to url().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AuditServer
{
    private final HttpServer server;
    private final String credentials;
    /** Database name to its documents, by id. */
    private final Map<String, Map<String, JsonObject>> databases = new ConcurrentHashMap<String, Map<String, JsonObject>>();

    /** Serves the clients that authenticate with this user (API key) and password. */
    public AuditServer(String user, String password) throws IOException
    {
        credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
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

    /** The documents the database holds, with their _id and _rev; empty when it does not exist. */
    public List<JsonObject> documents(String database)
    {
        Map<String, JsonObject> documents = databases.get(database);
        if (documents == null)
        {
            return new ArrayList<JsonObject>();
        }
        synchronized (documents)
        {
            return new ArrayList<JsonObject>(documents.values());
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String method = exchange.getRequestMethod();
            String[] parts = exchange.getRequestURI().getPath().substring(1).split("/", 2);
            String name = parts[0];
            String action = parts.length > 1 ? parts[1] : "";
            Map<String, JsonObject> documents = databases.get(name);
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                ApiServer.send(exchange, 401, error("unauthorized", "Name or password is incorrect."));
            } else if (action.isEmpty() && method.equals("PUT") && !name.isEmpty())
            {
                boolean created = databases.putIfAbsent(name, new TreeMap<String, JsonObject>()) == null;
                ApiServer.send(exchange, created ? 201 : 412, created ? "{\"ok\":true}" : error("file_exists", "The database could not be created, the file already exists."));
            } else if (documents == null)
            {
                // The root path also ends here, as no database has the empty name, unlike CouchDB,
                // which answers GET / with its welcome object.
                ApiServer.send(exchange, 404, error("not_found", "Database does not exist."));
            } else
            {
                synchronized (documents)
                {
                    answer(exchange, method, action, documents, name);
                }
            }
        } finally
        {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String method, String action, Map<String, JsonObject> documents, String name) throws IOException
    {
        if (action.isEmpty() && method.equals("GET"))
        {
            // Only db_name and doc_count are given, unlike CouchDB's database info, which has more
            // fields such as update_seq.
            JsonObject info = new JsonObject();
            info.addProperty("db_name", name);
            info.addProperty("doc_count", documents.size());
            ApiServer.send(exchange, 200, info.toString());
        } else if (action.equals("_revs_diff") && method.equals("POST"))
        {
            // For each document id, the given revisions this database does not hold.
            JsonObject missing = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : body(exchange).entrySet())
            {
                JsonObject held = documents.get(entry.getKey());
                JsonArray revs = new JsonArray();
                for (JsonElement rev : entry.getValue().getAsJsonArray())
                {
                    // Only the one _rev held now counts, unlike CouchDB, which checks the
                    // document's whole revision tree.
                    if (held == null || !held.get("_rev").equals(rev))
                    {
                        revs.add(rev);
                    }
                }
                if (revs.size() > 0)
                {
                    JsonObject item = new JsonObject();
                    item.add("missing", revs);
                    missing.add(entry.getKey(), item);
                }
            }
            ApiServer.send(exchange, 200, missing.toString());
        } else if (action.equals("_bulk_docs") && method.equals("POST"))
        {
            // Replicated documents (new_edits false) keep the _id and _rev they come with.
            JsonObject bulk = body(exchange);
            // CouchDB assigns new revisions when new_edits is true or absent; this stub refuses
            // such requests with 400 instead.
            if (!bulk.has("new_edits") || bulk.get("new_edits").getAsBoolean())
            {
                ApiServer.send(exchange, 400, error("bad_request", "Only replicated documents (new_edits false) are kept here."));
                return;
            }
            for (JsonElement document : bulk.getAsJsonArray("docs"))
            {
                JsonObject doc = document.getAsJsonObject();
                if (!doc.has("_id") || !doc.has("_rev"))
                {
                    ApiServer.send(exchange, 400, error("bad_request", "A replicated document needs _id and _rev."));
                    return;
                }
                // A document with a held _id replaces the earlier one whatever its _rev, where
                // CouchDB keeps both revisions, one as a conflict.
                documents.put(doc.get("_id").getAsString(), doc);
            }
            ApiServer.send(exchange, 201, "[]");
        } else if (action.equals("_all_docs") && method.equals("GET"))
        {
            // include_docs counts only as the whole query string, and every other _all_docs
            // parameter, such as limit, is ignored, unlike CouchDB.
            boolean includeDocs = "include_docs=true".equals(exchange.getRequestURI().getRawQuery());
            JsonArray rows = new JsonArray();
            for (JsonObject doc : documents.values())
            {
                JsonObject row = new JsonObject();
                row.add("id", doc.get("_id"));
                row.add("key", doc.get("_id"));
                JsonObject value = new JsonObject();
                value.add("rev", doc.get("_rev"));
                row.add("value", value);
                if (includeDocs)
                {
                    row.add("doc", doc);
                }
                rows.add(row);
            }
            JsonObject all = new JsonObject();
            all.addProperty("total_rows", documents.size());
            all.addProperty("offset", 0);
            all.add("rows", rows);
            ApiServer.send(exchange, 200, all.toString());
        } else
        {
            ApiServer.send(exchange, 404, error("not_found", method + " " + action));
        }
    }

    private static JsonObject body(HttpExchange exchange) throws IOException
    {
        return JsonParser.parseString(new String(ApiServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String error(String error, String reason)
    {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("reason", reason);
        return body.toString();
    }
}
