// Stand-in for the web servers the app reaches, on loopback: HTTPS on 443 and HTTP on 80 serve the
// file <folder>/<host><path> (the config mirrors, the anti-block URL), and http://ip-api.com/json
// answers the country code that the table file gives for the caller's address prefix.
package tech.zenvirex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

public class WebServer {
    private final HttpServer http;
    private final HttpsServer https;

    // HTTPS takes its certificate from the JVM's default key store (javax.net.ssl.keyStore).
    public WebServer(final File folder, final File countries) throws Exception {
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
                File file = new File(folder, host + exchange.getRequestURI().getPath());
                byte[] body = null;
                // The lookup answers a JSON object holding only the countryCode field, taken from
                // the first table line whose prefix the caller's address starts with, and answers
                // 404 with no body when no line matches; ip-api.com itself answers with a fuller
                // record that includes fields such as status and country.
                if (host.equals("ip-api.com")) {
                    String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                    for (String line : Files.readAllLines(countries.toPath())) {
                        String[] prefixAndCode = line.split(" ");
                        if (address.startsWith(prefixAndCode[0])) {
                            body = ("{\"countryCode\": \"" + prefixAndCode[1] + "\"}").getBytes("UTF-8");
                            break;
                        }
                    }
                } else if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
                System.out.println("web server: " + host + exchange.getRequestURI() + (body == null ? " 404" : " 200"));
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                }
                exchange.close();
            }
        };
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", handler);
            server.start();
        }
    }

    public void close() {
        http.stop(0);
        https.stop(0);
    }
}
