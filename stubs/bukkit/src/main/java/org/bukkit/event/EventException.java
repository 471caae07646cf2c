package org.bukkit.event;

/**
 * Stand-in for Bukkit's exception from an event executor.
 */
public class EventException extends Exception {

	private static final long serialVersionUID = 1L;
}
