/*
 * Every test shares one ApiServer, which is created once for the class. Tests sign in through
 * SessionTest.signIn and turn callback-style calls into return values with SessionTest.answer. The
 * client side is then checked against the records the server kept, in api.accounts and
 * api.streaming, rather than against the reply alone. After each test the stored session is
 * cleared and LvgStream is disposed, so the next test starts signed out.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.zalrotia.sdk.preferences.SessionPrefs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import restmodule.models.Demonstration;
import restmodule.models.ResetPassword;
import restmodule.models.Session;
import restmodule.models.Video;
import restmodule.models.claim.CapabilityToken;
import restmodule.models.profile.UserProfile;
import restmodule.net.IRestApi;
import restmodule.net.Rest;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.mime.TypedFile;
import standin.ApiServer;

/**
 * The public restmodule calls that no screen makes, against the stand-in: the user's profile is read and updated (fields, avatar settings, a
 * multipart update with a photo), a Twilio capability token is issued, a password reset is asked for, and a file
 * sent in chunks is confirmed whole; a demonstration is made with a listener and a video under it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
    /**
     * Static and never reset between tests, so records from earlier tests remain. Each test
     * therefore uses its own email address or file id.
     */
    private static ApiServer api;

    @BeforeClass
    public static void startServers() throws Exception
    {
        api = StandIns.api();
    }

    @After
    public void tearDown()
    {
        // Without this, the next test would start with this test's session already stored.
        SessionPrefs.clear(RuntimeEnvironment.getApplication());
        LvgStream.dispose();
    }

    @Test
    public void profileIsReadAndUpdated() throws Exception
    {
        Session session = SessionTest.signIn("profile@example.com");
        IRestApi.IUserProfile users = Rest.getUserApi();
        String id = String.valueOf(session.getId());
        // This is the server's own JSON object for the user, read after each call. The assertions
        // therefore see what the server stored, not what it returned.
        JsonObject profile = api.accounts.users.get(session.getId()).profile;

        assertTrue(SessionTest.answer((Callback<UserProfile> callback) -> users.getUserProfile(session.getEmail(), session.getToken(), id, callback)) instanceof UserProfile);
        // The last-name argument is null, and the next checks expect the stored last name to
        // remain. So a null field must leave the server value unchanged.
        SessionTest.answer((Callback<UserProfile> callback) -> users.updateUserProfile(session.getEmail(), session.getToken(), id,
                "Anna", null, "555-0100", null, true, callback));
        assertEquals("Anna", profile.get("first_name").getAsString());
        assertEquals("Lee", profile.get("last_name").getAsString());
        assertTrue(profile.get("is_mobile_registration_complete").getAsBoolean());
        // Declares a 4-byte file with a checksum; the server keeps both under the profile's photo
        // object.
        SessionTest.answer((Callback<UserProfile> callback) -> users.getS3UploadAvatarSettings(session.getEmail(), session.getToken(), id,
                "Anna", "me.jpg", 4, "0badc0de", callback));
        assertEquals("0badc0de", profile.getAsJsonObject("photo").get("file_checksum").getAsString());

        // The upload holds four ASCII bytes, the same size declared above. The file_size check
        // therefore holds whether the server keeps the declared size or measures the body.
        File photo = File.createTempFile("avatar", ".jpg");
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.US_ASCII));
        // putUser returns an RxJava Observable, and toBlocking().first() waits for its single
        // reply.
        IRestApi.IPublic account = Rest.createPrivetThreadService(IRestApi.IPublic.class, null, null, RestAdapter.LogLevel.NONE);
        assertNotNull(account.putUser(session.getId(), "Ann", "Lee", "555-0101", true, new TypedFile("image/jpeg", photo)).toBlocking().first());
        assertEquals("Ann", profile.get("first_name").getAsString());
        assertEquals(4, profile.getAsJsonObject("photo").get("file_size").getAsInt());
    }

    @Test
    public void capabilityTokenIsIssuedForThePhone() throws Exception
    {
        SessionTest.signIn("caller@example.com");

        // The returned token is the key under which the server recorded the phone number, and the
        // assertion maps it back.
        CapabilityToken token = (CapabilityToken) SessionTest.answer((Callback<CapabilityToken> callback) -> Rest.getTicketApi().getCapabilityToken("+15550100", callback));

        assertEquals("+15550100", api.accounts.capabilityTokens.get(token.getCapabilityToken()));
    }

    @Test
    public void passwordResetAndChunkedFile() throws Exception
    {
        // The user is added directly on the server; resetPassword is a public call and needs no
        // session.
        api.accounts.addUser("forgot@example.com", "secret", "Ana", "Lee");

        assertTrue(SessionTest.answer((Callback<ResetPassword> callback) -> RestManager.getPublic().resetPassword("forgot@example.com", callback)) instanceof ResetPassword);
        assertTrue(api.accounts.passwordResets.contains("forgot@example.com"));

        byte[] file = "0123456789".getBytes(StandardCharsets.US_ASCII);
        // A 10-byte file is sent in two chunks: offset 0 with length 6, then offset 6 with length
        // 4. Since 6 + 4 = 10, the assembled file must equal the original bytes.
        assertEquals("chunked-1", RestManager.getPublic().postChunk("chunked-1", "Video", 0, 6, java.util.Arrays.copyOfRange(file, 0, 6)).getUuidHash());
        RestManager.getPublic().postChunk("chunked-1", "Video", 6, 4, java.util.Arrays.copyOfRange(file, 6, 10));
        RestManager.getPublic().checkIfUploadCompleted("chunked-1");
        assertArrayEquals(file, api.accounts.files.get("chunked-1").assembled());
    }

    @Test
    public void demonstrationWithListenerThenVideo() throws Exception
    {
        // The ticket id 42 reaches the server as the form field demonstration[ticket_id] with the
        // string value "42".
        Demonstration demo = (Demonstration) SessionTest.answer((Callback<Demonstration> callback) -> RestManager.getDemonstration().getNew(null, 42, callback));
        // The bitrate 1500.9 must arrive as "1500", so the fraction is dropped rather than rounded
        // (rounding would give 1501). The width 1280 and height 720 arrive joined as "1280x720".
        Video video = RestManager.getVideo().getNew(demo.getId(), new LatLng(40.7, -74.0), 1500.9, -1, 1, -1, null, "wifi", -1,
                30, "hd", 1280, 720, null, null);

        assertEquals("42", api.streaming.demonstrations.get(demo.getId()).fields.get("demonstration[ticket_id]"));
        assertEquals(demo.getId(), (int) video.getDemonstrationId());
        assertEquals("1500", api.streaming.videos.get(video.getVideoUUID()).fields.get("video[video_bitrate]"));
        assertEquals("1280x720", api.streaming.videos.get(video.getVideoUUID()).fields.get("video[avg_quality]"));
    }
}
