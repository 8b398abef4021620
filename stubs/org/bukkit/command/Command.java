// Stand-in for Paper's org.bukkit.command.Command, written for this project.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String permission;
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage; return this; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    /** True when the sender holds this command's permission (or it has none). */
    public boolean testPermissionSilent(CommandSender target) {
        // Bukkit accepts any ';'-separated part; this stub tests the whole string.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }
}
