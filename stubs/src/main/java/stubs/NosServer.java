package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the file (NOS) server, which can't be had. HTTP on 127.0.0.1, files kept in memory:
 * <ul>
 * <li>{@code PUT /{appKey}/{name}} stores the body and answers 200 with the name;</li>
 * <li>{@code GET /{appKey}/{name}} answers the file, 404 when there is none;</li>
 * <li>{@code GET /{appKey}/{name}?thumbnail=WxH&mode=internal|external|crop} answers a PNG thumbnail
 * of an image file (internal: fits inside WxH, external: covers WxH, crop: covers WxH and is cut to
 * it around the centre), 415 when the file is not an image.</li>
 * </ul>
 * One server serves both ends: point ServerAddresses.nosUpload and nosDownload at "127.0.0.1:port".
 */
public final class NosServer {
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Starts the server on 127.0.0.1 (any free port for 0) and returns its port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            System.setProperty("java.awt.headless", "true");
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The stored file that a URL of this server names, or null. */
    public static byte[] file(String url) {
        int start = url.indexOf("://");
        start = url.indexOf('/', start < 0 ? 0 : start + 3);
        int query = url.indexOf('?');
        return start < 0 ? null : files.get(url.substring(start, query < 0 ? url.length() : query));
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        if ("PUT".equals(exchange.getRequestMethod())) {
            files.put(path, body.toByteArray());
            send(exchange, 200, path.substring(path.lastIndexOf('/') + 1).getBytes("UTF-8"));
            return;
        }
        byte[] file = files.get(path);
        if (file == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.startsWith("thumbnail=")) {
            send(exchange, 200, file);
            return;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
        if (image == null) {
            send(exchange, 415, new byte[0]);
            return;
        }
        String[] size = query.substring("thumbnail=".length()).split("&")[0].split("x");
        String mode = query.contains("mode=") ? query.substring(query.indexOf("mode=") + 5) : "internal";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumbnail(image, Integer.parseInt(size[0]), Integer.parseInt(size[1]), mode), "png", out);
        send(exchange, 200, out.toByteArray());
    }

    private static BufferedImage thumbnail(BufferedImage image, int width, int height, String mode) {
        double sx = (double) width / image.getWidth();
        double sy = (double) height / image.getHeight();
        double scale = "internal".equals(mode) ? Math.min(sx, sy) : Math.max(sx, sy);
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        int outW = "crop".equals(mode) ? width : w;
        int outH = "crop".equals(mode) ? height : h;
        BufferedImage result = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, (outW - w) / 2, (outH - h) / 2, w, h, null);
        g.dispose();
        return result;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
