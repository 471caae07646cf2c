package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/**
 * Stand-in for Bukkit's event executor.
 */
public interface EventExecutor {

	public void execute(Listener listener, Event event) throws EventException;
}
