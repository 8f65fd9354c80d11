// Part of a stand-in for the Docker Engine, which can't run here: what the stand-in runs for the
// localstack/localstack image, since LocalStack itself can't be had either. It listens on the
// container's address, answers the health endpoint with the services named in SERVICES, answers
// anything else with 501, and logs "Ready." once listening, as LocalStack does.
// Usage: java stubs.docker.LocalStackStandIn <host> <port>
package stubs.docker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalStackStandIn {

    private LocalStackStandIn() {
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 4566;
        Map<String, Object> services = new LinkedHashMap<>();
        for (String service : System.getenv().getOrDefault("SERVICES", "").split(",")) {
            if (!service.isBlank()) {
                services.put(service.trim(), "running");
            }
        }
        Map<String, Object> health = new LinkedHashMap<>();
        health.put("services", services);
        health.put("version", "stand-in");
        String healthJson = Json.write(health);

        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.equals("/health") || path.equals("/_localstack/health")) {
                send(exchange, 200, healthJson);
            } else {
                send(exchange, 501, "{\"message\":\"not available in the LocalStack stand-in: "
                        + exchange.getRequestMethod() + " " + path + "\"}");
            }
        });
        server.start();
        System.out.println("LocalStack stand-in listening on " + host + ":" + port + ", services: " + services.keySet());
        System.out.println("Ready.");
        System.out.flush();
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
