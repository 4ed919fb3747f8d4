package com.dalbelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.Registry;
import stubs.Server;

class DalbelioTest {
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * Held in a static field because java.util.logging keeps loggers only weakly, and a collected
     * logger would lose the handler; the stub getLogger looks loggers up by plugin name, so this
     * catches a plugin named Dalbelio.
     */
    private static final Logger PLUGIN_LOGGER = Logger.getLogger("Dalbelio");
    private static int registryPort;

    @TempDir
    Path plugins;
    private final Server server = new Server();

    @BeforeAll
    static void startRegistryAndReadLog() throws IOException {
        // publish keeps only getMessage, the raw text without formatting, so tests can match whole
        // messages exactly.
        PLUGIN_LOGGER.addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }
        });
        registryPort = freePort();
        Registry.main(new String[] {String.valueOf(registryPort)});
    }

    @AfterEach
    void stopServer() {
        // Runs even after a failed test and disables whatever it loaded; stop with nothing loaded
        // does nothing, so a test that already stopped the server is unaffected.
        server.stop();
        LOG.clear();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes config.yml as a user fills it in, then replaces each given pair. */
    private void configure(String token, String subdomain, String... pairs) throws IOException {
        // Plain replace swaps every occurrence and silently does nothing when a placeholder is
        // absent, so these strings must match the bundled file verbatim.
        String config = Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("your-ngrok-token", "ngrok-token").replace("your-dalbelio-auth-token", token)
                .replace("your-subdomain", subdomain).replace("https://tunnel-registry.example", "http://localhost:" + registryPort);
        // Pairs apply in order after the placeholders, so one can match text just substituted, as
        // when the failure test turns the registry's localhost:port into localhost:port/wrong; an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            config = config.replace(pairs[i], pairs[i + 1]);
        }
        Files.createDirectories(plugins.resolve("Dalbelio"));
        Files.writeString(plugins.resolve("Dalbelio/config.yml"), config);
    }

    private void enable() throws Exception {
        // Server.load reads plugin.yml from the classes folder, registers its commands and calls
        // onEnable before returning.
        server.load(new File("target/classes").toURI().toURL(), plugins.toFile());
    }

    /**
     * Grants only dalbelio.admin, and only when admin is true; completion tests pass null
     * messages, so any sendMessage there would throw NullPointerException.
     */
    private static CommandSender sender(boolean admin, List<String> messages) {
        return new CommandSender() {
            @Override
            public void sendMessage(String message) {
                messages.add(message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return admin && permission.equals("dalbelio.admin");
            }
        };
    }

    private String run(boolean admin, String line) {
        List<String> messages = new ArrayList<>();
        server.dispatch(sender(admin, messages), line);
        return String.join("\n", messages);
    }

    private static int publicPort() {
        // The last matching line wins, so after a reload the newest tunnel is used; the port is
        // whatever follows the final colon, e.g. a line ending in localhost:40123 gives 40123, and
        // no such line throws NoSuchElementException.
        String line = LOG.stream().filter(l -> l.startsWith("Ngrok tunnel started!")).reduce((a, b) -> b).orElseThrow();
        return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    @Test
    void enableWithDefaultConfigWarnsAndOpensNoTunnel() throws Exception {
        enable();
        assertTrue(Files.readString(plugins.resolve("Dalbelio/config.yml")).contains("your-ngrok-token"));
        assertTrue(LOG.contains("Ngrok auth token not found or not set in config.yml! Please add your token."));
        assertTrue(run(true, "dalbelio status").contains("Tunnel is not running!"));
    }

    @Test
    void commandsAnswerByPermission() throws Exception {
        enable();
        assertTrue(run(false, "dalbelio help").contains("=== Dalbelio Commands ==="));
        assertTrue(run(false, "dalbelio status").contains("You don't have permission to use this command!"));
        assertTrue(run(true, "dalbelio").contains("=== Dalbelio Commands ==="));
        assertTrue(run(true, "dalbelio foo").contains("Unknown command! Use: /dalbelio [status|reload|help]"));
    }

    @Test
    void completesTheFirstArgumentForAdmins() throws Exception {
        enable();
        // Server.complete splits with limit -1, so the trailing space in "dalbelio status " passes
        // args ["status", ""], a second argument, which gets no suggestions.
        assertEquals(List.of("status"), server.complete(sender(true, null), "dalbelio st"));
        assertEquals(List.of(), server.complete(sender(true, null), "dalbelio status "));
        assertEquals(List.of(), server.complete(sender(false, null), "dalbelio st"));
    }

    @Test
    void enableOpensTheTunnelToTheServerPortAndRegistersIt() throws Exception {
        try (ServerSocket minecraft = new ServerSocket(0)) {
            configure("token-a", "alpha", "25565", String.valueOf(minecraft.getLocalPort()));
            enable();
            assertTrue(LOG.contains("Your server is now accessible at: alpha.servers.example"));
            String status = run(true, "dalbelio status");
            assertTrue(status.contains("Public URL: localhost:" + publicPort())
                    && status.contains("Custom Domain: alpha.servers.example") && status.contains("Region: US"), status);
            // The stub agent opens one connection to the tunnel's addr per player connection, so
            // accepting here proves the tunnel targets this socket; a byte each way checks both
            // forwarding directions.
            try (Socket player = new Socket("localhost", publicPort()); Socket accepted = minecraft.accept()) {
                player.getOutputStream().write('x');
                assertEquals('x', accepted.getInputStream().read());
                accepted.getOutputStream().write('y');
                assertEquals('y', player.getInputStream().read());
            }
        }
    }

    @Test
    void reloadReplacesTheTunnelUnderTheNewSubdomain() throws Exception {
        configure("token-b", "beta");
        enable();
        int oldPort = publicPort();
        configure("token-b", "beta2");
        assertTrue(run(true, "dalbelio reload").contains("Dalbelio plugin reloaded successfully!"));
        assertTrue(LOG.contains("Your server is now accessible at: beta2.servers.example"));
        assertTrue(run(true, "dalbelio status").contains("Custom Domain: beta2.servers.example"));
        // Reload must have deleted the old tunnel, and the stub agent closes its listener on
        // delete, so connecting to the old port is refused.
        assertThrows(IOException.class, () -> new Socket("localhost", oldPort));
        configure("token-b", "your-subdomain");
        assertTrue(run(true, "dalbelio reload").contains("Subdomain not set"));
    }

    @Test
    void disableEndsTheTunnelAndTheAgent() throws Exception {
        configure("token-c", "gamma");
        enable();
        // Read before stop because children lists only live processes; the single child is taken
        // to be the agent.
        List<ProcessHandle> agents = ProcessHandle.current().children().toList();
        server.stop();
        assertEquals(1, agents.size());
        agents.get(0).onExit().get(5, TimeUnit.SECONDS);
        assertThrows(IOException.class, () -> new Socket("localhost", publicPort()));
    }

    @Test
    void registrationFailuresLeaveTheTunnelRunning() throws Exception {
        // Claims delta.servers.example for other-token directly at the registry, so the plugin's
        // later request for that name under token-d is refused.
        new URL("http://localhost:" + registryPort + "/other-token/delta/servers.example/localhost/1").openStream().close();
        configure("token-d", "delta");
        enable();
        assertTrue(LOG.contains("This subdomain (delta.servers.example) is already registered!"));

        // The extra /wrong segment breaks the registry's six-part path check, so it answers 404.
        configure("token-d", "epsilon", "localhost:" + registryPort, "localhost:" + registryPort + "/wrong");
        run(true, "dalbelio reload");
        assertTrue(LOG.contains("Failed to register with Dalbelio API. Response code: 404"));

        // Bound but never accepting, so the registry request connects yet gets no answer; the
        // reload must still end within the 20 seconds below.
        ServerSocket silent = new ServerSocket(0);
        configure("token-d", "epsilon", "localhost:" + registryPort, "localhost:" + silent.getLocalPort(), "region: US", "region: mars");
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run(true, "dalbelio reload"));
        assertTrue(LOG.contains("Invalid region specified: mars") && LOG.contains("Using default region: US"));
        assertTrue(LOG.stream().anyMatch(line -> line.startsWith("Error while registering with Dalbelio API")));
        String status = run(true, "dalbelio status");
        assertTrue(status.contains("Tunnel is running!") && status.contains("Region: US"), status);
    }
}
