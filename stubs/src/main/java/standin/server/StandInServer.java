/*
 * Stand-in for the server the client talks to: own code, not the product's server. A small
 * in-memory HTTP server (JDK com.sun.net.httpserver) doing the work the client's requests need.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Start: {@code java standin.server.StandInServer port=8080 [context=rest] [settings=FILE]
 * user=name:password:email[:firstName:lastName] ...}. A settings file holds the same keys as
 * properties (users as user, user.1, user.2 ...). Serves, under /&lt;context&gt;:
 * <ul>
 * <li>GET /_magnet_server_info (host root);</li>
 * <li>POST login (form authority, name, password): "SUCCESS" and a session cookie, or
 * "INCORRECT_USERNAME_PASSWORD"; POST logout; GET whoami: the session's user as JSON;</li>
 * <li>POST registerDevice (JSON of the four arguments), POST unregisterDevice (plain text id);
 * these and logout answer 200 with no body;</li>
 * <li>resources: POST &lt;collection&gt; (201 + Location; the stored entity gets its magnet-uri),
 * GET/PUT/DELETE &lt;collection&gt;/&lt;id&gt; or &lt;collection&gt;/&lt;type&gt;/&lt;id&gt;,
 * GET &lt;collection&gt;?attr=value&amp;_magnet_* and POST [&lt;collection&gt;/]_magnet_queries (a posted
 * query's expressions and orderings applied over that collection, or over all from the root), answered
 * as text/uri-list pages, or, when JSON is accepted, as JSON pages whose nextPageUrl names a cursor's
 * next page: GET _magnet_cursors/&lt;id&gt;/&lt;n&gt;[?_magnet_page=i] gives page n (or i), DELETE drops the cursor.</li>
 * </ul>
 * Errors are PlatformExceptionInfo JSON.
 */
public class StandInServer {

    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final String QUERIES = "_magnet_queries";
    private static final String CURSORS = "_magnet_cursors";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** name to {password, email, firstName, lastName} */
    private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();
    /** session id to user name */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** device id to {appId, deviceType, deviceToken} */
    private final Map<String, List<Object>> devices = new ConcurrentHashMap<String, List<Object>>();
    /** collection to (id to stored JSON object), in creation order */
    private final Map<String, Map<String, Map<String, Object>>> resources =
            new ConcurrentHashMap<String, Map<String, Map<String, Object>>>();
    /** cursor id to {page size, URL...} */
    private final Map<String, List<Object>> cursors = new ConcurrentHashMap<String, List<Object>>();
    private final AtomicLong ids = new AtomicLong();
    /** headers of the last request, for tests to see what rode on it */
    private volatile Map<String, List<String>> lastRequestHeaders;
    private final String context;
    private final HttpServer server;

    public StandInServer(int port, String context) throws IOException {
        this.context = context.startsWith("/") ? context.substring(1) : context;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * @param spec name:password:email[:firstName:lastName]
     */
    public void addUser(String spec) {
        String[] p = spec.split(":", -1);
        if (p.length < 3) {
            throw new IllegalArgumentException("user=name:password:email[:firstName:lastName] expected: " + spec);
        }
        users.put(p[0], new String[] { p[1], p[2], p.length > 3 ? p[3] : null, p.length > 4 ? p[4] : null });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the headers of the last request received (names as the JDK server keeps them), or null
     */
    public Map<String, List<String>> getLastRequestHeaders() {
        return lastRequestHeaders;
    }

    /**
     * @return the registration of a device: appId, deviceId, deviceType, deviceToken; or null.
     */
    public List<Object> getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args);
        System.out.println("stand-in server on http://localhost:" + s.getPort() + "/" + s.context);
    }

