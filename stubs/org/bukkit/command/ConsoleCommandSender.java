// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender, written for this project.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
