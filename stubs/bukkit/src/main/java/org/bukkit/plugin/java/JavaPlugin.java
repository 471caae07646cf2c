package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for Bukkit's base class of plug-ins.
 */
public abstract class JavaPlugin implements Plugin {

	private boolean isEnabled = false;
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;

	/**
	 * Called by the server once, before the plug-in is enabled.
	 */
	public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	@Override
	public File getDataFolder() {
		return dataFolder;
	}

	@Override
	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		// This is a plain named java.util.logging logger, not Bukkit's PluginLogger, so records
		// get no plug-in-name prefix.
		return Logger.getLogger(description.getName());
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * The flag changes before onEnable or onDisable is called.
	 */
	public final void setEnabled(boolean enabled) {
		if (isEnabled == enabled)
			return;
		isEnabled = enabled;
		if (enabled)
			onEnable();
		else
			onDisable();
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
