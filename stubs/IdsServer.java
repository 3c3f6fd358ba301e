// Stand-in for the maker's ids server, which can't be had here: it answers the library's ids
// request from a local ids file. Start: java stubs/IdsServer.java [port] [ids file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class IdsServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // Lines <clientId>.<unit name>=<ad unit id> and <clientId>.requestUrl=<page>.
        Properties ids = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args.length > 1 ? args[1] : "stubs/ids.properties"))) {
            ids.load(in);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ids", exchange -> reply(exchange, ids, clientId(exchange)));
        server.start();
        System.out.println("ids server on http://localhost:" + port + "/");
    }

    private static String clientId(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals("clientId")) {
                return URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void reply(HttpExchange exchange, Properties ids, String clientId) throws IOException {
        StringBuilder units = new StringBuilder();
        String requestUrl = null;
        for (String key : ids.stringPropertyNames()) {
            if (!key.startsWith(clientId + ".")) {
                continue;
            }
            String name = key.substring(clientId.length() + 1);
            if (name.equals("requestUrl")) {
                requestUrl = ids.getProperty(key);
            } else {
                units.append(units.length() == 0 ? "" : ",")
                        .append("{\"name\":").append(quote(name))
                        .append(",\"ad_unit_id\":").append(quote(ids.getProperty(key))).append("}");
            }
        }

        // An unknown client, or a request without one, gets 404.
        if (units.length() == 0 && requestUrl == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        byte[] body = ("{\"data\":{\"adUnitList\":[" + units + "]"
                + (requestUrl == null ? "" : ",\"requestUrl\":" + quote(requestUrl)) + "}}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
