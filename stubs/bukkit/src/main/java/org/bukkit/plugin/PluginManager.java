package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Stand-in for Bukkit's plug-in manager.
 */
public interface PluginManager {

	/**
	 * @throws IllegalPluginAccessException when the event class has no handler list
	 */
	public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);

	public Plugin getPlugin(String name);

	public void callEvent(Event event);
}
