package org.bukkit;

import org.bukkit.plugin.PluginManager;

/**
 * Stand-in for Bukkit's server: the members the project calls.
 */
public interface Server {

	public PluginManager getPluginManager();
}
