/*
 * Stand-in for the app's tile server (http://tiles.example/v2/tile.php), which cannot be had here.
 * It cuts the requested longitude/latitude box out of an equirectangular map image of the body and
 * layer (stubs/tiles/<body>_<surface|terrain>.png), scales it to height x height pixels and
 * answers a JPEG; an unknown body or type gets 404. The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort, which start() points at this server on a free local port.
 */
package tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class TileServer {

    /** The query of every request, in the order received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final File maps;
    private HttpServer server;

    public TileServer(File maps) {
        this.maps = maps;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query);
        System.out.println("tile server: " + exchange.getRequestURI());
        Map<String, String> p = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        File map = new File(maps, p.get("entity") + "_" + p.get("type") + ".png");
        String type = p.get("type");
        if (!("surface".equals(type) || "terrain".equals(type)) || !map.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage source = ImageIO.read(map);
        byte[] body = cut(source, Double.parseDouble(p.get("top_left_longitude")), Double.parseDouble(p.get("top_left_latitude")),
                Double.parseDouble(p.get("bottom_right_longitude")), Double.parseDouble(p.get("bottom_right_latitude")),
                (int) Double.parseDouble(p.get("height")));
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Samples the box pixel by pixel, wrapping longitude round the body and holding latitude at
     * the poles.
     */
    static byte[] cut(BufferedImage source, double left, double top, double right, double bottom, int size) throws IOException {
        BufferedImage tile = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int width = source.getWidth(), height = source.getHeight();
        for (int j = 0; j < size; j++) {
            double lat = Math.max(-90, Math.min(90, top + (bottom - top) * (j + 0.5) / size));
            int y = Math.min(height - 1, (int) ((90 - lat) / 180 * height));
            for (int i = 0; i < size; i++) {
                double lon = left + (right - left) * (i + 0.5) / size;
                int x = (int) Math.floorMod((long) Math.floor((lon + 180) / 360 * width), (long) width);
                tile.setRGB(i, j, source.getRGB(x, y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(tile, "jpg", out);
        return out.toByteArray();
    }
}
