package org.bukkit.conversations;

/**
 * Stand-in for Bukkit's prompt that takes a line of text.
 */
public abstract class StringPrompt implements Prompt {
}
