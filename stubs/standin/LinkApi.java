/*
 * Part of the stand-in API server (ApiServer): the endpoints for deep links. The server issues links, each naming an
 * action and its code. An opened link (GET /l/{key}, a public page, so reached without the app's token) answers
 * the url of its action; that url (GET /api/links/{key}), which is also an invitation's deep link, answers the
 * action and code. A link it did not issue is a 404 error.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LinkApi implements ApiServer.Routes
{
    /** A link the server issued. */
    public static final class Link
    {
        public final String key = UUID.randomUUID().toString().replace("-", "");
        public final String action;
        public final String code;

        Link(String action, String code)
        {
            this.action = action;
            this.code = code;
        }
    }

    private final ApiServer server;
    /** Issued links by key. */
    public final Map<String, Link> links = new ConcurrentHashMap<String, Link>();

    LinkApi(ApiServer server)
    {
        this.server = server;
    }

    /** Issues a link for the action and its code (null for none); returns its key. */
    public String issue(String action, String code)
    {
        Link link = new Link(action, code);
        links.put(link.key, link);
        return link.key;
    }

    /** The address a user opens: the link's public page. */
    public String openUri(String key)
    {
        return server.url() + "/l/" + key;
    }

    /** The address of the link's action, as the opened page and an invitation's deep link give it. */
    public String actionUrl(String key)
    {
        return server.url() + "/api/links/" + key;
    }

    /** GET /l/{key}: the public page of an opened link answers its action's url. */
    void page(HttpExchange exchange, String method, String path) throws IOException
    {
        Link link = method.equals("GET") ? links.get(path.substring("/l/".length())) : null;
        if (link == null)
        {
            ApiServer.send(exchange, 404, server.error("not_found", "Not found", "There is no such link."));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("url", actionUrl(link.key));
        ApiServer.send(exchange, 200, body.toString());
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException
    {
        if (!method.equals("GET") || !path.startsWith("/api/links/"))
        {
            return false;
        }
        Link link = links.get(path.substring("/api/links/".length()));
        if (link == null)
        {
            ApiServer.send(exchange, 404, server.error("not_found", "Not found", "There is no such link."));
            return true;
        }
        JsonObject body = new JsonObject();
        body.addProperty("action", link.action);
        body.addProperty("code", link.code);
        ApiServer.send(exchange, 200, body.toString());
        return true;
    }
}
