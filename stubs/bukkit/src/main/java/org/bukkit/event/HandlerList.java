package org.bukkit.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.EventExecutor;

/**
 * Stand-in for Bukkit's handler list: the listeners of one event class.
 */
public class HandlerList {

	private final Map<Listener, EventExecutor> executors = new LinkedHashMap<>();

	public void register(Listener listener, EventExecutor executor) {
		executors.put(listener, executor);
	}

	/**
	 * A listener that fails is logged and the others still run.
	 */
	public void call(Event event) {
		for (Map.Entry<Listener, EventExecutor> entry : executors.entrySet()) {
			try {
				entry.getValue().execute(entry.getKey(), event);
			} catch (Exception e) {
				Bukkit.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
			}
		}
	}
}
