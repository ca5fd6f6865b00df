/*
 * Stand-in for the Proximity Kit cloud services, for the tests and the example; see README. One
 * small HTTP server on 127.0.0.1 and a free port serves the kit service, the configuration
 * service, the analytics endpoint and the beacon status endpoint from what the host puts in it,
 * checks tokens, and keeps what is posted.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers requests on one plain HTTP server on the loopback address from in-memory maps that the
 * host fills through putKit, putConfiguration and statusUrl, so, unlike the remote cloud services,
 * nothing is kept beyond this object and each URL it hands out carries the port chosen at start.
 * Each request is counted per path before the down check, so a 503 still counts. A body that is
 * not valid JSON, or a status post without "beacon_status_events", gets a 400 carrying the
 * parser's message.
 */
public final class CloudServer {
    private static final String KITS = "/api/kits/";
    private static final String CONFIGURATIONS = "/api/configurations/";
    private static final String ANALYTICS = "/api/analytics";
    private static final String STATUS = "/api/beacon_status";

    private final HttpServer server;
    private final Map<String, String[]> kits = new ConcurrentHashMap<String, String[]>();
    private final Map<String, String[]> configurations = new ConcurrentHashMap<String, String[]>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();
    private final List<JSONObject> analyticsPayloads = new CopyOnWriteArrayList<JSONObject>();
    private final List<JSONObject> statusEvents = new CopyOnWriteArrayList<JSONObject>();
    private volatile String statusToken;
    private volatile boolean down = false;

    private CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (JSONException e) {
                    respond(exchange, 400, error(e.getMessage()));
                }
            }
        });
        server.start();
    }

    /**
     * @return a running server on a free port of this machine
     */
    public static CloudServer start() throws IOException {
        return new CloudServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves the kit, {"kit": kit}, to requests with the token.
     * @return the kit's URL
     */
    public String putKit(String kitId, String token, JSONObject kit) {
        kits.put(kitId, new String[]{token, kit.toString()});
        return baseUrl() + KITS + kitId;
    }

    /**
     * Makes the code stand for the kit URL and token.
     */
    public void putConfiguration(String code, String kitUrl, String token) {
        configurations.put(code, new String[]{kitUrl, token});
    }

    /**
     * @return the URL that a configuration code is appended to
     */
    public String configurationUrl() {
        return baseUrl() + CONFIGURATIONS;
    }

    public String analyticsUrl() {
        return baseUrl() + ANALYTICS;
    }

    /**
     * The status endpoint takes events posted with this token only.
     * @return the status URL
     */
    public String statusUrl(String token) {
        statusToken = token;
        return baseUrl() + STATUS;
    }

    /**
     * While down, every request is answered 503 and nothing is kept.
     */
    public void setDown(boolean down) {
        this.down = down;
    }

    /**
     * @return how many requests reached the path, whatever their answer
     */
    public int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    public List<JSONObject> analyticsPayloads() {
        return analyticsPayloads;
    }

    public List<JSONObject> statusEvents() {
        return statusEvents;
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        requests.putIfAbsent(path, new AtomicInteger());
        requests.get(path).incrementAndGet();
        String body = read(exchange.getRequestBody());
        if (down) {
            respond(exchange, 503, error("service unavailable"));
        } else if (method.equals("GET") && path.startsWith(KITS)) {
            String[] kit = kits.get(path.substring(KITS.length()));
            if (kit == null) {
                respond(exchange, 404, error("no such kit"));
            } else if (!authorized(exchange, kit[0])) {
                respond(exchange, 401, error("invalid token"));
            } else {
                respond(exchange, 200, new JSONObject().put("kit", new JSONObject(kit[1])));
            }
        } else if (method.equals("GET") && path.startsWith(CONFIGURATIONS)) {
            String[] configuration = configurations.get(path.substring(CONFIGURATIONS.length()));
            if (configuration == null) {
                respond(exchange, 404, error("no such configuration"));
            } else {
                respond(exchange, 200, new JSONObject().put("api_url", configuration[0]).put("token", configuration[1]));
            }
        } else if (method.equals("POST") && path.equals(ANALYTICS)) {
            JSONObject payload = new JSONObject(body);
            analyticsPayloads.add(payload);
            respond(exchange, 200, payload);
        } else if (method.equals("POST") && path.equals(STATUS)) {
            if (!authorized(exchange, statusToken)) {
                respond(exchange, 401, error("invalid token"));
                return;
            }
            JSONArray events = new JSONObject(body).getJSONArray("beacon_status_events");
            for (int i = 0; i < events.length(); i++) {
                statusEvents.add(events.getJSONObject(i));
            }
            respond(exchange, 201, new JSONObject().put("beacon_status_events", events));
        } else {
            respond(exchange, 404, error("no such resource"));
        }
    }

    private static boolean authorized(HttpExchange exchange, String token) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return token != null && ("Token token=\"" + token + "\"").equals(header);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            body.write(buffer, 0, read);
        }
        return body.toString("UTF-8");
    }

    private static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
