/*
 * Opens a TCP tunnel to the server's port through the java-ngrok client, then reports the tunnel's
 * public host and port to a registry over HTTP. On success, the plugin announces the server as
 * subdomain.domain. onEnable loads config.yml into fields and refuses to start while any of the
 * three required values is missing or still a placeholder. Otherwise it calls startTunnel, which
 * opens the tunnel, sets isRunning and passes the host and port to registerWithDalbelioAPI. The
 * isRunning, ngrokClient and tunnel fields are shared state: stopTunnel acts only while isRunning
 * is true, and the /dalbelio command reads these fields for status and repeats the stop, load,
 * validate and start sequence on reload.
 */
package com.dalbelio;

import com.github.alexdlaird.ngrok.NgrokClient;
import com.github.alexdlaird.ngrok.conf.JavaNgrokConfig;
import com.github.alexdlaird.ngrok.installer.NgrokInstaller;
import com.github.alexdlaird.ngrok.installer.NgrokVersion;
import com.github.alexdlaird.ngrok.process.NgrokProcess;
import com.github.alexdlaird.ngrok.protocol.CreateTunnel;
import com.github.alexdlaird.ngrok.protocol.Proto;
import com.github.alexdlaird.ngrok.protocol.Region;
import com.github.alexdlaird.ngrok.protocol.Tunnel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;

public class Dalbelio extends JavaPlugin implements TabCompleter {
    private NgrokClient ngrokClient;
    private Tunnel tunnel;
    private String ngrokAuthToken;
    private String region;
    private int serverPort;
    /**
     * True from the moment a tunnel connects until stopTunnel succeeds. Both the status output and
     * the reload result message depend on it.
     */
    private boolean isRunning = false;
    private String dalbelioAuthToken;
    private String subdomain;
    private String domain;
    private String registryUrl;

    /**
     * Used only for tab completion. The switch in onCommand names the same words separately, so
     * the two must be kept in step.
     */
    private final List<String> COMMANDS = Arrays.asList("status", "reload", "help");

    @Override
    public void onEnable() {
        // This requires the "dalbelio" command to be declared in plugin.yml; otherwise getCommand
        // returns null.
        getCommand("dalbelio").setTabCompleter(this);

        // Silence the ngrok process logger
        Logger.getLogger(String.valueOf(NgrokProcess.class)).setLevel(Level.OFF);

        // The default config must be written before loadConfig reads it, so a first run has a file
        // with the placeholder values that the checks below reject.
        saveDefaultConfig();
        loadConfig();

        // The placeholder strings count as unset, so a freshly copied default config stops here.
        // The plugin then stays enabled but idle, and stopTunnel is a no-op because isRunning is
        // false.
        if (ngrokAuthToken == null || ngrokAuthToken.isEmpty() || ngrokAuthToken.equals("your-ngrok-token")) {
            getLogger().warning("Ngrok auth token not found or not set in config.yml! Please add your token.");
            getLogger().warning("Plugin will not start without the token.");
            return;
        }

        if (dalbelioAuthToken == null || dalbelioAuthToken.isEmpty() || dalbelioAuthToken.equals("your-dalbelio-auth-token")) {
            getLogger().warning("Dalbelio auth token not found or not set in config.yml! Please add your token.");
            getLogger().warning("Plugin will not start without the token.");
            return;
        }

        if (subdomain == null || subdomain.isEmpty() || subdomain.equals("your-subdomain")) {
            getLogger().warning("Subdomain not set in config.yml! Please add your subdomain.");
            getLogger().warning("Plugin will not start without a subdomain.");
            return;
        }

        startTunnel();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Senders without dalbelio.admin get no suggestions, matching the permission check in
        // onCommand.
        if (!sender.hasPermission("dalbelio.admin")) {
            return completions;
        }

        // Suggestions are offered only for the first argument. For example, "RE" is lowercased to
        // "re" and matches only "reload".
        if (args.length == 1) {
            String partialCommand = args[0].toLowerCase();
            StringUtil.copyPartialMatches(partialCommand, COMMANDS, completions);
        }

        // copyPartialMatches keeps the list's order, so sorting gives alphabetical output, such as
        // help, reload, status for an empty prefix.
        Collections.sort(completions);
        return completions;
    }

    /**
     * Copies config values into fields. Missing region, port, domain and registry keys fall back
     * to the defaults given here, while the two tokens and the subdomain are left null for the
     * callers to reject.
     */
    private void loadConfig() {
        FileConfiguration config = getConfig();
        ngrokAuthToken = config.getString("ngrok.auth_token");
        region = config.getString("ngrok.region", "US");
        serverPort = config.getInt("ngrok.server_port", 25565);
        dalbelioAuthToken = config.getString("dalbelio.auth_token");
        subdomain = config.getString("dalbelio.subdomain");
        domain = config.getString("dalbelio.domain", "servers.example");
        registryUrl = config.getString("dalbelio.api_url", "https://tunnel-registry.example");

        // An unknown region is replaced here, so the later Region.valueOf in startTunnel does not
        // throw for a bad config value.
        if (!isValidRegion(region)) {
            getLogger().warning("Invalid region specified: " + region);
            getLogger().warning("Using default region: US");
            region = "US";
        }
    }

