// Stand-in for the content, entitlement, configuration and logging services (not available here): serves stubs/content on this machine.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One local server for what the app reads from its services, answered from the files in a content
 * folder (stubs/content):
 * <ul>
 * <li>/config/1?role=viewer: the endpoints (config/viewer.xml, with ${base} = this server's address)</li>
 * <li>/delivery/...: publication, collections, elements, layouts, card templates, articles, their
 * manifests and files, images (delivery/...; an entity href "x" is the file "x.json", a folder
 * href "x/" its manifest.json); Range requests are answered with 206</li>
 * <li>/entitlement/...: device registration, entitlements, previews, offers, receipts, integrators,
 * sign-in association and content visibility, computed from entitlement/store.json</li>
 * <li>/integrator/SignInWithCredentials: the readers' email + password sign-in</li>
 * <li>/amas/permissions: the preflight permissions, for the sign-in stand-in's access token</li>
 * <li>/logging/logClientEvent: client events, kept in memory</li>
 * </ul>
 * Run: java stubs/server/ContentServer.java [port] [contentDir] (defaults 8089 and stubs/content).
 * Tests: ContentServer.start(port, Paths.get("stubs/content")), then server.stop(0).
 */
public class ContentServer {

    public static final int DEFAULT_PORT = 8089;

    private static final String MIME_PREFIX = "application/vnd.adobe.";
    private static final String MIME_SUFFIX = "+json; version=1";
    private static final Map<String, String> ENTITY_MIME = new LinkedHashMap<String, String>();

    static {
        ENTITY_MIME.put("publication", "publication");
        ENTITY_MIME.put("view", "view");
        ENTITY_MIME.put("layout", "layout");
        ENTITY_MIME.put("article", "article");
        ENTITY_MIME.put("banner", "banner");
        ENTITY_MIME.put("cardTemplate", "cardtemplate");
    }

    private static final List<String> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private final Path _content;
    private final Map<String, Object> _store;
    private final byte[] _secret;
    /** Per device: the reader its sign-in is associated with and the previews it used. */
    private final Map<String, Device> _devices = new ConcurrentHashMap<String, Device>();

    private static final class Device {
        volatile String reader;
        final Set<String> consumedPreviews = Collections.synchronizedSet(new LinkedHashSet<String>());
    }

    private ContentServer(Path content) throws IOException {
        _content = content.toAbsolutePath().normalize();
        _store = asMap(Json.parse(read(_content.resolve("entitlement/store.json"))));
        _secret = ((String) _store.get("secret")).getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path content = Paths.get(args.length > 1 ? args[1] : "stubs/content");
        start(port, content);
        System.out.println("Content stand-in on http://localhost:" + port + " serving " + content.toAbsolutePath().normalize());
    }

    /** Starts the server on localhost (port 0 picks a free port: see getAddress().getPort()). */
    public static HttpServer start(int port, Path contentDir) throws IOException {
        final ContentServer server = new ContentServer(contentDir);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path goes through this one context. Any exception from handle becomes a 500 whose
        // body is the exception text, and the exchange is closed in every case, so the handlers
        // below never close it themselves.
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        // Handler threads are daemons, so they alone do not keep the JVM running.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return http;
    }

    /** The client events received so far (query strings of logClientEvent), oldest first. */
    public static List<String> getLoggedEvents() {
        synchronized (LOGGED_EVENTS) {
            return new ArrayList<String>(LOGGED_EVENTS);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        System.out.println(method + " " + ex.getRequestURI());
        if (path.equals("/config/1") && method.equals("GET")) {
            // ${base} becomes the address the client used, taken from its Host header, so every
            // endpoint in viewer.xml points back at this server however it was reached.
            String xml = read(_content.resolve("config/viewer.xml")).replace("${base}", base(ex));
            send(ex, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/delivery/") && method.equals("GET")) {
            delivery(ex, URLDecoder.decode(path.substring("/delivery".length()), "UTF-8"));
        } else if (path.startsWith("/entitlement/")) {
            entitlement(ex, path.substring("/entitlement".length()), method);
        } else if (path.equals("/integrator/SignInWithCredentials") && method.equals("POST")) {
            signInWithCredentials(ex);
        } else if (path.equals("/amas/permissions") && method.equals("GET")) {
            permissions(ex);
        } else if (path.equals("/logging/logClientEvent") && method.equals("GET")) {
            String query = ex.getRequestURI().getRawQuery();
            LOGGED_EVENTS.add(query != null ? URLDecoder.decode(query, "UTF-8") : "");
            send(ex, 200, "text/plain", new byte[0]);
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + ex.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    // ------------------------------------------------------------------ delivery

    private void delivery(HttpExchange ex, String href) throws Exception {
        // The href is already URL-decoded, so an encoded ../ is resolved here. Anything that
        // normalizes to a path outside the delivery folder gets 404.
        Path file = _content.resolve("delivery" + href).normalize();
        if (!file.startsWith(_content.resolve("delivery"))) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (href.endsWith("/")) {
            file = file.resolve("manifest.json");
        } else if (!Files.isRegularFile(file) && Files.isRegularFile(Paths.get(file + ".json"))) {
            String text = read(Paths.get(file + ".json"));
            String query = ex.getRequestURI().getQuery();
            if (query != null && query.contains("embed=all")) {
                text = embedded(text);
            }
            byte[] body = text.replace("${base}", base(ex)).getBytes(StandardCharsets.UTF_8);
            send(ex, 200, jsonType(body), body);
            return;
        }
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        // Only manifests are checked against entitlement; the files they list download without
        // entitlement headers.
        int access = (name.equals("manifest.xml") || name.equals("manifest.json")) ? access(ex, href) : 200;
        if (access != 200) {
            send(ex, access, "text/plain", (access == 401 ? "Entitlement credentials invalid" : "Not entitled").getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type = contentType(name, data);
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the open-ended form bytes=N- is honoured, and only for N inside the file. For
        // example, bytes=100- on a 250-byte file sends bytes 100 to 249 with Content-Range bytes
        // 100-249/250. A closed range such as bytes=0-99, or a start past the end, gets the whole
        // file with 200.
        Matcher m = range != null ? Pattern.compile("bytes=(\\d+)-").matcher(range) : null;
        if (m != null && m.matches() && Long.parseLong(m.group(1)) < data.length) {
            int from = Integer.parseInt(m.group(1));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] part = new byte[data.length - from];
            System.arraycopy(data, from, part, 0, part.length);
            send(ex, 206, type, part);
        } else {
            send(ex, 200, type, data);
        }
    }

    /** A collection asked for with embed=all carries its elements page and its layout in "_embedded". */
    private String embedded(String text) throws IOException {
        Map<String, Object> entity = asMap(Json.parse(text));
        // Only view entities change. The elements and layout hrefs from _links are read from their
        // .json files into _embedded, and missing files are skipped. Json.write then re-serializes
        // the whole entity, so key order is kept but the original formatting is lost.
        if (!"view".equals(entity.get("entityType"))) {
            return text;
        }
        Map<String, Object> links = asMap(entity.get("_links"));
        Map<String, Object> embedded = new LinkedHashMap<String, Object>(asMap(entity.get("_embedded")));
        for (String name : new String[] {"elements", "layout"}) {
            Object href = asMap(links.get(name)).get("href");
            Path file = href instanceof String ? _content.resolve("delivery" + href + ".json").normalize() : null;
            if (file != null && file.startsWith(_content.resolve("delivery")) && Files.isRegularFile(file)) {
                embedded.put(name, Json.parse(read(file)));
            }
        }
        entity.put("_embedded", embedded);
        return Json.write(entity);
    }

    /** The delivery type of an entity JSON: its leading "entityType", else a product id list, else an elements page. */
    private static String jsonType(byte[] body) {
        // Only the first key of the body is looked at. For example, {"entityType":"cardTemplate"
        // gives application/vnd.adobe.cardtemplate+json; version=1. An entityType missing from
        // ENTITY_MIME falls through to viewelements, as does any other first key.
        Matcher m = Pattern.compile("^\\s*\\{\\s*\"(\\w+)\"\\s*:\\s*\"?(\\w*)").matcher(new String(body, StandardCharsets.UTF_8));
        if (m.find()) {
            if (m.group(1).equals("entityType") && ENTITY_MIME.containsKey(m.group(2))) {
                return MIME_PREFIX + ENTITY_MIME.get(m.group(2)) + MIME_SUFFIX;
            } else if (m.group(1).equals("productIds")) {
                return MIME_PREFIX + "productids" + MIME_SUFFIX;
            } else if (m.group(1).equals("href")) {
                return "application/json";
            }
        }
        return MIME_PREFIX + "viewelements" + MIME_SUFFIX;
    }

    private static String contentType(String name, byte[] data) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json";
            case "xml": return "application/xml";
            case "html": return "text/html";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "wav": return "audio/wav";
            default: return "application/octet-stream";
        }
    }

    /**
     * The manifests of protected content (store "protected": href prefix -> product ids) need the
     * entitlement headers: a ticket this server signed (else 401) that grants one of those products
     * (else 403). Anything else answers 200.
     */
    private int access(HttpExchange ex, String href) throws Exception {
        // The first protected prefix that the href starts with decides, in store.json order. The
        // ticket is base64 of a JSON body whose HMAC must equal x-es-signature, which is the same
        // signing the entitlements call applies to its answer. A ticket that is not valid base64
        // or JSON throws, and start turns that into a 500.
        Map<String, Object> protectedPaths = asMap(_store.get("protected"));
        for (Map.Entry<String, Object> entry : protectedPaths.entrySet()) {
            if (href.startsWith(entry.getKey())) {
                String ticket = ex.getRequestHeaders().getFirst("x-es-ticket");
                String signature = ex.getRequestHeaders().getFirst("x-es-signature");
                if (ticket == null || signature == null
                        || !_store.get("signingKeyId").equals(ex.getRequestHeaders().getFirst("x-es-signing-key-id"))) {
                    return 401;
                }
                String body = new String(Base64.getDecoder().decode(ticket), StandardCharsets.UTF_8);
                if (!sign(body).equals(signature)) {
                    return 401;
                }
                for (Object e : asList(asMap(Json.parse(body)).get("entitlements"))) {
                    if (asList(entry.getValue()).contains(asMap(e).get("productId"))) {
                        return 200;
                    }
                }
                return 403;
            }
        }
        return 200;
    }

    // ------------------------------------------------------------------ entitlement

    private static final Pattern DEVICE_CALL = Pattern.compile("/devices/([^/]+)/applications/([^/]+)/(.+)");

    private void entitlement(HttpExchange ex, String path, String method) throws Exception {
        Map<String, List<String>> form = form(ex);
        if (path.equals("/devices") && method.equals("POST")) {
            // Each call makes a new id, hashed from the userClientId list and nanoTime, so
            // registering twice gives two devices.
            String deviceId = "device-" + hex(digest(String.valueOf(form.get("userClientId")) + System.nanoTime())).substring(0, 16);
            _devices.put(deviceId, new Device());
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("deviceId", deviceId);
            answer.put("deviceTicket", ticketFor(deviceId));
            sendJson(ex, 200, answer);
            return;
        }
        Matcher m = DEVICE_CALL.matcher(path);
        if (!m.matches()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String deviceId = m.group(1);
        String call = m.group(3);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // The ticket depends on the device id alone, so an id missing from _devices, such as one
        // from before a restart, is still accepted. computeIfAbsent then recreates it with no
        // reader and no previews.
        if (auth == null || !auth.equals("Bearer " + ticketFor(deviceId))) {
            error(ex, 401, "UNAUTHORIZED", "Unknown device ticket");
            return;
        }
        Device device = _devices.computeIfAbsent(deviceId, id -> new Device());
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("deviceTicket", ticketFor(deviceId));
        Map<String, Object> integrator = asMap(_store.get("integrator"));
        String integratorId = (String) integrator.get("id");

        if (call.equals("entitlements") && method.equals("POST")) {
            List<Object> granted = new ArrayList<Object>();
            // A product is granted only when the device's associated reader lists it in
            // store.json, so a device with no sign-in gets an empty list. The signature covers the
            // exact body bytes sent.
            for (String productId : values(form, "productId")) {
                List<String> sources = new ArrayList<String>();
                if (device.reader != null && asList(asMap(reader(device.reader)).get("products")).contains(productId)) {
                    sources.add("integrator");
                }
                if (!sources.isEmpty()) {
                    Map<String, Object> e = new LinkedHashMap<String, Object>();
                    e.put("productId", productId);
                    e.put("sources", sources);
                    granted.add(e);
                }
            }
            answer.put("associatedDevices", associated(device, integratorId));
            answer.put("entitlements", granted);
            answer.put("duration", _store.get("entitlementDuration"));
            String body = Json.write(answer);
            ex.getResponseHeaders().set("x-es-signature", sign(body));
            ex.getResponseHeaders().set("x-es-signing-key-id", (String) _store.get("signingKeyId"));
            send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
            return;
        } else if (call.equals("previews")) {
            Map<String, Object> metering = asMap(_store.get("metering"));
            int threshold = ((Number) metering.get("threshold")).intValue();
            if (method.equals("POST")) {
                for (String contentId : values(form, "contentId")) {
                    // The previews are held in a set, so a repeated contentId costs nothing. For
                    // example, with threshold 3, a and b held, and a POST of c and d: c is added,
                    // d is dropped, and remainingPreviews is 0.
                    if (device.consumedPreviews.size() < threshold) {
                        device.consumedPreviews.add(contentId);
                    }
                }
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("enabled", metering.get("enabled"));
            info.put("period", metering.get("period"));
            info.put("threshold", threshold);
            long week = 7L * 24 * 3600 * 1000;
            // This is always the next multiple of a week since the epoch, which falls on a
            // Thursday at 00:00 UTC, whatever the configured period is.
            info.put("nextPeriodStart", (System.currentTimeMillis() / week + 1) * week);
            info.put("remainingPreviews", Math.max(0, threshold - device.consumedPreviews.size()));
            info.put("consumedPreviews", new ArrayList<Object>(device.consumedPreviews));
            answer.put("associatedDevices", associated(device, integratorId));
            answer.put("previewInfo", info);
        } else if (call.equals("offers/products") && method.equals("POST")) {
            Map<String, Object> offers = asMap(_store.get("offers"));
            Map<String, Object> metadata = new LinkedHashMap<String, Object>();
            List<Object> list = new ArrayList<Object>();
            for (String productId : values(form, "productId")) {
                // Unknown product ids are left out of both metadata and offers. isFree is moved
                // into metadata from a copy of the offer, so the map from store.json is not
                // changed.
                if (offers.containsKey(productId)) {
                    Map<String, Object> offer = new LinkedHashMap<String, Object>(asMap(offers.get(productId)));
                    Map<String, Object> meta = new LinkedHashMap<String, Object>();
                    meta.put("isAvailable", Boolean.TRUE);
                    meta.put("isFree", offer.remove("isFree"));
                    metadata.put(productId, meta);
                    offer.put("type", "product");
                    offer.put("id", productId);
                    list.add(offer);
                }
            }
            answer.put("associatedDevices", associated(device, integratorId));
            answer.put("metadata", metadata);
            answer.put("offers", list);
        } else if (call.equals("receipts") && method.equals("POST")) {
            // No store receipt is known to this stand-in, so every purchase is refused.
            error(ex, 400, "INVALID_PURCHASE", "Receipt not recognised");
            return;
        } else if (call.equals("integrators") && method.equals("GET")) {
            // The relative account URLs are made absolute with this server's address, and version
            // 2 sends sign-in to /integrator, where signInWithCredentials answers.
            Map<String, Object> entry = new LinkedHashMap<String, Object>(integrator);
            entry.put("createAccountUrl", base(ex) + entry.get("createAccountUrl"));
            entry.put("forgotPasswordUrl", base(ex) + entry.get("forgotPasswordUrl"));
            entry.put("recommendedVersion", "2");
            Map<String, Object> v2 = new LinkedHashMap<String, Object>();
            v2.put("serviceAuthURL", base(ex) + "/integrator");
            Map<String, Object> versions = new LinkedHashMap<String, Object>();
            versions.put("2", v2);
            entry.put("versions", versions);
            Map<String, Object> integrators = new LinkedHashMap<String, Object>();
            integrators.put("local", entry);
            answer.put("associatedDevices", associated(device, integratorId));
            answer.put("recommendedIntegrator", "local");
            answer.put("integrators", integrators);
        } else if (call.equals("integrators/" + integratorId + "/authTokens") && method.equals("POST")) {
            // A missing or unknown token gives null here and so a 401. A known token ties the
            // device to that reader and replaces any earlier one.
            String reader = readerForToken(first(form, "authToken"));
            if (reader == null) {
                error(ex, 401, "UNAUTHORIZED", "Unknown auth token");
                return;
            }
            device.reader = reader;
            answer.put("associatedDevices", associated(device, integratorId));
        } else if (call.equals("integrators/" + integratorId + "/associations") && method.equals("DELETE")) {
            device.reader = null;
            answer.put("associatedDevices", new ArrayList<Object>());
        } else if (call.equals("visibility") && method.equals("POST")) {
            Map<String, Object> request = asMap(Json.parse(new String(bodyOf(ex), StandardCharsets.UTF_8)));
            Map<String, Object> rules = asMap(_store.get("visibility"));
            Map<String, Object> content = new LinkedHashMap<String, Object>();
            StringBuilder visibleKeys = new StringBuilder();
            for (Map.Entry<String, Object> entry : asMap(request.get("content")).entrySet()) {
                // The metadata value of each entry names a rule: "everyone" is always visible,
                // "signedIn" only with an associated reader, and anything else is hidden. The hash
                // covers the visible keys in request order.
                Object rule = rules.get(asMap(entry.getValue()).get("metadata"));
                boolean visible = "everyone".equals(rule) || ("signedIn".equals(rule) && device.reader != null);
                Map<String, Object> v = new LinkedHashMap<String, Object>();
                v.put("isVisible", visible);
                content.put(entry.getKey(), v);
                if (visible) visibleKeys.append(entry.getKey()).append(',');
            }
            answer.put("associatedDevices", associated(device, integratorId));
            answer.put("hash", hex(digest(visibleKeys.toString())).substring(0, 12));
            answer.put("duration", _store.get("visibilityDuration"));
            answer.put("content", content);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        sendJson(ex, 200, answer);
    }

    private List<Object> associated(Device device, String integratorId) throws Exception {
        List<Object> list = new ArrayList<Object>();
        if (device.reader != null) {
            Map<String, Object> d = new LinkedHashMap<String, Object>();
            d.put("id", integratorId);
            d.put("authToken", authTokenFor(device.reader));
            list.add(d);
        }
        return list;
    }

    private void signInWithCredentials(HttpExchange ex) throws Exception {
        String xml = new String(bodyOf(ex), StandardCharsets.UTF_8);
        String email = xmlText(xml, "emailAddress");
        String password = xmlText(xml, "password");
        Object reader = email != null ? reader(email) : null;
        // The email match ignores case, and the token comes from the lower-cased email, so every
        // casing signs in to the same token. The password must match exactly.
        if (reader == null || !asMap(reader).get("password").equals(password)) {
            send(ex, 401, "application/xml", "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"></result>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String answer = "<result httpResponseCode=\"200\" errorCode=\"\"><authToken>" + authTokenFor(email) + "</authToken></result>";
        send(ex, 200, "application/xml", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void permissions(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // tokens.txt is read again on every request and compared line by line with the text after
        // "Bearer ".
        List<String> tokens = Files.readAllLines(_content.resolve("amas/tokens.txt"), StandardCharsets.UTF_8);
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json", Files.readAllBytes(_content.resolve("amas/permissions.json")));
    }

    private Object reader(String email) {
        for (Object r : asList(_store.get("readers"))) {
            if (email.equalsIgnoreCase((String) asMap(r).get("email"))) {
                return r;
            }
        }
        return null;
    }

    private String readerForToken(String token) throws Exception {
        for (Object r : asList(_store.get("readers"))) {
            String email = (String) asMap(r).get("email");
            if (authTokenFor(email).equals(token)) {
                return email;
            }
        }
        return null;
    }

    private String authTokenFor(String email) throws Exception {
        // The same secret and email always give the same token. That is why readerForToken can
        // find a reader by recomputing each token, and why tokens stay valid across restarts.
        return "auth-" + sign("reader:" + email.toLowerCase()).replaceAll("[^A-Za-z0-9]", "").substring(0, 24);
    }

    /** A device ticket is signed with its device id, so it stays valid across restarts of this server. */
    private String ticketFor(String deviceId) throws Exception {
        return "ticket-" + sign("device:" + deviceId).replaceAll("[^A-Za-z0-9]", "").substring(0, 32);
    }

    private String sign(String text) throws Exception {
        // A new Mac is made on every call, so concurrent handler threads never share one.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(_secret, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private void error(HttpExchange ex, int status, String code, String message) throws IOException {
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("httpStatus", status);
        e.put("errorCode", code);
        e.put("errorMessage", message);
        sendJson(ex, status, e);
    }

    // ------------------------------------------------------------------ helpers

    private static Map<String, List<String>> form(HttpExchange ex) throws IOException {
        Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String text = ex.getRequestURI().getRawQuery();
        // The body is read only for a urlencoded Content-Type, which leaves the JSON body of the
        // visibility call for bodyOf. Repeated keys keep all their values in order:
        // productId=a&productId=b gives [a, b].
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            String body = new String(bodyOf(ex), StandardCharsets.UTF_8);
            text = text == null ? body : text + "&" + body;
        }
        if (text != null) {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                form.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
            }
        }
        return form;
    }

    private static List<String> values(Map<String, List<String>> form, String key) {
        return form.containsKey(key) ? form.get(key) : Collections.<String>emptyList();
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> v = values(form, key);
        return v.isEmpty() ? null : v.get(0);
    }

    private static byte[] bodyOf(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String xmlText(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) return null;
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpExchange takes the length -1 to mean no body, so an empty answer writes nothing.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static byte[] digest(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // Anything that is not a map, including null or a missing store.json section, reads as an
        // empty immutable map. That is why embedded copies the result before putting into it.
        return o instanceof Map ? (Map<String, Object>) o : Collections.<String, Object>emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    /** Minimal JSON reader and writer (objects keep their order; numbers are Long or Double). */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            // The text must be exactly one value with surrounding whitespace, otherwise this
            // throws.
            if (j.i != text.length()) throw new IllegalArgumentException("Trailing data at " + j.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    map.put(key, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return map;
                }
            } else if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return list;
                }
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + start);
            // Integers with no fraction or exponent become Long, so 3 gives 3L, while 3.0 or 1e3
            // give a Double. The scan accepts any run of those characters and leaves malformed
            // numbers for valueOf to reject.
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("Expected " + c + " at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                // Numbers and booleans are printed through toString.
                sb.append(v);
            }
        }
    }
}
