/*
 * A stand-in for the Fennoza server: a small working replacement of the REST API the app calls
 * (com.fennoza.android.api.remote.FennozaAPI), on the JDK's HTTP server with gson. Each account keeps
 * its own store of elements, ids and usn counter; only 127.0.0.1 is served.
 *
 * From a command line: StubServer PORT EMAIL PASSWORD (see the README).
 */
package com.fennoza.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves authenticate, changes (full and since a usn), insert/update/delete of the synced kinds,
 * comments_for, the external systems check and client_errors.
 */
public class StubServer {

    /** The kinds the app inserts, updates and deletes; each has an expunged_ list in the changes. */
    public static final List<String> KINDS = Arrays.asList(
            "contexts", "delegated_users", "areas", "projects", "actions", "items", "evernote_notes");

    /** How long an external systems check runs after check_external. */
    public static final long EXTERNAL_CHECK_MILLIS = 2000;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final Map<String, Account> accountsByEmail = new HashMap<String, Account>();
    private final Map<String, Account> accountsByToken = new HashMap<String, Account>();

    /** "METHOD /path" of every request, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The form fields of every POST /client_errors. */
    public final List<Map<String, String>> clientErrors = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** One user's store: live elements and expunged ones per kind, each carrying its usn. */
    private static class Account {
        final String password;
        final int userId;
        int usn;
        long nextId = 1;
        long externalCheckStarted = -1;
        final Map<String, Map<String, JsonObject>> live = new HashMap<String, Map<String, JsonObject>>();
        final Map<String, Map<String, JsonObject>> expunged = new HashMap<String, Map<String, JsonObject>>();
        final JsonObject singleContainer = new JsonObject();

