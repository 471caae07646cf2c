package org.bukkit.conversations;

/**
 * Stand-in for Bukkit's conversation context.
 */
public class ConversationContext {

	private final Conversable forWhom;

	/**
	 * Unlike Bukkit's context, which also takes the plug-in and initial session data, this one
	 * holds only the conversable.
	 */
	public ConversationContext(Conversable forWhom) {
		this.forWhom = forWhom;
	}

	public Conversable getForWhom() {
		return forWhom;
	}
}
