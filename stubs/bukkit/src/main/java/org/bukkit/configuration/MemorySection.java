/*
 * Unlike Bukkit's MemorySection, this stub has no defaults section and a fixed "." separator, so
 * get gives null for any path not set.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Bukkit's in-memory section: each dot in a path is a nested section.
 */
public class MemorySection implements ConfigurationSection {

	private final Map<String, Object> map = new LinkedHashMap<>();
	private final String path;

	protected MemorySection(String path) {
		this.path = path;
	}

	@Override
	public Set<String> getKeys(boolean deep) {
		Set<String> keys = new LinkedHashSet<>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			keys.add(entry.getKey());
			if (deep && entry.getValue() instanceof MemorySection)
				for (String key : ((MemorySection) entry.getValue()).getKeys(true))
					keys.add(entry.getKey() + "." + key);
		}
		return keys;
	}

	@Override
	public Object get(String path) {
		int dot = path.indexOf('.');
		if (dot < 0)
			return map.get(path);
		Object section = map.get(path.substring(0, dot));
		return section instanceof MemorySection ? ((MemorySection) section).get(path.substring(dot + 1)) : null;
	}

	/**
	 * A null value removes the path.
	 */
	public void set(String path, Object value) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			if (value == null)
				map.remove(path);
			else
				map.put(path, value);
			return;
		}
		String key = path.substring(0, dot);
		Object section = map.get(key);
		if (!(section instanceof MemorySection)) {
			if (value == null)
				return;
			section = new MemorySection(this.path.isEmpty() ? key : this.path + "." + key);
			map.put(key, section);
		}
		((MemorySection) section).set(path.substring(dot + 1), value);
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = get(path);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value != null ? value.toString() : def;
	}

	@Override
	public String getCurrentPath() {
		return path;
	}

	protected void clear() {
		map.clear();
	}
}
