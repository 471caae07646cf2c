package org.bukkit.plugin;

/**
 * Stand-in for Bukkit's exception for what a plug-in may not do, such as listening to an event
 * class that has no handler list.
 */
public class IllegalPluginAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IllegalPluginAccessException(String message) {
		super(message);
	}
}
