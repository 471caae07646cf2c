/*
 * Base for plugin modules: each constructor casts the plugin to ObtaBex and adds the module to a
 * shared static list that getModules returns.
 */
package org.obtabex.main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public abstract class Manager {

	private static List<Manager> modules = new ArrayList<Manager>();
	
	protected ObtaBex plugin;

	protected Manager(Plugin plugin) {
		this.plugin = (ObtaBex) plugin;
		modules.add(this);
	}
	
	public static List<Manager> getModules(){
		return modules;
	}
	
	public abstract void onDisable();
}
