package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * Stand-in for Bukkit's item stack: a material name and an amount, saved as a map.
 */
public class ItemStack implements ConfigurationSerializable {

	private final String type;
	private final int amount;

	public ItemStack(String type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	@Override
	public Map<String, Object> serialize() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("type", type);
		// Amount is always stored here, while Bukkit omits it when it is 1.
		map.put("amount", amount);
		return map;
	}

	public static ItemStack deserialize(Map<String, Object> map) {
		return new ItemStack((String) map.get("type"), ((Number) map.get("amount")).intValue());
	}

	@Override
	public String toString() {
		return "ItemStack{" + type + " x " + amount + "}";
	}
}
