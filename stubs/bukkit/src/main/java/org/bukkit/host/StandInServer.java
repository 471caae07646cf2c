package org.bukkit.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.conversations.Conversation;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for a Bukkit server, not a game: it loads every plugin.yml on the class path, gives
 * each plug-in the data folder plugins/<name>/, enables the plug-ins (each after those in its
 * softdepend), lets one operator player join, and reads standard input as that player's chat.
 * A line goes to the player's conversation while there is one; "/..." is a command; any other
 * line fires AsyncPlayerChatEvent. What the player is sent is printed on standard output. At
 * the end of input the plug-ins are disabled in reverse order.
 */
public class StandInServer implements Server, PluginManager {

	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final List<JavaPlugin> enabled = new ArrayList<>();
	private final StandInPlayer player = new StandInPlayer();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		StandInServer server = new StandInServer();
		Bukkit.setServer(server);
		Enumeration<URL> descriptions = StandInServer.class.getClassLoader().getResources("plugin.yml");
		while (descriptions.hasMoreElements()) {
			try (InputStream stream = descriptions.nextElement().openStream()) {
				PluginDescriptionFile description = new PluginDescriptionFile(stream);
				JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
				plugin.init(server, description, new File("plugins", description.getName()));
				server.plugins.put(description.getName(), plugin);
			}
		}
		for (JavaPlugin plugin : server.plugins.values())
			server.enable(plugin);
		server.callEvent(new PlayerJoinEvent(server.player));
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = input.readLine()) != null;)
			server.chat(line);
		Collections.reverse(server.enabled);
		for (JavaPlugin plugin : server.enabled) {
			Bukkit.getLogger().info("Disabling " + plugin.getDescription().getName());
			plugin.setEnabled(false);
		}
	}

	private void enable(JavaPlugin plugin) {
		if (plugin.isEnabled())
			return;
		// Only softdepend orders enabling in this stub; depend and loadbefore are not read, unlike
		// Bukkit, which honours both.
		for (String name : plugin.getDescription().getSoftDepend())
			if (plugins.containsKey(name))
				enable(plugins.get(name));
		Bukkit.getLogger().info("Enabling " + plugin.getDescription().getName());
		plugin.setEnabled(true);
		enabled.add(plugin);
	}

	private void chat(String line) {
		if (player.conversation != null)
			player.conversation.acceptInput(line);
		else if (line.startsWith("/"))
			dispatchCommand(line.substring(1).split(" "));
		else
			callEvent(new AsyncPlayerChatEvent(player, line));
	}

	private void dispatchCommand(String[] words) {
		for (JavaPlugin plugin : enabled) {
			for (Map.Entry<String, Map<String, Object>> command : plugin.getDescription().getCommands().entrySet()) {
				Object aliases = command.getValue().getOrDefault("aliases", List.of());
				if (command.getKey().equalsIgnoreCase(words[0]) || ((List<?>) aliases).contains(words[0].toLowerCase())) {
					// The result of onCommand is ignored here, while Bukkit sends the command's
					// usage message when it is false.
					plugin.onCommand(player, new Command(command.getKey()), words[0], Arrays.copyOfRange(words, 1, words.length));
					return;
				}
			}
		}
		player.sendMessage("Unknown command.");
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	@Override
	public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
		// Priority and plugin are ignored in this stub, so listeners run in registration order,
		// unlike Bukkit, which orders them by priority.
		getHandlerList(event).register(listener, executor);
	}

	@Override
	public void callEvent(Event event) {
		getHandlerList(event.getClass()).call(event);
	}

	/**
	 * The static getHandlerList of the class, or else of its nearest parent below Event.
	 */
	private static HandlerList getHandlerList(Class<?> clazz) {
		try {
			return (HandlerList) clazz.getDeclaredMethod("getHandlerList").invoke(null);
		} catch (NoSuchMethodException e) {
			Class<?> parent = clazz.getSuperclass();
			if (parent != Event.class && Event.class.isAssignableFrom(parent))
				return getHandlerList(parent);
			throw new IllegalPluginAccessException("Unable to find handler list for event " + clazz.getName());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The one player: an operator, at the spawn of "world", with a diamond in hand.
	 */
	private static class StandInPlayer implements Player {

		private final Location location = new Location("world", 0.5, 64, 0.5);
		private final ItemStack itemInHand = new ItemStack("DIAMOND", 1);
		private Conversation conversation;

		@Override
		public void sendMessage(String message) {
			System.out.println(message);
		}

		@Override
		public boolean hasPermission(String name) {
			// Every permission is granted here, whereas a Bukkit player's answer depends on its
			// permissions and operator status.
			return true;
		}

		@Override
		public Location getLocation() {
			return location;
		}

		@Override
		public ItemStack getItemInHand() {
			return itemInHand;
		}

		@Override
		public void beginConversation(Conversation conversation) {
			this.conversation = conversation;
		}

		@Override
		public void abandonConversation(Conversation conversation) {
			this.conversation = null;
		}

		@Override
		public void sendRawMessage(String message) {
			sendMessage(message);
		}
	}
}
