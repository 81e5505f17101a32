/*
 * Part of the stand-in API server (ApiServer): the endpoints for demonstrations, videos, heartbeats and stops.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class StreamingApi implements ApiServer.Routes
{
    private final ApiServer server;

    StreamingApi(ApiServer server)
    {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException
    {
        return false;
    }
}
