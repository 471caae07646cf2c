package net.citizensnpcs.api.event;

import org.bukkit.event.Event;

/**
 * Stand-in for the base of Citizens events: a category with no handler list of its own.
 */
public abstract class CitizensEvent extends Event {
}
