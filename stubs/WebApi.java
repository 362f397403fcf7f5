/*
 * Stand-in for the test centre's web API, which cannot be had here: an OAuth client-credentials
 * token endpoint and the /create and /update calls that ITSUI.requestIntegrity makes.
 * Run: java stubs/WebApi.java [PORT CLIENT SECRET] (defaults: 8085 and config.xml's client).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WebApi {
    private final String credentials;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    /** Registrations by "PROGRAM NONCE": the form fields of create, then those of update. */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    public WebApi(String client, String secret) {
        credentials = client + ":" + secret;
    }

    public static void main(String[] args) throws IOException {
        WebApi api = new WebApi(args.length > 1 ? args[1] : "its-app", args.length > 2 ? args[2] : "its-secret");
        System.out.println("web API on port " + api.start(args.length > 0 ? Integer.parseInt(args[0]) : 8085));
    }

    /** Serves on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", this::token);
        server.createContext("/create", exchange -> register(exchange, false));
        server.createContext("/update", exchange -> register(exchange, true));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            System.out.println("token: refused, wrong client credentials");
            reply(exchange, 401, "{\"error\":\"invalid_client\"}");
        } else if (!"client_credentials".equals(form.get("grant_type"))) {
            System.out.println("token: refused, grant_type " + form.get("grant_type"));
            reply(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            tokens.add(token);
            System.out.println("token: issued, scope " + form.get("scope"));
            reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
        }
    }

    private void register(HttpExchange exchange, boolean update) throws IOException {
        Map<String, String> form = form(exchange);
        String query = exchange.getRequestURI().getRawQuery();
        String program = decode(query == null ? "" : query).getOrDefault("program-id", "");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String line = exchange.getRequestURI().getPath() + " program-id=" + program + " nonce=" + form.get("nonce");
        if (update) {
            line += " status=" + form.get("status") + " error-code=" + form.get("error-code");
        }
        String key = program + " " + form.get("nonce");
        int code = 200;
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            code = 401;
        } else if (!update) {
            form.put("program-id", program);
            registrations.put(key, form);
        } else if (registrations.containsKey(key)) {
            registrations.get(key).putAll(form);
        } else {
            code = 404;
        }
        System.out.println(line + ": " + code);
        reply(exchange, code, code == 401 ? "{\"error\":\"invalid_token\"}" : "{}");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                String[] field = pair.split("=", 2);
                fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
