/*
 * Serves generated PNG images on a free loopback port so tests can aim map code at a real server
 * and then check what it asked for. The one handler logs each URI, picks the image by testing
 * patterns in a fixed order, encodes it in memory and sends it with its exact length; url gives
 * the base address and close stops the server.
 */
package view;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Loopback tile server for the tests: /z/x/y.png answers a tile in the colour of its zoom level,
 * a WMS GetMap (WIDTH, HEIGHT) an image with a red border of BORDER pixels around green, a
 * GetLegendGraphic a small blue image.
 */
class TileServer implements AutoCloseable {

    static final int BORDER = 3;
    /**
     * Written by the server's handler thread and read by the test thread, so it is a copy-on-write
     * list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TileServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            requests.add(uri);
            BufferedImage image;
            Matcher wms = Pattern.compile("width=(\\d+)&height=(\\d+)").matcher(uri);
            Matcher tile = Pattern.compile("/(\\d+)/\\d+/\\d+\\.png").matcher(uri);
            // The legend check comes first, so a GetLegendGraphic URI that also carries width and
            // height still gets the blue image.
            if (uri.contains("GetLegendGraphic")) {
                image = image(20, 10, Color.BLUE);
            } else if (wms.find()) {
                image = image(Integer.parseInt(wms.group(1)), Integer.parseInt(wms.group(2)), Color.RED);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.GREEN);
                // For width 100 and height 50 the green rectangle is 94 by 44 at (3,3), which
                // leaves a red frame 3 pixels wide.
                g.fillRect(BORDER, BORDER, image.getWidth() - 2 * BORDER, image.getHeight() - 2 * BORDER);
                g.dispose();
            } else if (tile.find()) {
                image = image(256, 256, colorOfZoom(Integer.parseInt(tile.group(1))));
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            ex.sendResponseHeaders(200, out.size());
            try (OutputStream body = ex.getResponseBody()) {
                body.write(out.toByteArray());
            }
        });
        server.start();
    }

    static Color colorOfZoom(int zoom) {
        // Zoom 5 gives (50, 100, 200); above zoom 25 the red value passes 255 and the Color
        // constructor throws IllegalArgumentException.
        return new Color(10 * zoom, 100, 200);
    }

    static BufferedImage image(int w, int h, Color color) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
