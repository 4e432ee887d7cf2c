package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement for the app's server and its in-store box, which can't be reached from here. It
 * listens on 127.0.0.1 only (HTTPS with stubs/server/localhost.p12, whose certificate the app's
 * res/raw pins) and answers what the app asks: the upgrade check, transfer logs, user actions,
 * keywords, the box's device_info, the partner apps, their offers and files, the terms page. Answers
 * are computed from the request and from its files (stubs/server/data.json, the apps' files, the terms
 * page); what it is sent is kept in memory.
 * Run: java -cp target/classes:&lt;android-all jar&gt; server.ReplacementServer [serverPort boxPort]
 */
public class ReplacementServer {
    public static final int SERVER_PORT = 18443;
    public static final int BOX_PORT = 18444;

    private final JSONObject data;
    private final List<HttpsServer> listeners = new ArrayList<HttpsServer>();
    /** posted bodies by path, e.g. "/snw/mob/reports/transfer" */
    private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
    private final Map<String, Integer> keywordCounts = new HashMap<String, Integer>();
    private final Map<String, String> boxDevices = new HashMap<String, String>();
    private int offerCodes = 0;

    public ReplacementServer(JSONObject data) {
        this.data = data;
    }

    public ReplacementServer(File dataFile) throws IOException, JSONException {
        this(new JSONObject(new String(readAll(new FileInputStream(dataFile)), "UTF-8")));
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer s = new ReplacementServer(new File("stubs/server/data.json"));
        int serverPort = args.length > 1 ? Integer.parseInt(args[0]) : SERVER_PORT;
        int boxPort = args.length > 1 ? Integer.parseInt(args[1]) : BOX_PORT;
        s.start(serverPort, boxPort, new File("stubs/server/localhost.p12"));
        System.out.println("server on https://127.0.0.1:" + serverPort + ", box on https://127.0.0.1:" + boxPort);
    }

    public void start(int serverPort, int boxPort, File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(keyStore), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        listen(serverPort, ssl, false);
        listen(boxPort, ssl, true);
    }

    public void stop() {
        for (HttpsServer s : listeners) {
            s.stop(0);
        }
        listeners.clear();
    }

    public synchronized List<JSONObject> getReceived(String path) {
        List<JSONObject> list = received.get(path);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
    }

