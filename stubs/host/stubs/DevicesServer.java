/*
 * Stand-in for the web app's server, the /devices part that the app calls over HTTP: POST
 * registers device[token], device[name] and device[platform] for the Bearer token, DELETE
 * /devices/<token> removes the device. It keeps the devices in memory and logs each call.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DevicesServer {
    /** Each registered token, with its form and the caller's Authorization and User-Agent. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Listens on the port of the base_url setting, on this machine. */
    public DevicesServer() throws IOException {
        int port = URI.create(System.getProperty("base_url")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/devices", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 404;
        if (method.equals("POST") && path.equals("/devices")) {
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                status = 401;
            } else {
                Map<String, String> device = parseForm(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                device.put("Authorization", authorization);
                device.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
                devices.put(device.get("device[token]"), device);
                status = 201;
            }
        } else if (method.equals("DELETE") && path.startsWith("/devices/")) {
            status = devices.remove(path.substring("/devices/".length())) != null ? 204 : 404;
        }
        System.out.println("DevicesServer: " + method + " " + path + " -> " + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }
}
