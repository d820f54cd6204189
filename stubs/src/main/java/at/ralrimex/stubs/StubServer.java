/*
 * Stub server: a small stand-in for the RalriMex+ back-end server, used to run and test the
 * desktop client. It is not the real server: everything is in memory, it is seeded from
 * stub-seed.json, and login only checks the seeded user and password.
 *
 * Start:  mvn -q test-compile exec:java -Dexec.args=8080
 * Tests:  StubServer s = StubServer.start(0); ... s.baseUrl() ... s.stop();
 */
package at.ralrimex.stubs;

import at.ralrimex.core.models.ui.LocationOption;
import at.ralrimex.core.util.JsonMapper;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncRequest;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncRequest;
import at.ralrimex.domain.sync.payload.device.DeviceRegistrationRequest;
import at.ralrimex.domain.sync.payload.device.DeviceRegistrationResponse;
import at.ralrimex.domain.sync.payload.inventory.InventorySyncRequest;
import at.ralrimex.domain.sync.payload.orders.OrderSyncRequest;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncRequest;
import at.ralrimex.domain.sync.payload.users.CustomerSyncRequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/** HTTP side of the stub server: routing, the public endpoints and login. Sync logic is in {@link StubSync}. */
public final class StubServer {

    /** A seeded staff user. */
    record User(long id, String username, String password, String role) {
    }

    private static final ObjectMapper JSON = JsonMapper.mapper();

    private final HttpServer http;
    private final ExecutorService executor;
    private final boolean verbose;
    private final List<LocationOption> locations;
    private final List<User> users;
    private final StubSync sync = new StubSync();
    private final AtomicLong nextDeviceId = new AtomicLong(1);

    private StubServer(HttpServer http, ExecutorService executor, boolean verbose,
                       List<LocationOption> locations, List<User> users) {
        this.http = http;
        this.executor = executor;
        this.verbose = verbose;
        this.locations = locations;
        this.users = users;
    }

    /** Starts a quiet stub on the given port (0 = a free port), seeded from stub-seed.json. */
    public static StubServer start(int port) throws IOException {
        return start(port, false);
    }

    /** Starts a stub on the given port (0 = a free port); verbose logs one line per request. */
    public static StubServer start(int port, boolean verbose) throws IOException {
        JsonNode seed;
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-seed.json")) {
            if (in == null) {
                throw new IOException("stub-seed.json not found on the classpath");
            }
            seed = JSON.readTree(in);
        }
        List<LocationOption> locations = List.of(JSON.treeToValue(seed.path("locations"), LocationOption[].class));
        List<User> users = List.of(JSON.treeToValue(seed.path("users"), User[].class));

        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, executor, verbose, locations, users);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8080;
        StubServer server = start(port, true);
        System.out.println("RalriMex+ stub server (stand-in for the real server) listening on " + server.baseUrl()
                + " - login " + server.users.get(0).username() + "/" + server.users.get(0).password()
                + " - Ctrl+C to stop");
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            status = route(ex, method, path);
        } catch (JsonProcessingException e) {
            status = send(ex, 400, "text/plain", "Unreadable JSON body: " + e.getOriginalMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = send(ex, 500, "text/plain", "Stub server error: " + e);
        } finally {
            ex.close();
        }
        if (verbose) {
            System.out.println(method + " " + path + " -> " + status);
        }
    }

    private int route(HttpExchange ex, String method, String path) throws IOException {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        switch (path) {
            case "/actuator/health":
                return get ? json(ex, 200, Map.of("status", "UP")) : notAllowed(ex);
            case "/api/public/locations":
                return get ? json(ex, 200, locations) : notAllowed(ex);
            case "/api/public/bootstrap/register":
                return post ? register(ex) : notAllowed(ex);
            case "/api/auth/login":
                return post ? login(ex) : notAllowed(ex);
            default:
                break;
        }
        if (!path.startsWith("/api/sync/")) {
            return send(ex, 404, "text/plain", "Not found: " + path);
        }
        if (!post) {
            return notAllowed(ex);
        }
        long location = locationHeader(ex);
        Long device = longHeader(ex, "X-RalriMex-Device");
        byte[] body = ex.getRequestBody().readAllBytes();
        Object response = switch (path.substring("/api/sync/".length())) {
            case "categories" -> sync.categories(JSON.readValue(body, CategorySyncRequest.class));
            case "customers" -> sync.customers(JSON.readValue(body, CustomerSyncRequest.class));
            case "products" -> sync.products(JSON.readValue(body, ProductSyncRequest.class), location);
            case "rentals" -> sync.rentals(JSON.readValue(body, RentalSyncRequest.class), location);
            case "inventory" -> sync.inventory(JSON.readValue(body, InventorySyncRequest.class), location);
            case "orders" -> sync.orders(JSON.readValue(body, OrderSyncRequest.class), location, device);
            default -> null;
        };
        return response == null ? send(ex, 404, "text/plain", "Not found: " + path) : json(ex, 200, response);
    }

    // ------------------------------------------------------------------ public endpoints

    private int register(HttpExchange ex) throws IOException {
        DeviceRegistrationRequest req = JSON.readValue(ex.getRequestBody().readAllBytes(), DeviceRegistrationRequest.class);
        Long locationId = req.locationId() != null ? req.locationId() : longHeader(ex, "X-RalriMex-Location");
        LocationOption location = locations.stream()
                .filter(l -> l.id().equals(locationId)).findFirst().orElse(null);
        if (location == null) {
            return send(ex, 400, "text/plain", "Unknown location id: " + locationId);
        }
        if (req.deviceName() == null || req.deviceName().isBlank()) {
            return send(ex, 400, "text/plain", "deviceName is required");
        }
        return json(ex, 200, new DeviceRegistrationResponse(nextDeviceId.getAndIncrement(), req.deviceName(),
                location.id(), location.name(), location.parentName(), null));
    }

    private int login(HttpExchange ex) throws IOException {
        JsonNode body = JSON.readTree(ex.getRequestBody().readAllBytes());
        String username = body == null ? "" : body.path("username").asText("");
        String password = body == null ? "" : body.path("password").asText("");
        User user = users.stream()
                .filter(u -> u.username().equals(username) && u.password().equals(password))
                .findFirst().orElse(null);
        if (user == null) {
            return send(ex, 401, "text/plain", "Invalid username or password.");
        }
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("accessToken", "stub-" + UUID.randomUUID());
        session.put("userId", user.id());
        session.put("username", user.username());
        session.put("role", user.role());
        return json(ex, 200, session);
    }

    // ------------------------------------------------------------------ helpers

    /** Location of the request: X-RalriMex-Location, else the first seeded location. */
    private long locationHeader(HttpExchange ex) {
        Long id = longHeader(ex, "X-RalriMex-Location");
        return id != null ? id : locations.get(0).id();
    }

    private static Long longHeader(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        try {
            return v == null || v.isBlank() ? null : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int notAllowed(HttpExchange ex) throws IOException {
        return send(ex, 405, "text/plain", "Method not allowed");
    }

    private static int json(HttpExchange ex, int status, Object body) throws IOException {
        return send(ex, status, "application/json", JSON.writeValueAsString(body));
    }

    private static int send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        return status;
    }
}
