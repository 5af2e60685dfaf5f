/*
 * Stand-in for the game's update server (a game's server, not rebuilt), on ports 80 and 8080 of this
 * machine; the code's fixed host names reach it through the hosts file given to the JVM
 * (stubs/hosts). It answers POST /update/query with the update info worked out from the package it
 * serves, GET /verctrl/... with the version-control JSON, HEAD and GET (with Range) of the package
 * under /packages/ and /backup/, and keeps and logs the event submits it gets. Which version is the
 * latest and whether it is forced are its own settings, as are the faults a test asks for. Under /v1/
 * it serves the GamePlus server stand-in (gameplus.GamePlusServer).
 */
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class UpdateServer {
    public static final String HOST = "http://update.example";
    private static boolean started;

    /** The latest version and whether it is forced. */
    public static volatile String latestVersion;
    public static volatile boolean forced;
    /**
     * The query's rcode, HTTP status (-1: the connection is closed with no answer) and, when set, its
     * whole body instead of the worked-out one.
     */
    public static volatile int rcode;
    public static volatile int queryStatus;
    public static volatile String queryBody;
    /** Whether the packages' main address answers 503, so that the backup address serves them. */
    public static volatile boolean packagesDown;
    /** The version-control JSON instead of the worked-out one, when set. */
    public static volatile String verCtrlBody;
    /** The MD5 the server announces instead of the package's own, when set. */
    public static volatile String announcedMd5;
    /** A pause between each 16 KiB of a package, so that a download can be stopped midway. */
    public static volatile long chunkDelayMillis;
    /** The event submits received: eventcode and eventinfo, in order. */
    public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    /** The requests received: method, path and Range header. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    static {
        reset();
    }

    /** Back to the defaults: 1.1 is the latest version, forced, and nothing is faulty. */
    public static void reset() {
        latestVersion = "1.1";
        forced = true;
        rcode = 0;
        queryStatus = 200;
        queryBody = null;
        verCtrlBody = null;
        announcedMd5 = null;
        packagesDown = false;
        chunkDelayMillis = 0;
        events.clear();
        requests.clear();
    }

    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        for (int port : new int[] {80, 8080}) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
            server.createContext("/", UpdateServer::handle);
            server.createContext("/v1/", gameplus.GamePlusServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "update-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        started = true;
    }

    /** The package of a version: bytes made from the version, the same on every run. */
    public static byte[] packageBytes(String version) {
        byte[] bytes = new byte[200 * 1024 + version.length()];
        new Random(version.hashCode()).nextBytes(bytes);
        return bytes;
    }

    public static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String packageName(String version) {
        return "castleanddragon-" + version + ".apk";
    }

    private static String md5Of(String version) {
        return announcedMd5 != null ? announcedMd5 : md5(packageBytes(version));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(method + " " + path + (range == null ? "" : " " + range));
        try {
            if (path.equals("/update/query")) {
                query(exchange);
            } else if (path.startsWith("/verctrl/") && path.endsWith(".json")) {
                send(exchange, 200, verCtrlBody != null ? verCtrlBody : verCtrl());
            } else if (path.endsWith("eventInfoSubmit")) {
                Map<String, String> form = form(exchange);
                form.put("path", path);
                events.add(form);
                System.out.println("update server: event " + form.get("eventcode") + " " + form.get("eventinfo"));
                send(exchange, 200, "{\"code\":0}");
            } else if (path.startsWith("/packages/") && packagesDown) {
                send(exchange, 503, "down");
            } else if (path.startsWith("/packages/") || path.startsWith("/backup/")) {
                pkg(exchange, path.substring(path.lastIndexOf('/') + 1));
            } else {
                send(exchange, 404, "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void query(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        if (queryStatus < 0) {
            return;
        }
        if (queryBody != null || queryStatus != 200) {
            send(exchange, queryStatus, queryBody != null ? queryBody : "error");
            return;
        }
        String latest = latestVersion;
        boolean need = !latest.equals(form.get("versionName"));
        String data = "{\"needUpdate\":" + (need ? 1 : 0) + ",\"isForce\":" + (forced ? 1 : 0)
                + ",\"latestVersion\":\"" + latest + "\",\"downloadUrl\":\"" + HOST + "/packages/"
                + packageName(latest) + "\",\"md5\":\"" + md5Of(latest) + "\",\"size\":"
                + packageBytes(latest).length + "}";
        send(exchange, 200, "{\"rcode\":" + rcode + ",\"rdesc\":\"" + (rcode == 0 ? "ok" : "refused")
                + "\",\"data\":" + data + "}");
    }

    private static String verCtrl() {
        String latest = latestVersion;
        String test = latest + ".1";
        StringBuilder packs = new StringBuilder();
        for (String version : new String[] {latest, test, "0.9"}) {
            packs.append(packs.length() == 0 ? "" : ",").append("{\"version_name\":\"").append(version)
                    .append("\",\"install_package_url\":\"").append(packageName(version))
                    .append("\",\"install_package_size\":").append(packageBytes(version).length)
                    .append(",\"install_package_md5\":\"").append(md5Of(version)).append("\"}");
        }
        return "{\"versions\":[{\"channel_id\":\"other\",\"base_url\":\"\",\"backup_base_url\":\"\",\"areas\":[]},"
                + "{\"channel_id\":\"baidu\",\"base_url\":\"" + HOST + "/packages/\",\"backup_base_url\":\"" + HOST
                + "/backup/\",\"areas\":[{\"ids\":\"9\",\"open_version\":\"0.9\",\"test_version\":\"0.9\"},"
                + "{\"ids\":[\"default\",\"7\"],\"open_version\":\"" + latest + "\",\"test_version\":\"" + test
                + "\"}]}],\"packages\":[{\"channel_id\":\"baidu\",\"pack_info\":[" + packs + "]}]}";
    }

    private static void pkg(HttpExchange exchange, String name) throws IOException {
        String version = name.replaceFirst("^castleanddragon-", "").replaceFirst("\\.apk$", "");
        byte[] bytes = packageBytes(version);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (start >= bytes.length) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(bytes.length - start));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = start; at < bytes.length; at += 16 * 1024) {
                out.write(bytes, at, Math.min(16 * 1024, bytes.length - at));
                out.flush();
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        return form(body.toString(StandardCharsets.UTF_8));
    }

    /** The fields of a form-encoded body, decoded. */
    public static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body, "application/json; charset=utf-8");
    }

    /** Sends the body in UTF-8 under the content type. */
    public static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
