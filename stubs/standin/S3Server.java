/*
 * Stand-in for Amazon S3, for runs and tests on this machine: a small HTTP/1.1 server on 127.0.0.1 that keeps the
 * objects in memory and answers the requests the AWS SDK's S3 client sends (path-style): put object, multipart
 * initiate, part, complete and abort, and delete object. ETags are the MD5s of the bytes, as S3 gives them. A request
 * with Expect: 100-continue gets its interim 100 Continue before its body is read. Bodies sent in signed chunks
 * (SigV4 streaming) are decoded. Signatures are not checked, but a
 * request must be signed (carry an Authorization header) and name a bucket that exists. It speaks HTTP itself
 * rather than through com.sun.net.httpserver, whose header names lose their case ("Etag"), which the SDK reads as
 * written ("ETag").
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S3Server
{
    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>");
    /** The largest body taken, a part's or an object's; S3's single put allows 5 GB, a stand-in less. */
    private static final int MAX_BODY = 64 * 1024 * 1024;

    /** An upload begun by initiate and not yet completed or aborted: its parts by number. */
    private static final class Upload
    {
        final String bucket;
        final String key;
        final Map<Integer, byte[]> parts = new ConcurrentHashMap<Integer, byte[]>();

        Upload(String bucket, String key)
        {
            this.bucket = bucket;
            this.key = key;
        }
    }

    /** One request on a connection: its head as read, the body read on demand, and the reply. */
    private static final class Exchange
    {
        String method;
        String path;
        Map<String, String> query;
        final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        InputStream in;
        OutputStream out;
        final Map<String, String> replyHeaders = new LinkedHashMap<String, String>();
        boolean bodyRead;

        /** The body, after the interim 100 Continue when the client waits for it. */
        byte[] body() throws IOException
        {
            if (bodyRead)
            {
                return new byte[0];
            }
            bodyRead = true;
            if ("100-continue".equalsIgnoreCase(headers.get("Expect")))
            {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            long length = Long.parseLong(headers.getOrDefault("Content-Length", "0").trim());
            if (length < 0 || length > MAX_BODY)
            {
                throw new IOException("body of " + length + " bytes");
            }
            byte[] body = new byte[(int) length];
            for (int at = 0, n; at < body.length; at += n)
            {
                if ((n = in.read(body, at, body.length - at)) < 0)
                {
                    throw new IOException("body cut short");
                }
            }
            return body;
        }

        void reply(int status, String reason, byte[] body) throws IOException
        {
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
            replyHeaders.put("x-amz-request-id", UUID.randomUUID().toString());
            replyHeaders.put("Content-Length", String.valueOf(body.length));
            replyHeaders.put("Connection", "close");
            for (Map.Entry<String, String> header : replyHeaders.entrySet())
            {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }

    private final ServerSocket socket;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /** The buckets that exist; a request for any other gets NoSuchBucket. */
    public final Set<String> buckets = ConcurrentHashMap.newKeySet();
    /** The stored objects, by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();

    public S3Server(String... bucketNames) throws IOException
    {
        for (String bucket : bucketNames)
        {
            buckets.add(bucket);
        }
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        threads.execute(this::accept);
    }

    /** host:port, as the regions file names a service's host. */
    public String host()
    {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() throws IOException
    {
        socket.close();
        threads.shutdownNow();
    }

    private void accept()
    {
        while (!socket.isClosed())
        {
            try
            {
                Socket connection = socket.accept();
                threads.execute(() -> serve(connection));
            } catch (IOException e)
            {
                // closed by stop(), or one failed accept: the loop's condition decides
            }
        }
    }

    /** One request a connection, answered with Connection: close; a client silent for 30 s is dropped. */
    private void serve(Socket connection)
    {
        try (Socket client = connection)
        {
            client.setSoTimeout(30000);
            Exchange exchange = new Exchange();
            exchange.in = new BufferedInputStream(client.getInputStream());
            exchange.out = client.getOutputStream();
            String[] request = line(exchange.in).split(" ");
            if (request.length < 3)
            {
                return;
            }
            for (String header = line(exchange.in); !header.isEmpty(); header = line(exchange.in))
            {
                int colon = header.indexOf(':');
                if (colon > 0)
                {
                    exchange.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
            }
            URI uri = URI.create(request[1]);
            exchange.method = request[0];
            exchange.path = uri.getPath();
            exchange.query = ApiServer.parse(uri.getRawQuery());
            handle(exchange);
        } catch (IOException | RuntimeException e)
        {
            // the client went away or sent what is not HTTP: the connection is closed
        }
    }

    /** A header line (HTTP or RTSP) without its CRLF; at most 16 KB. */
    static String line(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            if (c < 0 || line.size() > 16384)
            {
                throw new IOException("no header line");
            }
            if (c != '\r')
            {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void handle(Exchange exchange) throws IOException
    {
        String method = exchange.method;
        String path = exchange.path;
        int slash = path.indexOf('/', 1);
        String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        String uploadId = exchange.query.get("uploadId");
        Upload upload = uploadId == null ? null : uploads.get(uploadId);
        if (exchange.headers.get("Authorization") == null)
        {
            error(exchange, 403, "AccessDenied", "Anonymous access is not allowed");
        } else if (!buckets.contains(bucket))
        {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
        } else if (key.isEmpty())
        {
            error(exchange, 400, "InvalidRequest", "No object key");
        } else if (uploadId != null && (upload == null || !upload.bucket.equals(bucket) || !upload.key.equals(key)))
        {
            error(exchange, 404, "NoSuchUpload", "The specified upload does not exist");
        } else if (method.equals("PUT"))
        {
            put(exchange, bucket + "/" + key, upload, exchange.query.get("partNumber"));
        } else if (method.equals("POST") && exchange.query.containsKey("uploads"))
        {
            exchange.body();
            String id = UUID.randomUUID().toString().replace("-", "");
            uploads.put(id, new Upload(bucket, key));
            xml(exchange, 200, "<InitiateMultipartUploadResult xmlns=\"" + NS + "\"><Bucket>" + bucket + "</Bucket><Key>"
                    + key + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("POST") && upload != null)
        {
            complete(exchange, uploadId, upload);
        } else if (method.equals("DELETE"))
        {
            exchange.body();
            if (upload != null)
            {
                uploads.remove(uploadId);
            } else
            {
                objects.remove(bucket + "/" + key);
            }
            exchange.reply(204, "No Content", new byte[0]);
        } else
        {
            error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource");
        }
    }

    /** A whole object, or one part of an upload; a Content-MD5 that does not match the bytes gets BadDigest. */
    private void put(Exchange exchange, String name, Upload upload, String partNumber) throws IOException
    {
        if (upload != null && (partNumber == null || !partNumber.matches("\\d{1,5}") || Integer.parseInt(partNumber) < 1))
        {
            error(exchange, 400, "InvalidArgument", "Part number must be an integer between 1 and 10000");
            return;
        }
        byte[] body = exchange.body();
        String sha256 = exchange.headers.get("x-amz-content-sha256");
        if (sha256 != null && sha256.startsWith("STREAMING-"))
        {
            body = decodeChunks(body);
            if (body == null)
            {
                error(exchange, 400, "IncompleteBody", "The request body terminated unexpectedly");
                return;
            }
        }
        String contentMd5 = exchange.headers.get("Content-MD5");
        if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5(body))))
        {
            error(exchange, 400, "BadDigest", "The Content-MD5 you specified did not match what we received");
            return;
        }
        if (upload == null)
        {
            objects.put(name, body);
        } else
        {
            upload.parts.put(Integer.parseInt(partNumber), body);
        }
        exchange.replyHeaders.put("ETag", "\"" + hex(md5(body)) + "\"");
        exchange.reply(200, "OK", new byte[0]);
    }

    /**
     * Joins the listed parts in order into the object. Each listed ETag must be the stored part's; the object's
     * ETag is the MD5 of the parts' MD5s with the part count, as S3 makes it.
     */
    private void complete(Exchange exchange, String uploadId, Upload upload) throws IOException
    {
        String body = new String(exchange.body(), StandardCharsets.UTF_8);
        Matcher matcher = PART.matcher(body);
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        ByteArrayOutputStream digests = new ByteArrayOutputStream();
        int count = 0;
        int last = 0;
        while (matcher.find())
        {
            int number = Integer.parseInt(matcher.group(1));
            byte[] part = upload.parts.get(number);
            if (part == null || !matcher.group(2).replace("&quot;", "").replace("\"", "").equals(hex(md5(part))))
            {
                error(exchange, 400, "InvalidPart", "One or more of the specified parts could not be found");
                return;
            }
            if (number <= last)
            {
                error(exchange, 400, "InvalidPartOrder", "The list of parts was not in ascending order");
                return;
            }
            last = number;
            object.write(part);
            digests.write(md5(part));
            count++;
        }
        if (count == 0)
        {
            error(exchange, 400, "MalformedXML", "The XML you provided was not well-formed");
            return;
        }
        uploads.remove(uploadId);
        objects.put(upload.bucket + "/" + upload.key, object.toByteArray());
        String etag = hex(md5(digests.toByteArray())) + "-" + count;
        xml(exchange, 200, "<CompleteMultipartUploadResult xmlns=\"" + NS + "\"><Location>http://" + host() + "/"
                + upload.bucket + "/" + upload.key + "</Location><Bucket>" + upload.bucket + "</Bucket><Key>" + upload.key
                + "</Key><ETag>&quot;" + etag + "&quot;</ETag></CompleteMultipartUploadResult>");
    }

    /**
     * The payload of a body sent in signed chunks (SigV4 streaming): "hex-size;chunk-signature=...\r\n", the
     * bytes, "\r\n", up to a chunk of size 0. Null when the body is cut short.
     */
    private static byte[] decodeChunks(byte[] body)
    {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int at = 0;
        for (int chunks = 0; chunks <= body.length; chunks++)
        {
            int end = at;
            while (end + 1 < body.length && !(body[end] == '\r' && body[end + 1] == '\n'))
            {
                end++;
            }
            if (end + 1 >= body.length)
            {
                return null;
            }
            String header = new String(body, at, end - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            at = end + 2;
            if (size == 0)
            {
                return payload.toByteArray();
            }
            if (at + size + 2 > body.length)
            {
                return null;
            }
            payload.write(body, at, size);
            at += size + 2;
        }
        return null;
    }

    private static void xml(Exchange exchange, int status, String xml) throws IOException
    {
        exchange.replyHeaders.put("Content-Type", "application/xml");
        exchange.reply(status, status == 200 ? "OK" : "Error",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    /** An S3 error document, after the request's body is taken (the JDK's client rejects an early reply). */
    private static void error(Exchange exchange, int status, String code, String message) throws IOException
    {
        exchange.body();
        xml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId></Error>");
    }

    static byte[] md5(byte[] bytes)
    {
        try
        {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
        {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