    private boolean isValidRegion(String region) {
        try {
            // valueOf throws IllegalArgumentException for any name that is not a Region constant.
            // Upper-casing makes "eu" and "EU" both valid.
            Region.valueOf(region.toUpperCase());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public void onDisable() {
        stopTunnel();
    }

    private void startTunnel() {
        // Guards against a second tunnel. On reload, stopTunnel runs first and clears the flag so
        // this check passes.
        if (isRunning) {
            getLogger().warning("Tunnel is already running!");
            return;
        }

        try {
            getLogger().info("Starting ngrok tunnel...");

            JavaNgrokConfig javaNgrokConfig = new JavaNgrokConfig.Builder()
                    .withNgrokVersion(NgrokVersion.V3)
                    .withRegion(Region.valueOf(region.toUpperCase()))
                    .build();

            ngrokClient = new NgrokClient.Builder()
                    .withNgrokInstaller(new NgrokInstaller())
                    .withJavaNgrokConfig(javaNgrokConfig)
                    .build();

            // The token is set on the process before connect, which starts the tunnel with it.
            ngrokClient.getNgrokProcess().setAuthToken(ngrokAuthToken);

            CreateTunnel createTunnel = new CreateTunnel.Builder()
                    .withProto(Proto.TCP)
                    .withAddr(serverPort)
                    .build();

            tunnel = ngrokClient.connect(createTunnel);
            String publicUrl = tunnel.getPublicUrl().replace("tcp://", "");
            
            String[] parts = publicUrl.split(":");
            String hostname = parts[0];
            String port = parts.length > 1 ? parts[1] : "0";
            
            getLogger().info("Ngrok tunnel started! Public URL: " + publicUrl);
            // This is set before registering, so the tunnel still counts as running, and
            // stopTunnel can close it, even if registration fails. registerWithDalbelioAPI catches
            // its own exceptions, so it never resets this flag.
            isRunning = true;

            registerWithDalbelioAPI(hostname, port);

        } catch (Exception e) {
            getLogger().severe("Failed to start ngrok tunnel: " + e.getMessage());
            e.printStackTrace();
            isRunning = false;
            if (ngrokClient != null) {
                // Stops any process that started before the failure, since stopTunnel will skip it
                // now that isRunning is false.
                ngrokClient.kill();
            }
        }
    }

    private void registerWithDalbelioAPI(String hostname, String port) {
        try {
            String apiUrl = String.format(
                "%s/%s/%s/%s/%s/%s",
                registryUrl, dalbelioAuthToken, subdomain, domain, hostname, port
            );

            getLogger().info("Registering with Dalbelio API...");
            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The connect and read limits are each 5000 ms, so this call can block the calling
            // thread for roughly that long at each stage.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            // The body is read only for HTTP 200. Any other code is logged without reading a body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String responseString = response.toString();
                // The outcome is chosen by substring match on the whole body, and "success" is
                // tested first. A body containing both phrases therefore counts as success.
                if (responseString.contains("success")) {
                    getLogger().info("Successfully registered with Dalbelio!");
                    getLogger().info("Your server is now accessible at: " + subdomain + "." + domain);
                    Bukkit.getConsoleSender().sendMessage(
                        ChatColor.GREEN + "✓ Your Minecraft server is now accessible at: " + 
                        ChatColor.GOLD + subdomain + "." + domain
                    );
                } else if (responseString.contains("Failed to manage subdomain")) {
                    getLogger().warning("This subdomain (" + subdomain + "." + domain + ") is already registered!");
                    getLogger().warning("Please choose a different subdomain name in your config.yml");
                    getLogger().warning("For help, join our Discord: https://chat.example/support");
                    Bukkit.getConsoleSender().sendMessage(
                        ChatColor.RED + "✗ This subdomain is already registered!"
                    );
                    Bukkit.getConsoleSender().sendMessage(
                        ChatColor.RED + "Please choose a different subdomain name in your config.yml"
                    );
                    Bukkit.getConsoleSender().sendMessage(
                        ChatColor.YELLOW + "Need help? Join our Discord: " + 
                        ChatColor.AQUA + "https://chat.example/support"
                    );
                } else {
                    getLogger().warning("Failed to register with Dalbelio API. Response: " + responseString);
                    getLogger().warning("For help, join our Discord: https://chat.example/support");
                }
            } else {
                getLogger().warning("Failed to register with Dalbelio API. Response code: " + responseCode);
                getLogger().warning("For help, join our Discord: https://chat.example/support");
            }

        } catch (Exception e) {
            getLogger().severe("Error while registering with Dalbelio API: " + e.getMessage());
            getLogger().warning("For help, join our Discord: https://chat.example/support");
            e.printStackTrace();
        }
    }

    private void stopTunnel() {
        // Returns quietly when nothing was started, as after a failed start or a startup skipped
        // for missing config.
        if (!isRunning || ngrokClient == null) {
            return;
        }

        try {
            // The tunnel is closed by its public URL before the process is killed.
            if (tunnel != null) {
                ngrokClient.disconnect(tunnel.getPublicUrl());
            }
            ngrokClient.kill();
            getLogger().info("Ngrok tunnel stopped.");
            // These flags are cleared only if disconnect and kill both succeed. After an
            // exception, isRunning stays true.
            isRunning = false;
            tunnel = null;
        } catch (Exception e) {
            getLogger().severe("Failed to stop ngrok tunnel: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void displayHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GREEN + "=== Dalbelio Commands ===");
        sender.sendMessage(ChatColor.GOLD + "/dalbelio status" + ChatColor.WHITE + " - Check tunnel status");
        sender.sendMessage(ChatColor.GOLD + "/dalbelio reload" + ChatColor.WHITE + " - Reload the configuration");
        sender.sendMessage(ChatColor.GOLD + "/dalbelio help" + ChatColor.WHITE + " - Show this help message");
        sender.sendMessage("");
        sender.sendMessage(ChatColor.YELLOW + "Need an Dalbelio token?");
        sender.sendMessage(ChatColor.WHITE + "Visit " + ChatColor.AQUA + "https://tunnel-registry.example" + ChatColor.WHITE + " to get your token");
        sender.sendMessage(ChatColor.WHITE + "Then add it to your config.yml file");
        sender.sendMessage("");
        sender.sendMessage(ChatColor.YELLOW + "Need more help?");
        sender.sendMessage(ChatColor.WHITE + "Join our Discord: " + ChatColor.AQUA + "https://chat.example/support");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Help is handled before the permission check, so any sender can read it.
        if (args.length > 0 && args[0].equalsIgnoreCase("help")) {
            displayHelp(sender);
            return true;
        }

        if (!sender.hasPermission("dalbelio.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        // A bare /dalbelio shows help, but only to permitted senders.
        if (args.length == 0) {
            displayHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "status":
                if (isRunning && tunnel != null) {
                    sender.sendMessage(ChatColor.GREEN + "Tunnel is running!");
                    String publicUrl = tunnel.getPublicUrl().replace("tcp://", "");
                    sender.sendMessage(ChatColor.YELLOW + "Public URL: " + publicUrl);
                    sender.sendMessage(ChatColor.YELLOW + "Custom Domain: " + subdomain + "." + domain);
                    sender.sendMessage(ChatColor.YELLOW + "Region: " + region);
                } else {
                    sender.sendMessage(ChatColor.RED + "Tunnel is not running!");
                }
                break;

            case "reload":
                sender.sendMessage(ChatColor.YELLOW + "Reloading Dalbelio plugin...");

                if (isRunning) {
                    stopTunnel();
                }
                
                // reloadConfig rereads the file from disk, and loadConfig then copies the fresh
                // values into the fields. Reversing these two would load the stale values.
                reloadConfig();
                loadConfig();

                // Repeats onEnable's checks. If one fails, the old tunnel has already been
                // stopped, so the plugin is left without a tunnel.
                if (ngrokAuthToken == null || ngrokAuthToken.isEmpty() || ngrokAuthToken.equals("your-ngrok-token")) {
                    sender.sendMessage(ChatColor.RED + "Ngrok auth token not found or not set in config.yml! Please add your token.");
                    return true;
                }

                if (dalbelioAuthToken == null || dalbelioAuthToken.isEmpty() || dalbelioAuthToken.equals("your-dalbelio-auth-token")) {
                    sender.sendMessage(ChatColor.RED + "Dalbelio auth token not found or not set in config.yml! Please add your token.");
                    return true;
                }

                if (subdomain == null || subdomain.isEmpty() || subdomain.equals("your-subdomain")) {
                    sender.sendMessage(ChatColor.RED + "Subdomain not set in config.yml! Please add your subdomain.");
                    return true;
                }

                startTunnel();
                // startTunnel returns nothing, so isRunning reports the outcome. A tunnel whose
                // registration failed still counts as success here.
                sender.sendMessage(isRunning ? ChatColor.GREEN + "Dalbelio plugin reloaded successfully!" : ChatColor.RED + "Failed to start ngrok tunnel!");
                break;

            case "help":
                displayHelp(sender);
                break;

            default:
                sender.sendMessage(ChatColor.RED + "Unknown command! Use: /dalbelio [status|reload|help]");
                break;
        }
        return true;
    }
}
