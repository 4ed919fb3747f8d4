// Stand-in for the Bukkit API: a command as plugin.yml declares it.
package org.bukkit.command;

public class Command {
    protected final String name;

    protected Command(String name) {
        this.name = name;
    }
}
