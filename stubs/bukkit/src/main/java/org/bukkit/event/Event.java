package org.bukkit.event;

/**
 * Stand-in for Bukkit's event. A class that can be listened to has a static getHandlerList, of
 * its own or on a parent below Event.
 */
public abstract class Event {
}
