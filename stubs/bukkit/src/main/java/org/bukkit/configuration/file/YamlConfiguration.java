/*
 * Bukkit resolves the "==" value through its serialization registry, which also takes aliases;
 * this stub takes only a full class name with a static deserialize(Map).
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Stand-in for Bukkit's YAML configuration, backed by SnakeYAML. Nested maps are sections; a
 * ConfigurationSerializable is written as its map under a "==" key naming its class.
 */
public class YamlConfiguration extends FileConfiguration {

	private static final String CLASS_KEY = "==";

	private final Yaml yaml;

	public YamlConfiguration() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		yaml = new Yaml(options);
	}

	/**
	 * A missing or unreadable file gives an empty configuration.
	 */
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		if (file.exists()) {
			try {
				config.load(file);
			} catch (Exception e) {
				Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
			}
		}
		return config;
	}

	@Override
	public String saveToString() {
		return yaml.dump(toPlain(this));
	}

	@Override
	public void loadFromString(String contents) throws InvalidConfigurationException {
		try {
			Object input = yaml.load(contents);
			clear();
			// A top level that is not a map leaves this stub empty, whereas Bukkit throws
			// InvalidConfigurationException.
			if (input instanceof Map)
				fill("", (Map<?, ?>) input);
		} catch (YAMLException | ReflectiveOperationException | ClassCastException e) {
			throw new InvalidConfigurationException(e.getMessage());
		}
	}

	private void fill(String prefix, Map<?, ?> input) throws ReflectiveOperationException {
		for (Map.Entry<?, ?> entry : input.entrySet()) {
			String path = prefix + entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Map && ((Map<?, ?>) value).containsKey(CLASS_KEY))
				set(path, Class.forName((String) ((Map<?, ?>) value).get(CLASS_KEY)).getMethod("deserialize", Map.class).invoke(null, value));
			else if (value instanceof Map)
				fill(path + ".", (Map<?, ?>) value);
			else
				set(path, value);
		}
	}

	private static Object toPlain(Object value) {
		if (value instanceof ConfigurationSection) {
			ConfigurationSection section = (ConfigurationSection) value;
			Map<String, Object> map = new LinkedHashMap<>();
			for (String key : section.getKeys(false))
				map.put(key, toPlain(section.get(key)));
			return map;
		}
		if (value instanceof ConfigurationSerializable) {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put(CLASS_KEY, value.getClass().getName());
			map.putAll(((ConfigurationSerializable) value).serialize());
			return map;
		}
		return value;
	}
}
