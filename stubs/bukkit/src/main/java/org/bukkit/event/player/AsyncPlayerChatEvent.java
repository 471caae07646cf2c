package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Stand-in for Bukkit's event of a player's chat line.
 */
public class AsyncPlayerChatEvent extends PlayerEvent {

	private static final HandlerList handlers = new HandlerList();

	private final String message;

	public AsyncPlayerChatEvent(Player who, String message) {
		super(who);
		this.message = message;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
