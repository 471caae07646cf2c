/*
 * Keeps plugin and MySQL settings in public fields that mirror config.yml in the plugin's data
 * folder. The constructor creates the folder and file if they are missing and loads the YAML. load
 * then reads each key into its field, with the field's initial value as the default. save writes
 * every field back, so a new or partial file ends up with all keys filled in. reload rereads the
 * file and refreshes the fields.
 */
package org.obtabex.main;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class ObtaBexConfig {

	private ObtaBex plugin;
	private FileConfiguration config;
	private File saveFile;

	public boolean isPluginEnabled = true;
	public boolean isDebugging = false;
	public String lang = "eng";
	public String serverName = "yourServer";

	public boolean mysqlEnabled = true;
	public String dbAddress = "localhost";
	public String dbName = "somedb";
	public String dbUser = "root";
	public String dbPassword = "1234";

	ObtaBexConfig(Plugin plugin) {
		this.plugin = (ObtaBex) plugin;
		if (!plugin.getDataFolder().exists())
			plugin.getDataFolder().mkdirs();
		saveFile = new File(plugin.getDataFolder(), "config.yml");
		if (!saveFile.exists()) {
			try {
				saveFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		config = YamlConfiguration.loadConfiguration(saveFile);
		load();
		save();
	}

	public void load() {
		// Dotted keys are nested paths, so Plugin.Enable is stored as Enable under a Plugin
		// section in the YAML.
		isPluginEnabled = config.getBoolean("Plugin.Enable", true);
		isDebugging = config.getBoolean("Plugin.Debug", false);
		lang = config.getString("Plugin.Lang", "eng");
		serverName = config.getString("Plugin.serverName", "yourServer");
		mysqlEnabled = config.getBoolean("MySql.Enabled", true);
		dbAddress = config.getString("MySql.DBAddr", "localhost");
		dbName = config.getString("MySql.DBName", "somedb");
		dbUser = config.getString("MySql.DBUser", "root");
		dbPassword = config.getString("MySql.DBPassword", "1234");
	}

	public void save() {
		config.set("Plugin.Enable", isPluginEnabled);
		config.set("Plugin.Debug", isDebugging);
		config.set("Plugin.Lang", lang);
		config.set("Plugin.serverName", serverName);

		config.set("MySql.Enabled", mysqlEnabled);
		config.set("MySql.DBAddr", dbAddress);
		config.set("MySql.DBName", dbName);
		config.set("MySql.DBUser", dbUser);
		config.set("MySql.DBPassword", dbPassword);
		try {
			config.save(saveFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void reload() {
		try {
			config.load(saveFile);
			// This save runs before load() and writes only what the file already held, so keys
			// missing from the file stay missing there, unlike in the constructor.
			config.save(saveFile);
			this.load();
		} catch (IOException | InvalidConfigurationException e) {
			e.printStackTrace();
		}
	}
}
