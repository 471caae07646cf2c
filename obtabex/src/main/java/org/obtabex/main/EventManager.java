/*
 * Lets scripts react to events: registerSubEvent records subclasses of eventType by simple name,
 * and onEvent looks up scripts for such an event, gives each a script engine holding the event's
 * fields as variables, evaluates its source and calls the function named after the script.
 */
package org.obtabex.main;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;
import org.obtabex.constants.Script;

/**
 * Runs the scripts registered in ObtaBex.listeners for an event's concrete class, if that
 * class was registered here.
 */
public class EventManager extends Manager {

	protected final Class<? extends Event> eventType;
	/**
	 * Keyed by simple class name, so onEvent matches events by getSimpleName rather than by the
	 * class itself.
	 */
	protected final Map<String, Class<? extends Event>> events = new ConcurrentHashMap<String, Class<? extends Event>>();

	public EventManager(Plugin plugin, Class<? extends Event> eventType) {
		super(plugin);
		this.eventType = eventType;
	}

	public Class<? extends Event> getEventType() {
		return eventType;
	}

	public void registerSubEvent(Class<? extends Event> clazz) {
		// Classes outside the eventType hierarchy are dropped without notice, and registering a
		// class again replaces its entry.
		if (!eventType.isAssignableFrom(clazz))
			return;
		events.put(clazz.getSimpleName(), clazz);
	}

	public void onEvent(Event e) {
		if (!events.containsKey(e.getClass().getSimpleName()))
			return;
		Map<String, Script> scripts = ObtaBex.listeners.get(e.getClass());
		if (scripts == null)
			return;
		for (Map.Entry<String, Script> entry : scripts.entrySet()) {
			String scriptName = entry.getKey();
			Script script = entry.getValue();
			ScriptEngine engine = plugin.createScriptEngine();
			// Variables are put before eval so that the script source can refer to event fields by
			// their names.
			for (Map.Entry<String, Object> vars : extractVariables(e).entrySet())
				engine.put(vars.getKey(), vars.getValue());
			try {
				engine.eval(script.getSource());
				((Invocable) engine).invokeFunction(scriptName, e);
			} catch (ScriptException | NoSuchMethodException ex) {
				ObtaBex.logInfo(new StringBuilder("Script Error in [").append(scriptName).append("]").toString());
				ObtaBex.logInfo(ex.getLocalizedMessage());
			}
		}
	}

	private Map<String, Object> extractVariables(Event e) {
		Map<String, Object> map = new HashMap<String, Object>();
		Class<? extends Event> clazz = e.getClass();
		// The event's own fields come first and superclass fields follow, so if a subclass field
		// shares a name with an inherited one, the map keeps the superclass value.
		for (Field field : getAllFields(new ArrayList<Field>(), clazz)) {
			field.setAccessible(true);
			try {
				map.put(field.getName(), field.get(e));
			} catch (IllegalArgumentException | IllegalAccessException e1) {
				e1.printStackTrace();
			}
		}
		return map;
	}
	
	private static List<Field> getAllFields(List<Field> fields, Class<?> c) {
	    fields.addAll(Arrays.asList(c.getDeclaredFields()));
	    if (c.getSuperclass() != null)
	        fields = getAllFields(fields, c.getSuperclass());
	    return fields;
	}
	
	@Override
	public void onDisable() {
		
	}
}
