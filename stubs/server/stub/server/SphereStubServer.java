/*
 * STAND-IN for the Sphere backend and for LinkedIn's sign-in (neither can be reached from here).
 * One in-memory server on this machine:
 *  - /api/...      the REST API of ApiServicesInterface (accounts, profiles, spheres, labels,
 *                  notifications, push devices), the caller known by its Authorization token;
 *  - /linkedin/... LinkedIn's OAuth sign-in (a plain form), code-for-token exchange and the
 *                  people API that gives the signed-in member's profile;
 *  - a websocket (second port, ?token=...) that relays chat messages {"to": userId, "text": ...}
 *    and tells users of their new notifications.
 * Spheres are created at start; every other record comes from what the clients send.
 * Run: main() listens on stub.http.port (8089) and stub.ws.port (8090).
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SphereStubServer {

    static class Account {
        int id;
        JsonObject userInfos = new JsonObject();
        String pushDevice;
        final List<JsonObject> notifications = new ArrayList<>();
    }

    static class Sphere {
        int id;
        String name;
        String type;
        final Map<Integer, String> labels = new LinkedHashMap<>();
        final Map<Integer, Integer> memberLabels = new LinkedHashMap<>();
    }

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> accountsByLogin = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<Integer, Sphere> spheres = new LinkedHashMap<>();
    private final Map<String, JsonObject> linkedinMembers = new HashMap<>();
    private final Map<String, JsonObject> linkedinCodes = new HashMap<>();
    private final Map<String, JsonObject> linkedinTokens = new HashMap<>();
    private final Map<WebSocket, Account> sockets = new ConcurrentHashMap<>();
    private int nextId = 1;

    private final HttpServer http;
    private final WebSocketServer ws;

    public SphereStubServer(int httpPort, int wsPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this::handle);
        ws = new WebSocketServer(new InetSocketAddress("localhost", wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                Matcher m = Pattern.compile("token=([^&]+)").matcher(handshake.getResourceDescriptor());
                Account account;
                synchronized (SphereStubServer.this) {
                    account = m.find() ? sessions.get(m.group(1)) : null;
                }
                if (account == null) {
                    conn.close(4001, "unknown token");
                } else {
                    sockets.put(conn, account);
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                Account from = sockets.get(conn);
                JsonObject in = JsonParser.parseString(message).getAsJsonObject();
                JsonObject out = new JsonObject();
                out.addProperty("type", "chat");
                out.addProperty("from", from.userInfos.get("firstname").getAsString());
                out.addProperty("text", in.get("text").getAsString());
                sendTo(in.get("to").getAsInt(), out);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                sockets.remove(conn);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        ws.setReuseAddr(true);
        seedSpheres();
    }

    public static void main(String[] args) throws Exception {
        SphereStubServer server = new SphereStubServer(Integer.getInteger("stub.http.port", 8089),
                Integer.getInteger("stub.ws.port", 8090));
        server.start();
        System.out.println("Sphere stand-in server: http://localhost:" + server.httpPort() + " ws://localhost:" + server.wsPort());
        Thread.currentThread().join();
    }

    public void start() throws InterruptedException {
        http.start();
        ws.start();
        // The websocket port is known once the server is bound.
        for (int i = 0; i < 100 && ws.getPort() == 0; i++) {
            Thread.sleep(20);
        }
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop();
    }

    /** The push device ("type:id") the user of this session registered, or null. */
    public synchronized String pushDevice(String token) {
        return sessions.get(token).pushDevice;
    }

    /** Whether the user has a websocket open. */
    public boolean connected(int accountId) {
        return sockets.values().stream().anyMatch(account -> account.id == accountId);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return ws.getPort();
    }

    private void seedSpheres() {
        Sphere meetup = newSphere("Tech Meetup", "event_pro");
        meetup.labels.put(1, "Developer");
        meetup.labels.put(2, "Designer");
        meetup.labels.put(3, "Founder");
        newSphere("Open Coworking", "public");
    }

    private Sphere newSphere(String name, String type) {
        Sphere sphere = new Sphere();
        sphere.id = spheres.size() + 1;
        sphere.name = name;
        sphere.type = type;
        spheres.put(sphere.id, sphere);
        return sphere;
    }

    // ----------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json";
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Object answer;
            synchronized (this) {
                if (path.startsWith("/linkedin/")) {
                    answer = linkedin(exchange, path.substring("/linkedin".length()), params, auth);
                } else if (path.startsWith("/api/")) {
                    answer = api(exchange.getRequestMethod(), path.substring("/api".length()), params, auth);
                } else {
                    throw new Failure(404, "Not found");
                }
            }
            if (answer instanceof URI) {
                exchange.getResponseHeaders().add("Location", answer.toString());
                status = 302;
                body = "";
            } else if (answer instanceof String) {
                contentType = "text/html; charset=utf-8";
                body = (String) answer;
            } else {
                body = gson.toJson(answer);
            }
        } catch (Failure f) {
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", f.getMessage());
            body = error.toString();
        } catch (RuntimeException e) {
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("error", "Bad request: " + e);
            body = error.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String required(Map<String, String> params, String name) throws Failure {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "Missing " + name);
        }
        return value;
    }

    // ----------------------------------------------------------------------------------------
    // Sphere API

    private Object api(String method, String path, Map<String, String> params, String auth) throws Failure {
        String route = method + " " + path.replaceAll("/\\d+", "/{id}");
        if (route.equals("POST /connect")) {
            return connect(required(params, "type"), required(params, "access_token"));
        }
        if (route.equals("POST /register/linkedin")) {
            return registerLinkedin(params);
        }
        Account me = sessions.get(auth);
        if (me == null) {
            throw new Failure(401, "Not signed in");
        }
        Matcher id = Pattern.compile("/(\\d+)").matcher(path);
        Sphere sphere = id.find() ? spheres.get(Integer.parseInt(id.group(1))) : null;
        switch (route) {
            case "GET /users/me":
                return user(me);
            case "POST /users/me":
                copyFields(params, me.userInfos, "firstname", "lastname", "job", "job_society:jobSociety",
                        "profil_picture:profilPicture", "resume", "gender");
                return user(me);
            case "POST /push/devices":
                me.pushDevice = required(params, "type") + ":" + required(params, "device_id");
                JsonObject device = new JsonObject();
                device.addProperty("device", me.pushDevice);
                return device;
            case "GET /notifications":
                return me.notifications;
            case "GET /spheres/{id}":
            case "GET /spheres/{id}/members":
                return sphere(requireSphere(sphere), me);
            case "POST /spheres/{id}/label":
                return chooseLabel(requireSphere(sphere), me, Integer.parseInt(required(params, "label_id")));
            case "POST /chat/ask/{id}":
                Account to = accounts.get(Integer.parseInt(id.group(1)));
                if (to == null) {
                    throw new Failure(404, "No such user");
                }
                notify(to, "CHAT_ASK", me.userInfos.get("firstname").getAsString() + " wants to chat with you");
                return user(to);
            default:
                throw new Failure(404, "Not found");
        }
    }

    private Sphere requireSphere(Sphere sphere) throws Failure {
        if (sphere == null) {
            throw new Failure(404, "No such sphere");
        }
        return sphere;
    }

    private JsonObject connect(String type, String providerToken) throws Failure {
        String login;
        JsonObject profile = null;
        if (type.equals("facebook")) {
            login = "facebook:" + providerToken;
        } else if (type.equals("linkedin")) {
            profile = linkedinTokens.get(providerToken);
            if (profile == null) {
                throw new Failure(401, "Invalid LinkedIn token");
            }
            login = "linkedin:" + profile.get("id").getAsString();
        } else {
            throw new Failure(400, "Unknown account type " + type);
        }
        boolean register = !accountsByLogin.containsKey(login);
        Account account = register ? newAccount(login) : accountsByLogin.get(login);
        if (register && profile != null) {
            account.userInfos.add("firstname", profile.get("firstName"));
            account.userInfos.add("lastname", profile.get("lastName"));
            account.userInfos.add("email", profile.get("emailAddress"));
            account.userInfos.add("job", profile.get("headline"));
        }
        return session(account, register);
    }

    private JsonObject registerLinkedin(Map<String, String> params) throws Failure {
        String login = "linkedin:" + required(params, "linkedin_id");
        boolean register = !accountsByLogin.containsKey(login);
        Account account = register ? newAccount(login) : accountsByLogin.get(login);
        copyFields(params, account.userInfos, "email", "firstname", "lastname", "profil_picture:profilPicture",
                "job", "job_society:jobSociety", "summary:resume");
        if (params.containsKey("positions")) {
            account.userInfos.add("positions", JsonParser.parseString(params.get("positions")));
        }
        return session(account, register);
    }

    /** Copies the sent form fields into the profile; "form:json" where the two names differ. */
    private static void copyFields(Map<String, String> params, JsonObject userInfos, String... fields) {
        for (String field : fields) {
            String[] names = (field + ":" + field).split(":");
            if (params.containsKey(names[0])) {
                userInfos.addProperty(names[1], params.get(names[0]));
            }
        }
    }

    private Account newAccount(String login) {
        Account account = new Account();
        account.id = nextId++;
        account.userInfos.addProperty("firstname", "");
        account.userInfos.addProperty("lastname", "");
        accounts.put(account.id, account);
        accountsByLogin.put(login, account);
        notify(account, "WELCOME", "Welcome to Sphere");
        return account;
    }

    private JsonObject session(Account account, boolean register) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        JsonObject connect = new JsonObject();
        connect.add("user", user(account));
        connect.addProperty("register", register);
        connect.addProperty("token", token);
        return connect;
    }

    private JsonObject user(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.add("userInfos", account.userInfos);
        return user;
    }

    private JsonObject sphere(Sphere sphere, Account me) {
        JsonObject json = new JsonObject();
        json.addProperty("id", sphere.id);
        json.addProperty("name", sphere.name);
        json.addProperty("type", sphere.type);
        JsonArray members = new JsonArray();
        for (int memberId : sphere.memberLabels.keySet()) {
            JsonObject infos = accounts.get(memberId).userInfos;
            JsonObject member = new JsonObject();
            member.addProperty("id", memberId);
            for (String field : new String[]{"firstname", "lastname", "job", "jobSociety"}) {
                member.add(field, infos.get(field));
            }
            members.add(member);
        }
        json.add("members", members);
        JsonArray labels = new JsonArray();
        for (Map.Entry<Integer, String> label : sphere.labels.entrySet()) {
            JsonObject l = new JsonObject();
            l.addProperty("id", label.getKey());
            l.addProperty("label", label.getValue());
            labels.add(l);
        }
        json.add("sphereLabels", labels);
        if (sphere.memberLabels.containsKey(me.id)) {
            json.add("userSphere", userSphere(sphere, me));
        }
        return json;
    }

    private JsonObject userSphere(Sphere sphere, Account me) {
        JsonObject userSphere = new JsonObject();
        userSphere.addProperty("sphereId", sphere.id);
        userSphere.addProperty("labelId", sphere.memberLabels.get(me.id));
        return userSphere;
    }

    private JsonObject chooseLabel(Sphere sphere, Account me, int labelId) throws Failure {
        if (!sphere.labels.containsKey(labelId)) {
            throw new Failure(400, "No such label in this sphere");
        }
        if (!sphere.memberLabels.containsKey(me.id)) {
            for (int memberId : sphere.memberLabels.keySet()) {
                notify(accounts.get(memberId), "SPHERE_ANNOUNCEMENT",
                        me.userInfos.get("firstname").getAsString() + " joined " + sphere.name);
            }
        }
        sphere.memberLabels.put(me.id, labelId);
        return userSphere(sphere, me);
    }

    private void notify(Account account, String code, String message) {
        JsonObject n = new JsonObject();
        n.addProperty("id", account.notifications.size() + 1);
        n.addProperty("message", message);
        n.addProperty("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        JsonObject type = new JsonObject();
        type.addProperty("code", code);
        n.add("notificationType", type);
        JsonObject status = new JsonObject();
        status.addProperty("name", "STATUS_NEW");
        n.add("status", status);
        account.notifications.add(0, n);
        JsonObject event = new JsonObject();
        event.addProperty("type", "notification");
        sendTo(account.id, event);
    }

    private void sendTo(int accountId, JsonElement event) {
        for (Map.Entry<WebSocket, Account> socket : sockets.entrySet()) {
            if (socket.getValue().id == accountId && socket.getKey().isOpen()) {
                socket.getKey().send(event.toString());
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // LinkedIn sign-in stand-in

    private Object linkedin(HttpExchange exchange, String path, Map<String, String> params, String auth) throws Failure {
        String method = exchange.getRequestMethod();
        if (path.equals("/oauth/v2/authorization") && method.equals("GET")) {
            String redirect = required(params, "redirect_uri");
            return "<html><body><h1>LinkedIn sign-in (stand-in)</h1>"
                    + "<form method='post'><input type='hidden' name='redirect_uri' value='" + redirect.replace("'", "&#39;") + "'>"
                    + "<p>Email <input name='email'></p><p>First name <input name='first_name'></p>"
                    + "<p>Last name <input name='last_name'></p><p>Headline <input name='headline'></p>"
                    + "<p>Company <input name='company'></p>"
                    + "<button name='allow' value='1'>Allow</button> <button name='cancel' value='1'>Cancel</button>"
                    + "</form></body></html>";
        }
        // Reached by the form's POST or any other non-GET request. LinkedIn's authorization
        // endpoint also requires response_type and client_id and returns any state it was given in
        // the redirect; this stub checks only redirect_uri and never adds state, on success or on
        // cancel.
        if (path.equals("/oauth/v2/authorization")) {
            String redirect = required(params, "redirect_uri");
            if (params.containsKey("cancel")) {
                return URI.create(redirect + "?error=user_cancelled_authorize");
            }
            String email = params.getOrDefault("email", "");
            String key = email.isEmpty() ? required(params, "first_name") + " " + params.get("last_name") : email;
            JsonObject member = linkedinMembers.get(key);
            if (member == null) {
                member = new JsonObject();
                member.addProperty("id", "li-" + (linkedinMembers.size() + 1));
                linkedinMembers.put(key, member);
            }
            member.addProperty("emailAddress", email);
            member.addProperty("firstName", params.get("first_name"));
            member.addProperty("lastName", params.get("last_name"));
            member.addProperty("headline", params.get("headline"));
            member.addProperty("publicProfileUrl", "/in/" + member.get("id").getAsString());
            JsonArray positions = new JsonArray();
            if (params.get("company") != null && !params.get("company").isEmpty()) {
                // LinkedIn lists the member's real positions. Here a non-empty company gives
                // exactly one position, titled with the headline and with the same fixed start
                // year and month for every member; no company gives an empty list with _total 0.
                JsonObject position = JsonParser.parseString("{\"title\":\"\",\"startDate\":{\"year\":2015,\"month\":3},\"company\":{}}").getAsJsonObject();
                position.addProperty("title", params.get("headline"));
                position.getAsJsonObject("company").addProperty("name", params.get("company"));
                positions.add(position);
            }
            JsonObject positionsBlock = new JsonObject();
            positionsBlock.addProperty("_total", positions.size());
            positionsBlock.add("values", positions);
            member.add("positions", positionsBlock);
            String code = UUID.randomUUID().toString();
            linkedinCodes.put(code, member);
            return URI.create(redirect + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
        }
        // LinkedIn takes this exchange only as a POST carrying grant_type, redirect_uri, client_id
        // and client_secret. This stub accepts any method and checks only the code, which remove
        // makes usable once, like LinkedIn's one-time codes.
        if (path.equals("/oauth/v2/accessToken")) {
            JsonObject member = linkedinCodes.remove(required(params, "code"));
            if (member == null) {
                throw new Failure(400, "invalid_grant");
            }
            String token = UUID.randomUUID().toString();
            linkedinTokens.put(token, member);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("expires_in", 5184000);
            return answer;
        }
        // LinkedIn's v1 people API answers in XML unless JSON is requested, and returns only the
        // fields named in a :(...) selector. This stub ignores both and always returns the whole
        // stored member as JSON, positions included.
        if (path.startsWith("/v1/people/~")) {
            JsonObject member = auth == null ? null : linkedinTokens.get(auth.replaceFirst("^Bearer ", ""));
            if (member == null) {
                throw new Failure(401, "Invalid access token");
            }
            return member;
        }
        throw new Failure(404, "Not found");
    }
}
