// Stand-in for the Dalbelio tunnel registry: GET /{token}/{subdomain}/{domain}/{host}/{port} on the port given at
// start records subdomain.domain -> host:port for that token, unless another token holds that name.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Registry {
    public static void main(String[] args) throws IOException {
        Map<String, String> owners = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String answer = "Not found";
            int code = 404;
            if (parts.length == 6 && exchange.getRequestMethod().equals("GET")) {
                String name = parts[2] + "." + parts[3];
                code = 200;
                if (owners.computeIfAbsent(name, held -> parts[1]).equals(parts[1])) {
                    answer = "success";
                    System.out.println(name + " -> " + parts[4] + ":" + parts[5]);
                } else {
                    answer = "Failed to manage subdomain " + name;
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Registry listening on port " + server.getAddress().getPort());
    }
}
