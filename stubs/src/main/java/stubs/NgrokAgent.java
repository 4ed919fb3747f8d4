// Stand-in for the ngrok agent, run by java-ngrok as $XDG_CONFIG_HOME/ngrok/ngrok: it saves the auth token in its
// config file, serves the agent's local API, and opens each tunnel as a port on this machine whose connections it
// carries to the tunnel's addr. It reaches no ngrok cloud.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.yaml.snakeyaml.Yaml;

public class NgrokAgent {
    private static final Map<String, Map<String, Object>> TUNNELS = new ConcurrentHashMap<>();
    private static final Map<String, ServerSocket> LISTENERS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        List<String> arguments = List.of(args);
        Path configFile = Path.of(arguments.get(arguments.indexOf("--config") + 1));
        Map<String, Object> config = Files.exists(configFile) ? new Yaml().load(Files.readString(configFile)) : null;
        config = config == null ? new HashMap<>() : config;

        if (arguments.get(0).equals("config") && arguments.get(1).equals("add-authtoken")) {
            config.put("authtoken", arguments.get(2));
            Files.writeString(configFile, new Yaml().dump(config));
            System.out.println("Authtoken saved to configuration file: " + configFile);
        } else if (config.get("authtoken") == null) {
            System.out.println("lvl=eror msg=\"failed to start\" err=\"authentication failed: no authtoken in " + configFile + "\"");
            System.exit(1);
        } else {
            // Only authtoken and web_addr are read from the config; other keys and flags that the
            // real agent honours are ignored here.
            URI webAddr = URI.create("http://" + config.getOrDefault("web_addr", "127.0.0.1:4040"));
            HttpServer api = HttpServer.create(new InetSocketAddress(webAddr.getHost(), webAddr.getPort()), 0);
            api.createContext("/api/tunnels", NgrokAgent::answer);
            api.start();
            System.out.println("lvl=info msg=\"starting web service\" obj=web addr=" + webAddr.getAuthority());
            System.out.println("lvl=info msg=\"tunnel session started\"");
            System.out.println("lvl=info msg=\"client session established\"");
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/api/tunnels/?", "");
        Object body = null;
        int code = 404;
        if (exchange.getRequestMethod().equals("GET")) {
            // Any GET lists all tunnels here, even /api/tunnels/{name}, which the real agent
            // answers with that one tunnel.
            body = Map.of("tunnels", TUNNELS.values(), "uri", "/api/tunnels");
            code = 200;
        } else if (exchange.getRequestMethod().equals("POST")) {
            body = open(new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class));
            code = 201;
        } else if (exchange.getRequestMethod().equals("DELETE") && TUNNELS.remove(name) != null) {
            LISTENERS.remove(name).close();
            code = 204;
        }
        byte[] bytes = body == null ? new byte[0] : new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> open(Map<?, ?> request) throws IOException {
        String name = (String) request.get("name");
        String proto = (String) request.get("proto");
        String addr = String.valueOf(request.get("addr"));
        // Every proto is carried as raw TCP here, whereas the real agent serves http tunnels
        // through its HTTP proxy.
        URI target = URI.create("tcp://" + (addr.contains(":") ? addr : "localhost:" + addr));
        ServerSocket listener = new ServerSocket(0);
        Map<String, Object> tunnel = Map.of("name", name, "uri", "/api/tunnels/" + name, "proto", proto,
                "public_url", proto + "://localhost:" + listener.getLocalPort(), "config", Map.of("addr", target.getAuthority()));
        TUNNELS.put(name, tunnel);
        LISTENERS.put(name, listener);
        new Thread(() -> forward(listener, target)).start();
        return tunnel;
    }

    private static void forward(ServerSocket listener, URI target) {
        try {
            while (true) {
                Socket client = listener.accept();
                try {
                    Socket server = new Socket(target.getHost(), target.getPort());
                    new Thread(() -> {
                        try {
                            client.getInputStream().transferTo(server.getOutputStream());
                            server.shutdownOutput();
                        } catch (IOException ignored) {
                            // the other direction closes both sockets
                        }
                    }).start();
                    new Thread(() -> {
                        try (client; server) {
                            server.getInputStream().transferTo(client.getOutputStream());
                        } catch (IOException ignored) {
                            // the connection is over
                        }
                    }).start();
                } catch (IOException e) {
                    client.close();
                }
            }
        } catch (IOException closed) {
            // DELETE closed the listener
        }
    }
}
