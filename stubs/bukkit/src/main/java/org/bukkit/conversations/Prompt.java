package org.bukkit.conversations;

/**
 * Stand-in for Bukkit's prompt: one step of a conversation.
 */
public interface Prompt {

	public static final Prompt END_OF_CONVERSATION = null;

	public String getPromptText(ConversationContext context);

	public Prompt acceptInput(ConversationContext context, String input);
}
