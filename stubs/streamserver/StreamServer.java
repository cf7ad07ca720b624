/*
 * Stand-in for the internet radio station (a Shoutcast v1 server) and the web host of remote
 * files that the app's data points at; neither can be reached from these machines. It listens on
 * loopback only, at the port of setting stream.port (default 8764, the port in the app's data
 * http://127.0.0.1:8764/), and serves over HTTP:
 *   /<relative path>  the file of that name under the root folder (remote tracks, and what an
 *                     expandable playlist entry fetches);
 *   /stream           the live stream: silent MPEG-1 Layer III frames at 128 kbit/s, sent in real
 *                     time until the client leaves (audio/mpeg, with icy- headers);
 *   /7.html           the stream's Shoutcast v1 status page: in the HTML body, one line
 *                     "current,status,peak,max,unique,bitrate,song title", where current is the
 *                     open stream connections, peak the most there have been at once, unique the
 *                     distinct clients (address and User-Agent) among them, max the limit this
 *                     server keeps, and the song title the one set with setSongTitle.
 * Tests and the start runner start it in-process; on its own:
 *   java stubs/streamserver/StreamServer.java [root folder, default stubs/streamserver/files] [song title]
 */
package streamserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StreamServer {

    public static final String STREAM_PATH = "/stream";
    public static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 128;
    private static final int SAMPLE_RATE = 44100;
    /** One MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, stereo; zero side info decodes as silence. */
    private static final byte[] FRAME = new byte[144 * BITRATE_KBPS * 1000 / SAMPLE_RATE];
    private static final long FRAME_NANOS = 1152L * 1000000000L / SAMPLE_RATE;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    private final int port;
    private final File root;
    private ServerSocket serverSocket;
    private Thread acceptor;
    private final Set<Socket> sockets = new HashSet<Socket>();
    private final Map<String, Integer> listeners = new HashMap<String, Integer>();
    private int currentListeners;
    private int peakListeners;
    private volatile String songTitle = "";

    public static int configuredPort() {
        return Integer.getInteger("stream.port", 8764);
    }

    public StreamServer(int port, File root) {
        this.port = port;
        this.root = root;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerSocket server = serverSocket;
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "StreamServer connection");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // Closed by stop().
                    }
                }
            }
        }, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Closes the listening socket and every open connection, which ends the streams. It returns
     * once the port is free again: a socket closed while accept() waits on it is released only
     * when that call returns.
     */
    public void stop() {
        try {
            serverSocket.close();
            acceptor.join();
        } catch (IOException e) {
            // Already closed.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void setSongTitle(String title) {
        songTitle = title == null ? "" : title;
    }

    private void serve(Socket socket) {
        synchronized (sockets) {
            sockets.add(socket);
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String userAgent = "";
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                if (line.regionMatches(true, 0, "User-Agent:", 0, 11)) {
                    userAgent = line.substring(11).trim();
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            OutputStream out = socket.getOutputStream();
            if (parts.length < 2 || !("GET".equals(parts[0]) || "HEAD".equals(parts[0]))) {
                respond(out, "405 Method Not Allowed", "text/plain", new byte[0], true);
                return;
            }
            boolean head = "HEAD".equals(parts[0]);
            String path = new URI(parts[1]).getPath();
            if (STREAM_PATH.equals(path)) {
                stream(out, socket.getInetAddress().getHostAddress() + " " + userAgent, head);
            } else if ("/7.html".equals(path)) {
                respond(out, "200 OK", "text/html; charset=UTF-8", statusPage().getBytes(StandardCharsets.UTF_8), !head);
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (path.endsWith("/") || !file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    respond(out, "404 Not Found", "text/plain", new byte[0], true);
                } else {
                    String type = file.getName().endsWith(".mp3") ? "audio/mpeg" : URLConnection.guessContentTypeFromName(file.getName());
                    respond(out, "200 OK", type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()), !head);
                }
            }
        } catch (Exception e) {
            // The client left, or the request could not be read.
        } finally {
            synchronized (sockets) {
                sockets.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, boolean withBody) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }

    /** Shoutcast v1's 7.html: the seven figures on one line inside the body. */
    synchronized String statusPage() {
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + currentListeners + ",1,"
                + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE_KBPS + "," + songTitle
                + "</body></html>";
    }

    private void stream(OutputStream out, String client, boolean head) throws IOException, InterruptedException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                respond(out, "503 Service Unavailable", "text/plain", new byte[0], true);
                return;
            }
        }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stand-in stream\r\nicy-br: "
                + BITRATE_KBPS + "\r\nicy-pub: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (head) {
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            Integer count = listeners.get(client);
            listeners.put(client, count == null ? 1 : count + 1);
        }
        try {
            // Sent in real time; a write fails once the client has closed the connection.
            long next = System.nanoTime();
            while (true) {
                out.write(FRAME);
                out.flush();
                next += FRAME_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                }
            }
        } finally {
            synchronized (this) {
                currentListeners--;
                Integer count = listeners.remove(client);
                if (count > 1) {
                    listeners.put(client, count - 1);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StreamServer server = new StreamServer(configuredPort(), new File(args.length > 0 ? args[0] : "stubs/streamserver/files"));
        if (args.length > 1) {
            server.setSongTitle(args[1]);
        }
        server.start();
        System.out.println("Serving " + server.root + " at http://127.0.0.1:" + server.getPort() + "/ (live stream "
                + STREAM_PATH + ", status /7.html)");
        Thread.currentThread().join();
    }
}
