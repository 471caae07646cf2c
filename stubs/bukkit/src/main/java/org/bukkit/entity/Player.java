/*
 * Declares only two of the many methods of Bukkit's real Player.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.conversations.Conversable;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for Bukkit's player.
 */
public interface Player extends CommandSender, Conversable {

	public Location getLocation();

	public ItemStack getItemInHand();
}
