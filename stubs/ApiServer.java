/*
 * Stand-in for the Galvera API server, which can't be had here: in memory, on 127.0.0.1. Its base URL
 * serves every key; the token and authorize URLs are base/oauth/token and base/oauth/authorize.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    static final class User {
        int id;
        String token;
        boolean verified;
        final List<String> connections = new ArrayList<>();
    }

    private final Map<String, User> users = new HashMap<>(); // by device identifier
    private final Map<String, User> accessTokens = new HashMap<>();
    private final Map<String, Object[]> codes = new HashMap<>(); // code -> user, client_id, redirect_uri

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        ApiServer api = new ApiServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            synchronized (api) {
                api.handle(exchange, exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        User user = users.get(query.get("identifier"));
        User bearer = accessTokens.get(query.get("access_token"));
        String redirectUri = query.get("redirect_uri");
        String body = "{}", location = null;
        int status = 200;
        switch (exchange.getRequestMethod() + " " + path) {
            case "GET /verified":
                body = "{\"found\":" + (user != null) + ",\"verified\":" + (user != null && user.verified)
                        + (user != null && !user.verified ? ",\"token\":\"" + user.token + "\"}" : "}");
                break;
            case "POST /users":
                user = new User();
                user.id = users.size() + 1;
                user.token = fresh();
                users.put(body(exchange).get("identifier"), user);
                body = json(user);
                break;
            case "POST /oauth/token":
                Map<String, String> grant = body(exchange);
                Object[] code = codes.remove(grant.get("code"));
                if ("password".equals(grant.get("grant_type"))) {
                    user = users.get(grant.get("username"));
                    user = user != null && user.token.equals(grant.get("password")) ? user : null;
                } else if ("authorization_code".equals(grant.get("grant_type")) && code != null
                        && code[1].equals(grant.get("client_id")) && code[2].equals(grant.get("redirect_uri"))) {
                    user = (User) code[0];
                }
                if (user == null) {
                    status = 401;
                    break;
                }
                String accessToken = fresh();
                accessTokens.put(accessToken, user);
                body = "{\"access_token\":\"" + accessToken + "\",\"scope\":\"basic\"}";
                break;
            case "GET /oauth/authorize":
                // Without username it asks the person for it; an unknown one is redirected with an error.
                String username = query.get("username");
                if (username == null) {
                    body = "<form><input type=hidden name=client_id value='" + query.get("client_id")
                            + "'><input type=hidden name=redirect_uri value='" + redirectUri + "'><input name=username></form>";
                    break;
                }
                String outcome = "error=access_denied";
                for (User known : users.values()) {
                    if (username.equals("user" + known.id)) {
                        outcome = "code=" + fresh();
                        codes.put(outcome.substring(5), new Object[] {known, query.get("client_id"), redirectUri});
                    }
                }
                location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + outcome;
                break;
            case "GET /me":
                status = bearer == null ? 401 : 200;
                body = bearer == null ? body : json(bearer);
                break;
            case "GET /me/connections":
                StringJoiner entries = new StringJoiner(",", "[", "]");
                for (String service : bearer == null ? List.<String>of() : bearer.connections) {
                    entries.add("{\"service\":\"" + service + "\"}");
                }
                status = bearer == null ? 401 : 200;
                body = entries.toString();
                break;
            case "GET /connect/verify":
            case "GET /connect/verify/reset":
                // verify is the link a person follows; reset makes the user unverified with a new token.
                if (user == null) {
                    status = 404;
                    break;
                }
                user.verified = path.equals("/connect/verify");
                user.token = user.verified ? user.token : fresh();
                body = "{\"verified\":" + user.verified + "}";
                break;
            default:
                status = !path.startsWith("/connect/") ? 404 : bearer == null ? 401 : 302;
                if (status == 302) {
                    bearer.connections.remove(path.substring("/connect/".length()));
                    bearer.connections.add(path.substring("/connect/".length()));
                    location = redirectUri;
                }
        }
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
            status = 302;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String json(User user) {
        return "{\"id\":" + user.id + ",\"username\":\"user" + user.id + "\"}";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    // The library sends flat JSON objects of strings; this reads those.
    private static Map<String, String> body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
        }
        return fields;
    }

    private static String fresh() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
