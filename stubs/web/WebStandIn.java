// Stand-in for the two web services the app asks, checkip.amazonaws.com and api.ipstack.com, which can't
// be reached here: one HTTP server on 127.0.0.1 at the JVM's http.proxyPort, which http.proxyHost points
// the app's requests at. checkip answers the caller's own address and a line break; ipstack the country
// and region that stubs/ip-ranges.tsv gives for the asked address (404 when none does).
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class WebStandIn {
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", WebStandIn::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host"), body = null;
        if ("checkip.amazonaws.com".equals(host)) {
            body = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
        } else if ("api.ipstack.com".equals(host)) {
            // The query, with any access_key, is ignored; ipstack itself checks the key and
            // returns many fields beyond country_name and region_name.
            long address = number(exchange.getRequestURI().getPath().substring(1));
            for (String line : Files.readAllLines(Paths.get("stubs/ip-ranges.tsv"))) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && number(f[0]) <= address && address <= number(f[1])) {
                    body = "{\"country_name\":\"" + f[2] + "\",\"region_name\":\"" + f[3] + "\"}";
                }
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static long number(String address) {
        long n = 0;
        for (String part : address.split("\\.")) n = n * 256 + Integer.parseInt(part);
        return n;
    }
}
