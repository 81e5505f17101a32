/*
 * Plain stand-in for Amazon Cognito Identity (a sign-in service), for runs and tests on this machine: a small HTTP
 * server on 127.0.0.1 answering the two calls the SDK's Cognito credentials provider makes, GetId (an identity in
 * the one pool it knows) and GetCredentialsForIdentity (temporary keys for an identity it gave out, valid an hour).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class CognitoServer
{
    private final HttpServer server;
    /** The identity pool this server serves; GetId for any other gets ResourceNotFoundException. */
    public final String identityPoolId;
    private final Set<String> identities = ConcurrentHashMap.newKeySet();

    public CognitoServer(String identityPoolId) throws IOException
    {
        this.identityPoolId = identityPoolId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, as the regions file names a service's host. */
    public String host()
    {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            JsonObject request = JsonParser.parseString(new String(ApiServer.readAll(exchange.getRequestBody()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject reply = new JsonObject();
            if ("AWSCognitoIdentityService.GetId".equals(target))
            {
                if (!request.has("IdentityPoolId") || !identityPoolId.equals(request.get("IdentityPoolId").getAsString()))
                {
                    error(exchange, "ResourceNotFoundException", "IdentityPool not found");
                    return;
                }
                // Every GetId call gives a fresh identity and any Logins in the request are
                // ignored, unlike Cognito, which returns the existing identity for a known login.
                String identity = identityPoolId.substring(0, identityPoolId.indexOf(':') + 1) + UUID.randomUUID();
                identities.add(identity);
                reply.addProperty("IdentityId", identity);
            } else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target))
            {
                String identity = request.has("IdentityId") ? request.get("IdentityId").getAsString() : "";
                if (!identities.contains(identity))
                {
                    error(exchange, "ResourceNotFoundException", "Identity '" + identity + "' not found");
                    return;
                }
                JsonObject credentials = new JsonObject();
                // These keys are random strings that no AWS service will accept, unlike the
                // working temporary credentials Cognito issues.
                credentials.addProperty("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
                credentials.addProperty("SecretKey", UUID.randomUUID().toString() + UUID.randomUUID());
                credentials.addProperty("SessionToken", UUID.randomUUID().toString());
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                reply.addProperty("IdentityId", identity);
                reply.add("Credentials", credentials);
            } else
            {
                error(exchange, "UnknownOperationException", String.valueOf(target));
                return;
            }
            send(exchange, 200, reply);
        } finally
        {
            exchange.close();
        }
    }

    private static void error(HttpExchange exchange, String type, String message) throws IOException
    {
        JsonObject body = new JsonObject();
        body.addProperty("__type", type);
        body.addProperty("message", message);
        send(exchange, 400, body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException
    {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
