package org.bukkit.configuration;

import java.util.Set;

/**
 * Stand-in for Bukkit's configuration section: values under dotted paths.
 */
public interface ConfigurationSection {

	public Set<String> getKeys(boolean deep);

	public Object get(String path);

	public String getCurrentPath();
}
