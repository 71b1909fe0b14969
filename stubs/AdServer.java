// A stand-in for the Namo ad and image servers, for trying the SDK on this machine; it is not the
// real ad service. It answers ad requests with ads from a data file (stubs/ads.tsv unless a second
// argument names another), a page of three at a time, one ad every fifth row from row 2, with a
// continuation token until the ads run out; it answers the impression and click URLs of those ads,
// serves plain PNG images (/img/<ad id> at the width and height asked, in the colour its metadata
// names, and /logo/<ad id>), and prints each request it gets.
//
// Run: java stubs/AdServer.java PORT, then point the SDK at it with
// Namo.setDebugPref("ad_server_url", "http://127.0.0.1:PORT/ad") and
// Namo.setDebugPref("image_server_url", "http://127.0.0.1:PORT/img").

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer {

    static final int PAGE_SIZE = 3;
    static final int FIRST_ROW = 2;
    static final int ROWS_APART = 5;

    static final List<Map<String, String>> ads = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> lines = Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/ads.tsv"));
        String[] columns = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t");
            Map<String, String> ad = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                ad.put(columns[i], values[i]);
            }
            ads.add(ad);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AdServer::handle);
        server.start();
        System.out.println("Ad server stand-in on http://127.0.0.1:" + port + " with " + ads.size() + " ads");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        StringBuilder printed = new StringBuilder(exchange.getRequestMethod() + " " + path);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            query.merge(key, value, (a, b) -> a + "," + b);
            printed.append("\n    ").append(key).append('=').append(value);
        }
        System.out.println(printed);

        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String[] parts = path.split("/");
        Map<String, String> ad = parts.length > 2 ? findAd(parts[2]) : null;
        if (path.equals("/ad")) {
            send(exchange, 200, "application/json", adPage(base, query.get("continuation_token")));
        } else if ((path.startsWith("/impression/") || path.startsWith("/click/")) && ad != null) {
            send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/") && ad != null) {
            String color = query.getOrDefault("metadata", ad.get("image_color"));
            send(exchange, 200, "image/png", png(size(query.get("width"), 300),
                    size(query.get("height"), 200), color));
        } else if (path.startsWith("/logo/") && ad != null) {
            send(exchange, 200, "image/png", png(48, 48, ad.get("icon_color")));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> findAd(String id) {
        for (Map<String, String> ad : ads) {
            if (ad.get("ad_id").equals(id)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * The page that starts at the ad the token names (the first page when there is none).
     */
    static byte[] adPage(String base, String token) {
        int first = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
        int end = Math.min(first + PAGE_SIZE, ads.size());
        StringBuilder json = new StringBuilder("{\"ads\":[");
        StringBuilder positions = new StringBuilder();
        for (int i = first; i < end; i++) {
            Map<String, String> ad = ads.get(i);
            String id = ad.get("ad_id");
            String target = ad.get("click_target");
            json.append(i > first ? "," : "").append('{')
                    .append(field("ad_id", id)).append(',')
                    .append(field("action_type", ad.get("action_type"))).append(',')
                    .append(field("advertiser_name", ad.get("advertiser_name"))).append(',')
                    .append(field("advertiser_logo", base + "/logo/" + id)).append(',')
                    .append(field("ad_short_text", ad.get("short_text"))).append(',')
                    .append(field("ad_medium_text", ad.get("medium_text"))).append(',')
                    .append(field("ad_long_text", ad.get("long_text"))).append(',')
                    .append(field("ad_image", base + "/img/" + id)).append(',')
                    .append(field("ad_image_metadata", ad.get("image_color"))).append(',')
                    .append(field("click_target", target.startsWith("/") ? base + target : target)).append(',')
                    .append(field("click_url", base + "/click/" + id)).append(',')
                    .append(field("impression_url", base + "/impression/" + id)).append('}');
            positions.append(i > first ? "," : "").append(FIRST_ROW + ROWS_APART * i);
        }
        json.append("],\"positioning\":{\"positions\":[").append(positions).append(']');
        if (end < ads.size()) {
            json.append(',').append(field("continuation_token", Integer.toString(end)));
        }
        return json.append("}}").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String field(String name, String value) {
        StringBuilder json = new StringBuilder("\"").append(name).append("\":\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\');
            }
            json.append(c);
        }
        return json.append('"').toString();
    }

    static int size(String value, int otherwise) {
        return value == null ? otherwise : Math.max(1, Math.min(2000, Integer.parseInt(value)));
    }

    static byte[] png(int width, int height, String color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(color, 16)).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
