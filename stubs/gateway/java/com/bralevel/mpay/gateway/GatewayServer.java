// Stand-in for the payment gateway, e-voucher and device-registration servers, which can't be had
// here. One HTTP server on 127.0.0.1 answers for all three, each on its own path:
//   /gateway   the payment gateway (AppUtils.serverUrl): form posts naming a "command", see PaymentGateway
//   /voucher   the e-voucher server (AppUtils.voucherUrl): form posts naming an "action"
//   /register  the device-registration server (AppUtils.registerUrl): regid/name/email/mobile/os to
//              register a push id, or regId alone to remove it
// Its state comes from gateway-data.json on the classpath (stubs/gateway/resources), fresh for
// each server.
package com.bralevel.mpay.gateway;

import com.brasavex.AppUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server. Typical use in a test:
 *
 * <pre>
 *   GatewayServer server = new GatewayServer().start().pointApp();
 *   ... drive the app ...
 *   assertEquals(47500, server.gateway().walletBalance("96170123456"));
 *   server.stop();
 * </pre>
 */
public class GatewayServer {

    /** One request the server answered, for tests to look at. */
    public static class Exchange {
        /** "/gateway", "/voucher" or "/register". */
        public final String path;
        /** The command, the voucher action, or "register" / "unregister". */
        public final String name;
        public final Map<String, String> fields;
        public final String reply;

        Exchange(String path, String name, Map<String, String> fields, String reply) {
            this.path = path;
            this.name = name;
            this.fields = fields;
            this.reply = reply;
        }

        /** The reply's status for a gateway command ("ok", "error"), or null. */
        public String status() {
            try {
                JSONObject o = new JSONObject(reply);
                JSONObject body = o.optJSONObject(name);
                return body == null ? o.optString("status", null) : body.optString("status", null);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return path + " " + name + " " + fields + " -> " + reply;
        }
    }

    private final PaymentGateway gateway;
    private final JSONObject vouchers;
    /** Registered push ids: regid → its fields (name, email, mobile, os). */
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final List<Exchange> exchanges = Collections.synchronizedList(new ArrayList<Exchange>());
    private HttpServer http;
    private boolean verbose = Boolean.getBoolean("gateway.verbose");

    /** A server holding a fresh state from gateway-data.json on the classpath. */
    public GatewayServer() {
        this(readResource("/gateway-data.json"));
    }

    /** A server holding the state described by dataJson (same shape as gateway-data.json). */
    public GatewayServer(String dataJson) {
        try {
            JSONObject data = new JSONObject(dataJson);
            gateway = new PaymentGateway(data);
            vouchers = data.getJSONObject("vouchers");
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad gateway data: " + e.getMessage(), e);
        }
    }

    /** Starts listening on 127.0.0.1, on a free port. */
    public synchronized GatewayServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/gateway", this::serve);
        http.createContext("/voucher", this::serve);
        http.createContext("/register", this::serve);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** Points AppUtils' three addresses at this server, as the device's settings would. */
    public GatewayServer pointApp() {
        AppUtils.serverUrl = gatewayUrl();
        AppUtils.voucherUrl = voucherUrl();
        AppUtils.registerUrl = registerUrl();
        return this;
    }

    public GatewayServer verbose(boolean on) {
        verbose = on;
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String gatewayUrl() {
        return baseUrl() + "/gateway";
    }

    public String voucherUrl() {
        return baseUrl() + "/voucher";
    }

    public String registerUrl() {
        return baseUrl() + "/register";
    }

    /** The payment gateway's state: balances, certificates, pending requests, fines, ... */
    public PaymentGateway gateway() {
        return gateway;
    }

    /** Registered push ids: regid → name, email, mobile, os. */
    public synchronized Map<String, Map<String, String>> registeredDevices() {
        return new LinkedHashMap<>(devices);
    }

    /** The push ids registered for a login (the "mobile" field). */
    public synchronized List<String> devicesOf(String login) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : devices.entrySet()) {
            if (login.equals(e.getValue().get("mobile"))) out.add(e.getKey());
        }
        return out;
    }

    /** Every request answered so far, oldest first. */
    public List<Exchange> exchanges() {
        synchronized (exchanges) {
            return new ArrayList<>(exchanges);
        }
    }

