package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the app's field-service backend (mobileCC-web) for tests and the start command: an
 * HTTP server on the loopback address answering every request the app makes, from a seed file
 * (orders dated today, provisionings, inventory, lookup tables...) and from what the app sends
 * since. The network-provisioning systems behind it (DLO, ESB, SBAN, BEC, NRF) are plain
 * stand-ins built from each request. Signing in: the X-mobileCC-username header must name a
 * seeded user (401 otherwise); passwords are not checked.
 * Use: new FieldServiceServer(seed).start(); point flavors.Constants.FS_URL at directoryUrl().
 */
public class FieldServiceServer {

    static final String CTX = "/mobileCC-web/com.jalvevan.webresources/";
    // Seed values "HH:mm" or "-Nd HH:mm" in these fields become today's (or N days ago) epoch ms.
    static final Set<String> TEXT_DATES = Set.of("fechaPedido", "fechaPedidoFin", "fechaApertura", "fechaCreacion");
    static final Set<String> NUMBER_DATES = Set.of("fechaFinalizacionLinea", "fecha", "ts", "logTime");
    static final Pattern WHEN = Pattern.compile("(?:(-?\\d+)d )?(\\d{1,2}):(\\d{2})");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject seed;
    private HttpServer http;
    private final Set<String> users = new HashSet<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonArray> accounts = new HashMap<>();   // externalIdAccount -> Provisioning records
    private final Map<String, JsonObject> devices = new HashMap<>();  // equipment address -> snapshot attributes
    private final Map<String, JsonObject> esb = new HashMap<>();      // transactionid -> EsbTransaction
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> history = new ArrayList<>(), chat = new ArrayList<>(), broadcasts = new ArrayList<>(),
            checkIns = new ArrayList<>(), positions = new ArrayList<>(), pushTokens = new ArrayList<>(),
            selfInventories = new ArrayList<>();

