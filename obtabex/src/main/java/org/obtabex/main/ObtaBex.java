/*
 * Lets admins write Nashorn JavaScript functions, bind them to server events, and keep global
 * variables stored in YAML files. On enable it scans the Bukkit event package, and Citizens events
 * when that plugin is enabled, to build a name-to-class table. It registers an executor for each
 * event class, which forwards to passEvent, then builds one EventManager per base event. reload
 * then loads global variables, compiles each script and publishes its function into the shared
 * ScriptEngineManager bindings, and reads listener bindings from listeners.yml. The static maps
 * scripts, listeners and globalVarMap are shared with the other classes in the package and with
 * the script-side get/put functions. A background thread rewrites gvars.yml every second while the
 * plugin is enabled.
 */
package org.obtabex.main;

import com.google.common.reflect.ClassPath;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.conversations.Conversable;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.obtabex.constants.Script;
import org.obtabex.main.api.ICitizensAPISupport;
import org.obtabex.main.api.internal.CitizensAPISupport;

public class ObtaBex extends JavaPlugin {
	
	/**
	 * Set in onEnable and used only as the logInfo prefix; a log call made before enabling prints
	 * "[null]".
	 */
	private static String PLUGIN_NAME;
	public static String separator = System.lineSeparator();
	
	/**
	 * Keyed by simple class name and compared case-insensitively, so "playerjoinevent" and
	 * "PlayerJoinEvent" find the same class; a Citizens event with the same simple name as a
	 * Bukkit event replaces the Bukkit entry.
	 */
	final Map<String, Class<? extends Event>> events = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Filled with the classes whose registerEvent call threw; getParentBaseEvent scans it in
	 * insertion order, so scan order decides which supertype wins.
	 */
	final List<Class<? extends Event>> baseEvents = new ArrayList<>();
	/**
	 * One manager per base event, built in initManagers after both event scans have filled
	 * baseEvents.
	 */
	final Map<Class<? extends Event>,EventManager> eventManagers = new HashMap<>();
	
	/**
	 * After loadAllScripts this holds only scripts whose source compiled and defined a global
	 * named after the script.
	 */
	final static Map<String,Script> scripts = new ConcurrentHashMap<>();
	/**
	 * Maps an event class to the scripts bound to it, keyed by script name; saveAllListeners
	 * writes it to listeners.yml under each class's simple name.
	 */
	final static Map<Class<? extends Event>, Map<String,Script>> listeners = new ConcurrentHashMap<>();
	/**
	 * Keys are dotted YAML paths from gvars.yml; the script-side put only accepts String, Number
	 * or ConfigurationSerializable values.
	 */
	final static Map<String,Object> globalVarMap = new ConcurrentHashMap<>();

	static ScriptEditManager scriptEditManager;
	static ICitizensAPISupport citizensAPI;

	/**
	 * Values put here land in the manager's global bindings, which every engine later made by
	 * getEngineByName shares; this is how globals, compiled script functions, Bukkit, get and put
	 * become visible to all scripts.
	 */
	static ScriptEngineManager sem = new ScriptEngineManager(ObtaBex.class.getClassLoader());
	/**
	 * Static so getScriptFolder can be static; it is only set once onEnable has run.
	 */
	private static File datafolder;
	
	/**
	 * Reloaded on every reload; saveAllListeners writes it back whole.
	 */
	private FileConfiguration listenerdb;
	/**
	 * Guarded by this plugin's monitor: the script-side put locks it, and both synchronized
	 * global-variable methods lock it too.
	 */
	private FileConfiguration gvardb;
	private ObtaBexConfig config;
	
	
	@Override
	public void onEnable() {
		// Config and the edit manager are created before the event scan; if the scan fails the
		// plugin disables itself and returns before any store is loaded.
		PLUGIN_NAME = getDescription().getName();
		
		datafolder = getDataFolder();		
		config = new ObtaBexConfig(this);
		scriptEditManager = new ScriptEditManager(this);
		
		try {
			initEvents(this);
		} catch (ClassNotFoundException|IOException e) {
			e.printStackTrace();
			setEnabled(false);
			return;
		}
		// Citizens support must be resolved before initCustomEvents, and managers are built only
		// after both scans so baseEvents and events are complete.
		initAPISupports();
		initCustomEvents(this);		
		initManagers(this);
		
		// Must follow the event scans, because loadAllListeners only reads entries whose keys are
		// known event names.
		reload();
		
		// Started last because each save pass uses gvardb, which reload has just loaded.
		lazyGvarSaveThread.start();
	}
	
