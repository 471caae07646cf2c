package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * Stand-in for Bukkit's serializable value: saved as its map, read back through the class's
 * static deserialize(Map).
 */
public interface ConfigurationSerializable {

	public Map<String, Object> serialize();
}
