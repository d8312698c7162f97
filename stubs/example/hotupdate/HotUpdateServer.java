package example.hotupdate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the hot-update server (hotupdate.example), which is not to be had here.
 * It serves one app id and key from a folder of patch packages named pkg-version.apk:
 * POST /api/app/hot_update checks the request's _sign and answers the newest version of
 * each package; GET /files/name serves a package. It listens on 127.0.0.1 only; clients
 * reach it through the JVM's http.proxyHost and http.proxyPort.
 */
public class HotUpdateServer {

    private static final Pattern PATCH_NAME = Pattern.compile("(.+)-(\\d+)\\.apk");

    private final String appId;
    private final String appKey;
    private final File patchDir;
    private final HttpServer server;

    public HotUpdateServer(String appId, String appKey, File patchDir) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        this.patchDir = patchDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/app/hot_update", this::hotUpdate);
        server.createContext("/files/", this::file);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void hotUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<>();
        for (String pair : readBody(exchange.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
            }
        }
        String sign = form.remove("_sign");
        JSONObject answer = new JSONObject();
        try {
            if (!appId.equals(form.get("_appid"))) {
                answer.put("code", 1).put("msg", "unknown app");
            } else if (sign == null || !sign.equals(sign(form))) {
                answer.put("code", 1).put("msg", "bad sign");
            } else {
                answer.put("code", 0).put("data", updates(exchange.getRequestHeaders().getFirst("Host")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String sign(Map<String, String> form) throws IOException {
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            signed.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "utf-8")).append('&');
        }
        signed.append("key=").append(sha1(appKey + form.get("_timestamp")));
        return sha1(signed.toString());
    }

    private JSONObject updates(String host) throws JSONException {
        Map<String, Matcher> newest = new TreeMap<>();
        File[] list = patchDir.listFiles();
        for (File file : list == null ? new File[0] : list) {
            Matcher m = PATCH_NAME.matcher(file.getName());
            if (m.matches()) {
                Matcher known = newest.get(m.group(1));
                if (known == null || version(known) < version(m)) newest.put(m.group(1), m);
            }
        }
        JSONArray bundles = new JSONArray();
        JSONArray updates = new JSONArray();
        for (Matcher m : newest.values()) {
            bundles.put(new JSONObject().put("pkg", m.group(1)).put("version", version(m)));
            updates.put(new JSONObject().put("pkg", m.group(1)).put("version", version(m))
                    .put("url", "http://" + host + "/files/" + m.group()));
        }
        return new JSONObject().put("manifest", new JSONObject().put("bundles", bundles)).put("updates", updates);
    }

    private static int version(Matcher patchName) {
        return Integer.parseInt(patchName.group(2));
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(patchDir, path.substring(path.lastIndexOf('/') + 1));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String readBody(InputStream input) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        input.transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
