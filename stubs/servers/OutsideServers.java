/*
 * Stand-in for the outside servers RGIS calls, none of which can be reached here:
 * - the tile servers of the Background and Overlay menus and the NIBIS WMS server are renderers,
 *   so they get a plain stand-in: every tile is a PNG drawn from the request itself (a light
 *   border and z/x/y, or the BBOX of a WMS GetMap), every GetLegendGraphic a small image naming
 *   its layer;
 * - the Overpass API gets a small working replacement: it answers the around query of
 *   control.io.OverPass_IO from the .osm file named at the start.
 * JDK only. Listens on 127.0.0.1, port 80 (http) and 443 (https, with a self-signed certificate
 * for the names in stubs/hosts, made with keytool at the start in target/stubs/, beside the trust
 * store the program is given). Start: java stubs/servers/OutsideServers.java file.osm
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OutsideServers {

    static final String PASSWORD = "changeit";
    static final File DIR = new File("target/stubs");
    static final List<String> OVERLAY_HOSTS = List.of("tile.waymarkedtrails.org", "www.openptmap.org");

    static class OsmNode {
        long id;
        double lat, lon;
        Map<String, String> tags = new LinkedHashMap<>();
    }

    static class OsmWay {
        long id;
        List<Long> refs = new ArrayList<>();
        Map<String, String> tags = new LinkedHashMap<>();
    }

    static final Map<Long, OsmNode> nodes = new LinkedHashMap<>();
    static final List<OsmWay> ways = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/servers/OutsideServers.java file.osm");
            System.exit(2);
        }
        readOsm(new File(args[0]));
        System.out.println("Overpass stand-in: " + nodes.size() + " nodes, " + ways.size() + " ways from " + args[0]);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", OutsideServers::handle);
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", OutsideServers::handle);
        https.start();
        System.out.println("Listening on 127.0.0.1:80 and 127.0.0.1:443; trust store " + new File(DIR, "truststore.p12"));
    }

    /** Makes the key pair, its self-signed certificate and the trust store holding it. */
    static SSLContext sslContext() throws Exception {
        DIR.mkdirs();
        File keystore = new File(DIR, "server.p12");
        File cert = new File(DIR, "server.cer");
        File truststore = new File(DIR, "truststore.p12");
        keystore.delete();
        cert.delete();
        truststore.delete();
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String line : Files.readAllLines(Paths.get("stubs/hosts"))) {
            String[] parts = line.trim().split("\\s+");
            for (int i = 1; i < parts.length && !line.trim().startsWith("#"); i++) {
                san.append(",dns:").append(parts[i]);
            }
        }
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=RGIS stand-in", "-ext", san.toString(), "-keystore", keystore.getPath(),
                "-storetype", "PKCS12", "-storepass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", keystore.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore",
                truststore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", command));
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            // Google's tile URL carries its parameters in the path, without a '?'
            Map<String, String> q = params(query != null ? query : path.substring(path.lastIndexOf('/') + 1));
            if (path.startsWith("/api/interpreter")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> form = params(body);
                answer(ex, 200, "application/osm3s+xml", overpass(form.containsKey("data") ? form.get("data") : q.get("data")));
            } else if ("GetLegendGraphic".equalsIgnoreCase(q.get("request"))) {
                // A legend here is always this 160 by 30 PNG naming the layer, whatever FORMAT
                // asks for, unlike a WMS server, which draws the layer's own symbols in the
                // requested format.
                answer(ex, 200, "image/png", legend(q.get("layer")));
            } else if ("GetMap".equalsIgnoreCase(q.get("request"))) {
                int w = Integer.parseInt(q.get("width"));
                int h = Integer.parseInt(q.get("height"));
                // FORMAT, STYLES and SRS or CRS are ignored and the answer is always a PNG with
                // the request written on it, whereas a WMS server returns the rendered map in the
                // format asked for.
                answer(ex, 200, "image/png", tile(w, h, Color.WHITE, host, "layers " + q.get("layers"), "bbox", q.get("bbox")));
            } else {
                int[] zxy = tileIndex(path, q);
                if (zxy == null) {
                    answer(ex, 404, "text/plain", ("no tile in " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    // the hiking and public transport overlays send transparent tiles
                    Color background = OVERLAY_HOSTS.contains(host) ? new Color(0, 0, 0, 0) : new Color(245, 242, 230);
                    answer(ex, 200, "image/png", tile(256, 256, background, host, "z " + zxy[0], "x " + zxy[1], "y " + zxy[2]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void answer(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** Query or form parameters, names in lower case. */
    static Map<String, String> params(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** z, x, y of a tile request in the forms the tile sources use, or null. */
    static int[] tileIndex(String path, Map<String, String> q) {
        if (q.containsKey("x") && q.containsKey("y") && q.containsKey("z")) {
            return new int[]{Integer.parseInt(q.get("z")), Integer.parseInt(q.get("x")), Integer.parseInt(q.get("y"))};
        }
        Matcher quadkey = Pattern.compile("/tiles/a([0-3]*)\\.").matcher(path);
        if (quadkey.find()) {
            String key = quadkey.group(1);
            int x = 0, y = 0;
            for (char c : key.toCharArray()) {
                x = x * 2 + ((c - '0') & 1);
                y = y * 2 + ((c - '0') >> 1);
            }
            return new int[]{key.length(), x, y};
        }
        Matcher marble = Pattern.compile("/(\\d+)-r(\\d+)-c(\\d+)\\.").matcher(path);
        if (marble.find()) {
            return new int[]{Integer.parseInt(marble.group(1)), Integer.parseInt(marble.group(3)), Integer.parseInt(marble.group(2))};
        }
        Matcher zxy = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.\\w+$").matcher(path);
        if (zxy.find()) {
            int a = Integer.parseInt(zxy.group(2)), b = Integer.parseInt(zxy.group(3));
            // WMTS paths (Top Plus) name the row before the column
            return path.contains("/WEBMERCATOR/") ? new int[]{Integer.parseInt(zxy.group(1)), b, a}
                    : new int[]{Integer.parseInt(zxy.group(1)), a, b};
        }
        return null;
    }

    static byte[] tile(int w, int h, Color background, String... lines) throws IOException {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(200, 200, 200));
        g.drawRect(0, 0, w - 1, h - 1);
        g.setColor(background.getAlpha() == 0 ? Color.BLUE : Color.DARK_GRAY);
        int y = 20;
        for (String line : lines) {
            g.drawString(String.valueOf(line), 8, y);
            y += 16;
        }
        g.dispose();
        return png(bi);
    }

    static byte[] legend(String layer) throws IOException {
        BufferedImage bi = new BufferedImage(160, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 30);
        g.setColor(new Color(70, 130, 180));
        g.fillRect(5, 8, 14, 14);
        g.setColor(Color.BLACK);
        g.drawString("Legend " + layer, 26, 20);
        g.dispose();
        return png(bi);
    }

    static byte[] png(BufferedImage bi) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", out);
        return out.toByteArray();
    }

    static void readOsm(File file) throws Exception {
        org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList list = doc.getElementsByTagName("node");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            OsmNode n = new OsmNode();
            n.id = Long.parseLong(e.getAttribute("id"));
            n.lat = Double.parseDouble(e.getAttribute("lat"));
            n.lon = Double.parseDouble(e.getAttribute("lon"));
            tags(e, n.tags);
            nodes.put(n.id, n);
        }
        list = doc.getElementsByTagName("way");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            OsmWay w = new OsmWay();
            w.id = Long.parseLong(e.getAttribute("id"));
            NodeList nds = e.getElementsByTagName("nd");
            for (int j = 0; j < nds.getLength(); j++) {
                w.refs.add(Long.parseLong(((Element) nds.item(j)).getAttribute("ref")));
            }
            tags(e, w.tags);
            ways.add(w);
        }
    }

    static void tags(Element e, Map<String, String> tags) {
        NodeList list = e.getElementsByTagName("tag");
        for (int i = 0; i < list.getLength(); i++) {
            Element t = (Element) list.item(i);
            tags.put(t.getAttribute("k"), t.getAttribute("v"));
        }
    }

    /** Answers (way(around:R,lat,lon);>;);out body; with those ways and their nodes, nodes first. */
    static byte[] overpass(String query) {
        // Only the first way(around:R,lat,lon) in the query is read, and the rest of the query,
        // its output statement included, has no effect; any other query throws here and handle
        // answers 400 with the exception text, where the real Overpass API would run it.
        Matcher m = Pattern.compile("way\\(around:([-\\d.eE]+),([-\\d.eE]+),([-\\d.eE]+)\\)").matcher(String.valueOf(query));
        if (!m.find()) {
            throw new IllegalArgumentException("query not understood: " + query);
        }
        double radius = Double.parseDouble(m.group(1));
        double lat = Double.parseDouble(m.group(2));
        double lon = Double.parseDouble(m.group(3));
        Map<Long, OsmNode> used = new LinkedHashMap<>();
        List<OsmWay> found = new ArrayList<>();
        for (OsmWay w : ways) {
            // A way counts as near only when one of its own nodes lies within the radius; the real
            // Overpass API measures the distance to the way's line, so a way whose segment passes
            // close to the point between two distant nodes is found there but not here.
            boolean near = false;
            for (Long ref : w.refs) {
                OsmNode n = nodes.get(ref);
                near |= n != null && distance(lat, lon, n.lat, n.lon) <= radius;
            }
            if (near) {
                found.add(w);
                for (Long ref : w.refs) {
                    if (nodes.containsKey(ref)) {
                        used.put(ref, nodes.get(ref));
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"Overpass stand-in\">\n");
        // Nodes come out in the order the found ways first use them, not sorted by id as the
        // default output of the Overpass API is.
        for (OsmNode n : used.values()) {
            sb.append("  <node id=\"").append(n.id).append("\" lat=\"").append(n.lat).append("\" lon=\"").append(n.lon).append('"');
            if (n.tags.isEmpty()) {
                sb.append("/>\n");
            } else {
                sb.append(">\n");
                appendTags(sb, n.tags);
                sb.append("  </node>\n");
            }
        }
        for (OsmWay w : found) {
            sb.append("  <way id=\"").append(w.id).append("\">\n");
            for (Long ref : w.refs) {
                sb.append("    <nd ref=\"").append(ref).append("\"/>\n");
            }
            appendTags(sb, w.tags);
            sb.append("  </way>\n");
        }
        sb.append("</osm>\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void appendTags(StringBuilder sb, Map<String, String> tags) {
        for (Map.Entry<String, String> t : tags.entrySet()) {
            sb.append("    <tag k=\"").append(escape(t.getKey())).append("\" v=\"").append(escape(t.getValue())).append("\"/>\n");
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
