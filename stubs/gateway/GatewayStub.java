/*
 * Stand-in for the studio's gateway, which can't be reached from here. It serves
 * GET /api/sys/properties/privacyurl: the fair_app_key header is looked up in apps.properties
 * beside this file, and a known key gets 200 with its FAIR_STATE (by default "OK"), its FAIR_OPEN
 * where it has one and its addresses; an unknown or missing key gets 404.
 *
 * Run from the project's root: java stubs/gateway/GatewayStub.java PORT
 * It prints the base address to pass as -Dprivacy.gateway.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class GatewayStub {
    static final String BASE_PATH = "/api/sys/properties/";
    static final String[] FIELDS = {"FAIR_OPEN", "PRIVACY_POPUP", "PRIVACY_AGREEMENT", "USER_AGREEMENT"};

    /** Starts the stand-in on the loopback address; port 0 picks a free one. */
    public static HttpServer start(int port) throws IOException {
        final Properties apps = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs", "gateway", "apps.properties"))) {
            apps.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE_PATH + "privacyurl", exchange -> answer(exchange, apps));
        server.start();
        return server;
    }

    /** The address that the library appends "privacyurl" to. */
    public static String baseAddress(HttpServer server) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + BASE_PATH;
    }

    private static void answer(HttpExchange exchange, Properties apps) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("fair_app_key");
        String state = key == null ? "OK" : apps.getProperty(key + ".FAIR_STATE", "OK");
        StringBuilder json = new StringBuilder("{\"FAIR_STATE\":\"" + state + "\"");
        boolean known = false;
        for (String field : FIELDS) {
            String value = key == null ? null : apps.getProperty(key + "." + field);
            if (value != null) {
                known = true;
                json.append(",\"").append(field).append("\":\"")
                        .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        if (!known) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println(baseAddress(server));
    }
}
