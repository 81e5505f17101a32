// Stand-in for the Cloudant Sync 1.x library: only the members this project calls. Documents are
// kept locally as JSON files, one per document, so they survive restarts.
package com.cloudant.sync.datastore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * One datastore: a directory holding &lt;document id&gt;.json files. Safe to use from several
 * threads and several instances at once, because every document gets its own new file, written
 * under a temporary name and then renamed.
 */
public class Datastore {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File directory;

    Datastore(File directory) {
        this.directory = directory;
    }

    /**
     * Stores revision.body as a new document with a random id.
     */
    public void createDocumentFromRevision(MutableDocumentRevision revision) throws DocumentException {
        if (revision == null || revision.body == null) {
            throw new DocumentException("Document has no body", null);
        }
        String docId = UUID.randomUUID().toString().replace("-", "");
        File tmp = new File(directory, docId + ".json.tmp");
        File target = new File(directory, docId + ".json");
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), UTF_8);
            try {
                writer.write(revision.body.json);
            } finally {
                writer.close();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("Cannot rename " + tmp + " to " + target);
            }
        } catch (IOException e) {
            tmp.delete();
            throw new DocumentException("Cannot store document " + docId, e);
        }
    }
}
