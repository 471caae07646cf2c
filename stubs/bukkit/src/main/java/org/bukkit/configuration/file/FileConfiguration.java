/*
 * Unlike Bukkit's FileConfiguration, this stub has no options, header or defaults; it only reads
 * and writes whole UTF-8 text.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/**
 * Stand-in for Bukkit's configuration kept in a UTF-8 file.
 */
public abstract class FileConfiguration extends MemorySection {

	protected FileConfiguration() {
		super("");
	}

	public void save(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
	}

	/**
	 * Replaces every value with those of the file.
	 */
	public void load(File file) throws IOException, InvalidConfigurationException {
		loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
	}

	public abstract String saveToString();

	public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
