package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Stand-in for Bukkit's event of a player joining.
 */
public class PlayerJoinEvent extends PlayerEvent {

	private static final HandlerList handlers = new HandlerList();

	public PlayerJoinEvent(Player who) {
		super(who);
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
