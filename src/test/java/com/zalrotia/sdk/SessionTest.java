/*
 * Runs sign-in and session handling under Robolectric against a local API server's accounts.
 * answer turns Retrofit's callback style into a return value by storing the success or failure in
 * an AtomicReference and passing its getter to StandIns.waitFor. login and signIn build on answer,
 * and OfflineUploadTest also calls signIn to get a signed-in user. Results are checked as HTTP
 * statuses, the RestError body, SessionPrefs contents, the server's session map and the device log
 * text.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalrotia.sdk.preferences.SessionPrefs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import restmodule.models.Demonstration;
import restmodule.models.RestError;
import restmodule.models.Session;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.ApiServer;

/**
 * Signing in with RestPublic.login and keeping the session with SessionPrefs: a wrong password is refused, the
 * session's Zalrotia-Auth-* headers open the private calls, and RestSession.delete signs out on the server; neither
 * the password nor the session's token is written to the device log.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    /**
     * Shared across tests; users added here stay, so each test signs in with its own address.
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
        // Clears the saved session so a later test does not start signed in.
        SessionPrefs.clear(RuntimeEnvironment.getApplication());
        LvgStream.dispose();
    }

    /** Makes an asynchronous call and waits for its answer: the model, or the RetrofitError. */
    static <T> Object answer(Consumer<Callback<T>> call) throws Exception
    {
        // Stays null until success or failure runs; waitFor is given its getter, which is why a
        // success must never store null.
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new Callback<T>()
        {
            @Override
            public void success(T model, Response response)
            {
                // A success with no model, such as a delete, stores the raw Response so that the
                // wait still ends.
                result.set(model != null ? model : response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                result.set(error);
            }
        });
        return StandIns.waitFor(result::get);
    }

    /** Signs in through RestPublic.login; returns the Session or the RetrofitError. */
    static Object login(String email, String password) throws Exception
    {
        // The explicit Callback<Session> type fixes T, so the generic answer knows what the
        // success model is.
        return answer((Callback<Session> callback) -> RestManager.getPublic().login(email, password, callback));
    }

    /** Signs in as a new user of the stand-in and keeps the session as the app does. */
    static Session signIn(String email) throws Exception
    {
        // Adds the user with a fixed password and names, so the login below succeeds for any new
        // address.
        StandIns.api().accounts.addUser(email, "secret", "Ana", "Lee");
        Session session = (Session) login(email, "secret");
        // Keeps the session as the app does, which the later private calls rely on.
        SessionPrefs.saveSession(RuntimeEnvironment.getApplication(), session);
        return session;
    }

    private static int assignedTicketsStatus()
    {
        try
        {
            // A blocking call to a private endpoint: 200 when it returns, otherwise the status
            // carried by the RetrofitError.
            RestManager.getTicket().getTicketsAssignedToMe().toBlocking().first();
            return 200;
        } catch (RetrofitError error)
        {
            return error.getResponse().getStatus();
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        api.accounts.addUser("wrong@example.com", "secret", "Ana", "Lee");

        // The cast holds because a refused login makes answer return the RetrofitError.
        RetrofitError error = (RetrofitError) login("wrong@example.com", "guess");

        assertEquals(401, error.getResponse().getStatus());
        // The detail message is read by decoding the error body as RestError.
        assertEquals("Invalid email or password.", ((RestError) error.getBodyAs(RestError.class)).getErrorDetails().getMessage());
        assertFalse(SessionPrefs.isSession(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loginOpensPrivateCallsAndDeleteSignsOut() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Before sign-in the private call is refused with 401.
        assertEquals(401, assignedTicketsStatus());

        Session session = signIn("login@example.com");

        assertEquals("login@example.com", SessionPrefs.getSession(context).getEmail());
        assertEquals("Ana", SessionPrefs.getSession(context).getFirstName());
        // The server holds the new session under its token.
        assertTrue(api.accounts.sessions.containsKey(session.getToken()));
        assertEquals(200, assignedTicketsStatus());

        // delete takes the email and token; afterward the token is gone from the server and the
        // private call is refused again.
        Object deleted = answer((Callback<Response> callback) -> RestManager.getSession().delete(session.getEmail(), session.getToken(), callback));
        assertEquals(200, ((Response) deleted).getStatus());
        assertNull(api.accounts.sessions.get(session.getToken()));
        assertEquals(401, assignedTicketsStatus());
    }

    @Test
    public void signInAndPrivateCallsKeepPasswordAndTokenOutOfTheDeviceLog() throws Exception
    {
        // keepLog runs before any call, so the log read below covers sign-in and the private call.
        HostDevice.keepLog();
        api.accounts.addUser("quiet@example.com", "pass-7f3k", "Ana", "Lee");

        Session session = (Session) login("quiet@example.com", "pass-7f3k");
        SessionPrefs.saveSession(RuntimeEnvironment.getApplication(), session);
        // A private call after saving the session brings the session's headers into the log check
        // as well.
        assertTrue(answer((Callback<Demonstration> callback) -> RestManager.getDemonstration().getNew(null, 42, callback)) instanceof Demonstration);

        // The log file's path comes from an environment variable and its bytes are read as UTF-8.
        String log = new String(Files.readAllBytes(Paths.get(System.getenv("ZALROTIA_DEVICE_LOG"))), StandardCharsets.UTF_8);
        assertFalse(log.contains("pass-7f3k"));
        // Neither the password nor the token may appear anywhere in the log text.
        assertFalse(log.contains(session.getToken()));
    }
}
