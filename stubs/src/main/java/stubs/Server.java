// Stand-in for a Bukkit server, and not Minecraft: it loads plugins/*.jar by their plugin.yml, enables them,
// runs each console line as a plugin command (a line ending in TAB prints its completions), and disables them on stop.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar.toURI().toURL(), new File("plugins"));
        }
        System.out.println("Done. Type a command, or stop.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.endsWith("\t")) {
                System.out.println(String.join(" ", server.complete(Bukkit.getConsoleSender(), line.substring(0, line.length() - 1))));
            } else if (!line.isBlank()) {
                server.dispatch(Bukkit.getConsoleSender(), line);
            }
        }
        server.stop();
    }

    public void load(URL jar, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin.init(name, new File(pluginsFolder, name), declared.keySet());
        // Only the declared names are registered; Bukkit also registers aliases and
        // plugin-prefixed names.
        declared.keySet().forEach(command -> commands.put(command, plugin.getCommand(command)));
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + name);
        plugin.onEnable();
    }

    public void dispatch(CommandSender sender, String line) {
        // Runs of spaces collapse here; Bukkit splits on single spaces, so extra spaces give it
        // empty arguments.
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            command.execute(sender, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A lone command word completes to nothing here, where Bukkit offers matching command
        // names.
        return command == null || words.length == 1 ? List.of() : command.tabComplete(sender, Arrays.copyOfRange(words, 1, words.length));
    }

    public void stop() {
        // Bukkit disables plugins in reverse load order; this goes in load order.
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Disabling plugin");
            plugin.onDisable();
        }
        plugins.clear();
    }
}
