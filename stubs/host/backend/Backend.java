// Stand-in for the app's back end (used by tests and the start command): an HTTPS server on
// port 443 of the address the app's host names resolve to (127.0.0.1) that serves every path the app calls, on every host name, from in-memory state
// seeded from stubs/backend-data.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {

    static final long ACCESS_TTL_MS = 60L * 60 * 1000;             // 1 hour
    static final long REFRESH_TTL_MS = 30L * 24 * 60 * 60 * 1000;  // 30 days
    static final long RESET_CODE_TTL_MS = 60L * 60 * 1000;
    static final int PAGE_SIZE = 10;
    /** See "passwordRule" in the data file. */
    static final String PASSWORD_RULE = "a password needs at least 8 characters, with a letter and a digit";

    private static final Object LOCK = new Object();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter HUMAN_DATE = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN);
    private static final DateTimeFormatter HUMAN_TIME = DateTimeFormatter.ofPattern("d MMMM yyyy, 'ore' HH:mm", Locale.ITALIAN);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static HttpsServer server;

    // State (guarded by LOCK), rebuilt by reset().
    private static Data data;
    private static Map<String, Tok> accessTokens = new HashMap<>();
    private static Map<String, Tok> refreshTokens = new HashMap<>();
    private static Map<Integer, Set<String>> devices = new HashMap<>();
    private static Map<Integer, Set<String>> pushTokens = new HashMap<>();
    private static Map<String, Boolean[]> notificationSettings = new HashMap<>();
    private static Map<String, Code> resetCodes = new HashMap<>();
    private static Map<String, String> mailedCodes = new HashMap<>();
    private static Pattern failing;

    private static final class Tok {
        final int profileId;
        long expires;
        boolean revoked;
        Tok(int profileId, long expires) { this.profileId = profileId; this.expires = expires; }
        boolean valid() { return !revoked && System.currentTimeMillis() < expires; }
    }

    private static final class Code {
        final String code;
        final long expires;
        Code(String code, long expires) { this.code = code; this.expires = expires; }
    }

    private Backend() {}

    // ---------------------------------------------------------------- public API for tests

    /**
     * Starts the server once per JVM: loads the data, listens on port 443. Each Robolectric
     * sandbox loads its own copy of this class; only one copy can serve, so a second copy refuses.
     */
    public static synchronized void start() {
        if (server != null) return;
        if (System.getProperty("backend.started") != null)
            throw new IllegalStateException("backend: already started by another copy of backend.Backend (another "
                    + "Robolectric sandbox?); have Robolectric not acquire the package \"backend\" so all tests share one copy");
        synchronized (LOCK) {
            if (data == null) reset();
        }
        try {
            final HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.app.example"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.createContext("/", Backend::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread inherits daemon status from the thread that starts the server,
            // so the server never keeps a JVM alive on its own.
            Thread starter = new Thread(s::start, "backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.setProperty("backend.started", "true");
            System.out.println("backend: listening on " + s.getAddress());
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot start on port 443: " + e, e);
        }
    }

    /** Re-seeds all state from the data file: tokens, codes, devices, settings and uploads are dropped. */
    public static void reset() {
        synchronized (LOCK) {
            data = Data.load();
            accessTokens = new HashMap<>();
            refreshTokens = new HashMap<>();
            devices = new HashMap<>();
            pushTokens = new HashMap<>();
            notificationSettings = new HashMap<>();
            resetCodes = new HashMap<>();
            mailedCodes = new HashMap<>();
            failing = null;
        }
    }

    /** The last password-reset code "mailed" to this address, or null. */
    public static String lastMailedCode(String email) {
        synchronized (LOCK) {
            return email == null ? null : mailedCodes.get(email.trim().toLowerCase(Locale.ROOT));
        }
    }

    /** Makes an access token expired, so the next call with it gets 401. */
    public static void expireAccessToken(String token) {
        synchronized (LOCK) {
            Tok t = accessTokens.get(token);
            if (t != null) t.expires = 0;
        }
    }

    /** Makes a refresh token expired, so a refresh_token grant with it gets 403. */
    public static void expireRefreshToken(String token) {
        synchronized (LOCK) {
            Tok t = refreshTokens.get(token);
            if (t != null) t.expires = 0;
        }
    }

    /** A server that fails: until reset(), each request whose "METHOD /path?query" matches this gets a 500; null ends it. */
    public static void failRequests(String regex) {
        synchronized (LOCK) {
            failing = regex == null ? null : Pattern.compile(regex);
        }
    }

    /** Removes a building's board messages (as its administrator would). */
    public static void clearBoard(int buildingId) {
        synchronized (LOCK) {
            data.board.removeIf(m -> m.buildingId == buildingId);
        }
    }

    /** Standalone: starts the server and waits. */
    public static void main(String[] args) throws InterruptedException {
        start();
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- TLS

    /**
     * Builds the server's SSLContext from the PKCS12 store named by javax.net.ssl.trustStore. Under
     * Robolectric, Conscrypt is security provider #1 and breaks the JDK's TLS class initialisation,
     * so it is taken out while the context and a first engine are made, then put back in place.
     */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        if (path == null) throw new IllegalStateException("javax.net.ssl.trustStore is not set");
        List<Provider> removed = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            Provider p = providers[i];
            if (p.getName().equals("AndroidOpenSSL") || p.getClass().getName().toLowerCase(Locale.ROOT).contains("conscrypt")) {
                removed.add(p);
                positions.add(i + 1);
            }
        }
        for (Provider p : removed) Security.removeProvider(p.getName());
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } finally {
            for (int i = 0; i < removed.size(); i++) Security.insertProviderAt(removed.get(i), positions.get(i));
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One request: method, decoded path segments, query, headers and body. */
    static final class Req {
        final String method, host, contentType;
        final List<String> segs = new ArrayList<>();
        final Map<String, String> query;
        final byte[] body;
        final HttpExchange ex;
        boolean pathMatched;
        private Map<String, String> params;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // Each segment of the raw path is decoded on its own: an encoded slash (%2F) stays in its segment.
            for (String s : ex.getRequestURI().getRawPath().split("/"))
                if (!s.isEmpty()) segs.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            query = decodeForm(ex.getRequestURI().getRawQuery());
            String h = ex.getRequestHeaders().getFirst("Host");
            // A request with no Host header falls back to a fixed host name here, where HTTP/1.1
            // requires a server to answer such a request with 400.
            host = h == null ? "api.service.example" : h.replaceFirst(":443$", "");
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = ct == null ? "" : ct;
            body = readAll(ex.getRequestBody());
        }

        /** True when method and path match; "*" matches any one segment, literals ignore case. */
        boolean is(String m, String... pattern) {
            if (segs.size() != pattern.length) return false;
            for (int i = 0; i < pattern.length; i++)
                if (!pattern[i].equals("*") && !pattern[i].equalsIgnoreCase(segs.get(i))) return false;
            pathMatched = true;
            return method.equals(m);
        }

        String seg(int i) { return segs.get(i); }

        /** Body parameters, from a form-encoded or a JSON object body. */
        Map<String, String> params() {
            if (params != null) return params;
            String text = new String(body, StandardCharsets.UTF_8).trim();
            params = new LinkedHashMap<>();
            if (text.startsWith("{")) {
                JsonObject json;
                try {
                    json = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw fail(400, "malformed JSON body");
                }
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    JsonElement v = e.getValue();
                    if (!v.isJsonNull()) params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } else if (!text.isEmpty()) {
                params = decodeForm(text);
            }
            return params;
        }

        String param(String name) {
            String v = params().get(name);
            return v == null ? null : v.trim();
        }

        int queryInt(String name, int dflt) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (Exception e) {
                return dflt;
            }
        }
    }

    /** A response: status, content type and bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    /** Thrown to end a request early with the given reply (401, 404...). */
    static final class Fail extends RuntimeException {
        final Reply reply;
        Fail(Reply reply) { super(null, null, false, false); this.reply = reply; }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String what = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            Req req = new Req(ex);
            synchronized (LOCK) {
                reply = failing != null && failing.matcher(what).matches() ? apiError(500, "internal error") : route(req);
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = apiError(500, "internal error: " + e);
        }
        System.out.println("backend: " + what + " -> " + reply.status);
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            if (reply.body.length == 0) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static Reply item(int status, Object item) { return json(status, obj("item", item)); }

    /** Error body of the JSON API: Response's "error" key holds an object (api.ResponseError). */
    static Reply apiError(int status, String message) {
        return json(status, obj("error", obj("code", status, "message", message)));
    }

    /** Error body of connect/token and connect/revocation (auth.AuthError). */
    static Reply oauthError(int status, String error, String description) {
        return json(status, obj("error", error, "error_description", description));
    }

    static Fail fail(int status, String message) { return new Fail(apiError(status, message)); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- routing

    private static Reply route(Req r) {
        // OAuth
        if (r.is("POST", "connect", "token")) return token(r);
        if (r.is("POST", "connect", "revocation")) return revocation(r);
        // Profiles
        if (r.is("POST", "v1", "Profiles")) return signUp(r);
        if (r.is("GET", "v1", "Profiles", "Me")) return item(200, profileJson(auth(r)));
        if (r.is("POST", "v1", "Profiles", "Me", "devices")) return deviceSet(r, devices, "deviceID", true);
        if (r.is("DELETE", "v1", "Profiles", "Me", "devices")) return deviceSet(r, devices, "deviceID", false);
        if (r.is("POST", "v1", "Profiles", "Me", "tokens")) return deviceSet(r, pushTokens, "deviceToken", true);
        if (r.is("DELETE", "v1", "Profiles", "Me", "tokens")) return deviceSet(r, pushTokens, "deviceToken", false);
        if (r.is("POST", "v1", "Profiles", "Me", "invitations")) return acceptInvitation(r);
        if (r.is("GET", "v1", "Profiles", "Me", "settings", "Notifications", "*")) return notifications(r, r.seg(5));
        if (r.is("PUT", "v1", "Profiles", "Me", "settings", "Notifications", "*")) return notifications(r, r.seg(5));
        if (r.is("GET", "v1", "Profiles", "Me", "settings", "Notifications")) return notifications(r, "");
        if (r.is("PUT", "v1", "Profiles", "Me", "settings", "Notifications")) return notifications(r, "");
        // Password
        if (r.is("POST", "v1", "password", "reset")) return passwordReset(r);
        if (r.is("PUT", "v1", "password", "token")) return passwordToken(r);
        if (r.is("PUT", "v1", "password", "change")) return passwordChange(r);
        // Condominium
        if (r.is("GET", "condominium", "v1", "buildings")) return buildings(r);
        if (r.is("GET", "condominium", "v1", "buildings", "*", "board")) return board(r);
        if (r.is("GET", "condominium", "v1", "buildings", "*", "Repayments")) return repayments(r);
        if (r.is("GET", "condominium", "v1", "buildings", "*", "maintenances")) return maintenances(r);
        if (r.is("POST", "condominium", "v1", "buildings", "*", "maintenances")) return newMaintenance(r);
        if (r.is("GET", "condominium", "v1", "buildings", "*", "maintenances", "*")) return item(200, maintenanceJson(maintenance(r)));
        if (r.is("POST", "condominium", "v1", "buildings", "*", "maintenances", "*", "captures")) return uploadCapture(r);
        if (r.is("GET", "condominium", "v1", "buildings", "*", "maintenances", "*", "captures", "*")) return capture(r);
        if (r.is("GET", "condominium", "v1", "storages", "buildings", "*")) return storage(r);
        if (r.is("GET", "condominium", "v1", "storages", "apartments", "*")) return storage(r);
        if (r.is("GET", "condominium", "v1", "storages", "buildings", "*", "file")) return storageFile(r);
        // This 405 carries no Allow header, which HTTP requires on every 405 response.
        return r.pathMatched ? apiError(405, "method not allowed") : apiError(404, "no such resource");
    }

    // ---------------------------------------------------------------- OAuth

    private static Reply token(Req r) {
        String grant = r.param("grant_type");
        if ("password".equals(grant)) {
            Data.Profile p = profileByEmail(r.param("username"));
            String password = r.params().get("password");
            if (p == null || p.password == null || !p.password.equals(password))
                return oauthError(400, "invalid_grant", "invalid username or password");
            return tokens(p);
        }
        if ("refresh_token".equals(grant)) {
            Tok old = refreshTokens.get(r.param("refresh_token"));
            // The app reads 403 as a refused refresh (APIAsyncTask -> onForbidden).
            if (old == null || !old.valid()) return oauthError(403, "invalid_grant", "refresh token not valid");
            old.revoked = true;
            return tokens(profileById(old.profileId));
        }
        if ("facebook".equals(grant)) {
            if (isEmpty(r.param("access_token"))) return oauthError(400, "invalid_grant", "TOK");
            String email = r.param("username");
            boolean privacy = "true".equalsIgnoreCase(r.param("privacy"));
            Data.Profile p = profileByEmail(email);
            if (p == null) {
                if (!privacy) return oauthError(400, "invalid_grant", "privacy not accepted");
                if (!isEmail(email)) return oauthError(400, "invalid_request", "an email is required");
                p = newProfile(email, null, r.param("name"), r.param("surname"), "true".equalsIgnoreCase(r.param("marketing")));
            } else if (privacy) {
                p.privacyAccepted = true;
            }
            return tokens(p);
        }
        return oauthError(400, "unsupported_grant_type", "grant_type must be password, refresh_token or facebook");
    }

    private static Reply tokens(Data.Profile p) {
        long now = System.currentTimeMillis();
        String access = randomToken(), refresh = randomToken();
        accessTokens.put(access, new Tok(p.id, now + ACCESS_TTL_MS));
        refreshTokens.put(refresh, new Tok(p.id, now + REFRESH_TTL_MS));
        // The token response carries no Cache-Control: no-store header, which OAuth 2.0 requires
        // on token responses.
        return json(200, obj("access_token", access, "refresh_token", refresh, "token_type", "Bearer",
                "expires_in", ACCESS_TTL_MS / 1000, "privacyMustAccepted", p.privacyAccepted ? "false" : "true"));
    }

    private static Reply revocation(Req r) {
        String token = r.param("token");
        if (isEmpty(token)) return oauthError(400, "invalid_request", "token is required");
        // RFC 7009: unknown tokens are not an error. No bearer needed: the client revokes its own.
        for (Map<String, Tok> tokens : Arrays.asList(accessTokens, refreshTokens)) {
            Tok t = tokens.get(token);
            if (t != null) t.revoked = true;
        }
        return json(200, obj());
    }

    /** The caller's profile from "Authorization: Bearer <token>", or 401. */
    private static Data.Profile auth(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        // Only the Authorization header is read; a bearer token sent in the form body or the
        // query, as the bearer-token standard also allows, gets 401 here.
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) throw unauthorized("missing bearer token");
        Tok t = accessTokens.get(h.substring(7).trim());
        if (t == null) throw unauthorized("unknown access token");
        if (!t.valid()) throw unauthorized(t.revoked ? "access token revoked" : "access token expired");
        return profileById(t.profileId);
    }

    private static Fail unauthorized(String message) {
        Fail f = fail(401, message);
        f.reply.headers.put("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        return f;
    }

    // ---------------------------------------------------------------- profiles

    private static Reply signUp(Req r) {
        boolean privacy = "true".equalsIgnoreCase(r.param("privacy"));
        String email = r.param("username");
        if (isEmpty(email)) {
            // A signed-in profile that must accept the privacy terms again: AuthActivity opens
            // PrivacyActivity without sign-up values, so this post carries only privacy/marketing.
            Data.Profile me = auth(r);
            if (!privacy) return apiError(422, "privacy must be accepted");
            me.privacyAccepted = true;
            if (r.param("marketing") != null) me.marketingAccepted = "true".equalsIgnoreCase(r.param("marketing"));
            return item(200, profileJson(me));
        }
        if (!privacy) return apiError(422, "privacy must be accepted");
        if (!isEmail(email)) return apiError(422, "username must be an email address");
        if (profileByEmail(email) != null) return apiError(409, "a profile with this email already exists");
        if (!passwordOk(r.params().get("password"))) return apiError(406, PASSWORD_RULE);
        Data.Profile p = newProfile(email, r.params().get("password"), r.param("firstName"), r.param("lastName"),
                "true".equalsIgnoreCase(r.param("marketing")));
        return item(201, profileJson(p));
    }

    private static Data.Profile newProfile(String email, String password, String first, String last, boolean marketing) {
        Data.Profile p = new Data.Profile();
        for (Data.Profile o : data.profiles) p.id = Math.max(p.id, o.id);
        p.id++;
        p.email = email;
        p.password = password;
        p.firstname = first;
        p.lastname = last;
        p.privacyAccepted = true;
        p.marketingAccepted = marketing;
        data.profiles.add(p);
        return p;
    }

    /** POST adds, DELETE removes the value (deviceID or deviceToken) for the caller; a missing value is a no-op. */
    private static Reply deviceSet(Req r, Map<Integer, Set<String>> sets, String key, boolean add) {
        Data.Profile me = auth(r);
        String value = r.param(key);
        Set<String> set = sets.get(me.id);
        if (set == null) sets.put(me.id, set = new LinkedHashSet<>());
        if (!isEmpty(value)) {
            if (add) set.add(value);
            else set.remove(value);
        }
        return item(200, obj(key, value));
    }

    private static Reply acceptInvitation(Req r) {
        Data.Profile me = auth(r);
        String id = r.param("id");
        Data.Invitation inv = null;
        for (Data.Invitation i : data.invitations) if (i.id.equalsIgnoreCase(id == null ? "" : id)) inv = i;
        if (inv == null) return apiError(404, "unknown invitation");
        if (inv.usedBy != null && inv.usedBy != me.id) return apiError(410, "invitation already used");
        inv.usedBy = me.id;
        if (!me.buildings.contains(inv.buildingId)) me.buildings.add(inv.buildingId);
        return item(200, obj("invitationID", inv.id, "buildingID", inv.buildingId));
    }

    private static Reply notifications(Req r, String deviceToken) {
        Data.Profile me = auth(r);
        String key = me.id + "|" + deviceToken;
        Boolean[] s = notificationSettings.get(key);
        if (s == null) s = new Boolean[]{true, true, true};
        if (r.method.equals("PUT")) {
            String[] names = {"subscribeForNews", "subscribeForWall", "subscribeForMaintenance"};
            for (int i = 0; i < names.length; i++)
                if (r.param(names[i]) != null) s[i] = "true".equalsIgnoreCase(r.param(names[i]));
            notificationSettings.put(key, s);
        }
        return item(200, obj("subscribeForNews", s[0], "subscribeForWall", s[1], "subscribeForMaintenance", s[2]));
    }

    // ---------------------------------------------------------------- password

    private static Reply passwordReset(Req r) {
        String email = r.param("email");
        Data.Profile p = profileByEmail(email);
        if (p == null) return apiError(404, "no profile with this email");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        String key = p.email.toLowerCase(Locale.ROOT);
        resetCodes.put(key, new Code(code, System.currentTimeMillis() + RESET_CODE_TTL_MS));
        mailedCodes.put(key, code);
        System.out.println("MAIL to " + p.email + ": code " + code);
        return json(200, obj());
    }

    private static Reply passwordToken(Req r) {
        Data.Profile p = profileByEmail(r.param("email"));
        Code c = p == null ? null : resetCodes.get(p.email.toLowerCase(Locale.ROOT));
        if (c == null || !c.code.equals(r.param("token")) || System.currentTimeMillis() > c.expires)
            return apiError(404, "validation code not valid");
        String password = r.params().get("password");
        if (!passwordOk(password)) return apiError(406, PASSWORD_RULE);
        p.password = password;
        resetCodes.remove(p.email.toLowerCase(Locale.ROOT));
        return json(200, obj());
    }

    private static Reply passwordChange(Req r) {
        Data.Profile me = auth(r);
        String email = r.param("email");
        if (email == null || !email.equalsIgnoreCase(me.email) || me.password == null
                || !me.password.equals(r.params().get("oldPassword")))
            return apiError(404, "email or current password wrong");
        String password = r.params().get("newPassword");
        if (!passwordOk(password)) return apiError(406, PASSWORD_RULE);
        me.password = password;
        return json(200, obj());
    }

    static boolean passwordOk(String p) {
        return p != null && p.length() >= 8 && p.matches("(?s).*\\p{L}.*") && p.matches("(?s).*\\d.*");
    }

    // ---------------------------------------------------------------- buildings, board, repayments

    private static Reply buildings(Req r) {
        Data.Profile me = auth(r);
        List<Object> items = new ArrayList<>();
        for (Data.Building b : data.buildings) if (me.buildings.contains(b.id)) items.add(buildingJson(b));
        return json(200, obj("items", items));
    }

    /** Building {id} at path segment 3, only if the caller belongs to it (else 404, as the app logs out on 403). */
    private static Data.Building myBuilding(Req r, int seg) {
        Data.Profile me = auth(r);
        Data.Building b = buildingById(parseId(r.seg(seg)));
        if (b == null || !me.buildings.contains(b.id)) throw fail(404, "no such building");
        return b;
    }

    private static Reply board(Req r) {
        Data.Building b = myBuilding(r, 3);
        List<Data.BoardMessage> list = new ArrayList<>();
        for (Data.BoardMessage m : data.board) if (m.buildingId == b.id) list.add(m);
        list.sort(Comparator.comparing((Data.BoardMessage m) -> m.createdDate).thenComparing(m -> m.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Data.BoardMessage m : list) out.add(boardJson(m));
        return paged(r, out);
    }

    private static Reply repayments(Req r) {
        Data.Building b = myBuilding(r, 3);
        List<Data.Repayment> list = new ArrayList<>();
        for (Data.Repayment x : data.repayments) if (x.buildingId == b.id) list.add(x);
        list.sort(Comparator.comparing((Data.Repayment x) -> x.createdDate).thenComparing(x -> x.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Data.Repayment x : list) out.add(repaymentJson(b, x));
        return paged(r, out);
    }

    /** One page (query page, 1-based, and limit) with absolute next/previous URLs on the caller's host. */
    private static Reply paged(Req r, List<Object> all) {
        int limit = Math.max(1, Math.min(100, r.queryInt("limit", PAGE_SIZE)));
        int page = Math.max(1, r.queryInt("page", 1));
        int from = Math.min(all.size(), (page - 1) * limit);
        int to = Math.min(all.size(), from + limit);
        Map<String, Object> paging = obj(
                "nextPageUrl", to < all.size() ? pageUrl(r, page + 1, limit) : null,
                "previousPageUrl", page > 1 ? pageUrl(r, page - 1, limit) : null,
                "totalCount", all.size());
        return json(200, obj("items", new ArrayList<>(all.subList(from, to)), "paging", paging));
    }

    private static String pageUrl(Req r, int page, int limit) {
        Map<String, String> q = new LinkedHashMap<>(r.query);
        q.put("limit", String.valueOf(limit));
        q.put("page", String.valueOf(page));
        StringBuilder sb = new StringBuilder("https://").append(r.host);
        for (String s : r.segs) sb.append('/').append(encode(s));
        char sep = '?';
        for (Map.Entry<String, String> e : q.entrySet()) {
            sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- maintenances

    private static Reply maintenances(Req r) {
        Data.Building b = myBuilding(r, 3);
        String q = r.query.get("query");
        q = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<Data.Maintenance> list = new ArrayList<>();
        for (Data.Maintenance m : data.maintenances) {
            if (m.buildingId != b.id) continue;
            String text = (m.title + " " + m.message).toLowerCase(Locale.ROOT);
            if (q.isEmpty() || text.contains(q)) list.add(m);
        }
        list.sort(Comparator.comparing((Data.Maintenance m) -> m.createdDate).thenComparing(m -> m.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Data.Maintenance m : list) out.add(maintenanceJson(m));
        return paged(r, out);
    }

    private static Data.Maintenance maintenance(Req r) {
        Data.Building b = myBuilding(r, 3);
        int id = parseId(r.seg(5));
        for (Data.Maintenance m : data.maintenances) if (m.id == id && m.buildingId == b.id) return m;
        throw fail(404, "no such maintenance");
    }

    private static Reply newMaintenance(Req r) {
        Data.Building b = myBuilding(r, 3);
        Data.Profile me = auth(r);
        String title = r.param("title"), message = r.param("message");
        if (isEmpty(title) || isEmpty(message)) return apiError(422, "title and message are required");
        Data.Maintenance m = new Data.Maintenance();
        for (Data.Maintenance o : data.maintenances) m.id = Math.max(m.id, o.id);
        m.id++;
        m.buildingId = b.id;
        m.maintenanceType = "Ordinary";
        m.title = title;
        m.message = message;
        m.createdDate = LocalDateTime.now().format(ISO);
        JsonObject author = new JsonObject();
        author.addProperty("profileID", me.id);
        author.addProperty("firstName", me.firstname);
        author.addProperty("lastName", me.lastname);
        author.addProperty("profileType", "User");
        m.author = author;
        Data.StatusEntry s = new Data.StatusEntry();
        s.status = "New";
        s.date = m.createdDate;
        s.description = "Segnalazione ricevuta";
        m.statuses.add(s);
        data.maintenances.add(m);
        return item(201, obj("maintenanceID", String.valueOf(m.id)));
    }

    private static Reply uploadCapture(Req r) {
        Data.Maintenance m = maintenance(r);
        byte[] file = null;
        for (Part p : multipart(r)) if (p.filename != null && file == null) file = p.bytes;
        if (file == null || file.length == 0) return apiError(400, "a multipart file part is required");
        Data.Capture c = new Data.Capture();
        c.key = "m" + m.id + "-" + (m.captures.size() + 1) + ".jpg";
        c.bytes = file;
        m.captures.add(c);
        return item(201, obj("key", c.key));
    }

    private static Reply capture(Req r) {
        Data.Maintenance m = maintenance(r);
        for (Data.Capture c : m.captures) if (c.key.equals(r.seg(7))) return new Reply(200, "image/jpeg", c.bytes);
        return apiError(404, "no such capture");
    }

    // ---------------------------------------------------------------- documents

    private static Reply storage(Req r) {
        Data.Node root;
        if (r.seg(3).equalsIgnoreCase("buildings")) {
            root = myBuilding(r, 4).storage;
        } else {
            Data.Profile me = auth(r);
            int id = parseId(r.seg(4));
            root = null;
            for (Data.Building b : data.buildings)
                for (Data.Apartment a : b.apartments)
                    if (a.id == id && me.buildings.contains(b.id)) root = a.storage;
            if (root == null) return apiError(404, "no such apartment");
        }
        String folder = r.query.get("folder");
        Data.Node dir = isEmpty(folder) ? root : findFolder(root, folder.trim());
        if (dir == null) return apiError(404, "no such folder");
        List<Object> folders = new ArrayList<>(), files = new ArrayList<>();
        for (Data.Node f : dir.folders) folders.add(obj("id", f.id, "name", f.name, "createdDate", f.createdDate));
        for (Data.Node f : dir.files) files.add(fileJson(f));
        return item(200, obj("folders", folders, "files", files));
    }

    /** A file by name anywhere under the building, its apartments included (?folder=<file name>). */
    private static Reply storageFile(Req r) {
        Data.Building b = myBuilding(r, 4);
        String name = r.query.get("folder");
        List<Data.Node> roots = new ArrayList<>();
        roots.add(b.storage);
        for (Data.Apartment a : b.apartments) roots.add(a.storage);
        for (Data.Node root : roots) {
            Data.Node f = findFile(root, name == null ? "" : name.trim());
            if (f != null) {
                Reply reply = new Reply(200, mimeType(f.name), f.bytes);
                reply.headers.put("Content-Disposition", "attachment; filename=\"" + f.name.replace("\"", "") + "\"");
                return reply;
            }
        }
        return apiError(404, "no such file");
    }

    private static Data.Node findFolder(Data.Node dir, String name) {
        for (Data.Node f : dir.folders) {
            if (f.name.equals(name)) return f;
            Data.Node deeper = findFolder(f, name);
            if (deeper != null) return deeper;
        }
        return null;
    }

    private static Data.Node findFile(Data.Node dir, String name) {
        for (Data.Node f : dir.files) if (f.name.equals(name)) return f;
        for (Data.Node sub : dir.folders) {
            Data.Node f = findFile(sub, name);
            if (f != null) return f;
        }
        return null;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** document.SempliceFile.Type from the extension. */
    private static String fileType(String name) {
        switch (extension(name)) {
            case "pdf": return "Pdf";
            case "xls": case "xlsx": case "csv": case "ods": return "Datasheet";
            case "doc": case "docx": case "odt": case "rtf": case "txt": return "Text";    // the app's doc icon
            case "zip": case "rar": case "7z": return "Compressed";
            case "jpg": case "jpeg": case "png": case "gif": return "Image";
            default: return "Generic";
        }
    }

    private static String mimeType(String name) {
        switch (extension(name)) {
            case "pdf": return "application/pdf";
            case "xls": return "application/vnd.ms-excel";
            case "doc": return "application/msword";
            case "zip": return "application/zip";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    // ---------------------------------------------------------------- JSON shapes read by the app

    /** building.Profile (firstname/lastname; firstName/lastName too, as sign-up and Author spell them). */
    private static Map<String, Object> profileJson(Data.Profile p) {
        List<Object> buildings = new ArrayList<>();
        for (Data.Building b : data.buildings) if (p.buildings.contains(b.id)) buildings.add(buildingJson(b));
        return obj("profileID", p.id, "firstname", p.firstname, "lastname", p.lastname,
                "firstName", p.firstname, "lastName", p.lastname,
                "email", p.email, "username", p.email, "buildings", buildings);
    }

    /** building.Building, with building.Province, building.Country and building.Apartment. */
    private static Map<String, Object> buildingJson(Data.Building b) {
        List<Object> apartments = new ArrayList<>();
        for (Data.Apartment a : b.apartments) apartments.add(apartmentJson(a));
        return obj("buildingID", b.id, "name", b.name, "address", b.address, "addressNumber", b.addressNumber,
                "city", b.city, "province", b.province, "zipCode", b.zipCode, "country", b.country, "apartments", apartments);
    }

    private static Map<String, Object> apartmentJson(Data.Apartment a) {
        return obj("apartmentID", a.id, "name", a.name, "number", a.number, "floor", a.floor);
    }

    /** building.BoardResponse with building.Appointment and building.Author. */
    private static Map<String, Object> boardJson(Data.BoardMessage m) {
        Map<String, Object> appointment = null;
        if (m.appointment != null) {
            Data.Appointment a = m.appointment;
            appointment = obj("startDate", a.startDate, "endDate", a.endDate,
                    "startDateForHuman", human(a.startDate, HUMAN_TIME), "endDateForHuman", human(a.endDate, HUMAN_TIME),
                    "description", a.description);
        }
        return obj("boardMessageID", m.id, "title", m.title, "message", m.message, "appointment", appointment,
                "createdDate", m.createdDate, "author", m.author, "createdDateForHuman", human(m.createdDate, HUMAN_DATE),
                "read", m.read);
    }

    /** repayment.Repayment. Note: the app maps the key "buildingID" onto its repaymentId field. */
    private static Map<String, Object> repaymentJson(Data.Building b, Data.Repayment x) {
        Object apartment = null;
        for (Data.Apartment a : b.apartments) if (x.apartmentId != null && a.id == x.apartmentId) apartment = apartmentJson(a);
        return obj("repaymentID", x.id, "buildingID", x.buildingId, "number", x.number, "name", x.name, "amount", x.amount,
                "expireDate", x.expireDate, "expireDateForHuman", human(x.expireDate, HUMAN_DATE),
                "paymentDate", x.paymentDate, "paymentDateForHuman", human(x.paymentDate, HUMAN_DATE),
                "createdDate", x.createdDate, "createdDateForHuman", human(x.createdDate, HUMAN_DATE),
                "status", x.status, "apartment", apartment);
    }

    /** maintenance.MaintenanceResponse with MaintenanceCategory, Supplier, Status and Author. */
    private static Map<String, Object> maintenanceJson(Data.Maintenance m) {
        Object category = null;
        for (Data.Category c : data.categories)
            if (m.categoryId != null && c.id == m.categoryId) category = obj("maintenanceCategoryID", c.id, "name", c.name);
        List<Object> statuses = new ArrayList<>();
        Object supplier = null;
        for (int i = 0; i < m.statuses.size(); i++) {
            Data.StatusEntry s = m.statuses.get(i);
            Object sup = supplierJson(m, s);
            if (sup != null) supplier = sup;
            statuses.add(obj("statusID", i + 1, "supplier", sup, "status", s.status, "description", s.description,
                    "date", s.date, "dateForHuman", human(s.date, HUMAN_DATE)));
        }
        Data.StatusEntry current = m.statuses.get(m.statuses.size() - 1);
        List<String> captures = new ArrayList<>();
        for (Data.Capture c : m.captures) captures.add(c.key);
        return obj("maintenanceID", m.id, "category", category, "maintenanceType", m.maintenanceType, "title", m.title,
                "currentStatus", current.status, "currentStatusDate", current.date,
                "currentStatusDateForHuman", human(current.date, HUMAN_DATE),
                "createdDate", m.createdDate, "createdDateForHuman", human(m.createdDate, HUMAN_DATE),
                "message", m.message, "supplier", supplier, "statuses", statuses, "author", m.author, "captures", captures);
    }

    /** The status's supplier, dated when that supplier first appears in the maintenance's history. */
    private static Map<String, Object> supplierJson(Data.Maintenance m, Data.StatusEntry s) {
        if (s.supplierId == null) return null;
        String since = s.date;
        for (Data.StatusEntry e : m.statuses) if (s.supplierId.equals(e.supplierId) && e.date.compareTo(since) < 0) since = e.date;
        for (Data.Supplier x : data.suppliers)
            if (x.id == s.supplierId)
                return obj("supplierID", x.id, "name", x.name, "date", since, "dateForHuman", human(since, HUMAN_DATE));
        return null;
    }

    /** document.SempliceFile. */
    private static Map<String, Object> fileJson(Data.Node f) {
        return obj("id", f.id, "name", f.name, "createdDate", f.createdDate, "extension", extension(f.name),
                "size", f.bytes.length, "fileType", fileType(f.name));
    }

    // ---------------------------------------------------------------- helpers

    private static Data.Profile profileByEmail(String email) {
        if (email == null) return null;
        for (Data.Profile p : data.profiles) if (p.email.equalsIgnoreCase(email.trim())) return p;
        return null;
    }

    private static Data.Profile profileById(int id) {
        for (Data.Profile p : data.profiles) if (p.id == id) return p;
        throw fail(401, "profile no longer exists");
    }

    private static Data.Building buildingById(int id) {
        for (Data.Building b : data.buildings) if (b.id == id) return b;
        return null;
    }

    private static int parseId(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw fail(404, "not found: " + s);
        }
    }

    private static String human(String iso, DateTimeFormatter format) {
        return iso == null ? null : LocalDateTime.parse(iso).format(format);
    }

    private static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }

    private static boolean isEmail(String s) { return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    private static String randomToken() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        try {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw fail(400, "malformed form or query");
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- multipart/form-data

    static final class Part {
        String name, filename;
        byte[] bytes;
    }

    private static final Pattern DISPOSITION_NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_FILE = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    /** The parts of a multipart/form-data body (as Retrofit/OkHttp writes it). */
    static List<Part> multipart(Req r) {
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!r.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || !bm.find()) return Collections.emptyList();
        byte[] body = r.body, delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        // Delimiters are found by a plain byte search anywhere in the body, while the multipart
        // format places each one at the start of a line; only CRLF line ends are understood.
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // closing delimiter
            start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
            int next = indexOf(body, delimiter, start);
            if (start < 2 || next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            Matcher nm = DISPOSITION_NAME.matcher(headers), fm = DISPOSITION_FILE.matcher(headers);
            p.name = nm.find() ? nm.group(1) : null;
            p.filename = fm.find() ? fm.group(1) : null;
            int contentEnd = Math.max(headersEnd + 4, next - 2);                                    // drop CRLF before delimiter
            p.bytes = Arrays.copyOfRange(body, headersEnd + 4, contentEnd);
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
