/*
 * Stand-in for the media server that the app publishes its live streams and speed tests to, for runs and tests on
 * this machine: RTSP over TCP on 127.0.0.1 (OPTIONS, ANNOUNCE, SETUP, RECORD, TEARDOWN; RTP interleaved on the same
 * connection) for the applications "live" and "speedtest", each checking the Basic credentials it accepts. Per
 * stream path it keeps what it received (bytes, packets, whether the publisher tore the stream down), readable
 * after a run. A run can hold its answers to TEARDOWN, as a slow server does.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class MediaServer
{
    private static final int MAX_CONNECTIONS = 1000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long MAX_CONNECTION_MS = 2 * 60 * 60 * 1000L;

    /** What the server received on one stream path ("live/<uuid>"), from its last ANNOUNCE on. */
    public static class Stream
    {
        public final String path;
        public final String sdp;
        public final AtomicLong bytes = new AtomicLong();
        public final AtomicLong packets = new AtomicLong();
        public volatile boolean recording;
        public volatile boolean tornDown;
        private final Socket connection;

        Stream(String path, String sdp, Socket connection)
        {
            this.path = path;
            this.sdp = sdp;
            this.connection = connection;
        }

        /** Drops the publisher's connection, as a server or network failure does. */
        public void drop() throws IOException
        {
            connection.close();
        }
    }

    /** The "user:password" each application accepts; an application not listed is not served (404). */
    public final Map<String, String> credentials = new ConcurrentHashMap<String, String>();
    /** The streams by path, without the leading slash. */
    public final Map<String, Stream> streams = new ConcurrentHashMap<String, Stream>();
    /** While a run holds it, TEARDOWN is not answered. */
    public final ReentrantLock teardowns = new ReentrantLock();
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong sent = new AtomicLong();
    private final ServerSocket server;
    private final ExecutorService connections = Executors.newCachedThreadPool();

    public MediaServer() throws IOException
    {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "media-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String host()
    {
        return "127.0.0.1";
    }

    public int port()
    {
        return server.getLocalPort();
    }

    /** Every byte read from publishers so far, RTSP requests and RTP together. */
    public long receivedBytes()
    {
        return received.get();
    }

    /** Every byte answered to publishers so far. */
    public long sentBytes()
    {
        return sent.get();
    }

    public void stop() throws IOException
    {
        server.close();
        connections.shutdownNow();
    }

    private void accept()
    {
        for (int n = 0; n < MAX_CONNECTIONS && !server.isClosed(); n++)
        {
            try
            {
                final Socket socket = server.accept();
                connections.execute(() -> serve(socket));
            } catch (IOException e)
            {
                return;
            }
        }
    }

    private void serve(Socket socket)
    {
        Stream stream = null;
        String sessionId = null;
        long end = System.currentTimeMillis() + MAX_CONNECTION_MS;
        try (Socket s = socket)
        {
            s.setSoTimeout(READ_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FilterInputStream(s.getInputStream())
            {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException
                {
                    int n = super.read(buffer, offset, length);
                    received.addAndGet(Math.max(n, 0));
                    return n;
                }
            }));
            OutputStream out = s.getOutputStream();
            while (System.currentTimeMillis() < end)
            {
                int first = in.read();
                if (first < 0)
                {
                    return;
                }
                if (first == '$')
                {
                    in.readUnsignedByte();
                    int length = in.readUnsignedShort();
                    in.readFully(new byte[length]);
                    if (stream != null && stream.recording)
                    {
                        stream.bytes.addAndGet(length);
                        stream.packets.incrementAndGet();
                    }
                    continue;
                }
                String[] line = ((char) first + S3Server.line(in)).split(" ");
                Map<String, String> headers = new HashMap<String, String>();
                for (String header; !(header = S3Server.line(in)).isEmpty(); )
                {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
                }
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                in.readFully(body);
                String method = line[0];
                String path = URI.create(line[1]).getPath().replaceFirst("^/", "");
                String cseq = headers.get("cseq");
                String app = path.split("/")[0];
                if (method.equals("OPTIONS"))
                {
                    reply(out, cseq, "200 OK", "Public: OPTIONS, ANNOUNCE, SETUP, RECORD, TEARDOWN\r\n");
                } else if (!credentials.containsKey(app))
                {
                    reply(out, cseq, "404 Not Found", "");
                } else if (!("Basic " + Base64.getEncoder().encodeToString(credentials.get(app).getBytes(StandardCharsets.UTF_8)))
                        .equals(headers.get("authorization")))
                {
                    reply(out, cseq, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"" + app + "\"\r\n");
                } else if (method.equals("ANNOUNCE"))
                {
                    stream = new Stream(path, new String(body, StandardCharsets.UTF_8), s);
                    streams.put(path, stream);
                    sessionId = Long.toHexString(System.nanoTime());
                    reply(out, cseq, "200 OK", "");
                } else if (stream == null)
                {
                    reply(out, cseq, "455 Method Not Valid in This State", "");
                } else if (method.equals("SETUP"))
                {
                    String transport = headers.getOrDefault("transport", "");
                    reply(out, cseq, transport.contains("interleaved") ? "200 OK" : "461 Unsupported Transport",
                            "Transport: " + transport + "\r\nSession: " + sessionId + "\r\n");
                } else if (method.equals("RECORD"))
                {
                    stream.recording = true;
                    reply(out, cseq, "200 OK", "Session: " + sessionId + "\r\n");
                } else if (method.equals("TEARDOWN"))
                {
                    teardowns.lock();
                    teardowns.unlock();
                    stream.recording = false;
                    stream.tornDown = true;
                    reply(out, cseq, "200 OK", "Session: " + sessionId + "\r\n");
                    return;
                } else
                {
                    reply(out, cseq, "405 Method Not Allowed", "");
                }
            }
        } catch (IOException | RuntimeException e)
        {
            // the publisher went away or sent what RTSP does not allow: the connection ends
        } finally
        {
            if (stream != null)
            {
                stream.recording = false;
            }
        }
    }

    private void reply(OutputStream out, String cseq, String status, String headers) throws IOException
    {
        byte[] answer = ("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nServer: stand-in\r\n" + headers + "\r\n")
                .getBytes(StandardCharsets.UTF_8);
        out.write(answer);
        out.flush();
        sent.addAndGet(answer.length);
    }
}
