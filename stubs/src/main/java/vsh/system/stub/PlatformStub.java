/*
 * Stand-in for the remote platform server that the connector (009_connector) talks to over HTTP:
 * it signs users on, and serves the inventory, the user directory and the permissions, all from a
 * local JSON data file. For local runs and tests only; it is not the platform server and
 * implements only the requests the connector sends, as the connector's code reads them.
 */
package vsh.system.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server. Run it with {@link #main(String[])}, or in-process from tests with
 * {@link #start(int, Path)} and {@link #stop()}.
 *
 * <p>Every request is the connector endpoint plus {@code connector/} plus a path; the endpoint to
 * configure is {@link #getEndpoint()}, e.g. {@code http://127.0.0.1:8087/}.
 */
public final class PlatformStub implements AutoCloseable {

    public static final int DEFAULT_PORT = 8087;

    static final String DEFAULT_DATA_FILE = "platform-data.json";

    private static final String HEADER_HOST_TIME = "X-Host-Time";
    private static final String HEADER_INVENTORY_VERSION = "X-Inventory-Version";
    private static final String HEADER_IF_INVENTORY_VERSION = "X-If-Inventory-Version";

    /** Optional one-segment context path, then "connector", then the request path. */
    private static final Pattern CONNECTOR_PATH = Pattern.compile("^(/[^/]+)?/connector(?:/(.*))?$");

    private final DataFile _dataFile;
    private final HttpServer _server;
    private final ExecutorService _executor;
    private final boolean _logRequests;
    private final SecureRandom _random = new SecureRandom();
    private final Map<String, Session> _sessions = new ConcurrentHashMap<>();
    /** "principal\0otp" pairs already used. */
    private final Set<String> _usedOtps = ConcurrentHashMap.newKeySet();
    /** Client nonces already seen in trust sign-ons (no replay). */
    private final Set<String> _usedNonces = ConcurrentHashMap.newKeySet();

    /** A user session; its token is the last segment of the Location sent on sign-on. */
    private static final class Session {
        final String token;
        final String principal;
        /** Last-Modified of the session resource: when it was created (whole seconds). */
        final long created;
        long expires;
        boolean gone;

        Session(String token, String principal, long created, long expires) {
            this.token = token;
            this.principal = principal;
            this.created = created;
            this.expires = expires;
        }
    }

    private PlatformStub(DataFile dataFile, int port, boolean logRequests) throws IOException {
        _dataFile = dataFile;
        _logRequests = logRequests;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        final AtomicInteger n = new AtomicInteger();
        _executor = Executors.newFixedThreadPool(8, r -> {
            final Thread t = new Thread(r, "platform-stub-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        _server.setExecutor(_executor);
        _server.createContext("/", this::handle);
        _server.start();
    }

    // ------------------------------------------------------------------ public API

    /**
     * Starts a stand-in on the loopback address.
     *
     * @param port     the port, or 0 for any free one (see {@link #getPort()})
     * @param dataFile the data file; it is read again whenever it changes on disk
     */
    public static PlatformStub start(int port, Path dataFile) throws IOException {
        return new PlatformStub(DataFile.open(dataFile), port, false);
    }

    /** The port it listens on. */
    public int getPort() {
        return _server.getAddress().getPort();
    }

    /** The connector endpoint to configure for this stand-in, e.g. {@code http://127.0.0.1:8087/}. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Stops listening and drops all sessions. */
    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
        _sessions.clear();
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * Ends a session on the server side, as if it had timed out for good: from then on GET
     * identity/sessions/{token} and GET identity/connect/{token} answer 410.
     *
     * @return false if there is no such session
     */
    public boolean dropSession(String token) {
        final Session s = token != null ? _sessions.get(token) : null;
        if (s == null) {
            return false;
        }
        synchronized (s) {
            s.gone = true;
        }
        return true;
    }

    /** The tokens of the sessions of a user that are not gone, oldest first. */
    public List<String> getSessionTokens(String principal) {
        final List<Session> list = new ArrayList<>();
        for (Session s : _sessions.values()) {
            synchronized (s) {
                if (s.principal.equals(principal) && !s.gone) {
                    list.add(s);
                }
            }
        }
        list.sort((a, b) -> Long.compare(a.created, b.created));
        final List<String> tokens = new ArrayList<>(list.size());
        for (Session s : list) {
            tokens.add(s.token);
        }
        return Collections.unmodifiableList(tokens);
    }

    /**
     * {@code java -jar platform-stub-1.0.0.jar [port [dataFile]]}: port defaults to 8087; the data
     * file to stubs/platform-data.json or ./platform-data.json, whichever exists, else the copy
     * inside the jar.
     */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("platform-stub: cannot start: " + e);
            System.exit(1);
        }
    }

    private static void run(String[] args) throws IOException {
        if (args.length > 2 || (args.length > 0 && (args[0].equals("-h") || args[0].equals("--help")))) {
            System.err.println("usage: java -jar platform-stub-1.0.0.jar [port [dataFile]]");
            System.err.println("Stand-in for the remote platform server, for local runs and tests only.");
            System.exit(args.length > 2 ? 2 : 0);
        }
        int port = DEFAULT_PORT;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("not a port: " + args[0]);
                System.exit(2);
            }
        }
        final DataFile data;
        if (args.length > 1) {
            data = DataFile.open(Paths.get(args[1]));
        } else {
            final Path inModule = Paths.get("stubs", DEFAULT_DATA_FILE);
            final Path here = Paths.get(DEFAULT_DATA_FILE);
            if (Files.isRegularFile(inModule)) {
                data = DataFile.open(inModule);
            } else if (Files.isRegularFile(here)) {
                data = DataFile.open(here);
            } else {
                try (InputStream in = PlatformStub.class.getResourceAsStream("/" + DEFAULT_DATA_FILE)) {
                    if (in == null) {
                        System.err.println("no data file given and none found");
                        System.exit(2);
                        return;
                    }
                    data = DataFile.fixed(in);
                }
            }
        }
        final PlatformStub stub = new PlatformStub(data, port, true);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop, "platform-stub-shutdown"));
        final PlatformData d = data.current().data;
        System.out.println("Platform stand-in (local runs and tests only) listening; connector endpoint: " + stub.getEndpoint());
        System.out.println("  data file: " + data.describe());
        System.out.println("  users: " + String.join(", ", d.users.keySet()) + "; sources: " + d.inventory.path("sources").size());
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            status = dispatch(ex);
        } catch (IOException | RuntimeException e) {
            System.err.println("[platform-stub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e);
            try {
                status = replyText(ex, null, 500, "internal error: " + e.getMessage());
            } catch (IOException | RuntimeException ignored) {
                // headers may already be sent
            }
        } finally {
            ex.close();
            if (_logRequests) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + status);
            }
        }
    }

    private int dispatch(HttpExchange ex) throws IOException {
        final DataFile.State st = _dataFile.current();
        final String method = ex.getRequestMethod();
        final byte[] body = ex.getRequestBody().readAllBytes();

        final Matcher m = CONNECTOR_PATH.matcher(ex.getRequestURI().getRawPath());
        if (!m.matches()) {
            return replyText(ex, st, 404, "not a connector path: " + ex.getRequestURI().getRawPath());
        }
        final String context = m.group(1) != null ? m.group(1) : "";
        final String rest = m.group(2) != null ? m.group(2) : "";

        // The connector root is the challenge resource: the connector's ping (HEAD) reads the
        // realm from its 401, whatever it sends.
        if (rest.isEmpty()) {
            return challenge(ex, st);
        }
        if (!authorized(ex, st.data)) {
            return challenge(ex, st);
        }

        final String[] seg = rest.split("/", -1);
        final boolean get = method.equals("GET");
        // inventory
        if (seg.length == 1 && seg[0].equals("inventory")) {
            return get ? getInventory(ex, st) : notAllowed(ex, st, "GET");
        }
        // identity/...
        if (seg.length == 3 && seg[0].equals("identity")) {
            final String arg = decode(seg[2]);
            switch (seg[1]) {
            case "users":
                if (arg.isEmpty()) break;
                return get ? getUser(ex, st, arg) : notAllowed(ex, st, "GET");
            case "sessions":
                if (arg.isEmpty()) {
                    return get ? listSessions(ex, st) : notAllowed(ex, st, "GET");
                }
                switch (method) {
                case "POST":
                    return signOn(ex, st, context, arg, body);
                case "GET":
                    return getSession(ex, st, arg);
                case "DELETE":
                    return deleteSession(ex, st, arg);
                default:
                    return notAllowed(ex, st, "GET, POST, DELETE");
                }
            case "connect":
                if (arg.isEmpty()) break;
                return get ? connect(ex, st, arg) : notAllowed(ex, st, "GET");
            default:
                break;
            }
        }
        // permissions/ and permissions/{principal}/sources/
        if (seg[0].equals("permissions")) {
            if (seg.length == 2 && seg[1].isEmpty()) {
                return get ? getPermissions(ex, st) : notAllowed(ex, st, "GET");
            }
            if (seg.length == 4 && !seg[1].isEmpty() && seg[2].equals("sources") && seg[3].isEmpty()) {
                return get ? getAcl(ex, st, decode(seg[1])) : notAllowed(ex, st, "GET");
            }
        }
        return replyText(ex, st, 404, "no such connector resource: " + rest);
    }

    // ------------------------------------------------------------------ authentication of the connector

    /**
     * The connector sends BASIC credentials it derives itself: the user is its client
     * identification, the password the hex SHA-256 of "identification@realm" for the realm of
     * the last 401. Those are accepted (for any identification, or only the data file's
     * connector.clients when that list is not empty).
     */
    private static boolean authorized(HttpExchange ex, PlatformData d) {
        final String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return false;
        }
        final String[] parts = header.trim().split("\\s+", 2);
        if (parts.length != 2 || !parts[0].equalsIgnoreCase("Basic")) {
            return false;
        }
        final String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(parts[1].trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        final int colon = credentials.lastIndexOf(':');
        if (colon <= 0) {
            return false;
        }
        final String client = credentials.substring(0, colon);
        final String secret = credentials.substring(colon + 1).toLowerCase(Locale.ROOT);
        if (!d.clients.isEmpty() && !d.clients.contains(client)) {
            return false;
        }
        final String expected = sha256Hex(client + '@' + d.realm);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), secret.getBytes(StandardCharsets.US_ASCII));
    }

    private int challenge(HttpExchange ex, DataFile.State st) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", "BASIC realm=\"" + st.data.realm + "\"");
        return reply(ex, st, 401, null, null);
    }

    // ------------------------------------------------------------------ inventory

    private int getInventory(HttpExchange ex, DataFile.State st) throws IOException {
        final long lastModified = st.inventoryModified;
        final long expires = Math.max(expiresIn(st.data.cacheSeconds), lastModified + 1000L);
        final String ifVersion = ex.getRequestHeaders().getFirst(HEADER_IF_INVENTORY_VERSION);
        final boolean sameVersion = ifVersion == null || ifVersion.trim().equals(Long.toString(st.inventoryVersion));
        if (sameVersion && notModifiedSince(ex, lastModified)) {
            return notModified(ex, st, lastModified, expires);
        }
        return replyJson(ex, st, 200, st.data.inventory, lastModified, expires, null);
    }

    // ------------------------------------------------------------------ directory

    private int getUser(HttpExchange ex, DataFile.State st, String principal) throws IOException {
        final ObjectNode user = st.data.users.get(principal);
        if (user == null) {
            return replyText(ex, st, 404, "no such user: " + principal);
        }
        final long lastModified = st.userModified.get(principal);
        final long expires = expiresIn(st.data.cacheSeconds);
        if (notModifiedSince(ex, lastModified)) {
            return notModified(ex, st, lastModified, expires);
        }
        final ObjectNode out = JsonNodeFactory.instance.objectNode();
        for (String attr : PlatformData.USER_ATTRIBUTES) {
            if (user.has(attr)) {
                out.set(attr, user.get(attr).deepCopy());
            }
        }
        out.put("active", user.path("active").asBoolean(false));
        out.put("lastModified", lastModified);
        return replyJson(ex, st, 200, out, lastModified, expires, null);
    }

    // ------------------------------------------------------------------ sessions

    private int signOn(HttpExchange ex, DataFile.State st, String context, String principal, byte[] body) throws IOException {
        final JsonNode rq;
        try {
            rq = Wire.read(new ByteArrayInputStream(body),
                    ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestHeaders().getFirst("Content-Encoding"));
        } catch (UnsupportedOperationException e) {
            return replyText(ex, st, 415, e.getMessage());
        } catch (IOException e) {
            return replyText(ex, st, 400, "unreadable body: " + e.getMessage());
        }
        if (!(rq instanceof ObjectNode)) {
            return replyText(ex, st, 400, "expected a JSON object");
        }
        final ObjectNode user = st.data.users.get(principal);
        final boolean active = user != null && user.path("active").asBoolean(false);

        final boolean ok;
        if (rq.has("credentials")) {
            ok = active && sameText(rq.path("credentials").asText(), user.path("password").asText(null));
        } else if (rq.has("otp")) {
            ok = active && useOtp(principal, user, rq.path("otp").asText());
        } else if (rq.has("cnonce") && rq.has("signed") && rq.has("vector")) {
            ok = active && trusted(st.data, rq);
        } else {
            return replyText(ex, st, 400, "expected credentials, otp, or cnonce/signed/vector");
        }
        if (!ok) {
            return replyText(ex, st, 403, "sign-on refused for " + principal);
        }

        final long now = System.currentTimeMillis();
        // Forget sessions that can no longer be renewed; their tokens then read as unknown (410).
        final long renewMillis = st.data.renewSeconds * 1000L;
        _sessions.values().removeIf(x -> {
            synchronized (x) {
                return now > x.expires + renewMillis;
            }
        });
        final String token = newToken();
        final Session s = new Session(token, principal, Wire.floorSecond(now), expiresIn(st.data.sessionSeconds));
        _sessions.put(token, s);
        final Headers h = ex.getResponseHeaders();
        h.set("Location", context + "/connector/identity/sessions/" + token);
        h.set("Expires", Wire.httpDate(s.expires));
        h.set("Last-Modified", Wire.httpDate(s.created));
        h.set("Cache-Control", "no-store");
        return reply(ex, st, 201, null, null);
    }

    private boolean useOtp(String principal, ObjectNode user, String otp) {
        for (JsonNode known : user.path("otp")) {
            if (sameText(otp, known.asText())) {
                return _usedOtps.add(principal + '\0' + known.asText());
            }
        }
        return false;
    }

    /** The trust vector: "signed" must be AES/CBC/PKCS5Padding of "cnonce" under the trust key, with IV "vector". */
    private boolean trusted(PlatformData d, JsonNode rq) {
        if (d.trustKey == null) {
            return false;
        }
        try {
            final String cnonce = rq.path("cnonce").asText();
            final byte[] signed = rq.path("signed").binaryValue();
            final byte[] vector = rq.path("vector").binaryValue();
            if (cnonce.isEmpty() || signed == null || vector == null) {
                return false;
            }
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(d.trustKey, "AES"), new IvParameterSpec(vector));
            final String plain = new String(cipher.doFinal(signed), StandardCharsets.UTF_8);
            return plain.equals(cnonce) && _usedNonces.add(cnonce);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Looks a session up and settles its state: null if unknown, gone once past its renewal window or its user left. */
    private Session liveSession(DataFile.State st, String token, long now) {
        final Session s = _sessions.get(token);
        if (s == null) {
            return null;
        }
        synchronized (s) {
            final ObjectNode user = st.data.users.get(s.principal);
            if (now > s.expires + st.data.renewSeconds * 1000L || user == null || !user.path("active").asBoolean(false)) {
                s.gone = true;
            }
            return s.gone ? null : s;
        }
    }

    /** Renews a session: 200 (or 304 to If-Modified-Since) with a new Expires; 410 once it is gone or unknown. */
    private int getSession(HttpExchange ex, DataFile.State st, String token) throws IOException {
        final long now = System.currentTimeMillis();
        final Session s = liveSession(st, token, now);
        if (s == null) {
            return replyText(ex, st, 410, "session gone");
        }
        final long expires;
        synchronized (s) {
            s.expires = expiresIn(st.data.sessionSeconds);
            expires = s.expires;
        }
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (notModifiedSince(ex, s.created)) {
            return notModified(ex, st, s.created, expires);
        }
        return replyJson(ex, st, 200, describe(s, expires), s.created, expires, "no-store");
    }

    private int deleteSession(HttpExchange ex, DataFile.State st, String token) throws IOException {
        final Session s = _sessions.remove(token);
        if (s == null) {
            return replyText(ex, st, 404, "no such session");
        }
        return reply(ex, st, 205, null, null);
    }

    private int listSessions(HttpExchange ex, DataFile.State st) throws IOException {
        final long now = System.currentTimeMillis();
        final ArrayNode list = JsonNodeFactory.instance.arrayNode();
        for (Session s : _sessions.values()) {
            liveSession(st, s.token, now);
            synchronized (s) {
                final ObjectNode o = describe(s, s.expires);
                o.put("state", s.gone ? "gone" : now > s.expires ? "expired" : "active");
                list.add(o);
            }
        }
        final ObjectNode out = JsonNodeFactory.instance.objectNode();
        out.set("sessions", list);
        return replyJson(ex, st, 200, out, Wire.floorSecond(now), Wire.floorSecond(now) + 1000L, "no-store");
    }

    private static ObjectNode describe(Session s, long expires) {
        final ObjectNode o = JsonNodeFactory.instance.objectNode();
        o.put("token", s.token);
        o.put("principal", s.principal);
        o.put("lastModified", s.created);
        o.put("expires", expires);
        return o;
    }

    /** A platform authentication token for an active (unexpired) session, as plain text; 410 otherwise. */
    private int connect(HttpExchange ex, DataFile.State st, String token) throws IOException {
        final long now = System.currentTimeMillis();
        final Session s = liveSession(st, token, now);
        boolean active = false;
        if (s != null) {
            synchronized (s) {
                active = now <= s.expires;
            }
        }
        if (!active) {
            return replyText(ex, st, 410, "session gone or expired");
        }
        final Headers h = ex.getResponseHeaders();
        // Last-Modified lets the connector see the Cache-Control and not cache a one-time token.
        h.set("Last-Modified", Wire.httpDate(Wire.floorSecond(now)));
        h.set("Cache-Control", "no-store");
        // A fresh token on every call; the connector hands it on and never reads into it.
        return reply(ex, st, 200, newToken().getBytes(StandardCharsets.US_ASCII), "text/plain; charset=UTF-8");
    }

    // ------------------------------------------------------------------ permissions

    private int getPermissions(HttpExchange ex, DataFile.State st) throws IOException {
        final long lastModified = st.permissionsModified;
        final long expires = expiresIn(st.data.cacheSeconds);
        if (notModifiedSince(ex, lastModified)) {
            return notModified(ex, st, lastModified, expires);
        }
        final ObjectNode out = JsonNodeFactory.instance.objectNode();
        out.set("permissions", st.data.permissions);
        return replyJson(ex, st, 200, out, lastModified, expires, null);
    }

    private int getAcl(HttpExchange ex, DataFile.State st, String principal) throws IOException {
        if (!st.data.users.containsKey(principal)) {
            return replyText(ex, st, 404, "no such user: " + principal);
        }
        final long lastModified = st.aclModified.get(principal);
        final long expires = expiresIn(st.data.cacheSeconds);
        if (notModifiedSince(ex, lastModified)) {
            return notModified(ex, st, lastModified, expires);
        }
        final ObjectNode acl = st.data.acl.get(principal);
        final JsonNode out = acl != null ? acl : JsonNodeFactory.instance.objectNode();
        return replyJson(ex, st, 200, out, lastModified, expires, null);
    }

    // ------------------------------------------------------------------ replies

    private static boolean notModifiedSince(HttpExchange ex, long lastModified) {
        final long since = Wire.parseHttpDate(ex.getRequestHeaders().getFirst("If-Modified-Since"));
        return since >= 0 && Wire.floorSecond(lastModified) <= since;
    }

    private int notModified(HttpExchange ex, DataFile.State st, long lastModified, long expires) throws IOException {
        final Headers h = ex.getResponseHeaders();
        h.set("Last-Modified", Wire.httpDate(lastModified));
        h.set("Expires", Wire.httpDate(expires));
        return reply(ex, st, 304, null, null);
    }

    private int replyJson(HttpExchange ex, DataFile.State st, int status, JsonNode node, long lastModified, long expires,
            String cacheControl) throws IOException {
        final String format = Wire.negotiate(ex.getRequestHeaders().getFirst("Accept"));
        if (format == null) {
            return replyText(ex, st, 406, "only " + Wire.JSON + " and " + Wire.SMILE + " are served");
        }
        final Headers h = ex.getResponseHeaders();
        h.set("Last-Modified", Wire.httpDate(lastModified));
        h.set("Expires", Wire.httpDate(expires));
        if (cacheControl != null) {
            h.set("Cache-Control", cacheControl);
        }
        return reply(ex, st, status, Wire.write(node, format), format);
    }

    private int replyText(HttpExchange ex, DataFile.State st, int status, String text) throws IOException {
        return reply(ex, st, status, (text + "\n").getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
    }

    /**
     * Sends the status, headers and body. Every reply carries X-Host-Time (this host's clock, ms)
     * and X-Inventory-Version; bodies are gzip-encoded when the request accepts gzip.
     */
    private int reply(HttpExchange ex, DataFile.State st, int status, byte[] body, String contentType) throws IOException {
        final Headers h = ex.getResponseHeaders();
        if (st != null) {
            h.set(HEADER_INVENTORY_VERSION, Long.toString(st.inventoryVersion));
        }
        final boolean noBody = body == null || body.length == 0 || status == 204 || status == 205 || status == 304
                || ex.getRequestMethod().equals("HEAD");
        byte[] out = noBody ? null : body;
        if (out != null) {
            h.set("Content-Type", contentType);
            h.set("Vary", "Accept, Accept-Encoding");
            if (Wire.acceptsGzip(ex.getRequestHeaders().getFirst("Accept-Encoding"))) {
                out = Wire.gzip(out);
                h.set("Content-Encoding", "gzip");
            }
        }
        h.set(HEADER_HOST_TIME, Long.toString(System.currentTimeMillis()));
        ex.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        return status;
    }

    private int notAllowed(HttpExchange ex, DataFile.State st, String allow) throws IOException {
        ex.getResponseHeaders().set("Allow", allow);
        return replyText(ex, st, 405, "method not allowed");
    }

    // ------------------------------------------------------------------ helpers

    private static long expiresIn(int seconds) {
        final long t = System.currentTimeMillis() + seconds * 1000L;
        return Wire.floorSecond(t + 999L);
    }

    private String newToken() {
        final byte[] b = new byte[24];
        _random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static boolean sameText(String given, String expected) {
        if (given == null || expected == null) {
            return false;
        }
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256Hex(String s) {
        try {
            final byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(64);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-decodes one path segment (UTF-8; '+' stays '+', as in a URI path). */
    static String decode(String segment) {
        if (segment.indexOf('%') < 0) {
            return segment;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream(segment.length());
        for (int i = 0; i < segment.length(); i++) {
            final char c = segment.charAt(i);
            if (c == '%' && i + 2 < segment.length()) {
                final int hi = Character.digit(segment.charAt(i + 1), 16);
                final int lo = Character.digit(segment.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    out.write(hi << 4 | lo);
                    i += 2;
                    continue;
                }
            }
            out.write(c); // a raw path is ASCII
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
