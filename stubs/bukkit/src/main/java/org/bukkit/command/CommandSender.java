package org.bukkit.command;

/**
 * Stand-in for Bukkit's command sender.
 */
public interface CommandSender {

	public void sendMessage(String message);

	public boolean hasPermission(String name);
}
