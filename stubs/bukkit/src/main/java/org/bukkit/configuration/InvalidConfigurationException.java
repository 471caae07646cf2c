package org.bukkit.configuration;

/**
 * Stand-in for Bukkit's exception for a configuration that cannot be parsed.
 */
public class InvalidConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message) {
		super(message);
	}
}
