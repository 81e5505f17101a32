/*
 * Part of the stand-in API server (ApiServer): the endpoints for VoIP ref codes, dials and audios, and Twilio's side
 * of a call. The server keeps the ref codes it hands out, the check-ins made with them, and one dial (with its
 * audio) per call placed to a checked-in code. A call is placed by a run calling dial(code); the Twilio stand-in
 * connects to the address in the dial's capability token (answered) and deletes it on hang-up (completed); the
 * app's PUT to the cancel url cancels it. Only a pending dial is handed to the app.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VoipApi implements ApiServer.Routes
{
    /** The states of a call's audio, as GET /api/audios/{uuid_hash} reports them. */
    public static final String PENDING = "pending", ANSWERED = "in-progress", COMPLETED = "completed",
            CANCELLED = "canceled";

    /** A call placed to a checked-in code. */
    public static final class Dial
    {
        public final int id;
        public final String code;
        public final String uuidHash = UUID.randomUUID().toString().replace("-", "");
        public volatile String state = PENDING;

        Dial(int id, String code)
        {
            this.id = id;
            this.code = code;
        }
    }

    /** A check-in: a ref code and the GCM token of the device that checked in with it. */
    public static final class CheckIn
    {
        public final int id;
        public final String code;
        public final String gcmToken;

        CheckIn(int id, String code, String gcmToken)
        {
            this.id = id;
            this.code = code;
            this.gcmToken = gcmToken;
        }
    }

    private final ApiServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Random random = new Random();
    /** The ref codes this server handed out; only these can check in. */
    public final Set<String> refCodes = ConcurrentHashMap.newKeySet();
    /** Check-ins by id. */
    public final Map<Integer, CheckIn> checkIns = new ConcurrentHashMap<Integer, CheckIn>();
    /** Calls by id. */
    public final Map<Integer, Dial> dials = new ConcurrentHashMap<Integer, Dial>();
    /** Whether a code's waiting calls also name calls that already ended, as a server that drops them late does. */
    public volatile boolean listsEndedCalls;
    /** Polls for a waiting call (GET /api/ref_codes/dials/{code}) received so far. */
    public final AtomicInteger polls = new AtomicInteger();

    VoipApi(ApiServer server)
    {
        this.server = server;
    }

    /** Hands out a new ref code, ###-###. */
    public String newRefCode()
    {
        String code;
        do
        {
            code = String.format("%03d-%03d", random.nextInt(1000), random.nextInt(1000));
        } while (!refCodes.add(code));
        return code;
    }

    /** Places a call to a checked-in code; null when nobody is checked in with it. */
    public Dial dial(String code)
    {
        if (checkInFor(code) == null)
        {
            return null;
        }
        Dial dial = new Dial(ids.incrementAndGet(), code);
        dials.put(dial.id, dial);
        return dial;
    }

    private CheckIn checkInFor(String code)
    {
        for (CheckIn checkIn : checkIns.values())
        {
            if (checkIn.code.equals(code))
            {
                return checkIn;
            }
        }
        return null;
    }

    private Dial pendingDialFor(String code)
    {
        for (Dial dial : dials.values())
        {
            if (dial.code.equals(code) && (PENDING.equals(dial.state) || listsEndedCalls))
            {
                return dial;
            }
        }
        return null;
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException
    {
        String[] parts = path.split("/");
        if (method.equals("POST") && path.equals("/api/ref_codes"))
        {
            Map<String, String> form = ApiServer.form(exchange);
            String code = form.get("code");
            if (code == null || !refCodes.contains(code))
            {
                ApiServer.send(exchange, 422, server.error("invalid_ref_code", "Wrong code", "There is no such ref code."));
                return true;
            }
            CheckIn checkIn = new CheckIn(ids.incrementAndGet(), code, form.get("token"));
            checkIns.put(checkIn.id, checkIn);
            JsonObject body = new JsonObject();
            body.addProperty("id", checkIn.id);
            body.addProperty("code", checkIn.code);
            ApiServer.send(exchange, 201, body.toString());
        } else if (method.equals("DELETE") && parts.length == 4 && path.startsWith("/api/ref_codes/"))
        {
            CheckIn checkIn = checkIns.remove(parseId(parts[3]));
            ApiServer.send(exchange, checkIn != null ? 200 : 404, checkIn != null ? "{}"
                    : server.error("not_found", "Not found", "No such check-in."));
        } else if (method.equals("GET") && parts.length == 5 && path.startsWith("/api/ref_codes/dials/"))
        {
            polls.incrementAndGet();
            Dial dial = pendingDialFor(parts[4]);
            if (checkInFor(parts[4]) == null)
            {
                ApiServer.send(exchange, 406, server.error("not_checked_in", "Not checked in", "Nobody is checked in with this code."));
            } else if (dial == null)
            {
                ApiServer.send(exchange, 404, server.error("not_found", "Not found", "No call is waiting."));
            } else
            {
                JsonObject body = new JsonObject();
                body.addProperty("id", dial.id);
                body.addProperty("uuid_hash", dial.uuidHash);
                body.addProperty("capability_token", server.url() + "/twilio/dials/" + dial.id);
                body.addProperty("cancel_url", "api/dials/" + dial.id + "/cancel");
                ApiServer.send(exchange, 200, body.toString());
            }
        } else if (method.equals("GET") && parts.length == 4 && path.startsWith("/api/audios/"))
        {
            Dial dial = null;
            for (Dial d : dials.values())
            {
                dial = d.uuidHash.equals(parts[3]) ? d : dial;
            }
            JsonObject body = new JsonObject();
            body.addProperty("state", dial != null ? dial.state : null);
            ApiServer.send(exchange, dial != null ? 200 : 404, dial != null ? body.toString()
                    : server.error("not_found", "Not found", "No such audio."));
        } else if (method.equals("PUT") && parts.length == 5 && path.startsWith("/api/dials/") && parts[4].equals("cancel"))
        {
            Dial dial = dials.get(parseId(parts[3]));
            if (dial != null && PENDING.equals(dial.state))
            {
                dial.state = CANCELLED;
            }
            ApiServer.send(exchange, dial != null ? 200 : 404, dial != null ? "{}"
                    : server.error("not_found", "Not found", "No such call."));
        } else
        {
            return false;
        }
        return true;
    }

    /**
     * Twilio's side of a call (reached without the app's token, as Twilio is not the app): POST connects the
     * answering device to a pending call, DELETE ends it.
     */
    void twilio(HttpExchange exchange, String method, String path) throws IOException
    {
        String[] parts = path.split("/");
        Dial dial = parts.length == 4 && parts[2].equals("dials") ? dials.get(parseId(parts[3])) : null;
        if (dial == null)
        {
            ApiServer.send(exchange, 404, server.error("not_found", "Not found", "No such call."));
        } else if (method.equals("POST") && PENDING.equals(dial.state))
        {
            dial.state = ANSWERED;
            ApiServer.send(exchange, 200, "{}");
        } else if (method.equals("DELETE"))
        {
            if (ANSWERED.equals(dial.state))
            {
                dial.state = COMPLETED;
            }
            ApiServer.send(exchange, 200, "{}");
        } else
        {
            ApiServer.send(exchange, 409, server.error("not_pending", "Not pending", "The call is " + dial.state + "."));
        }
    }

    private static int parseId(String id)
    {
        try
        {
            return Integer.parseInt(id);
        } catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
