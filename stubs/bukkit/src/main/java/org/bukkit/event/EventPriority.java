package org.bukkit.event;

/**
 * Stand-in for Bukkit's listener priority; the stand-in server calls listeners in the order they
 * registered.
 */
public enum EventPriority {
	HIGHEST
}
