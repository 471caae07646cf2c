package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Stand-in for Bukkit's player event: a category with no handler list of its own.
 */
public abstract class PlayerEvent extends Event {

	protected Player player;

	public PlayerEvent(Player who) {
		this.player = who;
	}
}