    /** The latest request of that command / action / "register" / "unregister", or null. */
    public Exchange last(String name) {
        List<Exchange> all = exchanges();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).name.equals(name)) return all.get(i);
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getHttpContext().getPath();
        Map<String, String> form = new LinkedHashMap<>();
        String name;
        String reply;
        int code = 200;
        try {
            if (ex.getRequestURI().getRawQuery() != null) parseForm(ex.getRequestURI().getRawQuery(), form);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), form);
            if (path.equals("/gateway")) {
                name = form.containsKey("command") ? form.get("command") : "error";
                reply = gateway.handle(form).toString();
            } else if (path.equals("/voucher")) {
                name = form.containsKey("action") ? form.get("action") : "";
                reply = voucher(name, form);
            } else {
                name = form.containsKey("regid") ? "register" : "unregister";
                reply = register(form);
            }
        } catch (RuntimeException | JSONException e) {
            name = "error";
            reply = "{\"status\":\"error\",\"reason\":\"" + e.getClass().getSimpleName() + "\"}";
            code = 500;
        }
        exchanges.add(new Exchange(path, name, form, reply));
        if (verbose) System.err.println("[gateway] " + path + " " + name + " " + form + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1); // the app reads iso-8859-1
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The e-voucher server: arrays for categories and brands, nested objects for denominations. */
    private String voucher(String action, Map<String, String> form) throws JSONException {
        String categoryId = form.get("category_id"), brandId = form.get("brand_id");
        JSONArray brands = vouchers.getJSONArray("brands");
        switch (action) {
            case "get_categories": {
                JSONArray out = new JSONArray();
                JSONArray cs = vouchers.getJSONArray("categories");
                for (int i = 0; i < cs.length(); i++) {
                    JSONObject c = cs.getJSONObject(i);
                    out.put(new JSONObject().put("category_id", c.getString("id"))
                            .put("category_name", c.getString("name"))
                            .put("category_imagepath", c.getString("imagepath"))
                            .put("category_imagename", c.getString("imagename")));
                }
                return out.toString();
            }
            case "get_brands": {
                // An unknown category has no brands.
                JSONArray out = new JSONArray();
                for (int i = 0; i < brands.length(); i++) {
                    JSONObject b = brands.getJSONObject(i);
                    if (!b.getString("category_id").equals(categoryId)) continue;
                    out.put(new JSONObject().put("brand_id", b.getString("id"))
                            .put("category_id", b.getString("category_id"))
                            .put("brand_name", b.getString("name"))
                            .put("brand_description", b.getString("description"))
                            .put("brand_imagepath", b.getString("imagepath"))
                            .put("brand_imagename", b.getString("imagename")));
                }
                return out.toString();
            }
            case "get_denominations": {
                for (int i = 0; i < brands.length(); i++) {
                    JSONObject b = brands.getJSONObject(i);
                    if (!b.getString("id").equals(brandId) || !b.getString("category_id").equals(categoryId)) continue;
                    JSONArray out = new JSONArray();
                    JSONArray ds = b.getJSONArray("denominations");
                    for (int j = 0; j < ds.length(); j++) {
                        JSONObject d = ds.getJSONObject(j);
                        out.put(new JSONObject().put("denomination_id", d.getString("id"))
                                .put("denomination_name", d.getString("name"))
                                .put("denomination_value", d.getString("value"))
                                .put("denomination_currency", d.getString("currency"))
                                .put("denomination_contract_price", "" + d.getLong("contract_price"))
                                .put("denomination_contract_id", d.getString("contract_id"))
                                .put("denomination_description", d.getString("description"))
                                .put("denomination_imagepath", d.getString("imagepath"))
                                .put("denomination_imagename", d.getString("imagename")));
                    }
                    // Nested by category id, then brand id, as InternetRechargeFragment reads it.
                    return new JSONObject().put(categoryId, new JSONObject().put(brandId,
                            new JSONObject().put("denominations", out))).toString();
                }
                return error("Unknown brand " + brandId + " in category " + categoryId);
            }
            default:
                return error("Unknown action: " + action);
        }
    }

    /** The registration server: regid with name/email/mobile/os registers; regId alone removes. */
    private synchronized String register(Map<String, String> form) throws JSONException {
        if (form.containsKey("regid")) {
            String regid = form.get("regid");
            String mobile = form.get("mobile");
            if (regid.isEmpty() || mobile == null || mobile.isEmpty()) return error("regid and mobile are required");
            Map<String, String> d = new LinkedHashMap<>();
            for (String k : new String[] {"name", "email", "mobile", "os"}) {
                d.put(k, form.containsKey(k) ? form.get(k) : "");
            }
            devices.put(regid, d);
            return new JSONObject().put("status", "ok").toString();
        }
        String regId = form.get("regId");
        if (regId == null || !devices.containsKey(regId)) return error("Unknown registration id");
        devices.remove(regId);
        return new JSONObject().put("status", "ok").toString();
    }

    private static String error(String reason) throws JSONException {
        return new JSONObject().put("status", "error").put("reason", reason).toString();
    }

    private static void parseForm(String body, Map<String, String> into) throws UnsupportedEncodingException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String readResource(String name) {
        try (InputStream in = GatewayServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException(name + " is not on the classpath");
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the server alone, for curl: prints its three addresses and serves until killed. */
    public static void main(String[] args) throws IOException {
        GatewayServer s = new GatewayServer().verbose(true).start();
        System.out.println("gateway  " + s.gatewayUrl());
        System.out.println("voucher  " + s.voucherUrl());
        System.out.println("register " + s.registerUrl());
    }
}
