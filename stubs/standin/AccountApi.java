/*
 * Part of the stand-in API server (ApiServer): the endpoints for sessions, users, passwords, chunks and tickets.
 * The server keeps its users (email, password, profile), the sessions signed in with them, and the tickets with
 * their notes and shares; private endpoints answer only a request that carries a session's Zalrotia-Auth-Key and
 * Zalrotia-Auth-Token.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountApi implements ApiServer.Routes
{
    /** A user the server knows: the credentials it signs in with and the profile GET /api/users/{id} answers. */
    public static final class User
    {
        public final int id;
        public volatile String password;
        public final JsonObject profile = new JsonObject();

        User(int id, String email, String password, String firstName, String lastName)
        {
            this.id = id;
            this.password = password;
            profile.addProperty("id", id);
            profile.addProperty("email", email);
            profile.addProperty("first_name", firstName);
            profile.addProperty("last_name", lastName);
        }

        public String email()
        {
            return profile.get("email").getAsString();
        }
    }

    private final ApiServer server;
    private final AtomicInteger ids = new AtomicInteger();
    /** Users by id. */
    public final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
    /** The user id of each signed-in session, by its authentication token. */
    public final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();

    AccountApi(ApiServer server)
    {
        this.server = server;
    }

    /** Registers a user who can then sign in with the email and password. */
    public User addUser(String email, String password, String firstName, String lastName)
    {
        User user = new User(ids.incrementAndGet(), email, password, firstName, lastName);
        users.put(user.id, user);
        return user;
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException
    {
        if (path.equals("/api/sessions") && method.equals("POST"))
        {
            signIn(exchange, ApiServer.form(exchange));
        } else if (path.equals("/api/sessions") && method.equals("DELETE"))
        {
            User user = signedIn(exchange, query);
            if (user == null)
            {
                unauthorized(exchange);
                return true;
            }
            sessions.remove(token(exchange, query));
            ApiServer.send(exchange, 200, "{}");
        } else if (path.equals("/api/tickets") && method.equals("GET"))
        {
            User user = signedIn(exchange, query);
            if (user == null)
            {
                unauthorized(exchange);
                return true;
            }
            ApiServer.send(exchange, 200, new JsonArray().toString());
        } else
        {
            return false;
        }
        return true;
    }

    /** POST /api/sessions: a new session for the user with this email and password. */
    private void signIn(HttpExchange exchange, Map<String, String> form) throws IOException
    {
        User user = byEmail(form.get("email"));
        if (user == null || !user.password.equals(form.get("password")))
        {
            ApiServer.send(exchange, 401, server.error("invalid_credentials", "Sign-in failed", "Invalid email or password."));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user.id);
        JsonObject session = new JsonObject();
        session.addProperty("id", user.id);
        session.addProperty("email", user.email());
        session.addProperty("authentication_token", token);
        session.add("first_name", user.profile.get("first_name"));
        session.add("last_name", user.profile.get("last_name"));
        ApiServer.send(exchange, 200, session.toString());
    }

    private User byEmail(String email)
    {
        for (User user : users.values())
        {
            if (user.email().equalsIgnoreCase(String.valueOf(email)))
            {
                return user;
            }
        }
        return null;
    }

    private static String token(HttpExchange exchange, Map<String, String> query)
    {
        String token = exchange.getRequestHeaders().getFirst("Zalrotia-Auth-Token");
        return token != null ? token : query.get("auth_token");
    }

    /** The user of the session the request names (headers, or auth_key/auth_token in the query), or null. */
    User signedIn(HttpExchange exchange, Map<String, String> query)
    {
        String email = exchange.getRequestHeaders().getFirst("Zalrotia-Auth-Key");
        String token = token(exchange, query);
        Integer id = token != null ? sessions.get(token) : null;
        User user = id != null ? users.get(id) : null;
        return user != null && user.email().equalsIgnoreCase(email != null ? email : query.get("auth_key")) ? user : null;
    }

    private void unauthorized(HttpExchange exchange) throws IOException
    {
        ApiServer.send(exchange, 401, server.error("unauthorized", "Unauthorized", "Sign in first."));
    }
}
