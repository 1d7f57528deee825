/*
 * Stand-in for the PellaVio CMS, which can't be had here: a small working HTTPS server for the tests,
 * on 127.0.0.1:443 (stubs/hosts points cms.platform.example there). Its key and certificate are the
 * trust store that the build makes for the test JVM. Its content, per API key, comes from
 * stubs/cms.json. The tests start and stop it.
 */
package eu.pellavio.stubs.cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public final class CmsStandIn {

    private final JSONObject content;
    private final HttpsServer server;
    private final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<JSONObject> analytics = Collections.synchronizedList(new ArrayList<JSONObject>());

    public CmsStandIn() throws IOException, GeneralSecurityException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs", "cms.json"), StandardCharsets.UTF_8)) {
            content = (JSONObject) JSONValue.parse(reader);
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    /**
     * The whole content that the data file holds for an API key.
     */
    public JSONObject content(String apiKey) {
        return (JSONObject) content.get(apiKey);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The form of every request, in the order they came.
     */
    public List<Map<String, String>> forms() {
        return new ArrayList<Map<String, String>>(forms);
    }

    /**
     * Every analytics row that the SDK sent.
     */
    public List<JSONObject> analytics() {
        return new ArrayList<JSONObject>(analytics);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        forms.add(form);
        JSONObject answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/api/get/datas":
                answer = datas(form);
                break;
            case "/api/get/calibration":
                answer = calibration(form);
                break;
            default:
                reply(exchange, 404, "Not found");
                return;
        }
        reply(exchange, 200, answer.toJSONString());
    }

    private JSONObject datas(Map<String, String> form) {
        JSONObject key = content(form.get("api_key"));
        if (key == null) {
            return failure();
        }
        if (form.containsKey("analytics_datas")) {
            for (Object row : (JSONArray) JSONValue.parse(form.get("analytics_datas"))) {
                analytics.add((JSONObject) row);
            }
        }
        JSONObject datas = new JSONObject();
        datas.put("beacons_data", key.get("beacons_data"));
        datas.put("beacons", key.get("beacons"));
        datas.put("user_uid", form.containsKey("user_uid") ? form.get("user_uid") : UUID.randomUUID().toString());
        datas.put("last_update_date", System.currentTimeMillis() / 1000);
        return success(datas);
    }

    private JSONObject calibration(Map<String, String> form) {
        JSONObject key = content(form.get("ak"));
        if (key == null) {
            return failure();
        }
        JSONObject calibration = (JSONObject) key.get("calibration");
        JSONObject values = new JSONObject();
        for (Object entry : ((JSONObject) calibration.get("values")).entrySet()) {
            Map.Entry<?, ?> idValues = (Map.Entry<?, ?>) entry;
            JSONObject platformValues = new JSONObject();
            Object platform = ((JSONObject) idValues.getValue()).get(form.get("dt"));
            if (platform != null) {
                platformValues.put(form.get("dt"), platform);
            }
            values.put(idValues.getKey(), platformValues);
        }
        JSONObject datas = new JSONObject();
        datas.put("values", values);
        datas.put("beacons", calibration.get("beacons"));
        return success(datas);
    }

    private static JSONObject success(JSONObject datas) {
        JSONObject answer = new JSONObject();
        answer.put("success", 1);
        answer.put("datas", datas);
        return answer;
    }

    private static JSONObject failure() {
        JSONObject error = new JSONObject();
        error.put("code", 401);
        error.put("message", "Unknown API key");
        JSONObject answer = new JSONObject();
        answer.put("success", -1);
        answer.put("datas", null);
        answer.put("error", error);
        return answer;
    }

    private static Map<String, String> readForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
