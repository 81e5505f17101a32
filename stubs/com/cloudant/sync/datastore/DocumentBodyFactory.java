// Stand-in for the Cloudant Sync 1.x library: only the members this project calls.
package com.cloudant.sync.datastore;

import com.google.gson.Gson;

import java.util.Map;

public final class DocumentBodyFactory {
    private static final Gson GSON = new Gson();

    private DocumentBodyFactory() {
    }

    /**
     * The map is turned into JSON now, so later changes to it do not reach the body. Values may be
     * nested maps, lists or plain objects; null values are left out. Throws a RuntimeException
     * (from Gson) for values JSON cannot hold, such as NaN.
     */
    public static DocumentBody create(Map<String, Object> map) {
        return new DocumentBody(GSON.toJson(map));
    }
}