        Account(String password, int userId) {
            this.password = password;
            this.userId = userId;
            for (String kind : KINDS) {
                live.put(kind, new LinkedHashMap<String, JsonObject>());
                expunged.put(kind, new LinkedHashMap<String, JsonObject>());
            }
            singleContainer.addProperty("id", String.valueOf(nextId++));
            singleContainer.addProperty("usn", ++usn);
        }
    }

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, null);
            }
        });
    }

    public synchronized StubServer addAccount(String email, String password) {
        accountsByEmail.put(email, new Account(password, accountsByEmail.size() + 1));
        return this;
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the app as fennoza.api.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        final String method = ex.getRequestMethod();
        final String path = ex.getRequestURI().getPath();
        requests.add(method + " " + path);
        final Map<String, List<String>> query = parse(ex.getRequestURI().getRawQuery());
        final String[] seg = path.substring(1).split("/");

        if (method.equals("POST") && path.equals("/authenticate")) {
            Map<String, List<String>> form = parse(readBody(ex));
            Account account = accountsByEmail.get(first(form, "email"));
            if (account == null || !account.password.equals(first(form, "password"))) {
                send(ex, 403, null);
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            accountsByToken.put(token, account);
            JsonObject credentials = new JsonObject();
            credentials.addProperty("single_access_token", token);
            send(ex, 200, credentials);
            return;
        }

        Account account = accountsByToken.get(first(query, "user_credentials"));
        if (account == null) {
            send(ex, 403, null);
            return;
        }

        if (method.equals("GET") && path.equals("/changes/full.json")) {
            send(ex, 200, changes(account, 0, "true".equals(first(query, "exclude_comments"))));
        } else if (method.equals("GET") && path.equals("/changes")) {
            JsonObject changes = changes(account, Integer.parseInt(first(query, "usn")), false);
            send(ex, changes == null ? 304 : 200, changes);
        } else if (method.equals("GET") && path.equals("/changes/check_external")) {
            account.externalCheckStarted = System.currentTimeMillis();
            send(ex, 200, null);
        } else if (method.equals("GET") && path.equals("/changes/external_systems_synchronized")) {
            boolean running = account.externalCheckStarted >= 0
                    && System.currentTimeMillis() - account.externalCheckStarted < EXTERNAL_CHECK_MILLIS;
            send(ex, running ? 304 : 200, null);
        } else if (method.equals("GET") && path.equals("/actions/comments_for")) {
            JsonObject comments = new JsonObject();
            List<String> ids = query.containsKey("ids[]") ? query.get("ids[]") : new ArrayList<String>();
            for (String id : ids) {
                JsonObject action = account.live.get("actions").get(id);
                if (action != null) {
                    comments.add(id, action.get("comments"));
                }
            }
            send(ex, 200, comments);
        } else if (method.equals("POST") && path.equals("/client_errors")) {
            Map<String, String> report = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> field : parse(readBody(ex)).entrySet()) {
                report.put(field.getKey(), field.getValue().get(0));
            }
            clientErrors.add(report);
            System.out.println("client error reported: " + report);
            send(ex, 200, null);
        } else if (seg.length <= 2 && KINDS.contains(seg[0])) {
            storeRequest(ex, account, method, seg[0], seg.length == 2 ? seg[1] : null);
        } else {
            send(ex, 404, null);
        }
    }

    /** POST /{kind}, PUT /{kind}/{id}, DELETE /{kind}/{id}: every change takes the next usn. */
    private void storeRequest(HttpExchange ex, Account account, String method, String kind, String id) throws IOException {
        Map<String, JsonObject> live = account.live.get(kind);
        if (method.equals("POST") && id == null) {
            JsonObject element = JsonParser.parseString(readBody(ex)).getAsJsonObject();
            id = String.valueOf(account.nextId++);
            element.addProperty("id", id);
            if (kind.equals("actions") && isNull(element.get("container_id"))) {
                element.add("container_id", account.singleContainer.get("id"));
            }
            element.addProperty("usn", ++account.usn);
            live.put(id, element);
            send(ex, 200, element);
        } else if (method.equals("PUT") && id != null && live.containsKey(id)) {
            JsonObject element = JsonParser.parseString(readBody(ex)).getAsJsonObject();
            element.addProperty("id", id);
            element.addProperty("usn", ++account.usn);
            live.put(id, element);
            send(ex, 200, element);
        } else if (method.equals("DELETE") && id != null && live.containsKey(id)) {
            JsonObject element = live.remove(id);
            element.addProperty("usn", ++account.usn);
            account.expunged.get(kind).put(id, element);
            send(ex, 200, element);
        } else {
            send(ex, 404, null);
        }
    }

    /**
     * The account's elements changed or expunged after usn, shaped as the app's RemoteUserChanges;
     * null when nothing changed. usn 0 gives every live element.
     */
    private JsonObject changes(Account account, int usn, boolean excludeComments) {
        JsonObject changes = new JsonObject();
        changes.addProperty("id", String.valueOf(account.userId));
        changes.addProperty("usn", account.usn);
        boolean any = false;
        for (String kind : KINDS) {
            JsonArray changed = newerThan(account.live.get(kind), usn);
            if (excludeComments && kind.equals("actions")) {
                for (JsonElement action : changed) {
                    action.getAsJsonObject().add("comments", null);
                }
            }
            JsonArray expunged = usn > 0 ? newerThan(account.expunged.get(kind), usn) : new JsonArray();
            changes.add(kind, changed);
            changes.add("expunged_" + kind, expunged);
            any |= changed.size() > 0 || expunged.size() > 0;
        }
        if (account.singleContainer.get("usn").getAsInt() > usn) {
            changes.add("single_action_container", account.singleContainer);
            any = true;
        }
        return any || usn == 0 ? changes : null;
    }

    private static JsonArray newerThan(Map<String, JsonObject> elements, int usn) {
        JsonArray newer = new JsonArray();
        for (JsonObject element : elements.values()) {
            if (element.get("usn").getAsInt() > usn) {
                newer.add(element.deepCopy());
            }
        }
        return newer;
    }

    private static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parse(String encoded) throws IOException {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!params.containsKey(name)) {
                params.put(name, new ArrayList<String>());
            }
            params.get(name).add(value);
        }
        return params;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        StringBuilder body = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8);
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) {
            body.append(buffer, 0, n);
        }
        return body.toString();
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: StubServer PORT EMAIL PASSWORD");
            System.exit(2);
        }
        StubServer stub = new StubServer(Integer.parseInt(args[0])).addAccount(args[1], args[2]).start();
        System.out.println("Fennoza server stand-in at " + stub.url() + " for " + args[1]);
    }
}
