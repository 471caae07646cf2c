package org.bukkit.conversations;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's conversation: shows each prompt's text and hands the next input to it,
 * until a prompt returns END_OF_CONVERSATION.
 */
public class Conversation {

	private final ConversationContext context;
	private Prompt currentPrompt;

	public Conversation(Plugin plugin, Conversable forWhom, Prompt firstPrompt) {
		this.context = new ConversationContext(forWhom);
		this.currentPrompt = firstPrompt;
	}

	public void begin() {
		context.getForWhom().beginConversation(this);
		outputNextPrompt();
	}

	public void acceptInput(String input) {
		currentPrompt = currentPrompt.acceptInput(context, input);
		outputNextPrompt();
	}

	private void outputNextPrompt() {
		if (currentPrompt == Prompt.END_OF_CONVERSATION)
			context.getForWhom().abandonConversation(this);
		else
			context.getForWhom().sendRawMessage(currentPrompt.getPromptText(context));
	}
}
