/*
 * 替身服务（stand-in）：代替统一身份系统（dlt.pc.sso.url）与统一的本地登录开关（dlt.pc.switcher.url），
 * 仅供在本机运行示例宿主应用时使用，不属于登录通模块。只依赖JDK，监听localhost:9000。
 * 启动：java stubs/IdmStub.java
 * 可选系统属性：-Dclients=id:secret,id:secret（默认dlt-example:dlt-example-key,other-app:other-app-key）
 *              -Dswitch=false（本地登录开关状态，默认true）
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IdmStub {

    record Grant(String clientId, String redirectUri, String email) {}

    static final Map<String, String> clients = new HashMap<>();
    static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        for (String client : System.getProperty("clients", "dlt-example:dlt-example-key,other-app:other-app-key").split(",")) {
            String[] pair = client.split(":", 2);
            clients.put(pair[0], pair[1]);
        }
        String switchState = String.valueOf(Boolean.parseBoolean(System.getProperty("switch", "true")));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9000), 0);
        server.createContext("/profile/oauth2/authorize", IdmStub::authorize);
        server.createContext("/profile/oauth2/accessToken", IdmStub::accessToken);
        server.createContext("/profile/oauth2/profile", IdmStub::profile);
        server.createContext("/switch", exchange -> send(exchange, 200, "text/plain", switchState));
        server.start();
        System.out.println("IdmStub listening on http://localhost:9000, clients " + clients.keySet() + ", switch " + switchState);
    }

    // GET：显示输入email的登录表单；POST：签发一次性code并重定向回redirect_uri
    static void authorize(HttpExchange exchange) throws IOException {
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> params = parse(post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery());
        String clientId = params.get("client_id");
        String redirectUri = params.get("redirect_uri");
        String state = params.get("state");
        if (!clients.containsKey(clientId) || !"code".equals(params.get("response_type")) || redirectUri == null) {
            send(exchange, 400, "text/plain", "invalid authorize request");
            return;
        }
        if (!post) {
            send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><form method=\"post\">"
                    + hidden("client_id", clientId) + hidden("redirect_uri", redirectUri) + hidden("response_type", "code")
                    + (state == null ? "" : hidden("state", state))
                    + "<label>Email <input type=\"email\" name=\"email\" required></label> <button>Sign in</button></form></body></html>");
            return;
        }
        String email = params.get("email");
        if (email == null || email.isEmpty()) {
            send(exchange, 400, "text/plain", "email is required");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(clientId, redirectUri, email));
        exchange.getResponseHeaders().set("Location", redirectUri + "?code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
        send(exchange, 302, "text/plain", "");
    }

    // 用一次性code换取access_token，code无论成功与否只能使用一次
    static void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        Grant grant = params.get("code") == null ? null : codes.remove(params.get("code"));
        if (grant == null || !grant.clientId().equals(params.get("client_id"))
                || !clients.get(grant.clientId()).equals(params.get("client_secret"))
                || !grant.redirectUri().equals(params.get("redirect_uri"))) {
            send(exchange, 400, "text/plain", "invalid_grant");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, grant.email());
        send(exchange, 200, "text/plain", "access_token=" + token + "&expires_in=3600");
    }

    static void profile(HttpExchange exchange) throws IOException {
        String token = parse(exchange.getRequestURI().getRawQuery()).get("access_token");
        String email = token == null ? null : tokens.get(token);
        if (email == null) {
            send(exchange, 401, "text/plain", "invalid_token");
            return;
        }
        String accountId = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        send(exchange, 200, "application/json", "{\"accountId\":\"" + json(accountId) + "\",\"email\":\"" + json(email) + "\"}");
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;") + "\">";
    }

    static String json(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
