// Stand-in for the push server (the real one can't be had here), JDK only. It registers devices
// under ids it assigns, records every request (users, tags, action and location hits), answers a
// location check with the locations it was started with that lie within the asked distance, and
// prints each request. Run: java stubs/pushserver/PushServer.java PORT [ID,LAT,LNG,RADIUS ...]
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
    /** Each request as "path body", in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String[]> locations = new ArrayList<>();
    private final AtomicInteger lastDeviceId = new AtomicInteger();
    private final HttpServer server;

    public PushServer(int port, String... locations) throws IOException {
        for (String location : locations) {
            this.locations.add(location.split(","));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("push server: " + path + " " + body);
        requests.add(path + " " + body);
        String answer = "{}";
        if (path.endsWith("/device/register")) {
            answer = "{\"id\":\"" + lastDeviceId.incrementAndGet() + "\"}";
        } else if (path.endsWith("/location/check")) {
            answer = nearby(number(body, "latitude"), number(body, "longitude"), number(body, "distance"));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String nearby(double latitude, double longitude, double distance) {
        List<String> found = new ArrayList<>();
        for (String[] l : locations) {
            if (meters(latitude, longitude, Double.parseDouble(l[1]), Double.parseDouble(l[2])) <= distance) {
                found.add("{\"id\":\"" + l[0] + "\",\"latitude\":" + l[1] + ",\"longitude\":" + l[2] + ",\"radius\":" + l[3] + "}");
            }
        }
        return "{\"locations\":[" + String.join(",", found) + "]}";
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static double number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.Ee+-]+)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    public static void main(String[] args) throws IOException {
        String[] locations = new String[args.length - 1];
        System.arraycopy(args, 1, locations, 0, locations.length);
        PushServer server = new PushServer(Integer.parseInt(args[0]), locations);
        System.out.println("push server on " + server.url());
    }
}