    /**
     * Builds and starts a server from key=value arguments (see the class comment).
     */
    public static StandInServer start(String... args) throws IOException {
        Properties props = new Properties();
        List<String> userSpecs = new ArrayList<String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            String key = eq < 0 ? arg : arg.substring(0, eq);
            String value = eq < 0 ? "" : arg.substring(eq + 1);
            if ("settings".equals(key)) {
                try (InputStream in = new FileInputStream(value)) {
                    props.load(in);
                }
            } else if ("user".equals(key)) {
                userSpecs.add(value);
            } else {
                props.setProperty(key, value);
            }
        }
        for (String key : props.stringPropertyNames()) {
            if (key.equals("user") || key.startsWith("user.")) {
                userSpecs.add(props.getProperty(key));
            }
        }
        StandInServer s = new StandInServer(Integer.parseInt(props.getProperty("port", "8080")),
                props.getProperty("context", "rest"));
        for (String spec : userSpecs) {
            s.addUser(spec);
        }
        s.start();
        return s;
    }

    private void handle(HttpExchange ex) throws IOException {
        lastRequestHeaders = ex.getRequestHeaders();
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            if ("/_magnet_server_info".equals(path)) {
                send(ex, 200, "application/json", "{\"server\":\"stand-in\",\"context\":\"/" + context + "\"}");
                return;
            }
            String prefix = "/" + context + "/";
            if (!path.startsWith(prefix)) {
                error(ex, 404, "NotFound", "no such path: " + path, "com.priraro.common.PlatformRuntimeException");
                return;
            }
            String[] parts = path.substring(prefix.length()).split("/");
            String first = URLDecoder.decode(parts[0], "UTF-8");
            if (parts.length == 1 && handleController(ex, method, first)) {
                return;
            }
            if (CURSORS.equals(first) && parts.length == 3) {
                handleCursor(ex, method, parts[1], Integer.parseInt(parts[2]));
                return;
            }
            handleResource(ex, method, parts);
        } catch (Exception e) {
            error(ex, 500, "InternalServerError", String.valueOf(e), "com.priraro.common.PlatformRuntimeException");
        } finally {
            ex.close();
        }
    }

    /**
     * The controllers' operations, at the paths the client's schema factory gives them.
     */
    private boolean handleController(HttpExchange ex, String method, String name) throws IOException {
        if ("login".equals(name) && "POST".equals(method)) {
            Map<String, String> form = parseQuery(body(ex));
            String[] user = users.get(String.valueOf(form.get("name")));
            if (null == user || !user[0].equals(form.get("password"))) {
                send(ex, 200, "text/plain", "INCORRECT_USERNAME_PASSWORD");
            } else {
                String session = UUID.randomUUID().toString();
                sessions.put(session, form.get("name"));
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/" + context);
                send(ex, 200, "text/plain", "SUCCESS");
            }
        } else if ("logout".equals(name) && "POST".equals(method)) {
            String session = sessionOf(ex);
            if (null != session) {
                sessions.remove(session);
            }
            send(ex, 200, null, null);
        } else if ("whoami".equals(name) && "GET".equals(method)) {
            String session = sessionOf(ex);
            String userName = (null == session) ? null : sessions.get(session);
            if (null == userName) {
                error(ex, 401, "NotAuthorized", "not logged in", "javax.security.auth.login.LoginException");
                return true;
            }
            String[] user = users.get(userName);
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("magnet-type", "logged-in-user");
            json.put("name", userName);
            json.put("primaryEmailAddress", user[1]);
            putIfNotNull(json, "firstName", user[2]);
            putIfNotNull(json, "lastName", user[3]);
            send(ex, 200, "application/json", JSON.writeValueAsString(json));
        } else if ("registerDevice".equals(name) && "POST".equals(method)) {
            // The four arguments, in order: appId, deviceId, deviceType, deviceToken.
            List<Object> args = new ArrayList<Object>(readJson(body(ex)).values());
            if (args.size() < 4) {
                error(ex, 400, "BadRequest", "appId, deviceId, deviceType and deviceToken expected", "java.lang.IllegalArgumentException");
                return true;
            }
            devices.put(String.valueOf(args.get(1)), args);
            send(ex, 200, null, null);
        } else if ("unregisterDevice".equals(name) && "POST".equals(method)) {
            String deviceId = body(ex).trim();
            if (null == devices.remove(deviceId)) {
                error(ex, 404, "NotFound", "device not registered: " + deviceId, "com.priraro.common.PlatformRuntimeException");
            } else {
                send(ex, 200, null, null);
            }
        } else {
            return false;
        }
        return true;
    }

    private void handleResource(HttpExchange ex, String method, String[] parts) throws IOException {
        String collection = URLDecoder.decode(parts[0], "UTF-8");
        boolean posted = QUERIES.equals(parts[parts.length - 1]) && "POST".equals(method);
        if (posted) {
            // a posted query: the items meeting its expressions, in its order, paged by its fields
            Map<String, Object> query = readJson(body(ex));
            Map<String, String> params = new LinkedHashMap<String, String>();
            copyIfPresent(query, "startPos", params, "_magnet_start_pos");
            copyIfPresent(query, "maxResults", params, "_magnet_max_results");
            copyIfPresent(query, "pageSize", params, "_magnet_page_size");
            sendPage(ex, 201, select(ex, parts.length == 1 ? null : collection, item -> meets(item, query), ordering(query)),
                    params);
            return;
        }
        Map<String, Map<String, Object>> items = resources.get(collection);
        if (parts.length == 1) {
            if ("POST".equals(method)) {
                String id = Long.toString(ids.incrementAndGet());
                Map<String, Object> item = readJson(body(ex));
                if (null != item.get("magnet-type")) {
                    // the entity's identity, as it reads back: magnet:/collection/type/id
                    item.put("magnet-uri", "magnet:/" + collection + "/" + item.get("magnet-type") + "/" + id);
                }
                resources.computeIfAbsent(collection, c -> new ConcurrentSkipListMap<String, Map<String, Object>>(
                        Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder())))
                        .put(id, item);
                ex.getResponseHeaders().add("Location", urlOf(ex, collection, id));
                send(ex, 201, null, null);
            } else if ("GET".equals(method)) {
                Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
                sendPage(ex, 200, select(ex, collection, item -> matches(item, params), (a, b) -> 0), params);
            } else {
                error(ex, 400, "BadRequest", method + " on a collection", "java.lang.IllegalArgumentException");
            }
            return;
        }
        // collection/id, or collection/type/id as an entity's magnet URI gives it
        String id = URLDecoder.decode(parts[parts.length - 1], "UTF-8");
        Map<String, Object> item = (null == items || parts.length > 3) ? null : items.get(id);
        if (null == item) {
            error(ex, 404, "NotFound", "no such resource: " + collection + "/" + id,
                    "com.priraro.model.api.ResourceDoesNotExistException");
        } else if ("GET".equals(method)) {
            send(ex, 200, "application/json", JSON.writeValueAsString(item));
        } else if ("PUT".equals(method)) {
            items.put(id, readJson(body(ex)));
            send(ex, 200, null, null);
        } else if ("DELETE".equals(method)) {
            items.remove(id);
            send(ex, 200, null, null);
        } else {
            error(ex, 400, "BadRequest", method + " on a resource", "java.lang.IllegalArgumentException");
        }
    }

    /**
     * The URLs of the items of a collection (of all when null) that pass the filter, in the given order.
     */
    private List<String> select(HttpExchange ex, String collection, Predicate<Map<String, Object>> filter,
            Comparator<Map<String, Object>> order) {
        List<Map.Entry<String, Map<String, Object>>> found = new ArrayList<Map.Entry<String, Map<String, Object>>>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> c : resources.entrySet()) {
            if (null != collection && !collection.equals(c.getKey())) {
                continue;
            }
            for (Map.Entry<String, Map<String, Object>> item : c.getValue().entrySet()) {
                if (filter.test(item.getValue())) {
                    found.add(new AbstractMap.SimpleEntry<String, Map<String, Object>>(urlOf(ex, c.getKey(), item.getKey()),
                            item.getValue()));
                }
            }
        }
        found.sort(Map.Entry.comparingByValue(order));
        List<String> urls = new ArrayList<String>();
        for (Map.Entry<String, Map<String, Object>> e : found) {
            urls.add(e.getKey());
        }
        return urls;
    }

    /**
     * Sends one page of the URLs, from the _magnet_* paging parameters.
     */
    private void sendPage(HttpExchange ex, int status, List<String> urls, Map<String, String> params) throws IOException {
        int start = intParam(params, "_magnet_start_pos", 0);
        int max = intParam(params, "_magnet_max_results", -1);
        int pageSize = intParam(params, "_magnet_page_size", 10);
        int page = intParam(params, "_magnet_page", 0);
        int end = (max < 0) ? urls.size() : Math.min(urls.size(), start + max);
        int from = Math.min(end, start + page * pageSize);
        String accept = ex.getRequestHeaders().getFirst("Accept");
        if (null == accept || !accept.contains("application/json")) {
            send(ex, status, "text/uri-list", String.join("\n", urls.subList(from, Math.min(end, from + pageSize))));
            return;
        }
        List<Object> cursor = new ArrayList<Object>();
        cursor.add(pageSize);
        cursor.addAll(urls.subList(start, end));
        String id = Long.toString(ids.incrementAndGet());
        cursors.put(id, cursor);
        sendCursorPage(ex, status, id, page);
    }

    private void handleCursor(HttpExchange ex, String method, String id, int page) throws IOException {
        List<Object> cursor = cursors.get(id);
        if (null == cursor) {
            error(ex, 404, "NotFound", "no such cursor: " + id, "com.priraro.common.PlatformRuntimeException");
        } else if ("DELETE".equals(method)) {
            cursors.remove(id);
            send(ex, 200, null, null);
        } else if ("GET".equals(method)) {
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            sendCursorPage(ex, 200, id, intParam(params, "_magnet_page", page));
        } else {
            error(ex, 400, "BadRequest", method + " on a cursor", "java.lang.IllegalArgumentException");
        }
    }

    /** Page i of the cursor as JSON; while pages follow, its nextPageUrl names page i + 1. */
    private void sendCursorPage(HttpExchange ex, int status, String id, int page) throws IOException {
        List<Object> cursor = cursors.get(id);
        int pageSize = (Integer) cursor.get(0);
        int total = cursor.size() - 1;
        int from = Math.min(total, page * pageSize);
        int to = Math.min(total, from + pageSize);
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", "ENTITY");
        json.put("page", cursor.subList(1 + from, 1 + to));
        json.put("startPos", from);
        json.put("pageSize", to - from);
        json.put("totalSize", total);
        if (to < total) {
            json.put("nextPageUrl", urlOf(ex, CURSORS + "/" + id, Integer.toString(page + 1)));
        }
        json.put("byValue", false);
        send(ex, status, "application/json", JSON.writeValueAsString(json));
    }

    /** Other parameters than _magnet_* are attribute filters: equal, or like when the value holds '%'. */
    private static boolean matches(Map<String, Object> item, Map<String, String> params) {
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (p.getKey().startsWith("_magnet_")) {
                continue;
            }
            String value = String.valueOf(item.get(p.getKey()));
            String wanted = p.getValue();
            if (wanted.contains("%")) {
                if (!like(value, wanted)) {
                    return false;
                }
            } else if (!wanted.equals(value)) {
                return false;
            }
        }
        return true;
    }

    /** '%' in the pattern matches any run of characters, case ignored. */
    private static boolean like(String value, String pattern) {
        String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q");
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    /**
     * Whether the item meets every expression {key, operator, value} of a posted query. Ordering
     * operators need both values; numbers compare as numbers, other values as text.
     */
    @SuppressWarnings("unchecked")
    private static boolean meets(Map<String, Object> item, Map<String, Object> query) {
        for (Map<String, Object> e : (List<Map<String, Object>>) query.getOrDefault("expressions", new ArrayList<Object>())) {
            Object value = item.get(e.get("key"));
            Object wanted = e.get("value");
            int c = compare(value, wanted);
            boolean both = null != value && null != wanted;
            boolean met;
            switch (String.valueOf(e.get("operator"))) {
            case "EQUAL": met = c == 0; break;
            case "NOT_EQUAL": met = c != 0; break;
            case "LESS_THAN": met = both && c < 0; break;
            case "LESS_THAN_OR_EQUAL": met = both && c <= 0; break;
            case "GREATER_THAN": met = both && c > 0; break;
            case "GREATER_THAN_OR_EQUAL": met = both && c >= 0; break;
            case "LIKE": met = both && like(String.valueOf(value), String.valueOf(wanted)); break;
            default: throw new IllegalArgumentException("unknown operator in " + e);
            }
            if (!met) {
                return false;
            }
        }
        return true;
    }

    /** A posted query's orderings {key, operator ASCENDING or DESCENDING}, the first one leading. */
    @SuppressWarnings("unchecked")
    private static Comparator<Map<String, Object>> ordering(Map<String, Object> query) {
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (Map<String, Object> o : (List<Map<String, Object>>) query.getOrDefault("orderings", new ArrayList<Object>())) {
            Comparator<Map<String, Object>> by = (a, b) -> compare(a.get(o.get("key")), b.get(o.get("key")));
            order = order.thenComparing("DESCENDING".equals(o.get("operator")) ? by.reversed() : by);
        }
        return order;
    }

    /** null first, numbers as numbers, anything else as text. */
    private static int compare(Object a, Object b) {
        if (null == a || null == b) {
            return (null == a ? 0 : 1) - (null == b ? 0 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private String urlOf(HttpExchange ex, String collection, String id) {
        return "http://" + ex.getLocalAddress().getHostString() + ":" + getPort() + "/" + context + "/" + collection + "/" + id;
    }

    private static String sessionOf(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (null != cookies) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String c = cookie.trim();
                    if (c.startsWith(SESSION_COOKIE + "=")) {
                        return c.substring(SESSION_COOKIE.length() + 1);
                    }
                }
            }
        }
        return null;
    }

    private static void error(HttpExchange ex, int status, String statusText, String message, String exceptionClass) throws IOException {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("statusCode", status);
        json.put("statusCodeText", statusText);
        json.put("message", message);
        json.put("exceptionClass", exceptionClass);
        send(ex, status, "application/json", JSON.writeValueAsString(json));
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = (null == body) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (null != contentType) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, (status == 204 || bytes.length == 0) ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(String text) throws IOException {
        return text.trim().isEmpty() ? new LinkedHashMap<String, Object>() : JSON.readValue(text, LinkedHashMap.class);
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (null != query && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static int intParam(Map<String, String> params, String name, int defaultValue) {
        String v = params.get(name);
        return (null == v || v.isEmpty()) ? defaultValue : Integer.parseInt(v);
    }

    private static void copyIfPresent(Map<String, Object> from, String key, Map<String, String> to, String toKey) {
        if (null != from.get(key)) {
            to.put(toKey, String.valueOf(from.get(key)));
        }
    }

    private static void putIfNotNull(Map<String, Object> json, String key, Object value) {
        if (null != value) {
            json.put(key, value);
        }
    }
}
