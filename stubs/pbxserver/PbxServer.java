// Replacement for the PBX web API (index.php, form POST, "m" = method): serves one account from pbx-data.json on 127.0.0.1.
package pbxserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The account (login codes, persons, numbers, extensions, balance, devices) is read from
 * {@link #DATA_FILE} at each start; sessions, mappings and push tokens are kept in memory.
 * Every method but loginQrCode answers HTTP 401 without a session that loginQrCode issued.
 * getInternalNumbers lists the account's own PBX ("My PBX") extensions, and with il_filter=1
 * also those of the interlinked PBXs.
 */
public class PbxServer {

    public static final String DATA_FILE = "stubs/pbxserver/pbx-data.json";
    /** Where the running server's stop action is kept, so a start from any class loader stops it. */
    private static final String RUNNING_KEY = "pbxserver.running";

    private final HttpServer mHttpServer;
    private final JsonObject mData;
    private final Set<String> mSessions = new HashSet<String>();
    private final List<Map<String, String>> mMappings = new ArrayList<Map<String, String>>();
    private final Map<String, Map<String, String>> mPushTokens = new HashMap<String, Map<String, String>>();

    private PbxServer(int port) throws IOException {
        mData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        mHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttpServer.createContext("/", this::handle);
        mHttpServer.start();
    }

    /** Stops a server started before, then serves a fresh state on the port. */
    public static synchronized PbxServer start(int port) throws IOException {
        stop();
        PbxServer server = new PbxServer(port);
        System.getProperties().put(RUNNING_KEY, (Runnable) () -> server.mHttpServer.stop(0));
        return server;
    }

    /** Stops the running server, whichever class loader started it. */
    public static synchronized void stop() {
        Object running = System.getProperties().remove(RUNNING_KEY);
        if (running instanceof Runnable) {
            ((Runnable) running).run();
        }
    }

    /** The mappings updateMapping accepted, oldest first. */
    public synchronized List<Map<String, String>> getMappings() {
        return new ArrayList<Map<String, String>>(mMappings);
    }

    /** The push token and status updatePushToken last accepted for each device user. */
    public synchronized Map<String, Map<String, String>> getPushTokens() {
        return new HashMap<String, Map<String, String>>(mPushTokens);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("PBX API replacement on http://127.0.0.1:" + port + "/index.php");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals("/index.php")) {
                reply(exchange, 404, error("404", "Not found"));
            } else if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, error("405", "Only POST is allowed"));
            } else {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    answer(exchange, form);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, Map<String, String> form) throws IOException {
        String method = value(form, "m");
        if (method.equals("loginQrCode")) {
            reply(exchange, 200, login(value(form, "qr_code")));
            return;
        }
        if (!mSessions.contains(value(form, "session_code"))) {
            reply(exchange, 401, error("401", "Invalid session"));
            return;
        }
        switch (method) {
            case "getContacts":
                reply(exchange, 200, success(mData.getAsJsonArray("persons").deepCopy()));
                break;
            case "getPhoneNumbers":
                reply(exchange, 200, success(numberObjects(mData.getAsJsonArray("phone_numbers"))));
                break;
            case "getCustomNumbers":
                reply(exchange, 200, success(numberObjects(mData.getAsJsonArray("custom_numbers"))));
                break;
            case "getInternalNumbers":
                reply(exchange, 200, success(internalNumbers(value(form, "il_filter").equals("1"))));
                break;
            case "getBalance":
                JsonObject balance = new JsonObject();
                balance.addProperty("balance", String.format(Locale.US, "%.2f", mData.get("balance").getAsDouble()));
                reply(exchange, 200, success(balance));
                break;
            case "updateMapping":
                reply(exchange, 200, updateMapping(form));
                break;
            case "getDevices":
                reply(exchange, 200, success(devices()));
                break;
            case "getDeviceStatus":
                reply(exchange, 200, success(deviceStatuses()));
                break;
            case "updatePushToken":
                reply(exchange, 200, updatePushToken(form));
                break;
            default:
                reply(exchange, 400, error("10", "Unknown method " + method));
        }
    }

    private JsonObject login(String code) {
        for (JsonElement element : mData.getAsJsonArray("codes")) {
            JsonObject known = element.getAsJsonObject();
            if (known.get("code").getAsString().equals(code)) {
                if (!known.get("active").getAsBoolean()) {
                    return error("2", "Code " + code + " is not active");
                }
                String session = UUID.randomUUID().toString().replace("-", "");
                mSessions.add(session);
                JsonObject data = new JsonObject();
                data.addProperty("session_code", session);
                return success(data);
            }
        }
        return error("1", "Unknown code " + code);
    }

    private JsonArray internalNumbers(boolean withInterlinks) {
        JsonArray list = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("internal_numbers")) {
            if (withInterlinks || element.getAsJsonObject().get("interlink_name").getAsString().equals("My PBX")) {
                list.add(element.deepCopy());
            }
        }
        return list;
    }

    private JsonArray devices() {
        JsonArray list = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject().deepCopy();
            device.remove("status");
            list.add(device);
        }
        return list;
    }

    /** A device whose line last reported its push status "on" is online, "off" offline; else as the data says. */
    private JsonArray deviceStatuses() {
        JsonArray list = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject();
            Map<String, String> token = mPushTokens.get(device.get("device_user").getAsString());
            JsonObject status = new JsonObject();
            status.addProperty("id", device.get("device_id").getAsString());
            status.addProperty("status", token == null ? device.get("status").getAsString()
                    : token.get("push_token_status").equals("on") ? "1" : "0");
            list.add(status);
        }
        return list;
    }

    private JsonObject updateMapping(Map<String, String> form) {
        String targetType = value(form, "target_type");
        String target = value(form, "target");
        String clid = value(form, "clid_number");
        if (value(form, "source_number").isEmpty() || target.isEmpty()) {
            return error("3", "source_number and target are required");
        }
        if (!contains(mData.getAsJsonArray("phone_numbers"), value(form, "pelvirex_inbound_did"))) {
            return error("4", "Unknown local access number " + value(form, "pelvirex_inbound_did"));
        }
        if (targetType.equals("pbxwwobject")) {
            if (!mappingIds().contains(target)) {
                return error("5", "Unknown PBX object " + target);
            }
        } else if (!targetType.equals("pstn") || !target.matches("[+]?[0-9*#]+")) {
            return error("5", "Invalid target " + target + " of type " + targetType);
        }
        if (!clid.isEmpty() && !callerIds().contains(clid)) {
            return error("6", "Caller ID " + clid + " is not allowed");
        }
        Map<String, String> mapping = new LinkedHashMap<String, String>();
        for (String key : new String[]{"source_number", "clid_number", "pelvirex_inbound_did", "target", "target_type"}) {
            mapping.put(key, value(form, key));
        }
        mMappings.add(mapping);
        return success(null);
    }

    private JsonObject updatePushToken(Map<String, String> form) {
        String tokenId = value(form, "push_token_id");
        String user = value(form, "device_username");
        String status = value(form, "push_token_status");
        if (!tokenId.startsWith("AND-") || tokenId.length() == 4) {
            return error("7", "Invalid push token");
        }
        if (!status.equals("on") && !status.equals("off")) {
            return error("7", "Invalid push token status " + status);
        }
        for (JsonElement element : mData.getAsJsonArray("devices")) {
            if (element.getAsJsonObject().get("device_user").getAsString().equals(user)) {
                Map<String, String> token = new HashMap<String, String>();
                token.put("push_token_id", tokenId);
                token.put("push_token_status", status);
                mPushTokens.put(user, token);
                return success(null);
            }
        }
        return error("8", "Unknown device user " + user);
    }

    /** A PBX object is named by its mapping id, or by its extension number as the dialpad sends it. */
    private Set<String> mappingIds() {
        Set<String> ids = new HashSet<String>();
        for (JsonElement element : mData.getAsJsonArray("internal_numbers")) {
            ids.add(element.getAsJsonObject().getAsJsonObject("mapping").get("id").getAsString());
            ids.add(element.getAsJsonObject().get("number").getAsString());
        }
        return ids;
    }

    /** The numbers a call may show: local access, custom, extension and the persons' own numbers. */
    private Set<String> callerIds() {
        Set<String> numbers = new HashSet<String>();
        for (JsonElement element : mData.getAsJsonArray("phone_numbers")) {
            numbers.add(element.getAsString());
        }
        for (JsonElement element : mData.getAsJsonArray("custom_numbers")) {
            numbers.add(element.getAsString());
        }
        for (JsonElement element : mData.getAsJsonArray("internal_numbers")) {
            numbers.add(element.getAsJsonObject().get("number").getAsString());
        }
        for (JsonElement person : mData.getAsJsonArray("persons")) {
            for (JsonElement contact : person.getAsJsonObject().getAsJsonArray("contacts")) {
                numbers.add(contact.getAsJsonObject().get("number").getAsString());
            }
        }
        return numbers;
    }

    private static boolean contains(JsonArray numbers, String number) {
        for (JsonElement element : numbers) {
            if (element.getAsString().equals(number)) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray numberObjects(JsonArray numbers) {
        JsonArray list = new JsonArray();
        for (JsonElement element : numbers) {
            JsonObject number = new JsonObject();
            number.add("number", element);
            list.add(number);
        }
        return list;
    }

    private static JsonObject success(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "success");
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static JsonObject error(String code, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "error");
        reply.add("data", data);
        return reply;
    }

    private static String value(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
