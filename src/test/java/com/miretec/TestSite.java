/*
 * Serves fixed responses from the JDK's embedded HttpServer on a free local port so crawler tests
 * fetch real HTTP, and records each request for later assertions. Every request goes through
 * handle: it logs the If-Modified-Since header and cookie per path, may delay, answers 304 or
 * picks a body by path, and send writes headers and body. Tests build addresses with url, read
 * counts with count and cookies from the map, and close the site to stop the server.
 */
package com.miretec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A small site on 127.0.0.1 for the crawler: pages that link to each other and to another host
 * (localhost), a stylesheet with url(), images, Shift_JIS pages, a page that is slow after its
 * first request, a title of character references and a body with no Content-Type; index.html
 * sets a cookie. It answers 304 to every If-Modified-Since but for links.html, and records what
 * was asked.
 */
public class TestSite implements AutoCloseable {
    /**
     * JAPANESE takes one %s in the head, filled with a meta tag or nothing, and is encoded in this
     * charset.
     */
    static final Charset SJIS = Charset.forName("Shift_JIS");
    static final String JAPANESE = "<html><head>%s<title>日本語のページ</title></head><body>こんにちは</body></html>";

    private final HttpServer server;
    /** path → the If-Modified-Since header of each request (null when absent) */
    final Map<String, List<String>> requests = new ConcurrentHashMap<>();
    /** path → the Cookie header of its last request */
    public final Map<String, String> cookies = new ConcurrentHashMap<>();

    public TestSite() throws IOException {
        // Port 0 asks the system for a free port, so url reads the actual port back; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool lets the slow page sleep on one thread while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int count(String path) {
        // Requests seen for a path, 0 if it was never asked for.
        return requests.getOrDefault(path, List.of()).size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        // Handlers run on several pool threads, hence a concurrent map and a copy-on-write list;
        // computeIfAbsent keeps one list per path.
        List<String> seen = requests.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
        // String.valueOf turns a missing header into the text null, so a "null" entry marks an
        // unconditional request.
        seen.add(String.valueOf(since));
        cookies.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        // The first request is served at once and each later one waits 15 seconds; an interrupt
        // abandons the exchange with no response.
        if (path.equals("/slow.html") && seen.size() > 1) {
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Checked after the delay, so even a conditional request for slow.html waits before its
        // 304; length -1 sends no body.
        if (since != null && !path.equals("/links.html")) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        switch (path) {
            case "/index.html":
                // With Path=/, a client that keeps the cookie sends it on later requests for any
                // path, which cookies records.
                exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
                // The away link reaches this same server under the localhost name, and the page2
                // link carries a fragment.
                send(exchange, "text/html", ("<html><head><title>Top Page</title>"
                        + "<link rel=\"stylesheet\" href=\"style.css\"></head><body>"
                        + "<a href=\"page2.html#part\">second</a> <a href=\"" + url("/away.html").replace("127.0.0.1", "localhost") + "\">away</a>"
                        + "<img src=\"img.png\"></body></html>").getBytes(StandardCharsets.UTF_8));
                break;
            case "/links.html":
                // Mixes link kinds: a script URL, a mail link, a frame on another host, srcset
                // candidates, a fragment holding a dollar sign and an external script.
                send(exchange, "text/html", ("<html><head><title>Links</title></head><body>"
                        + "<a href=\"javascript:void(0)\">js</a><a href=\"mailto:a@example.com\">mail</a>"
                        + "<iframe src=\"http://ads.example.com/ads/banner.html\"></iframe>"
                        + "<img src=\"img.png\" srcset=\"img.png 1x, bg.png 2x\">"
                        + "<a href=\"page2.html#a$b\">more</a>"
                        + "<script src=\"app.js\"></script></body></html>").getBytes(StandardCharsets.UTF_8));
                break;
            case "/app.js":
                send(exchange, "application/javascript", "var a = 1;".getBytes(StandardCharsets.UTF_8));
                break;
            case "/page2.html":
                send(exchange, "text/html", "<html><head><title>Second</title></head><body><a href=\"index.html\">top</a></body></html>".getBytes(StandardCharsets.UTF_8));
                break;
            case "/entities.html":
                // The title is written only as numeric character references, in hex and decimal.
                send(exchange, "text/html", "<html><head><title>&#x41;&#66;&#36;</title></head></html>".getBytes(StandardCharsets.UTF_8));
                break;
            case "/untyped":
                // A null type leaves Content-Type unset.
                send(exchange, null, "plain".getBytes(StandardCharsets.UTF_8));
                break;
            case "/slow.html":
                send(exchange, "text/html", "<html><head><title>Slow</title></head><body>slow</body></html>".getBytes(StandardCharsets.UTF_8));
                break;
            case "/style.css":
                send(exchange, "text/css", "body { background: url(bg.png); }".getBytes(StandardCharsets.UTF_8));
                break;
            case "/img.png":
            case "/bg.png":
                send(exchange, "image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
                break;
            case "/sjis-header.html":
                // The three Shift_JIS pages share their markup but declare the charset in the
                // header, in a meta tag, or nowhere.
                send(exchange, "text/html; charset=Shift_JIS", String.format(JAPANESE, "").getBytes(SJIS));
                break;
            case "/sjis-meta.html":
                send(exchange, "text/html", String.format(JAPANESE, "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">").getBytes(SJIS));
                break;
            case "/sjis-plain.html":
                send(exchange, "text/html", String.format(JAPANESE, "").getBytes(SJIS));
                break;
            default:
                // Unknown paths get 404 with an empty body.
                send(exchange, "text/html", new byte[0], 404);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, type, body, 200);
    }

    private static void send(HttpExchange exchange, String type, byte[] body, int status) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        // HttpServer treats length -1 as no body and 0 as chunked, so an empty body is sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the response body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // Delay 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