    private void listen(int port, SSLContext ssl, final boolean box) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, box);
            }
        });
        s.start();
        listeners.add(s);
    }

    private void answer(HttpExchange ex, boolean box) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        int status;
        String reply;
        String type = "application/json";
        byte[] out = null;
        try {
            JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, "UTF-8"));
            if (!box && path.equals("/snw/clientappupgrade")) {
                int version = json.getInt("version");
                reply = new JSONObject().put("upgrade", version < data.getInt("latestVersion"))
                        .put("mandatory", version < data.getInt("minimumVersion")).toString();
                status = 200;
            } else if ((!box && path.equals("/snw/mob/reports/transfer")) || (box && path.matches("/snw/users/\\d+/transferlogs"))) {
                if (!json.has("destinationDevice")) {
                    throw new JSONException("a transfer log names its destination device");
                }
                reply = new JSONObject().put("logId", keep(path, json)).toString();
                status = 201;
            } else if (!box && path.equals("/snw/mob/useractions")) {
                JSONArray actions = json.getJSONArray("userActions");
                keep(path, json);
                reply = new JSONObject().put("accepted", actions.length()).toString();
                status = 200;
            } else if (!box && path.equals("/snw/mob/keywords")) {
                reply = keywords(json).toString();
                status = 200;
            } else if (box && path.equals("/webapi.php") && "device_info".equals(query.get("action"))) {
                reply = deviceInfo(query).toString();
                status = 200;
            } else if ((box && path.matches("/snw/users/\\d+/apps")) || (!box && path.equals("/snw/mob/eligibleapp"))) {
                // the app posts its SDK level as "version" and names no OS: it is an Android app
                String osrev = box ? query.get("osrev") : json.optString("version", null);
                reply = apps(box ? query.get("os") : "android", osrev == null ? Integer.MAX_VALUE : Integer.parseInt(osrev)).toString();
                ex.getResponseHeaders().add("X-SNW-PID", data.getString("storeId"));
                status = 200;
            } else if ((box && path.matches("/snw/stores/\\d+/offers")) || (!box && path.equals("/snw/mob/offers"))) {
                reply = offers(query.get("ids")).toString();
                status = 200;
            } else if (!box && path.equals("/snw/mob/offers/getoffercode")) {
                JSONObject offer = offerCode(json.getInt("offerId"), json.getInt("appId"));
                status = offer.has("errorCode") ? 400 : 200;
                reply = offer.toString();
            } else if (!box && path.equals("/eula/playstore")) {
                out = readAll(new FileInputStream("stubs/server/eula.html"));
                type = "text/html; charset=utf-8";
                reply = null;
                status = 200;
            } else if (!box && path.matches("/apps/\\w+\\.apk") && new File("stubs/server" + path.substring(5)).isFile()) {
                // an app's file, e.g. /apps/notes.apk?sid=101 is stubs/server/notes.apk
                out = readAll(new FileInputStream("stubs/server" + path.substring(5)));
                type = "application/vnd.android.package-archive";
                reply = null;
                status = 200;
            } else {
                status = 404;
                reply = new JSONObject().put("errorMessage", "no such endpoint: " + path).toString();
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            reply = "{\"errorMessage\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        out = out == null ? reply.getBytes("UTF-8") : out;
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized int keep(String path, JSONObject json) {
        List<JSONObject> list = received.get(path);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            received.put(path, list);
        }
        list.add(json);
        return list.size();
    }

    /** Keeps the counts the app found and hands back the current keyword list. */
    private synchronized JSONObject keywords(JSONObject request) throws JSONException {
        JSONArray counts = request.optJSONArray("keywords");
        for (int i = 0; counts != null && i < counts.length(); i++) {
            JSONObject c = counts.getJSONObject(i);
            String id = c.getString("keywordId");
            Integer old = keywordCounts.get(id);
            keywordCounts.put(id, (old == null ? 0 : old) + c.optInt("count"));
        }
        JSONArray list = new JSONArray();
        JSONArray known = data.getJSONArray("keywords");
        for (int i = 0; i < known.length(); i++) {
            JSONObject k = known.getJSONObject(i);
            list.put(new JSONObject().put("keyword", k.getString("keyword")).put("keywordId", k.getString("keywordId"))
                    .put("deleted", k.optBoolean("deleted") ? "Y" : "N"));
        }
        return new JSONObject().put("keywords", list);
    }

    /** Registers the device by its MAC address; says whether it is new and how many it knows. */
    private synchronized JSONObject deviceInfo(Map<String, String> q) throws JSONException {
        String mac = q.get("mac");
        if (mac == null || mac.isEmpty()) {
            throw new JSONException("device_info needs mac");
        }
        keep("/webapi.php", new JSONObject(q));
        boolean known = boxDevices.containsKey(mac);
        boxDevices.put(mac, q.get("model") + "," + q.get("ipaddress") + "," + q.get("usebox"));
        return new JSONObject().put("status", "ok").put("registered", !known).put("devices", boxDevices.size());
    }

    /** The data file's categories, each with the applications that the asking OS and SDK level can run. */
    private JSONArray apps(String os, int osrev) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray cats = data.getJSONArray("apps");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject cat = cats.getJSONObject(i);
            JSONArray fit = new JSONArray();
            JSONArray all = cat.getJSONArray("applications");
            for (int j = 0; j < all.length(); j++) {
                JSONObject app = all.getJSONObject(j);
                if ((os == null || os.equalsIgnoreCase(app.optString("appOSName", os))) && app.optInt("minOsRev", 0) <= osrev) {
                    fit.put(withFile(app));
                }
            }
            if (fit.length() > 0) {
                result.put(new JSONObject().put("category", cat.getJSONObject("category")).put("applications", fit));
            }
        }
        return result;
    }

    /** The app with the size and SHA-256 (lowercase hex) of its file, e.g. /apps/notes.apk is stubs/server/notes.apk. */
    private static JSONObject withFile(JSONObject app) throws JSONException {
        File file = new File("stubs/server" + app.optString("appFile").replaceFirst("^/apps", ""));
        if (app.optString("appFile").startsWith("/apps/") && file.isFile()) {
            try {
                byte[] bytes = readAll(new FileInputStream(file));
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                    hex.append(String.format("%02x", b));
                }
                app = new JSONObject(app.toString()).put("appFileSize", bytes.length).put("appSHA256", hex.toString());
            } catch (IOException | NoSuchAlgorithmException e) {
                throw new JSONException(e.toString());
            }
        }
        return app;
    }

    /** The offers of the apps named in ids (comma separated), or all offers. */
    private JSONArray offers(String ids) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray all = data.getJSONArray("offers");
        List<String> wanted = new ArrayList<String>();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            wanted.add(id.trim());
        }
        for (int i = 0; i < all.length(); i++) {
            JSONObject offer = all.getJSONObject(i);
            if (ids == null || wanted.contains(String.valueOf(offer.getInt("appId")))) {
                result.put(offer);
            }
        }
        return result;
    }

    /** Hands out the next code of an offer that exists for that app, or the offer error. */
    private synchronized JSONObject offerCode(int offerId, int appId) throws JSONException {
        JSONArray all = data.getJSONArray("offers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject offer = all.getJSONObject(i);
            if (offer.getInt("offerId") == offerId && offer.getInt("appId") == appId) {
                offerCodes++;
                return new JSONObject(offer.toString()).put("offerCode", offer.getString("codePrefix") + offerCodes);
            }
        }
        return new JSONObject().put("errorCode", "E0037.ConsumerOffer").put("errorMessage", "no offer " + offerId + " for app " + appId);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
