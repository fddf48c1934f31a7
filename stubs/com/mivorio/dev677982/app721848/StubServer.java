package com.mivorio.dev677982.app721848;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * STAND-IN for the servers the app talks to, which can't be had here: the podcast feed server and
 * the live-stream server with its SHOUTcast status page. Serves on 127.0.0.1 (port given, default
 * 8707; the shipped playlist arrays name http://127.0.0.1:8707):
 * <ul>
 * <li>/feed.xml - a podcast RSS feed; its episodes are /episode1.wav and /episode2.wav</li>
 * <li>/episode1.wav, /episode2.wav, /stream - one second of silence, a WAV it generates</li>
 * <li>/7.html - a SHOUTcast 7.html page: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</li>
 * </ul>
 * Run it with main([port]), or start(port) / stop() from a start-up or a test.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8707;
    public static final String SONG_TITLE = "Stub Radio - Silence";
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("StubServer on http://127.0.0.1:" + port + "/ (feed.xml, 7.html, stream)");
    }

    /** Starts serving on 127.0.0.1:port (0: any free port) and gives the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final int boundPort = server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/feed.xml")) {
                    send(exchange, "application/rss+xml", feed(boundPort).getBytes("UTF-8"));
                } else if (path.equals("/7.html")) {
                    // The figures are fixed: 3 listeners, stream up, peak 10, max 100, 5 unique,
                    // 128 kbps. A real SHOUTcast server reports live ones.
                    send(exchange, "text/html", ("<html><body>3,1,10,100,5,128," + SONG_TITLE
                            + "</body></html>").getBytes("UTF-8"));
                } else if (path.equals("/episode1.wav") || path.equals("/episode2.wav") || path.equals("/stream")) {
                    // /stream gets the same one-second file and then ends, where a live stream
                    // keeps sending.
                    send(exchange, "audio/wav", silence());
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
        return boundPort;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static String feed(int port) {
        String base = "http://127.0.0.1:" + port;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
                + "<title>Stub Podcast</title><itunes:author>Stub Author</itunes:author>\n"
                + "<description>A feed served by StubServer</description>\n");
        for (int i = 1; i <= 2; i++) {
            xml.append("<item><title>Episode ").append(i).append("</title>")
                    .append("<description>Silent episode ").append(i).append("</description>")
                    .append("<pubDate>Mon, 0").append(i).append(" Jan 2024 10:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"").append(base).append("/episode").append(i)
                    .append(".wav\" length=\"8044\" type=\"audio/wav\"/></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /** One second of 8 kHz 8-bit mono silence as a WAV file. */
    static byte[] silence() {
        int samples = 8000;
        byte[] wav = new byte[44 + samples];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < tags.length; t++) {
            for (int c = 0; c < 4; c++) {
                wav[at[t] + c] = (byte) tags[t].charAt(c);
            }
        }
        int[][] fields = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4},
                {28, 8000, 4}, {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
        for (int[] field : fields) {
            for (int b = 0; b < field[2]; b++) {
                wav[field[0] + b] = (byte) (field[1] >> (8 * b));
            }
        }
        for (int i = 44; i < wav.length; i++) {
            wav[i] = (byte) 128;
        }
        return wav;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
