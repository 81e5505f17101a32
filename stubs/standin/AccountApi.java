/*
 * Part of the stand-in API server (ApiServer): the endpoints for sessions, users, passwords, chunks and tickets.
 * The server keeps its users (email, password, profile), the sessions signed in with them, password resets, file
 * chunks, and the tickets with their notes and shares; it answers from that state. Private endpoints answer only a
 * request that carries a session's Zalrotia-Auth-Key and Zalrotia-Auth-Token, and a user sees the tickets he owns
 * or is assigned. Dates are written as the app's converter reads them ("2015-03-09T14:05:07.123+0000").
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the account and ticket endpoints from in-memory maps, dispatching in handle by path and
 * method. Sign-in, password reset, chunk upload and upload completion run before any session
 * check, while the sessions, tickets, shares, users and capability-token paths need signedIn to
 * find a user and otherwise get 401. Paths it does not match return false for ApiServer's other
 * routes, as does completing an upload whose uuid_hash has no chunks. One counter, ids, numbers
 * users, chunked files, chunk answers, tickets, customers, notes and shares alike.
 */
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

    /** A file sent in chunks (POST /api/file_chunks): the chunks' bytes by offset. */
    public static final class ChunkedFile
    {
        public final int id;
        public final String type;
        public final TreeMap<Long, byte[]> chunks = new TreeMap<Long, byte[]>();

        ChunkedFile(int id, String type)
        {
            this.id = id;
            this.type = type;
        }

        /** The whole file, or null while a part before the last chunk is missing. */
        public synchronized byte[] assembled()
        {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (Map.Entry<Long, byte[]> chunk : chunks.entrySet())
            {
                if (chunk.getKey() != file.size())
                {
                    return null;
                }
                file.write(chunk.getValue(), 0, chunk.getValue().length);
            }
            return chunks.isEmpty() ? null : file.toByteArray();
        }
    }

    private final ApiServer server;
    private final AtomicInteger ids = new AtomicInteger();
    /** Users by id. */
    public final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
    /** The user id of each signed-in session, by its authentication token. */
    public final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
    /** The emails a password reset was asked for. */
    public final Set<String> passwordResets = ConcurrentHashMap.newKeySet();
    /** Chunked files by uuid_hash. */
    public final Map<String, ChunkedFile> files = new ConcurrentHashMap<String, ChunkedFile>();
    /** Tickets by id, as the API hands them out. */
    public final Map<Integer, JsonObject> tickets = new ConcurrentHashMap<Integer, JsonObject>();
    /** The user each assigned ticket is assigned to, by ticket id. */
    public final Map<Integer, Integer> assignees = new ConcurrentHashMap<Integer, Integer>();
    /** Notes and shares by id; each names its ticket_id. */
    public final Map<Integer, JsonObject> notes = new ConcurrentHashMap<Integer, JsonObject>();
    public final Map<Integer, JsonObject> shares = new ConcurrentHashMap<Integer, JsonObject>();
    /** The phone number each Twilio capability token was issued for, by token. */
    public final Map<String, String> capabilityTokens = new ConcurrentHashMap<String, String>();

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

    /** Assigns a ticket to a user, as a dispatcher does; the user then sees it among the tickets assigned to him. */
    public void assign(int ticketId, int userId)
    {
        assignees.put(ticketId, userId);
        tickets.get(ticketId).addProperty("is_assigned", true);
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException
    {
        String[] parts = path.split("/");
        if (path.equals("/api/sessions") && method.equals("POST"))
        {
            signIn(exchange, ApiServer.form(exchange));
        } else if (path.equals("/api/password") && method.equals("POST"))
        {
            resetPassword(exchange, ApiServer.form(exchange));
        } else if (path.equals("/api/file_chunks") && method.equals("POST"))
        {
            chunk(exchange, query, ApiServer.multipart(exchange));
        } else if (path.equals("/api/uploads/complete") && method.equals("POST")
                && files.containsKey(String.valueOf(ApiServer.form(exchange).get("uuid_hash"))))
        {
            completed(exchange, ApiServer.form(exchange));
        } else if (!path.equals("/api/sessions") && !path.startsWith("/api/tickets") && !path.startsWith("/api/shares/")
                && !path.startsWith("/api/users/") && !path.equals("/api/voip/twilio_capability_token"))
        {
            return false;
        } else if (signedIn(exchange, query) == null)
        {
            ApiServer.send(exchange, 401, server.error("unauthorized", "Unauthorized", "Sign in first."));
        } else if (path.equals("/api/sessions") && method.equals("DELETE"))
        {
            sessions.remove(token(exchange, query));
            ApiServer.send(exchange, 200, "{}");
        } else if (path.equals("/api/voip/twilio_capability_token") && method.equals("GET"))
        {
            capabilityToken(exchange, query.get("phone"));
        } else if (parts.length == 4 && parts[2].equals("users"))
        {
            profile(exchange, method, parts[3], signedIn(exchange, query));
        } else if (parts.length == 4 && parts[2].equals("shares") && method.equals("DELETE"))
        {
            deleteShare(exchange, number(parts[3]), signedIn(exchange, query));
        } else if (parts[2].equals("tickets"))
        {
            return tickets(exchange, method, parts, query, signedIn(exchange, query));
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

    /** POST /api/password: reset instructions for a known email. */
    private void resetPassword(HttpExchange exchange, Map<String, String> form) throws IOException
    {
        User user = byEmail(form.get("user[email]"));
        if (user == null)
        {
            ApiServer.send(exchange, 404, server.error("not_found", "Unknown email", "No user has this email."));
            return;
        }
        passwordResets.add(user.email());
        JsonObject answer = new JsonObject();
        answer.addProperty("email", user.email());
        answer.addProperty("message", "Reset instructions were sent to " + user.email() + ".");
        ApiServer.send(exchange, 200, answer.toString());
    }

    /** POST /api/file_chunks: keeps one chunk of the file named by uuid_hash. */
    private void chunk(HttpExchange exchange, Map<String, String> query, Map<String, byte[]> parts) throws IOException
    {
        String uuid = query.get("uuid_hash");
        byte[] bytes = parts.get("file_chunk[file]");
        byte[] offset = parts.get("file_chunk[offset]");
        if (uuid == null || bytes == null || offset == null)
        {
            ApiServer.send(exchange, 422, server.error("invalid_chunk", "Invalid chunk", "uuid_hash, offset and file are required."));
            return;
        }
        ChunkedFile file = files.computeIfAbsent(uuid, key -> new ChunkedFile(ids.incrementAndGet(), query.get("file_chunkable_type")));
        synchronized (file)
        {
            file.chunks.put(Long.parseLong(new String(offset, StandardCharsets.UTF_8).trim()), bytes);
        }
        JsonObject chunk = new JsonObject();
        chunk.addProperty("id", ids.incrementAndGet());
        chunk.addProperty("file_chunkable_id", file.id);
        chunk.addProperty("file_chunkable_type", file.type);
        chunk.addProperty("uuid_hash", uuid);
        chunk.addProperty("file_size", bytes.length);
        chunk.addProperty("created_at", date());
        chunk.addProperty("updated_at", date());
        ApiServer.send(exchange, 201, chunk.toString());
    }

    /** POST /api/uploads/complete for a file sent in chunks: whether its chunks make it whole. */
    private void completed(HttpExchange exchange, Map<String, String> form) throws IOException
    {
        byte[] whole = files.get(form.get("uuid_hash")).assembled();
        if (whole == null)
        {
            ApiServer.send(exchange, 422, server.error("upload_incomplete", "Upload incomplete", "Parts of the file are missing."));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("uuid_hash", form.get("uuid_hash"));
        answer.addProperty("file_size", whole.length);
        answer.addProperty("checksum", md5(whole));
        ApiServer.send(exchange, 200, answer.toString());
    }

    /** GET /api/voip/twilio_capability_token: a token that lets the signed-in user's app call the phone number. */
    private void capabilityToken(HttpExchange exchange, String phone) throws IOException
    {
        if (phone == null || phone.isEmpty())
        {
            ApiServer.send(exchange, 422, server.error("invalid_phone", "Invalid phone", "A phone number is required."));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        capabilityTokens.put(token, phone);
        JsonObject answer = new JsonObject();
        answer.addProperty("capability_token", token);
        ApiServer.send(exchange, 200, answer.toString());
    }

    /** GET and PUT /api/users/{id}: the signed-in user's own profile. */
    private void profile(HttpExchange exchange, String method, String id, User user) throws IOException
    {
        if (number(id) != user.id)
        {
            ApiServer.send(exchange, 403, server.error("forbidden", "Forbidden", "Only your own profile."));
            return;
        }
        if (method.equals("PUT"))
        {
            boolean multipart = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/");
            Map<String, byte[]> values = new TreeMap<String, byte[]>();
            if (multipart)
            {
                values.putAll(ApiServer.multipart(exchange));
            } else
            {
                for (Map.Entry<String, String> field : ApiServer.form(exchange).entrySet())
                {
                    values.put(field.getKey(), field.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
            synchronized (user)
            {
                update(user.profile, values);
            }
        }
        ApiServer.send(exchange, 200, user.profile.toString());
    }

    /** Copies the user[...] values into the profile; user[photo] (a file) and user[photo[...]] into its photo. */
    private static void update(JsonObject profile, Map<String, byte[]> values)
    {
        JsonObject photo = profile.has("photo") ? profile.getAsJsonObject("photo") : new JsonObject();
        for (Map.Entry<String, byte[]> value : values.entrySet())
        {
            String key = value.getKey();
            String text = new String(value.getValue(), StandardCharsets.UTF_8);
            if (key.equals("user[photo]"))
            {
                photo.addProperty("file_size", value.getValue().length);
                photo.addProperty("file_checksum", md5(value.getValue()));
            } else if (key.startsWith("user[photo[") && key.endsWith("]]"))
            {
                photo.addProperty(key.substring(11, key.length() - 2), text);
            } else if (key.startsWith("user[") && key.endsWith("]"))
            {
                set(profile, key.substring(5, key.length() - 1), text);
            }
        }
        if (photo.size() > 0)
        {
            photo.addProperty("uploading_key", "avatars/" + profile.get("id").getAsInt() + "/" + UUID.randomUUID());
            profile.add("photo", photo);
        }
    }

    /** The /api/tickets endpoints. */
    private boolean tickets(HttpExchange exchange, String method, String[] parts, Map<String, String> query, User user) throws IOException
    {
        JsonObject ticket = parts.length > 3 && !parts[3].equals("search") ? visible(number(parts[3]), user) : null;
        String tail = parts.length > 4 ? parts[4] : "";
        if (parts.length == 3 && method.equals("GET"))
        {
            ApiServer.send(exchange, 200, list(exchange, query, user).toString());
        } else if (parts.length == 4 && parts[3].equals("search") && method.equals("GET"))
        {
            String text = String.valueOf(query.get("search")).toLowerCase(Locale.US);
            JsonArray found = new JsonArray();
            for (JsonObject each : sorted(user, Comparator.comparing(t -> -t.get("id").getAsInt())))
            {
                StringBuilder searched = new StringBuilder(each.get("reference_uid") + " " + each.get("claim_number"));
                for (Map.Entry<String, JsonElement> field : each.has("customer") ? each.getAsJsonObject("customer").entrySet() : new JsonObject().entrySet())
                {
                    searched.append(' ').append(field.getValue().getAsString());
                }
                if (searched.toString().toLowerCase(Locale.US).contains(text))
                {
                    found.add(each);
                }
            }
            ApiServer.send(exchange, 200, found.toString());
        } else if (parts.length == 3 && method.equals("POST"))
        {
            JsonObject created = new JsonObject();
            int id = ids.incrementAndGet();
            created.addProperty("id", id);
            created.addProperty("owner_id", user.id);
            created.addProperty("status", 0);
            created.addProperty("status_text", "New");
            created.addProperty("claim_number", String.format(Locale.US, "CLM-%06d", id));
            created.addProperty("is_assigned", false);
            created.addProperty("created_at", date());
            fill(created, ApiServer.form(exchange));
            tickets.put(id, created);
            ApiServer.send(exchange, 201, created.toString());
        } else if (ticket == null)
        {
            ApiServer.send(exchange, 404, server.error("not_found", "Not found", "No such ticket."));
        } else if (parts.length == 4 && method.equals("GET"))
        {
            ApiServer.send(exchange, 200, ticket.toString());
        } else if (parts.length == 4 && method.equals("PUT"))
        {
            fill(ticket, ApiServer.form(exchange));
            ApiServer.send(exchange, 200, ticket.toString());
        } else if (tail.equals("details") && method.equals("GET"))
        {
            JsonObject details = ticket.deepCopy();
            details.add("notes", of(notes, ticket));
            details.add("shares", of(shares, ticket));
            ApiServer.send(exchange, 200, details.toString());
        } else if (tail.equals("notes") && parts.length == 5 && method.equals("POST"))
        {
            ApiServer.send(exchange, 201, note(ticket, user, ApiServer.form(exchange).get("note[content]")).toString());
        } else if (tail.equals("notes") && parts.length == 6 && parts[5].equals("bulk") && method.equals("POST"))
        {
            JsonArray created = new JsonArray();
            JsonObject body = JsonParser.parseString(new String(ApiServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement each : body.getAsJsonArray("notes"))
            {
                created.add(note(ticket, user, each.getAsJsonObject().get("content").getAsString()));
            }
            JsonObject answer = new JsonObject();
            answer.add("notes", created);
            ApiServer.send(exchange, 201, answer.toString());
        } else if (tail.equals("notes") && parts.length == 6 && method.equals("PUT"))
        {
            JsonObject note = notes.get(number(parts[5]));
            if (note == null || note.get("ticket_id").getAsInt() != ticket.get("id").getAsInt())
            {
                ApiServer.send(exchange, 404, server.error("not_found", "Not found", "No such note."));
                return true;
            }
            note.addProperty("content", ApiServer.form(exchange).get("note[content]"));
            note.addProperty("updated_at", date());
            ApiServer.send(exchange, 200, note.toString());
        } else if (tail.equals("shares") && method.equals("GET"))
        {
            ApiServer.send(exchange, 200, of(shares, ticket).toString());
        } else if (tail.equals("shares") && method.equals("POST"))
        {
            String body = new String(ApiServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonArray created = new JsonArray();
            for (String email : values(body, "emails[]"))
            {
                JsonObject share = new JsonObject();
                int id = ids.incrementAndGet();
                share.addProperty("id", id);
                share.add("ticket_id", ticket.get("id"));
                share.addProperty("email", email);
                share.addProperty("message", ApiServer.parse(body).get("message"));
                share.addProperty("created_at", date());
                shares.put(id, share);
                created.add(share);
            }
            ApiServer.send(exchange, 201, created.toString());
        } else if (tail.equals("assignment") && parts.length == 6 && parts[5].equals("accept") && method.equals("POST"))
        {
            if (!Integer.valueOf(user.id).equals(assignees.get(ticket.get("id").getAsInt())))
            {
                ApiServer.send(exchange, 403, server.error("forbidden", "Forbidden", "The ticket is not assigned to you."));
                return true;
            }
            ticket.addProperty("accepted_at", date());
            JsonObject answer = new JsonObject();
            answer.add("ticket", ticket);
            ApiServer.send(exchange, 200, answer.toString());
        } else if ((tail.equals("arrival") || tail.equals("complete_inspection")) && method.equals("PUT"))
        {
            ticket.addProperty(tail.equals("arrival") ? "arrival_confirmed_at" : "inspection_completed_at", date());
            ticket.addProperty("updated_at", date());
            ApiServer.send(exchange, 200, ticket.toString());
        } else
        {
            return false;
        }
        return true;
    }

    /** GET /api/tickets: assigned to me, by distance from q[origin][] within q[within] miles, or newest first. */
    private JsonArray list(HttpExchange exchange, Map<String, String> query, User user) throws IOException
    {
        List<JsonObject> found;
        if ("true".equals(query.get("assigned_to_me")))
        {
            found = sorted(user, Comparator.comparing(t -> -t.get("id").getAsInt()));
            found.removeIf(t -> !Integer.valueOf(user.id).equals(assignees.get(t.get("id").getAsInt())));
        } else if (query.containsKey("q[by_distance]"))
        {
            List<String> origin = values(exchange.getRequestURI().getRawQuery(), "q[origin][]");
            double latitude = Double.parseDouble(origin.get(0)), longitude = Double.parseDouble(origin.get(1));
            double within = query.containsKey("q[within]") ? Double.parseDouble(query.get("q[within]")) : Double.MAX_VALUE;
            found = sorted(user, Comparator.comparing(t -> miles(t, latitude, longitude)));
            found.removeIf(t -> !(miles(t, latitude, longitude) <= within));
        } else
        {
            found = sorted(user, Comparator.comparing((JsonObject t) -> t.get("created_at").getAsString())
                    .thenComparing(t -> t.get("id").getAsInt()).reversed());
        }
        int count = query.containsKey("count") ? number(query.get("count")) : 25;
        int from = Math.max(0, (query.containsKey("page") ? number(query.get("page")) : 1) - 1) * count;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + count); i++)
        {
            page.add(found.get(i));
        }
        return page;
    }

    /** The tickets the user owns or is assigned, in this order. */
    private List<JsonObject> sorted(User user, Comparator<JsonObject> order)
    {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject ticket : tickets.values())
        {
            if (visible(ticket.get("id").getAsInt(), user) != null)
            {
                found.add(ticket);
            }
        }
        found.sort(order);
        return found;
    }

    private JsonObject visible(int id, User user)
    {
        JsonObject ticket = tickets.get(id);
        boolean mine = ticket != null && (ticket.get("owner_id").getAsInt() == user.id || Integer.valueOf(user.id).equals(assignees.get(id)));
        return mine ? ticket : null;
    }

    /** Great-circle distance in miles from the origin, or infinity for a ticket without a location. */
    private static double miles(JsonObject ticket, double latitude, double longitude)
    {
        if (!ticket.has("latitude") || !ticket.has("longitude"))
        {
            return Double.POSITIVE_INFINITY;
        }
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(ticket.get("latitude").getAsDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(ticket.get("longitude").getAsDouble() - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Copies the form's ticket[...] fields into the ticket, its customer_attributes into its customer. */
    private void fill(JsonObject ticket, Map<String, String> form)
    {
        JsonObject customer = ticket.has("customer") ? ticket.getAsJsonObject("customer") : null;
        for (Map.Entry<String, String> field : form.entrySet())
        {
            String key = field.getKey();
            if (key.startsWith("ticket[customer_attributes][") && key.endsWith("]"))
            {
                if (customer == null)
                {
                    customer = new JsonObject();
                    customer.addProperty("id", ids.incrementAndGet());
                    ticket.add("customer", customer);
                    ticket.add("customer_id", customer.get("id"));
                }
                customer.addProperty(key.substring(28, key.length() - 1), field.getValue());
            } else if (key.startsWith("ticket[") && key.endsWith("]"))
            {
                set(ticket, key.substring(7, key.length() - 1), field.getValue());
            }
        }
        ticket.addProperty("updated_at", date());
    }

    private JsonObject note(JsonObject ticket, User user, String content)
    {
        JsonObject note = new JsonObject();
        int id = ids.incrementAndGet();
        note.addProperty("id", id);
        note.add("ticket_id", ticket.get("id"));
        note.addProperty("user_id", user.id);
        note.addProperty("content", content);
        note.addProperty("created_at", date());
        note.addProperty("updated_at", date());
        notes.put(id, note);
        return note;
    }

    /** DELETE /api/shares/{id}: removes a share of a ticket the user sees, and answers it. */
    private void deleteShare(HttpExchange exchange, int id, User user) throws IOException
    {
        JsonObject share = shares.get(id);
        if (share == null || visible(share.get("ticket_id").getAsInt(), user) == null)
        {
            ApiServer.send(exchange, 404, server.error("not_found", "Not found", "No such share."));
            return;
        }
        shares.remove(id);
        ApiServer.send(exchange, 200, share.toString());
    }

    private static JsonArray of(Map<Integer, JsonObject> items, JsonObject ticket)
    {
        JsonArray found = new JsonArray();
        for (JsonObject item : new TreeMap<Integer, JsonObject>(items).values())
        {
            if (item.get("ticket_id").equals(ticket.get("id")))
            {
                found.add(item);
            }
        }
        return found;
    }

    /** Sets a value as a boolean where it reads as one, coordinates and ids as numbers, else as text. */
    private static void set(JsonObject object, String key, String value)
    {
        if (key.matches("longitude|latitude|.*_id") && value.matches("-?\\d+(\\.\\d+)?"))
        {
            object.addProperty(key, value.contains(".") ? (Number) Double.valueOf(value) : (Number) Long.valueOf(value));
        } else if (value.equals("true") || value.equals("false"))
        {
            object.addProperty(key, Boolean.valueOf(value));
        } else
        {
            object.addProperty(key, value);
        }
    }

    /** Every value of a key that repeats in a url-encoded query or form (such as emails[]). */
    private static List<String> values(String raw, String key) throws IOException
    {
        List<String> values = new ArrayList<String>();
        for (String pair : String.valueOf(raw).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(key))
            {
                values.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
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

    private static int number(String text)
    {
        return text.matches("\\d{1,9}") ? Integer.parseInt(text) : -1;
    }

    static String date()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static String md5(byte[] bytes)
    {
        try
        {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
