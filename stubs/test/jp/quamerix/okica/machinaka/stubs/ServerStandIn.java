// Stand-in for the app's server (see README, stubs/): an HTTPS server on 127.0.0.1:443 with the two endpoints the
// app calls, shop_info.php and receive_sf.php. The build's hosts file points both host names in the app's URLs here.
package jp.quamerix.okica.machinaka.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn {
    public static final String DATA = "stubs/test/shops.json";
    /** The scan records receive_sf.php accepted, in arrival order. */
    public static final List<JSONObject> RECORDS = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static HttpsServer server;
    private static JSONObject shops;

    /** Serves the shops that dataFile lists by login ID, with the key in -Dserver.keystore. */
    public static void start(String dataFile) throws Exception {
        shops = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        RECORDS.clear();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/shop_info.php", ServerStandIn::handle);
        server.createContext("/receive_sf.php", ServerStandIn::handle);
        server.start();
    }

    public static void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = (exchange.getRequestURI().getPath().equals("/shop_info.php") ? shopInfo(request) : receive(request))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
        } catch (JSONException e) {
            body = new byte[0];
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** {"shopnumber": n, "shopname1": ..., "service1": ..., ...}; a key the data lacks is left out. */
    private static String shopInfo(JSONObject request) throws JSONException {
        JSONArray list = shops.optJSONArray(request.optString("id"));
        JSONObject answer = new JSONObject().put("shopnumber", list == null ? 0 : list.length());
        for (int i = 0; list != null && i < list.length(); i++) {
            answer.putOpt("shopname" + (i + 1), list.getJSONObject(i).opt("name"));
            answer.putOpt("service" + (i + 1), list.getJSONObject(i).opt("service"));
        }
        return answer.toString();
    }

    private static String receive(JSONObject record) {
        for (String key : new String[] {"id", "idm", "datetime", "match"}) {
            if (!record.has(key)) return "false";
        }
        RECORDS.add(record);
        return "true";
    }
}
