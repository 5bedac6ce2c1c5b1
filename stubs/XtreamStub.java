/*
 * Stand-in for the IPTV provider's server, an Xtream-Codes-style panel that can't be had here.
 *
 *   java stubs/XtreamStub.java PORT DIR USER PASS
 *
 * Listens on 127.0.0.1 only. Serves the files under DIR (.mp4, .m3u8 and their .ts segments), 404
 * for anything missing, and answers GET /player_api.php?username=&password=&action=&stream_id=
 * [&limit=] on each request from DIR/epg.tsv: one programme a line, stream id, start and stop in
 * epoch seconds, and title, separated by tabs. get_short_epg lists the stream's programmes that
 * have not ended yet, earliest first, at most limit; get_simple_data_table lists all of them. Titles
 * go out Base64-encoded under epg_listings, as that API sends them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Starts an HTTP server on the loopback address that sends each request, by path, either to the
 * EPG handler at /player_api.php or to a file under DIR, and closes every exchange afterwards.
 * Unlike a real panel, it accepts only the one username and password pair it was started with. It
 * answers only the two EPG actions and gives 400 for any other action.
 */
public final class XtreamStub {
    private XtreamStub() { }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
        System.out.println("Provider stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, Path dir, String user, String pass) throws IOException {
        Path root = dir.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/player_api.php")) {
                    api(exchange, root, user, pass);
                } else {
                    file(exchange, root, root.resolve(path.substring(1)).normalize());
                }
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void file(HttpExchange exchange, Path root, Path file) throws IOException {
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void api(HttpExchange exchange, Path root, String user, String pass) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!user.equals(query.get("username")) || !pass.equals(query.get("password"))) {
            send(exchange, 401, "application/json", "{\"user_info\":{\"auth\":0}}");
            return;
        }
        String action = query.getOrDefault("action", "");
        boolean shortEpg = action.equals("get_short_epg");
        if (!shortEpg && !action.equals("get_simple_data_table")) {
            send(exchange, 400, "application/json", "{\"error\":\"unknown action\"}");
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        List<String[]> programmes = new ArrayList<>();
        Path epg = root.resolve("epg.tsv");
        for (String line : Files.exists(epg) ? Files.readAllLines(epg) : List.<String>of()) {
            String[] f = line.split("\t", 4);
            if (f.length == 4 && f[0].equals(query.get("stream_id")) && (!shortEpg || Long.parseLong(f[2]) > now)) {
                programmes.add(f);
            }
        }
        programmes.sort(Comparator.comparingLong(f -> Long.parseLong(f[1])));
        int limit = shortEpg && query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : programmes.size();
        StringBuilder json = new StringBuilder("{\"epg_listings\":[");
        for (int i = 0; i < Math.min(limit, programmes.size()); i++) {
            String[] f = programmes.get(i);
            json.append(i == 0 ? "" : ",")
                    .append("{\"title\":\"")
                    .append(Base64.getEncoder().encodeToString(f[3].getBytes(StandardCharsets.UTF_8)))
                    .append("\",\"start_timestamp\":\"").append(f[1])
                    .append("\",\"stop_timestamp\":\"").append(f[2]).append("\"}");
        }
        send(exchange, 200, "application/json", json.append("]}").toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
