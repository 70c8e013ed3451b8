package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the hotfix patch server, which can't be had here. It serves the three routes the
 * hotfix SDK calls, under {@link #baseUrl()} (the value for SDKOptions.hotfixServerAddress):
 * <ul>
 * <li>POST /patch/get: the newest patch for the form's appKey and appVer, taken from
 * {@code <patchDir>/<appKey>/<appVer>/<patchVer>.apk} (highest patchVer); md5 and size are
 * computed from the file. An unknown appKey answers code 404, no patch answers 200 with no data.</li>
 * <li>GET /files/&lt;appKey&gt;/&lt;appVer&gt;/&lt;patchVer&gt;.apk: the patch file, with Range
 * support (206).</li>
 * <li>POST /stat/report: download (step 0) and apply (step 1) reports, kept in {@link #reports()}.</li>
 * </ul>
 */
public final class PatchServer {
    private final HttpServer server;
    private final File patchDir;
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    private PatchServer(HttpServer server, File patchDir) {
        this.server = server;
        this.patchDir = patchDir;
    }

    /**
     * Starts on 127.0.0.1; port 0 takes a free port.
     */
    public static PatchServer start(int port, File patchDir) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final PatchServer patchServer = new PatchServer(httpServer, patchDir);
        httpServer.createContext("/", exchange -> {
            try {
                patchServer.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        httpServer.start();
        return patchServer;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "patches");
        PatchServer patchServer = start(port, dir);
        System.out.println("patch server on port " + patchServer.port() + ", hotfixServerAddress=" + patchServer.baseUrl()
                + ", patches from " + dir.getAbsolutePath());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/hotfix";
    }

    /**
     * The report forms received, oldest first.
     */
    public List<Map<String, String>> reports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // an address configured with a trailing "/" gives "//patch/get": accepted too
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        if (path.equals("/hotfix/patch/get")) {
            json(exchange, query(readForm(exchange)));
        } else if (path.equals("/hotfix/stat/report")) {
            reports.add(readForm(exchange));
            json(exchange, "{\"code\":200,\"msg\":\"ok\"}");
        } else if (path.startsWith("/hotfix/files/") && !path.contains("..")) {
            sendFile(exchange, new File(patchDir, path.substring("/hotfix/files/".length())));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String query(Map<String, String> form) throws IOException {
        String appKey = form.get("appKey");
        String appVer = form.get("appVer");
        if (appKey == null || appVer == null) {
            return "{\"code\":400,\"msg\":\"appKey and appVer required\"}";
        }
        if (!new File(patchDir, appKey).isDirectory()) {
            return "{\"code\":404,\"msg\":" + quote("unknown appKey " + appKey) + "}";
        }
        File newest = null;
        long newestVer = -1;
        File[] files = new File(new File(patchDir, appKey), appVer).listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.matches("\\d+\\.apk") && Long.parseLong(name.substring(0, name.length() - 4)) > newestVer) {
                newestVer = Long.parseLong(name.substring(0, name.length() - 4));
                newest = file;
            }
        }
        if (newest == null) {
            return "{\"code\":200,\"msg\":\"no patch\"}";
        }
        String url = "http://127.0.0.1:" + port() + "/hotfix/files/" + appKey + "/" + appVer + "/" + newest.getName();
        return "{\"code\":200,\"msg\":\"ok\",\"data\":{\"appVer\":" + quote(appVer) + ",\"patchVer\":\"" + newestVer
                + "\",\"url\":" + quote(url) + ",\"md5\":\"" + md5(newest) + "\",\"fileSize\":" + newest.length() + "}}";
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                // RFC 7233: a last byte past the end means the rest of the file
                end = Math.min(Long.parseLong(bounds[1].trim()), length - 1);
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        byte[] body = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        send(exchange, range != null ? 206 : 200, "application/octet-stream", body);
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            bytes.write(buf, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
