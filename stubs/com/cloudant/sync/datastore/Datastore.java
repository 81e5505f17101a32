// Stand-in for the Cloudant Sync 1.x library: only the members this project calls. Documents are
// kept locally as JSON files, one per document, so they survive restarts.
package com.cloudant.sync.datastore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One datastore: a directory holding &lt;document id&gt;.json files, each the document's body with
 * its "_id" and "_rev". Safe to use from several threads and several instances at once, because a
 * document is written under a temporary name and then moved into place.
 */
public class Datastore {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File directory;

    Datastore(File directory) {
        this.directory = directory;
    }

    /**
     * Stores revision.body as a new document with a random id and its first revision,
     * "1-&lt;MD5 of the body&gt;".
     */
    public void createDocumentFromRevision(MutableDocumentRevision revision) throws DocumentException {
        if (revision == null || revision.body == null) {
            throw new DocumentException("Document has no body", null);
        }
        String docId = UUID.randomUUID().toString().replace("-", "");
        JsonObject document = JsonParser.parseString(revision.body.json).getAsJsonObject();
        document.addProperty("_id", docId);
        document.addProperty("_rev", "1-" + md5(revision.body.json));
        write(docId, document);
    }

    /**
     * Every stored document, with its "_id" and "_rev"; what a push replication sends.
     */
    public List<JsonObject> getAllDocuments() throws DocumentException {
        List<JsonObject> documents = new ArrayList<JsonObject>();
        File[] files = directory.listFiles();
        if (files == null) {
            throw new DocumentException("Cannot list " + directory, null);
        }
        for (File file : files) {
            if (file.getName().endsWith(".json")) {
                try {
                    documents.add(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), UTF_8)).getAsJsonObject());
                } catch (IOException e) {
                    throw new DocumentException("Cannot read " + file, e);
                }
            }
        }
        return documents;
    }

    /**
     * Stores a document fetched by a pull replication under its own "_id", unless this datastore
     * already holds that revision of it.
     */
    public void storeFetchedDocument(JsonObject document) throws DocumentException {
        String docId = document.get("_id").getAsString();
        JsonElement rev = document.get("_rev");
        for (JsonObject stored : getAllDocuments()) {
            if (stored.get("_id").getAsString().equals(docId) && stored.get("_rev").equals(rev)) {
                return;
            }
        }
        write(docId, document);
    }

    private void write(String docId, JsonObject document) throws DocumentException {
        String name;
        try {
            name = URLEncoder.encode(docId, "UTF-8");
        } catch (IOException e) {
            throw new DocumentException("Cannot name document " + docId, e);
        }
        File tmp = new File(directory, name + "." + UUID.randomUUID() + ".tmp");
        File target = new File(directory, name + ".json");
        try {
            Files.write(tmp.toPath(), document.toString().getBytes(UTF_8));
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            tmp.delete();
            throw new DocumentException("Cannot store document " + docId, e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
