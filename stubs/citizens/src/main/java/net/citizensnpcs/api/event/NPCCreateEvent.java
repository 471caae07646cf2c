package net.citizensnpcs.api.event;

import org.bukkit.event.HandlerList;

/**
 * Stand-in for the Citizens event of an NPC being created; the stand-in has no NPC type, so the
 * event holds the NPC's name.
 */
public class NPCCreateEvent extends CitizensEvent {

	private static final HandlerList handlers = new HandlerList();

	private final String npc;

	public NPCCreateEvent(String npc) {
		this.npc = npc;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
