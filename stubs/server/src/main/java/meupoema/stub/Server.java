// Stand-in for the app's backend, for local runs and tests: the HTTP(S) side.
// Serves every endpoint under /api/rest/v1/ (handlers in Api.java) on any Host name, plus the
// media files (placeholders, uploaded pictures, audio poems) on all other paths. TLS on one port
// (default 443) and plain HTTP on another (default 80), bound to 127.0.0.1. Signs the login JWT
// (HS256, random secret per run) and checks the "Token" header of authenticated endpoints.
// System properties: stub.bind, stub.https, stub.http (0 = off), stub.keystore, stub.storepass.
package meupoema.stub;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String API = "/api/rest/v1/";
    static final int MAX_BODY = 40 * 1024 * 1024; // base64 pictures can be several MB

    /** A parsed request: query + form/multipart fields merged, files from multipart. */
    static final class Req {
        final HttpExchange ex;
        final Map<String, String> p = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        Store.User user;
        Store.Session session;

        Req(HttpExchange ex) { this.ex = ex; }

        String opt(String k) { return p.get(k); }

        String req(String k) {
            String v = p.get(k);
            if (v == null || v.isBlank()) throw new Fail("INVALID_PARAMS", "Campo obrigatório ausente: " + k, null);
            return v;
        }

        int intp(String k) {
            try {
                return Integer.parseInt(req(k).trim());
            } catch (NumberFormatException e) {
                throw new Fail("INVALID_PARAMS", "Campo numérico inválido: " + k, null);
            }
        }

        int intp(String k, int def) { return p.get(k) == null || p.get(k).isBlank() ? def : intp(k); }

        String header(String k) { return ex.getRequestHeaders().getFirst(k); }
    }

    record Part(String filename, String type, byte[] bytes) {}

    /** A successful answer: validationCode NO_ERROR. */
    record Out(String message, Object data) {}

    /** An application-level error answered with HTTP 200 and the given validationCode. */
    static final class Fail extends RuntimeException {
        final String code;
        final Object data;

        Fail(String code, String message, Object data) {
            super(message, null, false, false);
            this.code = code;
            this.data = data;
        }
    }

    record Route(boolean auth, Function<Req, Out> handler) {}

    final Store store = new Store();
    final Map<String, Route> routes = new HashMap<>();
    final Algorithm alg;
    final JWTVerifier verifier;
    final List<Map<String, Object>> ads;

    Server() throws IOException {
        byte[] secret = new byte[32];
        Store.RANDOM.nextBytes(secret);
        alg = Algorithm.HMAC256(secret);
        verifier = JWT.require(alg).withIssuer("meupoema-stub").build();
        try (InputStream in = Server.class.getResourceAsStream("/ads.json")) {
            ads = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<List<Map<String, Object>>>() {}.getType());
        }
        new Api(this).register(routes);
        makePlaceholders();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String bind = System.getProperty("stub.bind", "127.0.0.1");
        int httpsPort = Integer.getInteger("stub.https", 443), httpPort = Integer.getInteger("stub.http", 80);
        String ks = System.getProperty("stub.keystore", "stubs/server/target/server.p12");
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        Server s = new Server();

        KeyStore keyStore = KeyStore.getInstance(new File(ks), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", s::handle);
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();
        if (httpPort > 0) {
            HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 64);
            http.createContext("/", s::handle);
            http.setExecutor(Executors.newFixedThreadPool(4));
            http.start();
        }
        log("stub server listening on " + bind + ": https " + httpsPort + (httpPort > 0 ? ", http " + httpPort : ""));
    }

    static void log(String line) {
        System.out.println(Store.ts(Store.now()) + " " + line);
        System.out.flush();
    }

    // ---------------------------------------------------------------- dispatch

    void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(API)) handleApi(ex, path.substring(API.length()));
            else serveMedia(ex, path);
        } catch (Throwable t) {
            log("ERROR " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + t);
            t.printStackTrace(System.out);
        } finally {
            ex.close();
        }
    }

    void handleApi(HttpExchange ex, String endpoint) throws IOException {
        Route route = routes.get(endpoint);
        if (route == null) {
            sendJson(ex, 404, envelope("NOT_FOUND", "Endpoint desconhecido: " + endpoint, null));
            log(ex.getRequestMethod() + " " + endpoint + " -> 404");
            return;
        }
        Map<String, Object> env;
        try {
            Req r = parse(ex);
            synchronized (store) {
                if (route.auth) authenticate(r);
                Out out = route.handler.apply(r);
                env = envelope("NO_ERROR", out.message, out.data);
            }
        } catch (Fail f) {
            env = envelope(f.code, f.getMessage(), f.data);
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            env = envelope("SERVER_ERROR", "Erro inesperado no servidor.", null);
        }
        log(ex.getRequestMethod() + " " + endpoint + " -> " + env.get("validationCode"));
        sendJson(ex, 200, env);
    }

    static Map<String, Object> envelope(String code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", message == null ? "" : message);
        m.put("validationCode", code);
        m.put("data", data);
        return m;
    }

    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    // ---------------------------------------------------------------- sessions and JWT

    static Fail expired() { return new Fail("SESSION_EXPIRED", "Sua sessão expirou. Entre novamente.", null); }

    String sign(Store.User u, Store.Session s) {
        return JWT.create()
                .withIssuer("meupoema-stub")
                .withSubject(String.valueOf(u.id))
                .withClaim("sid", s.id)
                .withClaim("udata", GSON.toJson(store.sessionUser(u, s.id)))
                .withIssuedAt(Instant.now())
                .withExpiresAt(s.expires)
                .sign(alg);
    }

    /** The session id inside a correctly signed token, expired or not; null otherwise. */
    String sessionIdOf(String token) {
        if (token == null || token.isBlank()) return null;
        try {
            return verifier.verify(token.trim()).getClaim("sid").asString();
        } catch (TokenExpiredException e) {
            return JWT.decode(token.trim()).getClaim("sid").asString();
        } catch (JWTVerificationException e) {
            return null;
        }
    }

    void authenticate(Req r) {
        String token = r.header("Token");
        if (token == null || token.isBlank()) throw expired();
        String sid;
        try {
            sid = verifier.verify(token.trim()).getClaim("sid").asString();
        } catch (JWTVerificationException e) {
            throw expired();
        }
        Store.Session s = sid == null ? null : store.sessions.get(sid);
        if (s == null) throw expired();
        if (s.expires.isBefore(Instant.now())) {
            store.sessions.remove(sid);
            throw expired();
        }
        Store.User u = store.users.get(s.userId);
        if (u == null || u.deactivated == 1 || u.banned == 1) throw expired();
        String claimed = r.opt("session_user_id");
        if (claimed != null && !claimed.trim().equals(String.valueOf(u.id))) throw expired();
        r.user = u;
        r.session = s;
    }

    // ---------------------------------------------------------------- request parsing

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        parseForm(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readNBytes(MAX_BODY + 1);
        if (body.length > MAX_BODY) throw new Fail("PAYLOAD_TOO_LARGE", "Arquivo grande demais.", null);
        if (body.length == 0) return r;
        String multipart = null;
        for (String ct : ex.getRequestHeaders().getOrDefault("Content-Type", List.of()))
            if (ct.toLowerCase(Locale.ROOT).contains("multipart/form-data")) multipart = ct;
        if (multipart != null) {
            Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(multipart);
            if (!m.find()) throw new Fail("INVALID_PARAMS", "Multipart sem boundary.", null);
            parseMultipart(body, m.group(1).trim(), r);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), r.p);
        }
        return r;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                k = URLDecoder.decode(k, StandardCharsets.UTF_8);
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new Fail("INVALID_PARAMS", "Codificação inválida no campo " + k, null);
            }
            if (!k.isEmpty()) into.put(k, v);
        }
    }

    static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2; // CRLF after the delimiter
            int end = indexOf(body, next, start), hdrEnd = indexOf(body, crlf2, start);
            if (end < 0 || hdrEnd < 0 || hdrEnd > end) break;
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, end);
            String name = headerParam(headers, "name"), filename = headerParam(headers, "filename");
            Matcher ct = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(headers);
            if (name != null) {
                if (filename != null)
                    r.files.put(name, new Part(filename, ct.find() ? ct.group(1).trim() : null, content));
                else r.p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + key + "=\"([^\"]*)\"").matcher(headers.replace("\r\n", ";"));
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- media files

    void serveMedia(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        Store.Media m = store.media.get(path);
        if (m == null || !(method.equals("GET") || method.equals("HEAD"))) {
            byte[] b = "Not found\n".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(404, b.length);
            ex.getResponseBody().write(b);
            log(method + " " + path + " -> 404");
            return;
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", m.type());
        h.set("Accept-Ranges", "bytes");
        byte[] b = m.bytes();
        int from = 0, to = b.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher rm = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            boolean ok = rm.matches() && !(rm.group(1).isEmpty() && rm.group(2).isEmpty());
            if (ok) {
                try {
                    if (rm.group(1).isEmpty()) from = (int) Math.max(0, b.length - Long.parseLong(rm.group(2)));
                    else {
                        from = (int) Math.min(Long.parseLong(rm.group(1)), Integer.MAX_VALUE);
                        if (!rm.group(2).isEmpty()) to = (int) Math.min(Long.parseLong(rm.group(2)), b.length - 1);
                    }
                } catch (NumberFormatException e) {
                    ok = false;
                }
            }
            if (!ok || from >= b.length || from > to) {
                h.set("Content-Range", "bytes */" + b.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        int len = to - from + 1;
        if (method.equals("HEAD")) {
            h.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, len);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b, from, len);
        }
    }

    static byte[] solidImage(int w, int h, Color c, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    void placeholder(String url, int w, int h, Color c) {
        String path = Store.mediaPath(url);
        if (store.media.containsKey(path)) return;
        boolean png = path.toLowerCase(Locale.ROOT).endsWith(".png");
        store.media.put(path, new Store.Media(solidImage(w, h, c, png ? "png" : "jpg"), png ? "image/png" : "image/jpeg"));
    }

    /** Static images the app loads: generated solid-colour placeholders, nothing downloaded. */
    void makePlaceholders() {
        placeholder(Store.MEDIA_BASE + "src/img/retrospectiva_background.jpg", 720, 1280, new Color(0x4A3F8C));
        placeholder(Store.MEDIA_BASE + "src/img/icone_inside.png", 192, 192, new Color(0xE91E63));
        placeholder(Store.DEFAULT_PROFILE, 256, 256, new Color(0x9E9E9E));
        placeholder(Store.DEFAULT_COVER, 1024, 400, new Color(0x5C6BC0));
        placeholder(Store.MEDIA_BASE + "users/Sample.User/profilePicture.jpg", 256, 256, new Color(0x8D6E63));
        for (Map<String, Object> ad : ads)
            for (String k : List.of("advertiserProfilePicture", "productPicture"))
                if (ad.get(k) instanceof String u && u.startsWith(Store.MEDIA_BASE)) placeholder(u, 512, 512, new Color(0x26A69A));
    }

    /** Stores an uploaded file and returns its public URL (https://app.example/<relPath>). */
    String putMedia(String relPath, byte[] bytes, String type) {
        store.media.put("/" + relPath, new Store.Media(bytes, type));
        return Store.MEDIA_BASE + relPath;
    }

    static LocalDateTime now() { return Store.now(); }
}
