// Stand-in for the Cloudant Sync 1.x library: only the members this project calls. A push sends the
// local documents the remote CouchDB-style database lacks (_revs_diff, then _bulk_docs); a pull
// stores the remote documents the datastore lacks (_all_docs). Both run on their own thread.
package com.cloudant.sync.replication;

import com.cloudant.sync.datastore.Datastore;
import com.google.common.eventbus.EventBus;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * Runs one replication. start() returns at once; errors are printed, never thrown to the caller,
 * and documents that were not sent stay stored, so the next push sends them. stop() ends the run
 * before its next request.
 */
public class Replicator
{
    private static final int TIMEOUT_MS = 10000;
    private static final int BATCH_SIZE = 100;

    private final Replication replication;
    private final EventBus eventBus = new EventBus();
    private volatile boolean stopped;
    private Thread worker;

    Replicator(Replication replication)
    {
        this.replication = replication;
    }

    /**
     * Starts a run unless one is still going.
     */
    public synchronized void start()
    {
        if (worker != null && worker.isAlive())
        {
            return;
        }
        stopped = false;
        worker = new Thread(this::run, "replicator");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop()
    {
        stopped = true;
    }

    /**
     * Where replication events go; none are posted.
     */
    public EventBus getEventBus()
    {
        return eventBus;
    }

    private void run()
    {
        try
        {
            if (replication instanceof PushReplication)
            {
                PushReplication push = (PushReplication) replication;
                push(push.source, push.target);
            } else
            {
                PullReplication pull = (PullReplication) replication;
                pull(pull.source, pull.target);
            }
        } catch (Exception e)
        {
            // Errors only reach the console in this stub; the library's replicator instead posts a
            // ReplicationErrored event on its event bus, and a ReplicationCompleted event when a
            // run ends, so listeners registered through getEventBus hear nothing here.
            e.printStackTrace();
        }
    }

    private void push(Datastore source, URI target) throws Exception
    {
        createDatabaseIfMissing(target);
        List<JsonObject> documents = source.getAllDocuments();
        for (int from = 0; from < documents.size() && !stopped; from += BATCH_SIZE)
        {
            List<JsonObject> batch = documents.subList(from, Math.min(from + BATCH_SIZE, documents.size()));
            JsonObject revisions = new JsonObject();
            for (JsonObject document : batch)
            {
                JsonArray revs = new JsonArray();
                revs.add(document.get("_rev"));
                revisions.add(document.get("_id").getAsString(), revs);
            }
            JsonObject missing = request("POST", target, "/_revs_diff", revisions).getAsJsonObject();
            JsonArray docs = new JsonArray();
            for (JsonObject document : batch)
            {
                if (missing.has(document.get("_id").getAsString()))
                {
                    docs.add(document);
                }
            }
            if (docs.size() > 0 && !stopped)
            {
                JsonObject bulk = new JsonObject();
                bulk.add("docs", docs);
                bulk.addProperty("new_edits", false);
                request("POST", target, "/_bulk_docs", bulk);
            }
        }
    }

    private void pull(URI source, Datastore target) throws Exception
    {
        JsonObject all = request("GET", source, "/_all_docs?include_docs=true", null).getAsJsonObject();
        for (JsonElement row : all.getAsJsonArray("rows"))
        {
            if (stopped)
            {
                return;
            }
            JsonObject document = row.getAsJsonObject().getAsJsonObject("doc");
            if (document != null && !document.get("_id").getAsString().startsWith("_"))
            {
                target.storeFetchedDocument(document);
            }
        }
    }

    private void createDatabaseIfMissing(URI database) throws IOException
    {
        try
        {
            request("GET", database, "", null);
        } catch (HttpStatusException e)
        {
            if (e.status != 404)
            {
                throw e;
            }
            try
            {
                request("PUT", database, "", null);
            } catch (HttpStatusException created)
            {
                // 412: another replicator has just created it.
                if (created.status != 412)
                {
                    throw created;
                }
            }
        }
    }

    /**
     * One request to the database's URI plus the given path, with basic authentication from the
     * URI's user info; the JSON answer, or HttpStatusException for a status of 300 or more.
     */
    private static JsonElement request(String method, URI database, String path, JsonElement body) throws IOException
    {
        URL url = new URL(database.getScheme(), database.getHost(), database.getPort(), database.getRawPath() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try
        {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (database.getUserInfo() != null)
            {
                String credentials = Base64.getEncoder().encodeToString(database.getUserInfo().getBytes(StandardCharsets.UTF_8));
                connection.setRequestProperty("Authorization", "Basic " + credentials);
            }
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            if (status >= 300)
            {
                throw new HttpStatusException(status, method + " " + url.getPath() + ": " + status + " " + answer);
            }
            return JsonParser.parseString(answer);
        } finally
        {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally
        {
            in.close();
        }
    }

    private static class HttpStatusException extends IOException
    {
        final int status;

        HttpStatusException(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }
}
