package org.obtabex.main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.conversations.Conversable;
import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.plugin.Plugin;
import org.obtabex.constants.Script;

/**
 * The in-game editor: a conversation with the player on a copy of a script's source, split into
 * lines. Nothing reaches the script until save compiles the edited source.
 */
public class ScriptEditManager extends Manager {

	private static final String usage = "<n> <text> : set line n | i <n> <text> : insert before line n | d <n> : delete line n | save | exit";

	public ScriptEditManager(Plugin plugin) {
		super(plugin);
	}

	public void startEdit(Conversable who, Script script) {
		startEdit(who, script, null);
	}

	/**
	 * @param onSave runs after the script is compiled and saved; may be null.
	 */
	public void startEdit(Conversable who, Script script, Runnable onSave) {
		new Conversation(plugin, who, new EditPrompt(script, onSave)).begin();
	}

	@Override
	public void onDisable() {

	}

	private class EditPrompt extends StringPrompt {

		private final Script script;
		private final Runnable onSave;
		private final List<String> lines;

		EditPrompt(Script script, Runnable onSave) {
			this.script = script;
			this.onSave = onSave;
			this.lines = new ArrayList<String>(Arrays.asList(script.getSource().split("\r?\n", -1)));
		}

		@Override
		public String getPromptText(ConversationContext context) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < lines.size(); i++)
				builder.append(i + 1).append(' ').append(lines.get(i)).append(ObtaBex.separator);
			return builder.append(usage).toString();
		}

		/**
		 * A bad number or an unknown word changes nothing, and the prompt with its usage is shown
		 * again.
		 */
		@Override
		public Prompt acceptInput(ConversationContext context, String input) {
			String[] words = input.split(" ", 2);
			try {
				if (words[0].equals("save"))
					return save(context) ? END_OF_CONVERSATION : this;
				if (words[0].equals("exit")) {
					// A created script that was never saved is not held by the plugin yet; its
					// empty file goes, so the name can be used again.
					if (!plugin.hasScript(script.scriptName))
						script.delete();
					return END_OF_CONVERSATION;
				}
				if (words[0].equals("d")) {
					lines.remove(Integer.parseInt(words[1]) - 1);
				}
				else if (words[0].equals("i")) {
					String[] args = words[1].split(" ", 2);
					lines.add(Integer.parseInt(args[0]) - 1, args[1]);
				}
				else {
					int index = Integer.parseInt(words[0]) - 1;
					if (index == lines.size())
						lines.add(words[1]);
					else
						lines.set(index, words[1]);
				}
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				// nothing changes.
			}
			return this;
		}

		/**
		 * On failure the old source is put back and editing goes on.
		 */
		private boolean save(ConversationContext context) {
			String oldSource = script.getSource();
			script.setSource(String.join(ObtaBex.separator, lines));
			try {
				plugin.compileAndAdd(script.scriptName, script);
				script.save();
			} catch (Exception e) {
				script.setSource(oldSource);
				context.getForWhom().sendRawMessage(e.getMessage());
				return false;
			}
			if (onSave != null)
				onSave.run();
			context.getForWhom().sendRawMessage("[" + script.scriptName + "] is saved.");
			return true;
		}
	}
}
