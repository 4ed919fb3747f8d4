// Stand-in for the Bukkit API: a plugin's command, run by its plugin and completed by its TabCompleter.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private TabCompleter completer;

    public PluginCommand(String name, JavaPlugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String[] args) {
        // Unlike Bukkit's execute, there is no permission check and no usage message when
        // onCommand returns false.
        return owner.onCommand(sender, this, name, args);
    }

    public List<String> tabComplete(CommandSender sender, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, name, args);
    }
}
