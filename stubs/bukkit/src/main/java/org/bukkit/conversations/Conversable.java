package org.bukkit.conversations;

/**
 * Stand-in for Bukkit's conversable: whoever a conversation talks to.
 */
public interface Conversable {

	public void beginConversation(Conversation conversation);

	public void abandonConversation(Conversation conversation);

	public void sendRawMessage(String message);
}
