// Stand-in for Google Play services GCM: only the members this project calls. There is no push
// service here: register() returns a local token and no message is ever delivered.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final String packageName;

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getPackageName());
    }

    /**
     * Returns a token that is the same for the same app and sender ids. Throws IOException when no
     * sender id is given or one is null or blank.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        StringBuilder key = new StringBuilder(packageName);
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            key.append(':').append(senderId.trim());
        }
        return UUID.nameUUIDFromBytes(key.toString().getBytes(Charset.forName("UTF-8"))).toString();
    }
}
