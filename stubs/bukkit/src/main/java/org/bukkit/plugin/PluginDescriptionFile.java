package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's plugin.yml reader.
 */
public class PluginDescriptionFile {

	private final Map<String, Object> map;

	public PluginDescriptionFile(InputStream stream) {
		// No name, main or version check, unlike Bukkit, which throws InvalidDescriptionException.
		this.map = new Yaml().load(stream);
	}

	public String getName() {
		return (String) map.get("name");
	}

	public String getMain() {
		return (String) map.get("main");
	}

	@SuppressWarnings("unchecked")
	public List<String> getSoftDepend() {
		return (List<String>) map.getOrDefault("softdepend", List.of());
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		return (Map<String, Map<String, Object>>) map.getOrDefault("commands", Map.of());
	}
}
