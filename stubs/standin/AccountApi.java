/*
 * Part of the stand-in API server (ApiServer): the endpoints for sessions, users, passwords, chunks and tickets.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class AccountApi implements ApiServer.Routes
{
    private final ApiServer server;

    AccountApi(ApiServer server)
    {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException
    {
        return false;
    }
}
