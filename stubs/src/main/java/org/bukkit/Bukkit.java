// Stand-in for the Bukkit API: only the members Dalbelio calls.
package org.bukkit;

import org.bukkit.command.CommandSender;

public final class Bukkit {
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message.replaceAll("\u00A7.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /**
     * Needs no server; real Bukkit asks the server.
     */
    public static CommandSender getConsoleSender() {
        return CONSOLE;
    }
}
