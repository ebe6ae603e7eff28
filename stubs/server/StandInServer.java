/*
 * Stand-in, not part of the SDK, for the two outside servers that it talks to and that cannot be reached
 * here: the BI server (a POST to /md.bi.php of Base64 form fields) and OnlineConfig's config host (a GET of
 * a config file). Plain JDK HTTP server on 127.0.0.1.
 * Start: java stubs/server/StandInServer.java PORT CONFIG_FOLDER
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StandInServer {

    /** Each event received, its fields decoded, for tests that start the server in-process. */
    public final BlockingQueue<Map<String, String>> events = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public StandInServer(int port, Path configFolder) throws IOException {
        Path folder = configFolder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                Path file = folder.resolve(path.substring(1)).normalize();
                if (exchange.getRequestMethod().equals("POST") && path.equals("/md.bi.php")) {
                    record(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    answer(exchange, 200, new byte[0]);
                } else if (exchange.getRequestMethod().equals("GET") && file.startsWith(folder) && Files.isRegularFile(file)) {
                    answer(exchange, 200, Files.readAllBytes(file));
                } else {
                    answer(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void record(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String value = URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8);
            fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8));
        }
        StringBuilder line = new StringBuilder("event_name=" + fields.get("event_name"));
        fields.forEach((name, value) -> {
            if (!name.equals("event_name"))
                line.append(' ').append(name).append('=').append(value);
        });
        System.out.println(line);
        events.add(fields);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("stand-in server on http://127.0.0.1:" + server.port() + "/");
    }
}
