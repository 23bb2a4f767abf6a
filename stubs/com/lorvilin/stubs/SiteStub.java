/*
 * STAND-IN for the site's backend at https://app.example, which cannot be had here; not the real
 * site. An HTTPS server on 127.0.0.1:443 that answers the one call PollService makes,
 * GET /api/messages.php?action=unread, from the messages given to it for each session, and sends
 * an expired session to its login page. The test JVM's settings (pom.xml: a hosts file, key and
 * trust store) point app.example at it.
 */
package com.lorvilin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class SiteStub implements AutoCloseable {

    /** Name of the session cookie. */
    public static final String SESSION_COOKIE = "PHPSESSID";

    /** Unread calls received, answered or refused. */
    public final AtomicInteger requests = new AtomicInteger();

    private final Map<String, List<Map<String, Object>>> unread = new ConcurrentHashMap<>();
    private final Set<String> expired = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    public SiteStub() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/messages.php", this::handle);
        server.createContext("/login.php", exchange -> {
            byte[] page = "<html><body>Log in</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    /** Opens a session that has no messages yet. */
    public void openSession(String session) {
        unread.put(session, new CopyOnWriteArrayList<>());
    }

    /** Its unread calls are then redirected (302) to the login page. */
    public void expireSession(String session) {
        expired.add(session);
    }

    /** An unread message for the user of an open session. */
    public void addMessage(String session, long id, long conversationId, String fromNick,
            String body, String productTitle) {
        unread.get(session).add(Map.of("id", id, "conversation_id", conversationId,
                "from_nick", fromNick, "body", body, "product_title", productTitle));
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String session = session(exchange);
        List<Map<String, Object>> messages = unread.get(session);
        int status = 200;
        String body = "";
        if (!"action=unread".equals(exchange.getRequestURI().getQuery())) {
            status = 400;
        } else if (expired.contains(session)) {
            status = 302;
            exchange.getResponseHeaders().set("Location", "/login.php");
        } else if (messages == null) {
            status = 401;
        } else {
            long lastId = 0;
            for (Map<String, Object> m : messages) lastId = Math.max(lastId, (Long) m.get("id"));
            body = new JSONObject(Map.of("last_id", lastId, "messages", messages)).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The session named by the request's cookie; "" when there is none. */
    private static String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String pair : cookie.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) return kv[1];
            }
        }
        return "";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
