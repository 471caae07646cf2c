package net.citizensnpcs;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Citizens plug-in: enabled by name, it does nothing else.
 */
public class Citizens extends JavaPlugin {
}
