/*
 * Declares only three of the many methods of Bukkit's real Plugin.
 */
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.Server;

/**
 * Stand-in for Bukkit's plug-in.
 */
public interface Plugin {

	public File getDataFolder();

	public Server getServer();

	public boolean isEnabled();
}
