package org.bukkit;

/**
 * Stand-in for Bukkit's chat colours: each one is its colour code in a string.
 */
public enum ChatColor {
	GOLD('6'), GRAY('7'), DARK_GRAY('8'), LIGHT_PURPLE('d');

	private final char code;

	private ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
