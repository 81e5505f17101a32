// Stand-in for the Zalrotia streaming library: only the members this project calls. The client
// publishes for real: RTSP ANNOUNCE, SETUP (RTP/AVP/TCP interleaved), RECORD and TEARDOWN over TCP
// with Basic credentials, then RTP packets carrying the session's frames, paced to the configured
// bitrate. The frames are sent as they come (sampled down to the bitrate), not H.264-encoded.
package com.zalrotia.streaming.rtsp;

import android.os.Handler;
import android.util.Base64;
import android.os.Looper;

import com.zalrotia.streaming.ZalrotiaSession;
import com.zalrotia.streaming.statistic.StatisticSingleton;
import com.zalrotia.streaming.video.VideoConfiguration;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Publishes a session to an RTSP server at rtsp://host:port + stream path. Starts and stops run
 * in order on one worker thread, so a start issued right after a stop follows it; the callbacks
 * reach the app on the main looper.
 */
public class ClientRTSP {

    /**
     * message: 1 connection failed, 3 wrong credentials, 4 connection lost, 5 benign.
     */
    public interface Callback {
        void onRtspUpdate(int message, Exception e);
    }

    public interface IOnStartStream {
        void start();
    }

    public interface IOnStopStream {
        void stop();
    }

    private static final int TIMEOUT_MS = 5000;
    private static final int RTP_PAYLOAD = 1400;
    private static final long MAX_STREAM_MS = 2 * 60 * 60 * 1000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "rtsp-client");
                thread.setDaemon(true);
                return thread;
            });
    private volatile ZalrotiaSession session;
    private volatile String user;
    private volatile String password;
    private volatile String host;
    private volatile int port;
    private volatile String streamPath;
    private volatile Callback callback;
    private volatile boolean streaming;
    private volatile boolean sending;
    private Socket socket;
    private OutputStream out;
    private InputStream in;
    private String url;
    private String sessionId;
    private int cseq;
    private Thread sender;

    public ClientRTSP() {
        worker.allowCoreThreadTimeOut(true);
    }

    public void setSession(ZalrotiaSession session) {
        this.session = session;
    }

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setStreamPath(String streamPath) {
        this.streamPath = streamPath;
    }

    /**
     * Publishes on the worker thread. When RECORD is answered 200: the session starts, the
     * listener (may be null) is called on the main looper, and StatisticSingleton hears the start.
     * A failure reaches the callback as 1 (connection failed) or 3 (credentials refused).
     */
    public void startStream(final IOnStartStream listener) {
        final String target = "rtsp://" + host + ":" + port + streamPath;
        final String address = host;
        final int serverPort = port;
        worker.execute(() -> publish(address, serverPort, target, listener));
    }

    /**
     * Tears the stream down on the worker thread (after any start before it) and ends the
     * session; the listener (may be null) is then called on the main looper.
     */
    public void stopStream(final IOnStopStream listener) {
        worker.execute(() -> {
            if (streaming) {
                stopSending();
                try {
                    request("TEARDOWN", url, "", null);
                } catch (IOException ignored) {
                    // the server is gone; the stream is over either way
                }
                end();
            }
            if (listener != null) {
                main.post(listener::stop);
            }
        });
    }

    /**
     * True from the server's answer to RECORD until the stream is torn down or lost.
     */
    public boolean isStreaming() {
        return streaming;
    }

    private void publish(String address, int serverPort, String target, IOnStartStream listener) {
        if (streaming) {
            return;
        }
        url = target;
        sessionId = null;
        int status;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address, serverPort), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            out = new BufferedOutputStream(socket.getOutputStream());
            in = socket.getInputStream();
            status = request("ANNOUNCE", url, "Content-Type: application/sdp\r\n", sdp(address));
            if (status == 200) {
                status = request("SETUP", url + "/trackID=1",
                        "Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=record\r\n", null);
            }
            if (status == 200) {
                status = request("RECORD", url, "Range: npt=0.000-\r\n", null);
            }
        } catch (IOException | RuntimeException e) {
            close();
            update(1, e);
            return;
        }
        if (status != 200) {
            close();
            update(status == 401 ? 3 : 1, new IOException("RTSP " + status + " from " + url));
            return;
        }
        try {
            session.syncStart();
        } catch (IOException e) {
            close();
            update(1, e);
            return;
        }
        streaming = true;
        if (listener != null) {
            main.post(listener::start);
        }
        sending = true;
        sender = new Thread(this::send, "rtp-sender");
        sender.setDaemon(true);
        sender.start();
        StatisticSingleton.getInstance().streamStarted();
    }

    /**
     * Sends the session's frames as RTP (H.264 payload type 96, 90 kHz clock) at the configured
     * fps, each frame sampled down to bitrate / 8 / fps bytes, and reports the bits per second
     * really written about once a second.
     */
    private void send() {
        VideoConfiguration quality = session.getVideoTrack().getVideoQuality();
        int fps = Math.max(1, quality == null ? 30 : quality.getStreamConfiguration().fps);
        int budget = Math.max(1, (quality == null ? 1000000 : quality.getStreamConfiguration().bitrate) / 8 / fps);
        long start = System.currentTimeMillis();
        long second = start;
        long bytes = 0;
        int sequence = 0;
        try {
            for (int n = 0; sending && System.currentTimeMillis() - start < MAX_STREAM_MS; n++) {
                byte[] frame = session.nextFrame(n);
                if (frame != null) {
                    long timestamp = (System.currentTimeMillis() - start) * 90;
                    byte[] payload = new byte[Math.min(budget, frame.length)];
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = frame[(int) ((long) i * frame.length / payload.length)];
                    }
                    synchronized (this) {
                        for (int offset = 0; offset < payload.length; offset += RTP_PAYLOAD) {
                            int length = Math.min(RTP_PAYLOAD, payload.length - offset);
                            boolean last = offset + length >= payload.length;
                            out.write(new byte[]{'$', 0, (byte) ((12 + length) >> 8), (byte) (12 + length),
                                    (byte) 0x80, (byte) ((last ? 0x80 : 0) | 96), (byte) (sequence >> 8), (byte) sequence,
                                    (byte) (timestamp >> 24), (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp,
                                    0x5a, 0x52, 0x54, 0x50});
                            out.write(payload, offset, length);
                            sequence++;
                            bytes += 16 + length;
                        }
                        out.flush();
                    }
                }
                long now = System.currentTimeMillis();
                if (now - second >= 1000) {
                    session.bitrate(bytes * 8 * 1000 / (now - second));
                    bytes = 0;
                    second = now;
                }
                Thread.sleep(Math.max(0, start + (n + 1) * 1000L / fps - System.currentTimeMillis()));
            }
        } catch (IOException e) {
            if (sending) {
                worker.execute(() -> {
                    if (streaming) {
                        sending = false;
                        end();
                        update(4, e);
                    }
                });
            }
        } catch (InterruptedException ignored) {
            // stopped
        }
    }

    private void stopSending() {
        sending = false;
        if (sender != null) {
            sender.interrupt();
            try {
                sender.join(TIMEOUT_MS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void end() {
        close();
        streaming = false;
        session.syncStop();
        StatisticSingleton.getInstance().streamStopped();
    }

    /**
     * Sends one RTSP request with the credentials and returns the status of its answer.
     */
    private synchronized int request(String method, String target, String headers, String body) throws IOException {
        StringBuilder text = new StringBuilder(method).append(' ').append(target).append(" RTSP/1.0\r\nCSeq: ")
                .append(++cseq).append("\r\nAuthorization: Basic ")
                .append(Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .append("\r\nUser-Agent: stand-in\r\n").append(headers);
        if (sessionId != null) {
            text.append("Session: ").append(sessionId).append("\r\n");
        }
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (content.length > 0) {
            text.append("Content-Length: ").append(content.length).append("\r\n");
        }
        out.write(text.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();

        String[] status = readLine().split(" ");
        int length = 0;
        for (String line; !(line = readLine()).isEmpty(); ) {
            int colon = line.indexOf(':');
            String name = line.substring(0, Math.max(colon, 0)).trim();
            if (name.equalsIgnoreCase("Session")) {
                sessionId = line.substring(colon + 1).split(";")[0].trim();
            } else if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        for (int i = 0; i < length && in.read() >= 0; i++) {
            // the answer's body is not needed
        }
        return Integer.parseInt(status[1]);
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int i = 0, c; i < 8192 && (c = in.read()) != '\n'; i++) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private String sdp(String address) {
        return "v=0\r\no=- 0 0 IN IP4 " + address + "\r\ns=Unnamed\r\nc=IN IP4 " + address + "\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n";
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            socket = null;
        }
    }

    private void update(final int message, final Exception e) {
        final Callback c = callback;
        if (c != null) {
            main.post(() -> c.onRtspUpdate(message, e));
        }
    }
}