    public FieldServiceServer(Path seedFile) throws IOException {
        seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        toToday(seed);
        seed.getAsJsonArray("users").forEach(u -> users.add(u.getAsString()));
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            orders.put(str(e.getAsJsonObject(), "objectId"), e.getAsJsonObject());
            addHistory(e.getAsJsonObject(), str(e.getAsJsonObject(), "tecnicoAsignado"));
        }
        seed.getAsJsonObject("provisionings").entrySet().forEach(en -> accounts.put(en.getKey(), en.getValue().getAsJsonArray()));
        seed.getAsJsonArray("chat").forEach(e -> chat.add(e.getAsJsonObject()));
        seed.getAsJsonArray("broadcasts").forEach(e -> broadcasts.add(e.getAsJsonObject()));
    }

    public synchronized int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return port();
    }

    // Not synchronized: stopping waits for the request in hand, which needs the lock.
    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port() + CTX.substring(0, CTX.length() - 1);
    }

    public String directoryUrl() {
        return baseUrl() + "/general/directory?customer=sample";
    }

    public String imageUrl() {
        return baseUrl() + "/files";
    }

    // What the app sent, for tests to read back.
    public synchronized List<JsonObject> checkIns() { return new ArrayList<>(checkIns); }
    public synchronized List<JsonObject> positions() { return new ArrayList<>(positions); }
    public synchronized List<JsonObject> pushTokens() { return new ArrayList<>(pushTokens); }
    public synchronized List<JsonObject> selfInventories() { return new ArrayList<>(selfInventories); }
    public synchronized List<JsonObject> chatMessages() { return new ArrayList<>(chat); }
    public synchronized byte[] file(String uuid) { return files.get(uuid); }

    public synchronized JsonObject order(String objectId) {
        JsonObject o = orders.get(objectId);
        return o == null ? null : o.deepCopy();
    }

    /** A message from the dispatch side (or the app's PUT): gets the server's id and time. */
    public synchronized JsonObject postChat(String wo2id, String username, String message) {
        JsonObject m = message(message);
        m.addProperty("username", username);
        m.addProperty("wo2id", wo2id);
        chat.add(m);
        return m;
    }

    public synchronized JsonObject postBroadcast(String message, String dispatch, String sender) {
        JsonObject m = message(message);
        m.addProperty("dispatch", dispatch);
        m.addProperty("sender", sender);
        m.addProperty("read", false);
        broadcasts.add(m);
        return m;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String user = ex.getRequestHeaders().getFirst("X-mobileCC-username");
            if (!path.startsWith(CTX)) {
                send(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
            } else if (user == null || !users.contains(user)) {
                send(ex, 401, "text/plain", "Usuario no autorizado".getBytes(StandardCharsets.UTF_8));
            } else {
                Object answer = route(path.substring(CTX.length()), ex, query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestBody().readAllBytes(), user);
                if (answer == null) {
                    send(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
                } else if (answer instanceof byte[]) {
                    send(ex, 200, "application/octet-stream", (byte[]) answer);
                } else if (answer instanceof String) {
                    send(ex, 200, "text/plain", ((String) answer).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String p, HttpExchange ex, Map<String, String> q, byte[] body, String user) {
        switch (p) {
            case "general/directory":
                return "sample".equals(q.get("customer")) ? baseUrl() : "image".equals(q.get("customer")) ? imageUrl() : null;
            case "general/sync":
                return seed.get("sync");
            case "general/getNode":
                return nearest(seed.getAsJsonArray("nodes"), q.get("lat"), q.get("long"), 1, Double.MAX_VALUE);
            case "general/table": {
                JsonElement t = seed.getAsJsonObject("tables").get(q.getOrDefault("name", "").toUpperCase());
                if (t == null) return null;
                JsonObject r = new JsonObject();
                r.addProperty("nombre", q.get("name"));
                r.add("entradas", t);
                return r;
            }
            case "workorder/get":
            case "workorder/reportget":
                return listOrders(q);
            case "workorder/update":
                return update(json(body).getAsJsonObject(), user);
            case "workorder/getHistory": {
                JsonArray r = new JsonArray();
                history.stream().filter(h -> Objects.equals(str(h, "wo2id"), q.get("objectId"))).forEach(r::add);
                return r;
            }
            case "techGEO/add":
                positions.add(json(body).getAsJsonObject());
                return "OK";
            case "appid/put":
                pushTokens.add(json(body).getAsJsonObject());
                return "OK";
            case "autoinventario/add":
                json(body).getAsJsonArray().forEach(e -> selfInventories.add(e.getAsJsonObject()));
                return "OK";
            case "inventory/getinventory":
                return Objects.requireNonNullElseGet(seed.getAsJsonObject("inventory").get(user), JsonArray::new);
            case "inventory/getReturnItems": {
                String id = contract(q.getOrDefault("userID", q.get("userId")));
                for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("returnItems").entrySet())
                    if (contract(e.getKey()).equals(id)) return e.getValue();
                return new JsonArray();
            }
            case "provisioning/getAccount":
                return Objects.requireNonNullElseGet(accounts.get(q.get("externalIdAccount")), JsonArray::new);
            case "fschat/wo":
                if ("PUT".equals(ex.getRequestMethod())) {
                    JsonObject m = json(body).getAsJsonObject();
                    return messages(List.of(postChat(str(m, "wo2id"), user, str(m, "msgContent"))), null, Map.of());
                }
                return messages(chat, q.get("order"), q);
            case "fschat/broadcast":
                return messages(broadcasts, null, q);
            case "attendance/get": {
                JsonArray r = new JsonArray();
                checkIns.stream().filter(c -> Objects.equals(str(c, "technician"), q.get("technician"))
                        && inRange(c.get("logTime").getAsLong(), q.get("from"), q.get("to"))).forEach(r::add);
                return r;
            }
            case "attendance/add": {
                JsonObject c = json(body).getAsJsonObject();
                checkIns.add(c);
                return c;
            }
            case "files/upload":
                return upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            case "files/archivo":
                if ("delete".equals(q.get("do"))) {
                    files.remove(q.get("uuid"));
                    for (JsonObject o : orders.values())
                        if (o.has("archivos")) o.getAsJsonArray("archivos").asList().removeIf(a -> Objects.equals(str(a.getAsJsonObject(), "uuid"), q.get("uuid")));
                    return "OK";
                }
                return files.get(q.get("uuid"));
            case "DLO/exec":
                return dloExec(q);
            case "DLO/extAct":
                return extAct(json(body).getAsJsonObject());
            case "general/NRF":
                return nrf(json(body).getAsJsonObject());
            case "general/SBAN":
                return sban(q.getOrDefault("accountNumber", ""));
            case "general/BEC":
                return bec(q.getOrDefault("request", ""));
            case "ESB/create":
                return esbCreate(ex.getRequestHeaders().getFirst("transactionid"), json(body).getAsJsonObject());
            case "ESB/retrieve": {
                JsonObject t = esb.get(q.get("transactionId"));
                if (t == null) return esbAnswer(null);
                if ("InProgress".equals(str(t, "status"))) complete(t);
                return esbAnswer(t);
            }
            default:
                return null;
        }
    }

    // ---- work orders ----

    private JsonArray listOrders(Map<String, String> q) {
        JsonArray r = new JsonArray();
        for (JsonObject o : orders.values()) {
            if (matches(q, "tech", o, "tecnicoAsignado") && matches(q, "dispatch", o, "despacho")
                    && matches(q, "numerocontrato", o, "numeroContrato") && matches(q, "identificacionCliente", o, "identificacionCliente")
                    && (q.get("from") == null && q.get("to") == null || str(o, "fechaPedido") != null
                        && inRange(Long.parseLong(str(o, "fechaPedido")), q.get("from"), q.get("to"))))
                r.add(answer(o));
        }
        return r;
    }

    private JsonObject update(JsonObject u, String user) {
        JsonObject o = orders.get(str(u, "objectId"));
        if (o == null) return null;
        String before = str(o, "estado");
        merge(o, u);
        o.addProperty("needUpdate", false);
        if (!Objects.equals(before, str(o, "estado"))) addHistory(o, user);
        return answer(o);
    }

    // Non-null fields of the partial order replace the stored ones; pictures and provisionings stay the server's.
    private static void merge(JsonObject target, JsonObject src) {
        for (Map.Entry<String, JsonElement> e : src.entrySet()) {
            if (e.getValue().isJsonNull() || Set.of("archivos", "Provisioning", "internalId").contains(e.getKey())) continue;
            if (e.getValue().isJsonObject() && target.get(e.getKey()) instanceof JsonObject)
                merge(target.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject());
            else
                target.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    private JsonObject answer(JsonObject o) {
        JsonObject r = o.deepCopy();
        JsonArray provs = accounts.get(str(o, "externalIdAccount"));
        if (provs != null) r.add("Provisioning", provs.deepCopy());
        return r;
    }

    private void addHistory(JsonObject o, String user) {
        String now = String.valueOf(System.currentTimeMillis()), id = str(o, "objectId");
        history.stream().filter(h -> str(h, "wo2id").equals(id) && !h.has("timeStop")).forEach(h -> h.addProperty("timeStop", now));
        JsonObject h = new JsonObject();
        h.addProperty("wo2id", id);
        h.addProperty("estado", str(o, "estado"));
        h.addProperty("dispatch", str(o, "despacho"));
        h.addProperty("technician", str(o, "tecnicoAsignado"));
        h.addProperty("username", user);
        h.addProperty("available", "true");
        h.addProperty("timeStart", now);
        h.addProperty("lastUpdate", now);
        history.add(h);
    }

    // ---- messages and pictures ----

    private static JsonObject message(String text) {
        JsonObject m = new JsonObject();
        m.addProperty("msgID", UUID.randomUUID().toString());
        m.addProperty("ts", System.currentTimeMillis());
        m.addProperty("message", text);
        return m;
    }

    private static JsonObject messages(List<JsonObject> list, String wo2id, Map<String, String> q) {
        JsonArray a = new JsonArray();
        list.stream().filter(m -> (wo2id == null || wo2id.equals(str(m, "wo2id")))
                && inRange(m.get("ts").getAsLong(), q.get("fromTS"), q.get("toTS"))).forEach(a::add);
        JsonObject r = new JsonObject();
        r.add("messages", a);
        return r;
    }

    // Multipart parts, read as ISO-8859-1 so that characters map one to one onto the bytes.
    private JsonElement upload(String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        Map<String, String> parts = new HashMap<>();
        JsonObject a = new JsonObject();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!name.find()) continue;
            parts.put(name.group(1), part.substring(h + 4, Math.max(h + 4, part.length() - 2)));
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            Matcher type = Pattern.compile("(?i)content-type: *([^\\r;]*)").matcher(part.substring(0, h));
            if (file.find()) {
                a.addProperty("filename", file.group(1));
                a.addProperty("mimeType", type.find() ? type.group(1).trim() : "application/octet-stream");
            }
        }
        if (!parts.containsKey("file")) return null;
        String uuid = UUID.randomUUID().toString();
        files.put(uuid, parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
        a.addProperty("uuid", uuid);
        a.addProperty("wo2id", parts.get("wo2id"));
        a.addProperty("fecha", System.currentTimeMillis());
        JsonObject o = orders.get(parts.get("wo2id"));
        if (o != null) {
            if (!o.has("archivos")) o.add("archivos", new JsonArray());
            o.getAsJsonArray("archivos").add(a);
        }
        return new JsonPrimitive(uuid);
    }

    // ---- network provisioning stand-ins ----

    private JsonObject dloExec(Map<String, String> q) {
        String cmd = q.getOrDefault("command", ""), mc = q.getOrDefault("maintcommand", ""), addr = q.get("address");
        JsonObject rec = find(accounts.values(), q.get("externalID"));
        boolean onDevice = "genericCommand".equals(cmd) || "MAINTENANCE".equals(cmd) && !"assignendpoint".equals(mc);
        if (rec == null && !onDevice) return dloError("404", "Servicio no encontrado: " + q.get("externalID"));
        if ("ACTIVATE".equals(cmd) || "CHANGE".equals(cmd)) {
            setInventory(rec, addr, addr);
            rec.addProperty("activationStatus", "ACTIVE");
        } else if ("DELETE".equals(cmd)) {
            rec.addProperty("activationStatus", "DELETED");
        } else if ("assignendpoint".equals(mc)) {
            setInventory(rec, addr, q.get("maintenanceSerial"));
            rec.addProperty("activationStatus", "ACTIVE");
        }
        JsonObject d = rec == null ? new JsonObject() : dlo(rec);
        if (onDevice) {
            if (addr == null || addr.isEmpty()) addr = rec == null ? null : str(rec.getAsJsonObject("inventory"), "address");
            JsonArray attrs = new JsonArray();
            if (addr == null || addr.isEmpty()) {
                attrs.add(attr("ERROR", "Equipo sin dirección"));
            } else {
                JsonObject dev = device(addr);
                String band = "1".equals(q.get("radio")) ? " 5G" : " 2.4G";
                switch (mc) {
                    case "setwifissid": dev.addProperty("WIFI SSID" + band, q.get("wifissid")); break;
                    case "setwifipassword": dev.addProperty("WIFI Password" + band, q.get("wifipassword")); break;
                    case "setwifisecurity": dev.addProperty("WIFI Security" + band, q.get("security")); break;
                    case "setwifibandmode": dev.addProperty("Band mode", q.get("bandMode")); break;
                    default:
                        JsonObject change = seed.getAsJsonObject("deviceCommands").getAsJsonObject(mc);
                        if (change != null) change.entrySet().forEach(e -> dev.add(e.getKey(), e.getValue()));
                }
                dev.entrySet().forEach(e -> attrs.add(attr(e.getKey(), e.getValue().getAsString())));
            }
            d.add("genericAttribute", attrs);
        }
        return response("OK", d);
    }

    private JsonObject extAct(JsonObject req) {
        JsonObject rec = find(accounts.values(), str(req, "externalId"));
        if (rec == null) return dloError("404", "Servicio no encontrado: " + str(req, "externalId"));
        setInventory(rec, str(req, "serial"), str(req, "serial"));
        rec.addProperty("activationStatus", "ACTIVE");
        JsonObject d = dlo(rec);
        JsonArray attrs = new JsonArray();
        if (req.has("params")) req.getAsJsonArray("params").forEach(p -> attrs.add(attr(str(p.getAsJsonObject(), "Code"), str(p.getAsJsonObject(), "Value"))));
        d.add("genericAttribute", attrs);
        return response("OK", d);
    }

    private JsonObject device(String addr) {
        return devices.computeIfAbsent(addr, a -> {
            JsonObject dev = seed.getAsJsonObject("deviceDefaults").deepCopy();
            JsonObject own = seed.getAsJsonObject("devices").getAsJsonObject(a);
            if (own != null) own.entrySet().forEach(e -> dev.add(e.getKey(), e.getValue()));
            return dev;
        });
    }

    private static JsonObject find(Iterable<JsonArray> lists, String externalId) {
        for (JsonArray list : lists)
            for (JsonElement e : list) {
                JsonObject r = e.getAsJsonObject();
                if (Objects.equals(str(r, "externalId"), externalId)) return r;
                JsonObject child = r.has("provisioning") ? find(List.of(r.getAsJsonArray("provisioning")), externalId) : null;
                if (child != null) return child;
            }
        return null;
    }

    private static void setInventory(JsonObject rec, String address, String serial) {
        if (address == null || address.isEmpty()) return;
        if (!rec.has("inventory")) rec.add("inventory", new JsonObject());
        rec.getAsJsonObject("inventory").addProperty("address", address);
        rec.getAsJsonObject("inventory").addProperty("serial", serial);
    }

    // A Provisioning record as a DLOObject: the same JSON but with "Id".
    private static JsonObject dlo(JsonObject rec) {
        JsonObject d = rec.deepCopy();
        if (d.has("id")) d.add("Id", d.remove("id"));
        if (d.has("provisioning")) {
            JsonArray children = new JsonArray();
            d.getAsJsonArray("provisioning").forEach(c -> children.add(dlo(c.getAsJsonObject())));
            d.add("provisioning", children);
        }
        return d;
    }

    private static JsonObject attr(String code, String value) {
        JsonObject a = new JsonObject();
        a.addProperty("code", code);
        a.addProperty("value", value);
        return a;
    }

    private static JsonObject response(String result, JsonObject dlo) {
        JsonObject r = new JsonObject();
        r.addProperty("result", result);
        r.add("dloobject", dlo);
        return r;
    }

    private static JsonObject dloError(String code, String message) {
        JsonObject d = new JsonObject();
        d.addProperty("errorCode", code);
        d.addProperty("errorType", "NOT_FOUND");
        d.addProperty("message", message);
        return response("ERROR", d);
    }

    private JsonObject nrf(JsonObject req) {
        String term = str(req, "servingTermID"), city = str(req, "city");
        JsonArray fats = new JsonArray();
        for (JsonElement f : seed.getAsJsonArray("fats")) {
            JsonObject fat = f.getAsJsonObject();
            if ((city == null || city.isEmpty() || city.equalsIgnoreCase(str(fat, "svcLocCity")))
                    && (term == null || term.isEmpty() || term.equalsIgnoreCase(str(fat, "fatSiteName")))) fats.add(fat);
        }
        if (term == null || term.isEmpty()) fats = nearest(fats, str(req, "latitude"), str(req, "longitude"), 3, 0.02);
        JsonObject err = new JsonObject();
        err.addProperty("returnCode", fats.isEmpty() ? 1 : 0);
        err.addProperty("returnMessage", fats.isEmpty() ? "No hay FAT disponibles para la ubicación" : "OK");
        err.addProperty("timeStamp", Instant.now().toString());
        JsonObject list = new JsonObject();
        list.add("responseFAT", fats);
        JsonObject inner = new JsonObject();
        inner.add("ErrorHandler", err);
        inner.add("responseFATList", list);
        JsonObject r = new JsonObject();
        r.add("validateNetworkResourceFeasibility_response", inner);
        return r;
    }

    private JsonObject sban(String accountNumber) {
        JsonObject c = customer(accountNumber.replaceFirst("^CRI_SIEBEL_", ""));
        if (c == null || !c.has("sban")) {
            JsonObject r = new JsonObject();
            r.addProperty("Error Code", "404");
            r.addProperty("Error Message", "Cuenta no encontrada: " + accountNumber);
            return r;
        }
        JsonObject r = c.getAsJsonObject("sban").deepCopy();
        r.addProperty("Account Number", accountNumber);
        if (c.has("ont")) r.getAsJsonObject("OLT Measures").add("Serial Number", c.get("ont"));
        return r;
    }

    private JsonObject bec(String request) {
        String[] r = request.split("/", 2);
        if (r.length < 2) return null;
        if ("getDeviceStatusInformation".equals(r[0])) {
            JsonObject d = seed.getAsJsonObject("iptvDevice").deepCopy();
            d.addProperty("_id", r[1]);
            d.addProperty("sn", r[1]);
            d.addProperty("timestamp", System.currentTimeMillis());
            return d;
        }
        JsonObject c = "getAggregatedInfoByCustomerId".equals(r[0]) ? customer(r[1]) : null;
        if (c == null || !c.has("bec")) return null;
        JsonObject d = c.getAsJsonObject("bec").deepCopy();
        JsonArray booted = new JsonArray();
        for (JsonElement s : devicesOf(c)) {
            JsonObject b = new JsonObject();
            b.add("hsn", s);
            b.add("tsn", s);
            b.addProperty("status", "ACTIVE");
            booted.add(b);
        }
        d.add("bootedDevices", booted);
        return d;
    }

    private JsonObject esbCreate(String transactionId, JsonObject req) {
        if (transactionId == null || !req.has("transaction")) return esbAnswer(null);
        JsonObject t = req.getAsJsonObject("transaction").deepCopy();
        if (!t.has("id")) t.addProperty("id", transactionId);
        t.addProperty("status", "InProgress");
        esb.put(transactionId, t);
        return esbAnswer(t);
    }

    // A transaction completes on its first retrieve; equipment changes land on the customer's data.
    private void complete(JsonObject t) {
        t.addProperty("status", "Completed");
        String version = Objects.toString(str(t, "version"), ""), serial = str(t, "serialNumber");
        JsonObject c = customer(str(t, "key"));
        if (c == null || serial == null || !version.contains("Equipment")) return;
        if (version.contains("IPTV")) {
            if (str(t, "oldSerialNumber") != null) devicesOf(c).remove(t.get("oldSerialNumber"));
            devicesOf(c).add(serial);
        } else {
            c.addProperty("ont", serial);
        }
    }

    private JsonObject esbAnswer(JsonObject t) {
        JsonObject r = new JsonObject();
        r.addProperty("status", t == null ? "400" : "200");
        if (t != null) r.addProperty("response", gson.toJson(t));
        return r;
    }

    private JsonObject customer(String account) {
        JsonElement c = account == null ? null : seed.getAsJsonObject("customers").get(account);
        return c == null ? null : c.getAsJsonObject();
    }

    private static JsonArray devicesOf(JsonObject customer) {
        if (!customer.has("devices")) customer.add("devices", new JsonArray());
        return customer.getAsJsonArray("devices");
    }

    // ---- helpers ----

    // Up to n items with "latitude"/"longitude" nearest to the point, within maxDegrees.
    private static JsonArray nearest(JsonArray items, String lat, String lon, int n, double maxDegrees) {
        JsonArray r = new JsonArray();
        try {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
            items.asList().stream()
                    .filter(i -> distance(i.getAsJsonObject(), la, lo) <= maxDegrees)
                    .sorted(Comparator.comparingDouble(i -> distance(i.getAsJsonObject(), la, lo)))
                    .limit(n).forEach(r::add);
        } catch (RuntimeException e) {
            // no usable position: nothing is near
        }
        return r;
    }

    private static double distance(JsonObject item, double lat, double lon) {
        return Math.hypot(Double.parseDouble(str(item, "latitude")) - lat, Double.parseDouble(str(item, "longitude")) - lon);
    }

    private static boolean matches(Map<String, String> q, String param, JsonObject o, String field) {
        return q.get(param) == null || q.get(param).equals(str(o, field));
    }

    private static boolean inRange(long t, String from, String to) {
        return (from == null || t >= Long.parseLong(from)) && (to == null || t <= Long.parseLong(to));
    }

    // Contract numbers compare as their last 10 digits, zero padded (like the app's Utils.fixNumeroContrato).
    private static String contract(String n) {
        n = n == null ? "" : n;
        return n.length() > 10 ? n.substring(n.length() - 10) : "0".repeat(10 - n.length()) + n;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void toToday(JsonElement e) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(FieldServiceServer::toToday);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                boolean text = TEXT_DATES.contains(en.getKey());
                Matcher m = WHEN.matcher(en.getValue().isJsonPrimitive() ? en.getValue().getAsString() : "");
                if ((text || NUMBER_DATES.contains(en.getKey())) && m.matches()) {
                    long ms = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)))
                            .atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    en.setValue(text ? new JsonPrimitive(String.valueOf(ms)) : new JsonPrimitive(ms));
                } else {
                    toToday(en.getValue());
                }
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                q.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // WOUpdateTask and InventoryUpdateTask send UTF-8 under an ISO-8859-1 label, the other bodies are Latin-1.
    private static JsonElement json(byte[] body) {
        String s;
        try {
            s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            s = new String(body, StandardCharsets.ISO_8859_1);
        }
        return JsonParser.parseString(s);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type.startsWith("text/") || type.endsWith("json") ? type + "; charset=UTF-8" : type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
