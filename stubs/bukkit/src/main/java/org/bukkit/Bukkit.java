package org.bukkit;

import java.util.logging.Logger;

/**
 * Stand-in for Bukkit's static entry point: holds the running stand-in server.
 */
public final class Bukkit {

	private static Server server;

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server server) {
		Bukkit.server = server;
	}

	public static Logger getLogger() {
		return Logger.getLogger("Minecraft");
	}
}