	@Override
	public void onDisable() {
		// The interrupt ends the thread's sleep and breaks its loop; join then waits at most 5000
		// ms for it to finish.
		lazyGvarSaveThread.interrupt();
		try {
			lazyGvarSaveThread.join(5000);
		} catch (InterruptedException e) {
			// oh well. moving on anyway.
		}
		if(listenerdb != null) // null when enabling stopped before the stores were loaded
			saveall();
	}
	
	/**
	 * Global variables go first so their values are bound before scripts compile, and scripts come
	 * before listeners because listener entries are resolved against the scripts map.
	 */
	private void reload() {
		loadAllGlobalVars();
		loadAllScripts(); // there can be a listener referring to the script.
		loadAllListeners(); // previous listeners are removed too before adding.
		// Runs last, so Bukkit, get and put replace any global variable or script function that
		// has one of those names.
		initFundamentalVars();
	}
	
	private void initFundamentalVars() {
		try {
			// A throwaway Nashorn engine builds the Java type object, which is then bound globally
			// so scripts can call Bukkit statics.
			sem.put("Bukkit", sem.getEngineByName("nashorn").eval("Java.type('org.bukkit.Bukkit');"));
		} catch (ScriptException e) {
			e.printStackTrace();
		}
		
		// Reads the live map, so scripts see values written after the last reload.
		sem.put("get", new Function<String, Object>() {
			@Override public Object apply(String t) {
				return globalVarMap.get(t);
			}
		});
		// This function does not rebind the key in sem, so a script sees a new value through
		// get(key), while a bare global of that name keeps its loaded value until reload.
		sem.put("put", new BiFunction<String, Object, Void>() {
			@Override public Void apply(String key, Object value) {
				// Keys must pass the Windows-filename pattern; a null key makes the matcher throw
				// before the later null checks are reached.
				if(!isValidName(key))
					throw new RuntimeException("[" + key + "] cannot be used as key");
				// A non-null value is stored only if it has a type YAML can save; any other type
				// is thrown back to the calling script.
				if(key != null && value != null) {
					if(value instanceof String || value instanceof Number || value instanceof ConfigurationSerializable) {
						globalVarMap.put(key, value);
						// The map write happens outside the lock and the YAML write inside it, the
						// same monitor the synchronized load and save methods hold.
						synchronized(ObtaBex.this) {
							gvardb.set(key, value);
						}
					}
					else
						throw new RuntimeException("[" + value.getClass().getSimpleName() + "] is not a valid type to be saved.");
				}
				else if(key != null && value == null) {
					// A null value removes the key from the map, and setting the path to null in
					// the YAML section drops it from the file on the next save.
					globalVarMap.remove(key);
					synchronized(ObtaBex.this) {
						gvardb.set(key, value);
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * Each store is saved on its own, so an IOException in one does not stop the others.
	 */
	private void saveall() {
		saveAllScripts();
		try {
			saveAllListeners();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			saveAllGlobalVars();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Returning true without a message means Bukkit prints no usage text to senders who lack
		// the permission.
		if(!sender.hasPermission("obtabex.admin")) return true;
		if(command.getName().equalsIgnoreCase("obtabex")) {
			// Rejoins everything after "run" with single spaces; for example args
			// ["run","print(","1","+","2",")"] become "print( 1 + 2 )", evaluated in a fresh
			// engine that shares the global bindings.
			if(args.length > 1 && args[0].equalsIgnoreCase("run")) {
				StringBuilder builder = new StringBuilder();
				for(int i = 1; i < args.length; i++)
					builder.append(i == 1 ? args[i] : " " + args[i]);
				try {
					createScriptEngine().eval(builder.toString());
				}
				catch (Exception e) {
					sender.sendMessage("/evr run -- " + e.getClass().getSimpleName());
					sender.sendMessage(e.getMessage());
					sender.sendMessage("Details were sent to console");
					e.printStackTrace();
				}
			} 
			else if(args.length == 1 && args[0].equalsIgnoreCase("reload")) {
				// Script and listener state are reloaded before the plugin config.
				reload();
				config.reload();
				sender.sendMessage("reload complete");
			}
			else if(args.length == 1 && args[0].equalsIgnoreCase("saveall")) {
				saveall();
				sender.sendMessage("save complete");
			}			
			else if(args.length == 1 && args[0].equalsIgnoreCase("events")) {
				showEvents(sender);
			}
			else if(args.length >= 1 && args[0].equalsIgnoreCase("listeners")) {
				// Only the four-argument form changes bindings; any other count shows the current
				// bindings and the usage line.
				if(args.length == 4) {
					String scriptName = args[2];
					String eventName = args[3];
					if(!scripts.containsKey(scriptName)) {
						sender.sendMessage("cannot find script named [" + scriptName + "]");
						return true;
					}
					// Case-insensitive, through the events TreeMap comparator.
					Class<? extends Event> event = events.get(eventName);
					if(event == null) {
						sender.sendMessage(eventName + " is not a valid Event class!");
						return true;
					}
					if(event != null) {
						if(args[1].equalsIgnoreCase("register")) {
							if(registerListener(event, scriptName))
								sender.sendMessage("[" + scriptName + "]" + " now receives events from [" + eventName + "].");
							else
								sender.sendMessage("failed to register. Perhaps already registered?");
						}
						else if(args[1].equalsIgnoreCase("unregister")) {
							if(unregisterListener(event, scriptName))
								sender.sendMessage("[" + scriptName + "]" + " now no longer receives events from [" + eventName + "].");
							else
								sender.sendMessage("failed to unregister. Perhaps not registered already?");
						}
					}
				}
				else {
					showListeners(sender);
					sender.sendMessage("/evr listeners register | unregister <scriptName> <eventName>");
				}
			}
			else if(args.length >= 1 && args[0].equalsIgnoreCase("edit")) {
				if(args.length == 2) {
					String scriptName = args[1];
					if(!scripts.containsKey(scriptName)){
						sender.sendMessage("cannot find script named [" + scriptName + "]");
						return true;
					}
					Script script = scripts.get(scriptName);
					if(!(sender instanceof Conversable)){
						sender.sendMessage("This feture is in-game only!");
						return true;
					}
					// Edits the existing Script object in place; the script stays registered
					// during the edit.
					scriptEditManager.startEdit((Conversable)sender, script);
				}
				else {
					showScripts(sender);
					sender.sendMessage("/evr edit <scriptName>");
				}
			}
			else if(args.length >= 1 && args[0].equalsIgnoreCase("create")) {
				if(args.length == 2) {
					final String scriptName = args[1];
					// Requires a letter followed by at least one letter, digit or underscore, so
					// "a" is rejected and "a1" is accepted; together with the 30-character limit
					// this keeps the name usable as a JavaScript variable and a file name.
					if(!scriptName.matches("[a-zA-Z][0-9a-zA-Z_]+")){
						sender.sendMessage("[" + scriptName + "]" + " is an invalid name to use.");
						return true;
					}
					if(scriptName.length() > 30) {
						sender.sendMessage("[" + scriptName + "]" + " is too long for the name.");
						return true;
					}
					try {
						// createNewScript does not register the script; it enters scripts only
						// when ScriptEditManager runs the Runnable passed here.
						Script script = createNewScript(scriptName);
						if(script != null) {
							scriptEditManager.startEdit((Conversable)sender, script, new Runnable() {
								@Override public void run() {
									scripts.put(scriptName, script);
								}
							});
						}
						else {
							sender.sendMessage("Something went wrong. script == null.");
						}
					} catch (Exception e) {
						sender.sendMessage(e.getLocalizedMessage());
					}
				}
				else if(args.length == 3) {
					final String scriptName = args[1];
					String eventName = args[2];
					if(!scriptName.matches("[a-zA-Z][0-9a-zA-Z_]+")){
						sender.sendMessage("[" + scriptName + "]" + " is an invalid name to use.");
						return true;
					}
					if(scriptName.length() > 30) {
						sender.sendMessage("[" + scriptName + "]" + " is too long for the name.");
						return true;
					}
					final Class<? extends Event> event = events.get(eventName);
					if(event == null) {
						sender.sendMessage(eventName + " is not a valid Event class!");
						return true;
					}
					try {
						Script script = createNewScript(scriptName);
						if(script != null) {
							scriptEditManager.startEdit((Conversable)sender, script, new Runnable() {
								@Override public void run() {
									scripts.put(scriptName, script);
									// Must come after scripts.put, because registerListener
									// returns false for a name that is not in scripts.
									registerListener(event, scriptName);
								}
							});
						}
						else {
							sender.sendMessage("Something went wrong. script == null.");
						}
					} catch (Exception e) {
						sender.sendMessage(e.getLocalizedMessage());
					}
				}
				else {
					sender.sendMessage("/evr create <scriptName> [eventName]");
				}
			}
			else if(args.length >= 1 && args[0].equalsIgnoreCase("remove")) {
				if(args.length == 2) {
					String scriptName = args[1];
					// deleteScript also removes the script from every event binding and rewrites
					// listeners.yml.
					if(deleteScript(scriptName)){
						sender.sendMessage("removed [" + scriptName + "]");
					}
					else {
						sender.sendMessage("cannot find script named [" + scriptName + "]");
					}
				}
				else {
					showScripts(sender);
					sender.sendMessage("/evr remove <scriptName>");
				}
			}
			else if(args.length >= 1 && args[0].equalsIgnoreCase("get")) {
				if(args.length == 2) {
					String key = args[1];
					Object val = globalVarMap.get(key);
					// String.valueOf prints "null" for a key that is not set.
					sender.sendMessage(String.valueOf(val));
				}
				else {
					sender.sendMessage("/evr get <key>");
				}
			}
			else if(args.length >= 1 && args[0].equalsIgnoreCase("put")) {
				if(args.length == 3 && args[1].equalsIgnoreCase("loc")) {
					String key = args[2];
					if(!(sender instanceof Player)) {
						sender.sendMessage("This can be done by Players only.");
						return true;
					}
					Player player = (Player) sender;
					try {
						// putVariable binds the value globally, stores it and rewrites gvars.yml
						// at once, skipping the type check that the script-side put applies.
						putVariable(key, player.getLocation());
					} catch (IOException e) {
						sender.sendMessage(e.getMessage());
						return true;
					}
					sender.sendMessage("[" + key + " : " + player.getLocation() + "] pair is added.");
				}
				else if(args.length == 3 && args[1].equalsIgnoreCase("item")) {
					String key = args[2];
					if(!(sender instanceof Player)) {
						sender.sendMessage("This can be done by Players only.");
						return true;
					}
					Player player = (Player) sender;
					if(player.getItemInHand() == null){
						sender.sendMessage("You should have an item in hand.");
						return true;
					}
					try {
						putVariable(key, player.getItemInHand());
					} catch (IOException e) {
						sender.sendMessage(e.getMessage());
						return true;
					}
					sender.sendMessage("[" + key + " : " + player.getItemInHand() + "] pair is added.");
				}
				else {
					sender.sendMessage("/evr put loc <key>");
					sender.sendMessage("/evr put item <key>");
				}
			}
			else {
				sender.sendMessage("/evr saveall");
				sender.sendMessage("/evr reload");
				sender.sendMessage("/evr listeners");
				sender.sendMessage("/evr edit");
				sender.sendMessage("/evr create");
				sender.sendMessage("/evr remove");
				sender.sendMessage("/evr events");
				sender.sendMessage("/evr get");
				sender.sendMessage("/evr put");
			}
		}
		return true;
	}

	private void showEvents(CommandSender sender) {
		StringBuilder builder = new StringBuilder();
		int count = 0;
		// Iterates in the TreeMap's case-insensitive name order.
		for(Map.Entry<String, Class<? extends Event>> entry : events.entrySet()) {
			builder.append(ChatColor.GRAY + "  [" + ChatColor.LIGHT_PURPLE + entry.getKey() + ChatColor.GRAY + "]");
			// Sends one chat line per ten names; with 25 events, lines go out after the 10th and
			// 20th names, and the last 5 are sent below.
			if(++count % 10 == 0) {
				sender.sendMessage(builder.toString());
				builder = new StringBuilder();
			}
		}
		// Flushes the remainder; when the count is an exact multiple of ten this line is empty.
		sender.sendMessage(builder.toString());
	}
	
	private void showScripts(CommandSender sender) {
		StringBuilder builder = new StringBuilder();
		// All script names go in one message, in the map's iteration order.
		for(Map.Entry<String, Script> entry : scripts.entrySet()) {
			builder.append(ChatColor.GRAY + "  [" + ChatColor.LIGHT_PURPLE + entry.getKey() + ChatColor.GRAY + "]");
		}
		sender.sendMessage(builder.toString());
	}
	
	private void showListeners(CommandSender sender) {
		// One header line per event class showing its simple name, then one line listing the bound
		// script names.
		for(Map.Entry<Class<? extends Event>, Map<String, Script>> entry : listeners.entrySet()){
			sender.sendMessage(ChatColor.GOLD + entry.getKey().getSimpleName() + ChatColor.DARK_GRAY + ":");
			StringBuilder builder = new StringBuilder();
			for(Map.Entry<String, Script> entryscript : entry.getValue().entrySet()) {
				builder.append(ChatColor.GRAY + "  [" + ChatColor.LIGHT_PURPLE + entryscript.getKey() + ChatColor.GRAY + "]");
			}
			sender.sendMessage(builder.toString());
		}
	}
	
	// static API
	
	public static File getScriptFolder() {
		// Creates the folder on first use; it depends on datafolder, so it works only after
		// onEnable.
		File temp = new File(datafolder, "Scripts");
		if(!temp.exists()) temp.mkdirs();
		return temp;
	}
	
	/**
	 * Load all scripts
	 * Any illegal scripts will be ignored from loading.
	 */
	private void loadAllScripts() {
		// The map is cleared first, so scripts removed from disk disappear from memory too.
		scripts.clear();
		for(File scriptFile : getScriptFolder().listFiles(new FileFilter(){
			@Override public boolean accept(File pathname) {
				return pathname.getName().endsWith(".js");
			}
		})) {
			try {
				// Strips every dot-and-word segment, not only the extension: "foo.js" becomes
				// "foo" and "a.b.js" becomes "a".
				String scriptName = scriptFile.getName().replaceAll("\\.\\w+", "");
				Script script = new Script(scriptFile, scriptName);
				scripts.put(scriptName, script);
				// A file whose Script constructor or reload throws IOException is logged and
				// skipped; a script already put in the map before reload threw stays there for the
				// compile pass below.
				script.reload();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Compile failures, including the RuntimeExceptions from compileAndAdd, are collected and
		// removed after the loop finishes.
		Set<String> excludes = new HashSet<>();
		for(Map.Entry<String, Script> entry : scripts.entrySet()){
			try {
				compileAndAdd(entry.getKey(), entry.getValue());
			} catch (Exception e){
				logInfo("ScriptException in [" + entry.getKey() + "].");
				logInfo(e.getLocalizedMessage());
				excludes.add(entry.getKey());
			}
		}
		for(String key : excludes)
			scripts.remove(key);
		logInfo("[" + excludes.size() + "] errornous scripts are excluded.");
		logInfo("[" + scripts.size() + "] scripts are loaded.");
	}
	
	private void saveAllScripts() {
		for(Map.Entry<String, Script> entry : scripts.entrySet()){
			try {
				entry.getValue().save();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadAllListeners() {
		// Reread from disk each reload, replacing any unsaved in-memory bindings.
		listenerdb = YamlConfiguration.loadConfiguration(new File(datafolder, "listeners.yml"));
		listeners.clear();
		int registered = 0;
		Set<String> unregister = new HashSet<>();
		for(String eventName : events.keySet()){
			// Only keys matching known event names are read; a file key for an unknown event is
			// ignored.
			List<String> scriptNames = (List<String>) listenerdb.get(eventName);
			if(scriptNames == null) continue;
			for(String scriptName : scriptNames){
				Script script = scripts.get(scriptName);
				if(script != null){
					Class<? extends Event> event = events.get(eventName);
					if(event == null) {
						getLogger().warning("Skipping unknown event [" + eventName + "] for listener.");
						continue;
					}
					Map<String,Script> listeningscripts = listeners.get(event);
					if(listeningscripts == null) {
						listeningscripts = new ConcurrentHashMap<>();
						listeners.put(event, listeningscripts);
					}
					listeningscripts.put(scriptName, script);
					registered++;
				}
				else {
					unregister.add(scriptName);
				}
			}
		}
		// Names with no loaded script are removed from every event, and each removal rewrites
		// listeners.yml through unregisterAllListener.
		for(String name : unregister)
			unregisterAllListener(name);
		logInfo("[" + unregister.size() + "] scripts are unregistered from listener. This is possibily because the scripts don't exsit.");
		logInfo("[" + registered + "] scripts are now listening to events.");
	}

	private void saveAllListeners() throws IOException {
		// Writes one list per event class that has an entry in listeners; an event with no entry
		// at all keeps whatever its key already held in listenerdb.
		for(Map.Entry<Class<? extends Event>, Map<String, Script>> entry : listeners.entrySet()){
			try {
				String eventName = entry.getKey().getSimpleName();
				List<String> scriptNames = new ArrayList<>();
				scriptNames.addAll(entry.getValue().keySet());
				// An empty binding map is written as null, which deletes that key from the YAML.
				if(!scriptNames.isEmpty())
					listenerdb.set(eventName, scriptNames);
				else
					listenerdb.set(eventName, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The whole document is written each time, so every register or unregister call costs a
		// full file write.
		listenerdb.save(new File(datafolder, "listeners.yml"));
	}
	
	private synchronized void loadAllGlobalVars() {
		// Synchronized on the plugin, the same lock used by the script-side put and
		// saveAllGlobalVars, so loading and saving never overlap.
		gvardb = YamlConfiguration.loadConfiguration(new File(datafolder, "gvars.yml"));
		globalVarMap.clear();
		loadAllGlobalVars(gvardb);
		// Each loaded value is bound globally, so scripts can read it directly by name, without
		// get.
		for(Map.Entry<String,Object> entry : globalVarMap.entrySet()){
			sem.put(entry.getKey(), entry.getValue());
		}
		logInfo("[" + globalVarMap.size() + "] global variables are loaded.");
	}
	
	private void loadAllGlobalVars(ConfigurationSection section) {
		// Recursion flattens nested sections; for example YAML "a:" containing "b: 1" becomes key
		// "a.b" with value 1.
		for(String key : section.getKeys(false)){
			Object val = section.get(key);
			if(val instanceof ConfigurationSection){
				loadAllGlobalVars((ConfigurationSection)val);
				continue;
			}
			// The root section's path is empty, so top-level keys get no prefix.
			String path = section.getCurrentPath();
			globalVarMap.put((path.length() == 0 ? "" : path + ".") + key, section.get(key));
		}
	}
	
	/**
	 * Created with the plugin object but started only at the end of onEnable; minimum priority
	 * keeps it below the server's other threads.
	 */
	private Thread lazyGvarSaveThread = new Thread() {
		{setPriority(Thread.MIN_PRIORITY);}
		
		@Override public void run() {
			// The loop rechecks isEnabled each pass, and an interrupt while sleeping ends it at
			// once.
			while(isEnabled()) {
				try {
					// A one-second sleep comes before each save, so the first write happens one
					// second after start.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
				try {
					saveAllGlobalVars();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
	};
	
	private static final String basePackageName = "org.bukkit.event";
	private static final String basePackageNameCitizens = "net.citizensnpcs.api.event";
	/**
	 * Copies every in-memory entry into gvardb, then writes the whole file; keys removed by the
	 * script-side put were already set to null there.
	 */
	private synchronized void saveAllGlobalVars() throws IOException {
		for(Map.Entry<String,Object> entry : globalVarMap.entrySet()){
			try {
				gvardb.set(entry.getKey(), entry.getValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		gvardb.save(new File(datafolder, "gvars.yml"));
	}
	
	private void initEvents(Plugin plugin) throws IOException, ClassNotFoundException {
		// Guava's ClassPath lists every top-level class under org.bukkit.event and its subpackages
		// visible to Bukkit's class loader.
		ClassPath cp = ClassPath.from(Bukkit.class.getClassLoader());

		for (ClassPath.ClassInfo info : cp.getTopLevelClassesRecursive(basePackageName)) {
			Class<?> test = Class.forName(info.getName());
			// Skips non-event classes; Event itself is skipped next because it is too general to
			// register.
			if(!Event.class.isAssignableFrom(test)) continue;
			Class<? extends Event> clazz = (Class<? extends Event>) test;
			if(clazz.equals(Event.class)) continue; // skip this class
			events.put(info.getSimpleName(), clazz);
			try {
				// Each class gets an empty Listener and an executor at HIGHEST priority; Bukkit
				// throws IllegalPluginAccessException when it finds no handler list for the class,
				// and such classes are collected below as base events.
				plugin.getServer().getPluginManager().registerEvent(clazz, new Listener(){}, EventPriority.HIGHEST, new EventExecutor(){
					@Override public void execute(Listener listener, Event event) throws EventException {
						passEvent(event);
					}}, plugin);
			}
			catch(IllegalPluginAccessException e) {
				// events without their own handler list are collected as base events
				if(!baseEvents.contains(baseEvents))
					baseEvents.add(clazz);
			}
		}
	}
	
	private void initAPISupports() {
		PluginManager pm = getServer().getPluginManager();
		// Citizens is hooked only if it is already loaded and enabled when this plugin enables.
		if(pm.getPlugin("Citizens") != null && pm.getPlugin("Citizens").isEnabled()){
			citizensAPI = new CitizensAPISupport();
			logInfo("Now hooking Citizens plugin.");
		}
	}
	
	private void initCustomEvents(Plugin plugin) {
		if(citizensAPI != null) {
			try {
				// Same scan as initEvents, over the Citizens class path and filtered through
				// citizensAPI.
				ClassPath cp = citizensAPI.getCitizensClassPath();
				for (ClassPath.ClassInfo info : cp.getTopLevelClassesRecursive(basePackageNameCitizens)) {
					Class<?> test = Class.forName(info.getName());
					// Any exception inside the scan is logged, and the plugin carries on with the
					// Bukkit events it already has.
					if(!citizensAPI.isAssignableCitizenClassFrom(test)) continue;
					Class<? extends Event> clazz = (Class<? extends Event>) test;
					events.put(info.getSimpleName(), clazz);
					try {
						plugin.getServer().getPluginManager().registerEvent(clazz, new Listener(){}, EventPriority.HIGHEST, new EventExecutor(){
							@Override public void execute(Listener listener, Event event) throws EventException {
								passEvent(event);
							}}, plugin);
					}
					catch(IllegalPluginAccessException e) {
						if(!baseEvents.contains(baseEvents))
							baseEvents.add(clazz);
					}
				}
			}
			catch(Exception e) {
				logInfo("Unable to initialize citizens events.");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Linear scan: returns the first base event in baseEvents that is the class itself or a
	 * supertype of it, or null when none is.
	 */
	public Class<? extends Event> getParentBaseEvent(Class<? extends Event> child) {
		for(Class<? extends Event> parent : baseEvents){
			if(parent.isAssignableFrom(child)){
				return parent;
			}
		}
		return null;
	}
	
	private void passEvent(Event e) {
		Class<? extends Event> parent = getParentBaseEvent(e.getClass());
		// Events with no base-event ancestor, or whose base has no manager, are dropped here
		// without any handling.
		if(parent == null) return;
		if(!eventManagers.containsKey(parent)) return;
		EventManager manager = eventManagers.get(parent);
		manager.onEvent(e);
	}
	
	/**
	 * Every known event class is offered to every manager through registerSubEvent.
	 */
	private void initManagers(Plugin plugin) {
		for(Class<? extends Event> baseEvent : baseEvents){
			EventManager em = new EventManager(this, baseEvent);
			eventManagers.put(baseEvent, em);
			for(Class<? extends Event> event : events.values()){
				em.registerSubEvent(event);
			}
		}
	}
	
	public boolean hasScript(String name){
		return scripts.containsKey(name);
	}
	
	/**
	 * Checks the name against the filename pattern, the loaded scripts and the files on disk, and
	 * throws an Exception with a message on the first failure.
	 */
	public Script createNewScript(String name) throws Exception {
		if(!isValidName(name))
			throw new Exception("[" + name + "] is not a valid name to use.");
		if(scripts.containsKey(name))
			throw new Exception("[" + name + "] is already in use.");
		File file = new File(getScriptFolder(), name + ".js");
		if(file.exists())
			throw new Exception("[" + name + ".js] already exist.");
		// The template defines a global with the script's own name, which is the exact condition
		// compileAndAdd checks later.
		String source = "var " + name + " = function(){\r\n \r\n};";
		return new Script(file, name, source);
	}
	
	public boolean deleteScript(String name) {
		if(!scripts.containsKey(name)) return false;
		// The Script is removed from the map before delete is called on it, then unbound from
		// every event.
		scripts.remove(name).delete();
		unregisterAllListener(name);
		return true;
	}
	
	/**
	 * The inner map is created before the script check, so a failed call can leave an empty entry,
	 * which the next save writes as null.
	 */
	public boolean registerListener(Class<? extends Event> clazz, String scriptName) {
		Map<String,Script> registered = listeners.get(clazz);
		if(registered == null) {
			registered = new HashMap<>();
			listeners.put(clazz, registered);
		}
		Script script = scripts.get(scriptName);
		if(script == null) return false;
		// Returns false for an unknown script or a duplicate binding; otherwise it stores the
		// binding and saves listeners.yml at once.
		if(registered.containsKey(scriptName)) return false;
		registered.put(scriptName, script);
		try {
			saveAllListeners();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public boolean unregisterListener(Class<? extends Event> clazz, String scriptName) {
		Map<String,Script> registered = listeners.get(clazz);
		if(registered == null) return false;
		if(!registered.containsKey(scriptName)) return false;
		registered.remove(scriptName);
		try {
			saveAllListeners();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The save above runs while the map is still present and empty, so the event key is
		// written as null before the class is dropped.
		if(registered.isEmpty())
			listeners.remove(clazz);
		return true;
	}
	
	/**
	 * Returns how many event classes the script was removed from; listeners.yml is rewritten even
	 * when that count is zero.
	 */
	public int unregisterAllListener(String scriptName) {
		int count = 0;
		for(Map.Entry<Class<? extends Event>, Map<String, Script>> entry : listeners.entrySet()){
			Map<String,Script> registered = entry.getValue();
			if(!registered.containsKey(scriptName)) continue;
			registered.remove(scriptName);
			count++;
		}
		// Maps left empty stay in listeners, so this save writes their keys as null.
		try {
			saveAllListeners();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return count;
	}

	public Object getVariable(String key) {
		return globalVarMap.get(key);
	}
	
	public Object putVariable(String key, Object val) throws IOException {
		// Binding in sem makes the value a global in every script engine, in addition to storing
		// it in the map.
		sem.put(key, val);
		Object out = globalVarMap.put(key, val);
		// The whole variable file is rewritten synchronously, and an IOException propagates to the
		// caller.
		saveAllGlobalVars();
		return out;
	}
	
	/**
	 * Returns the live map, not a copy, and the same holds for the two getters below.
	 */
	public Map<String, Class<? extends Event>> getEvents(){
		return events;
	}
	
	public List<Class<? extends Event>> getBaseevents() {
		return baseEvents;
	}
	
	public Map<Class<? extends Event>, EventManager> getManagers() {
		return eventManagers;
	}
	
	public String getBasepackagename() {
		return basePackageName;
	}
	
	/**
	 * Each call returns a new Nashorn engine whose engine scope is private and whose global scope
	 * is sem's shared bindings; getEngineByName returns null if no Nashorn engine is available.
	 */
	public ScriptEngine createScriptEngine() {
		return sem.getEngineByName("nashorn");
	}
	
	/**
	 * @param scriptName the same name as the function name.
	 */
	public void compileAndAdd(String scriptName, Script script) throws ScriptException {
		ScriptEngine engine = createScriptEngine();
		// Runs the whole source in a new engine, so top-level statements execute during
		// compilation as well.
		engine.eval(script.getSource());
		// The source must define a variable named exactly like the script; for example foo.js must
		// declare foo.
		if(engine.get(scriptName) == null){
			throw new RuntimeException("Cannot find [" + scriptName + "] function from [" + script.getFile().getName() + "].");
		}
		Object function = engine.eval(scriptName);
		// ScriptObjectMirror wraps JavaScript objects in general, so this rejects primitives such
		// as numbers or strings but still accepts a plain object.
		if(!(function instanceof ScriptObjectMirror)){
			throw new RuntimeException("Cannot cast [" + scriptName + "] to ScriptObjectMirror. Perhaps it's not a function?");
		}
		// Publishing into the shared global bindings lets any engine call the function by the
		// script's name.
		sem.put(scriptName, function);
	}

	/**
	 * Evaluates the text in a new engine and discards the result; only a thrown ScriptException
	 * reports a problem.
	 */
	public void validate(String script) throws ScriptException{
		ScriptEngine engine = createScriptEngine();
		engine.eval(script);
	}

	/**
	 * Logs through Bukkit's server logger with a hand-built plugin-name prefix, not through this
	 * plugin's own logger.
	 */
	public static void logInfo(String message) {
		Bukkit.getLogger().info("[" + PLUGIN_NAME + "] " + message);
	}
	
	/**
	 * COMMENTS mode ignores unescaped whitespace and everything after #, so the notes are not part
	 * of the pattern; for the same reason the space in the last-character class is escaped.
	 */
	private static Pattern pattern = Pattern.compile(""
	        + "# Match a valid Windows filename (unspecified file system).          \n"
	        + "^                                # Anchor to start of string.        \n"
	        + "(?!                              # Assert filename is not: CON, PRN, \n"
	        + "  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n"
	        + "    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n"
	        + "    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n"
	        + "  )                              # LPT6, LPT7, LPT8, and LPT9...     \n"
	        + "  (?:\\.[^.]*)?                  # followed by optional extension    \n"
	        + "  $                              # and end of string                 \n"
	        + ")                                # End negative lookahead assertion. \n"
	        + "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n"
	        + "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n"
	        + "$                                # Anchor to end of string.            ",
	        Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.UNICODE_CASE);
	/**
	 * Must match the whole string: "spawn" passes, while "con.txt" fails the reserved-name check
	 * regardless of case and "name." fails because of the trailing dot; a null name throws from
	 * the matcher.
	 */
	public static boolean isValidName(String name) {
		return pattern.matcher(name).matches();
	}
}
