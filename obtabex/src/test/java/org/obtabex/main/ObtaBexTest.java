/*
 * End-to-end checks of the plug-in's commands, editor, listeners, variables and Java API, each
 * driven through a separate Java process whose standard input takes the player's lines. A reader
 * thread copies every output character into one shared buffer, and type records the buffer length
 * before it writes, so each wait searches only text printed after that point. Tests put script and
 * YAML files under plugins/ObtaBex before start, so the plug-in finds them on enable, and read
 * files back after close, once the process has ended.
 */
package org.obtabex.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the stand-in server of stubs/bukkit in a temporary folder, with the real
 * plugin.yml and ObtaBex on the class path, and types as the player.
 */
class ObtaBexTest {

	/**
	 * JUnit gives each test a new empty folder, so files written by one test never reach another;
	 * a test that starts two servers reuses the same folder, which is how restarts are checked.
	 */
	@TempDir
	Path dir;

	static class Server implements AutoCloseable {

		final Process process;
		final Writer input;
		/**
		 * StringBuffer synchronizes its methods, so the reader thread can append while the test
		 * thread calls indexOf, length and substring.
		 */
		final StringBuffer output = new StringBuffer();
		final Thread reader;

		/**
		 * With citizens false, every class path entry whose text contains "citizens" is dropped,
		 * so the process runs without those classes.
		 */
		Server(Path dir, boolean citizens) throws IOException {
			String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
					.filter(entry -> citizens || !entry.contains("citizens")).collect(Collectors.joining(File.pathSeparator));
			String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
			// Errors are merged into standard output, so stack traces and log lines land in the
			// same buffer; the working folder is the test's folder, so relative paths the server
			// uses resolve inside it.
			process = new ProcessBuilder(java, "-cp", classPath, "org.bukkit.host.StandInServer").directory(dir.toFile()).redirectErrorStream(true).start();
			input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
			// Reading one character at a time lets a prompt that has no line end show up in the
			// buffer without waiting for more output.
			reader = new Thread(() -> {
				try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
					for (int c; (c = in.read()) != -1;)
						output.append((char) c);
				} catch (IOException e) {
					// A read failure ends the loop and its text is appended, so it shows in the
					// failure message of any later await.
					output.append(e);
				}
			});
			reader.start();
		}

		/** Types a line and returns what the server printed from then until expected. */
		String type(String line, String expected) throws Exception {
			// Taken before the write, so text printed earlier cannot match; anything printed
			// between here and the write still can.
			int from = output.length();
			input.write(line + "\n");
			input.flush();
			return await(from, expected);
		}

		String await(int from, String expected) throws InterruptedException {
			// Polls every 20 ms and fails after 1500 tries, about 30 seconds, printing the whole
			// buffer. An empty expected string matches at once, since indexOf of "" at from is
			// from itself.
			for (int i = 0; output.indexOf(expected, from) < 0; i++) {
				assertTrue(i < 1500, "no [" + expected + "] in:\n" + output);
				Thread.sleep(20);
			}
			// Everything from from to the current end, which may run past the expected text.
			return output.substring(from);
		}

		/** Ends the input, so the server disables its plug-ins and stops. */
		@Override
		public void close() throws Exception {
			// Closing the writer closes the process's standard input.
			input.close();
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
			// The reader ends when the process's output ends; joining makes the buffer complete
			// before the test goes on.
			reader.join();
		}
	}

	Server start() throws IOException {
		return new Server(dir, true);
	}

	Path data(String name) {
		return dir.resolve("plugins/ObtaBex").resolve(name);
	}

	void write(String name, String text) throws IOException {
		Files.createDirectories(data(name).getParent());
		Files.writeString(data(name), text);
	}

	String read(String name) throws IOException {
		return Files.readString(data(name));
	}

	@Test
	void runSeesBukkitScriptsAndVariables() throws Exception {
		// Written before start, so the plug-in loads both files on enable.
		write("Scripts/hello.js", "var hello = function(){ return 'from hello'; };");
		write("gvars.yml", "greeting: hi\n");
		try (Server server = start()) {
			// The expected text proves get('greeting') and the bare name greeting give the same
			// value, that the loaded script is callable, and that Bukkit is reachable from
			// scripts.
			server.type("/evr run print(get('greeting') + ' ' + greeting + ' ' + hello() + ' ' + (Bukkit.getServer() != null))", "hi hi from hello true");
			// An unclosed call fails to compile, and the reply names the command and the exception
			// type.
			String error = server.type("/evr run print(nope(", "Details were sent to console");
			assertTrue(error.contains("/evr run -- ScriptException"), error);
		}
	}

	@Test
	void createWithoutEventSavesAndAddsTheScript() throws Exception {
		try (Server server = start()) {
			// "| save | exit" ends the usage line, so waiting for it waits for the whole editor
			// listing.
			server.type("/evr create hello", "| save | exit");
			assertTrue(server.type("2 print('hi');", "| save | exit").startsWith("1 var hello = function(){\n2 print('hi');\n3 };"));
			server.type("save", "[hello] is saved.");
			server.type("/evr run hello()", "hi");
		}
		// Read after close, so the saved source must be on disk, not only in memory.
		assertTrue(read("Scripts/hello.js").contains("print('hi');"));
	}

	@Test
	void createWithEventRegistersTheListener() throws Exception {
		try (Server server = start()) {
			server.type("/evr create greet AsyncPlayerChatEvent", "| save | exit");
			server.type("2 player.sendMessage('you said ' + message);", "| save | exit");
			server.type("save", "[greet] is saved.");
			// A line without a slash is chat; the reply proves the new script got the chat event
			// with player and message bound.
			server.type("hello there", "you said hello there");
		}
		// listeners.yml keeps each event name with the list of script names registered for it.
		assertTrue(read("listeners.yml").contains("AsyncPlayerChatEvent:\n- greet"));
	}

	@Test
	void createRefusesBadNamesAndUnknownEvents() throws Exception {
		write("Scripts/taken.js", "var taken = function(){};");
		write("Scripts/broken.js", "var broken = function(){");
		try (Server server = start()) {
			// One character, a leading digit and a 31-character name are each refused before any
			// file is made.
			server.type("/evr create a", "[a] is an invalid name to use.");
			server.type("/evr create 1abc", "[1abc] is an invalid name to use.");
			server.type("/evr create a23456789012345678901234567890x", "is too long for the name.");
			server.type("/evr create hello NoSuchEvent", "NoSuchEvent is not a valid Event class!");
			server.type("/evr create taken", "[taken] is already in use.");
			// broken.js does not compile, so no script is held under that name, yet its file
			// exists and creating it is refused.
			server.type("/evr create broken", "[broken.js] already exist.");
		}
	}

	@Test
	void editRecompilesAndRewritesTheScript() throws Exception {
		write("Scripts/hello.js", "var hello = function(){\nprint('v1');\n};");
		try (Server server = start()) {
			// Without a name, edit lists the scripts and its usage.
			String list = server.type("/evr edit", "/evr edit <scriptName>");
			assertTrue(list.contains("hello"), list);
			server.type("/evr edit nope", "cannot find script named [nope]");
			server.type("/evr edit hello", "| save | exit");
			server.type("2 print('v2');", "| save | exit");
			server.type("save", "[hello] is saved.");
			server.type("/evr run hello()", "v2");
		}
		assertTrue(read("Scripts/hello.js").contains("print('v2');"));
	}

	@Test
	void editorKeepsTheSourceOnBadInputAndFailedSave() throws Exception {
		String source = "var hello = function(){\nprint('v1');\n};";
		write("Scripts/hello.js", source);
		try (Server server = start()) {
			server.type("/evr edit hello", "| save | exit");
			// Each input fails in the editor and changes nothing: "9 x" sets index 8 of three
			// lines, "frob" is not a number, "d 0" removes index -1, and "i 1" has no text, so
			// args[1] is out of bounds.
			for (String bad : new String[] { "9 x", "frob 1", "d 0", "i 1" }) {
				String prompt = server.type(bad, "| save | exit");
				assertTrue(prompt.startsWith("1 var hello = function(){\n2 print('v1');\n3 };\n<n>"), prompt);
			}
			// i 1 inserts before the first line, and d 1 then removes it again.
			assertTrue(server.type("i 1 // top", "| save | exit").startsWith("1 // top\n2 var hello"));
			assertTrue(server.type("d 1", "| save | exit").startsWith("1 var hello"));
			// With three lines, "4" gives index 3, equal to the size, so the line is appended
			// instead of set.
			assertTrue(server.type("4 print('added');", "| save | exit").contains("4 print('added');"));
			server.type("1 var hello = function({", "| save | exit");
			// The broken first line makes compiling fail, so the error text is sent and the
			// listing is shown again instead of the saved message.
			String failed = server.type("save", "| save | exit");
			assertTrue(failed.contains("<eval>") && !failed.contains("is saved"), failed);
			// The empty expected text returns at once, so exit is not waited for here.
			server.type("exit", "");
			// The failed save left the running script printing v1.
			server.type("/evr run hello()", "v1");
			server.type("/evr create temp", "| save | exit");
			server.type("exit", "");
			// The second create of temp is accepted only because the first exit deleted the
			// unsaved file.
			server.type("/evr create temp", "| save | exit");
			server.type("exit", "");
			// Waiting for this output gives the server time to handle the exits typed without
			// waiting, before the file check.
			server.type("/evr run print('synced')", "synced");
			assertFalse(Files.exists(data("Scripts/temp.js")));
		}
		// Byte-for-byte equal to the original, since no save succeeded.
		assertEquals(source, read("Scripts/hello.js"));
	}

	@Test
	void removeDeletesAndUnregistersTheScript() throws Exception {
		write("Scripts/hello.js", "var hello = function(){};");
		write("listeners.yml", "PlayerJoinEvent:\n- hello\n");
		try (Server server = start()) {
			server.type("/evr remove hello", "removed [hello]");
			// The first remove already took the script away, so the second finds nothing.
			server.type("/evr remove hello", "cannot find script named [hello]");
		}
		assertFalse(Files.exists(data("Scripts/hello.js")));
		assertFalse(read("listeners.yml").contains("hello"));
	}

	@Test
	void listenersAreKeptInListenersYmlAcrossARestart() throws Exception {
		write("Scripts/hello.js", "var hello = function(e){ player.sendMessage('welcome'); };");
		try (Server server = start()) {
			// The event name is matched regardless of case, and the reply echoes it as typed.
			server.type("/evr listeners register hello playerjoinevent", "[hello] now receives events from [playerjoinevent].");
			// The same event in another case is a duplicate, so registering fails.
			server.type("/evr listeners register hello PlayerJoinEvent", "failed to register. Perhaps already registered?");
			server.type("/evr listeners register nope PlayerJoinEvent", "cannot find script named [nope]");
			server.type("/evr listeners register hello NoSuchEvent", "NoSuchEvent is not a valid Event class!");
		}
		try (Server server = start()) {
			// Searches from 0 because the welcome is printed during startup, proving the
			// registration came back from listeners.yml.
			server.await(0, "welcome");
			String list = server.type("/evr listeners", "/evr listeners register | unregister");
			assertTrue(list.contains("PlayerJoinEvent") && list.contains("hello"), list);
			server.type("/evr listeners unregister hello PlayerJoinEvent", "[hello] now no longer receives events from [PlayerJoinEvent].");
			server.type("/evr listeners unregister hello PlayerJoinEvent", "failed to unregister. Perhaps not registered already?");
		}
		assertFalse(read("listeners.yml").contains("hello"));
	}

	@Test
	void globalVariablesAreKeptInGvarsYmlAcrossARestart() throws Exception {
		try (Server server = start()) {
			// Each reply shows the key and the stored value's text.
			server.type("/evr put loc home", "[home : Location{world=world,x=0.5,y=64.0,z=0.5}] pair is added.");
			server.type("/evr put item sword", "[sword : ItemStack{DIAMOND x 1}] pair is added.");
			server.type("/evr run put('count', 5); print(get('count'))", "5");
			// A key with "/" is refused, and a script array is refused as a value type that cannot
			// be saved.
			server.type("/evr run put('a/b', 1)", "[a/b] cannot be used as key");
			server.type("/evr run put('list', [1])", "[ScriptObjectMirror] is not a valid type to be saved.");
		}
		// The Location is written with the "==" class key, so it can be rebuilt after the restart.
		assertTrue(read("gvars.yml").contains("==: org.bukkit.Location"));
		try (Server server = start()) {
			server.type("/evr get home", "Location{world=world,x=0.5,y=64.0,z=0.5}");
			// After the restart, stored values are still reachable both through get and as bare
			// names.
			server.type("/evr run print(get('sword') + ' ' + count)", "ItemStack{DIAMOND x 1} 5");
			// Putting null deletes the key, so get then prints null.
			server.type("/evr run put('count', null); print('deleted')", "deleted");
			server.type("/evr get count", "null");
			// new keys for two and a half seconds, while the save thread writes gvars.yml each second
			server.type("/evr run var end = Date.now() + 2500; for(var i = 0; Date.now() < end; i++) put('k' + i, i); print('puts done')", "puts done");
			assertFalse(server.output.toString().contains("ConcurrentModificationException"), server.output.toString());
		}
		// The null put removed count from the file too.
		assertFalse(read("gvars.yml").contains("count"));
	}

	@Test
	void reloadReadsScriptsListenersAndVariablesAgain() throws Exception {
		write("Scripts/good.js", "var good = function(){ print('good ok'); };");
		// ghost has no script, so it is left out of the listeners; good runs during startup, which
		// the wait on "good ok" shows.
		write("listeners.yml", "PlayerJoinEvent:\n- ghost\n- good\n");
		try (Server server = start()) {
			server.await(0, "good ok");
			String before = server.type("/evr listeners", "/evr listeners register | unregister");
			// Script names are listed between colour codes, light purple then gray.
			assertTrue(before.contains("[§dgood§7]") && !before.contains("ghost"), before);
			write("Scripts/late.js", "var late = function(){ print('late ok'); };");
			write("Scripts/broken.js", "var broken = function(){");
			write("gvars.yml", "fresh: 7\n");
			write("listeners.yml", "PlayerJoinEvent:\n- late\n");
			String log = server.type("/evr reload", "reload complete");
			// Of late, good and broken, broken fails to compile and is excluded, leaving two
			// loaded.
			assertTrue(log.contains("[1] errornous scripts are excluded.") && log.contains("[2] scripts are loaded."), log);
			server.type("/evr run late(); print(get('fresh'))", "late ok\n7");
			String after = server.type("/evr listeners", "/evr listeners register | unregister");
			// After reload only late is registered, since listeners.yml was replaced.
			assertTrue(after.contains("[§dlate§7]") && !after.contains("good"), after);
		}
	}

	@Test
	void saveallWritesEveryScriptAndTheFiles() throws Exception {
		write("Scripts/hello.js", "var hello = function(){};");
		try (Server server = start()) {
			server.type("/evr run put('k', 'v'); print('put')", "put");
			// With the file deleted, saveall must write it again from the source held in memory.
			Files.delete(data("Scripts/hello.js"));
			server.type("/evr saveall", "save complete");
			assertEquals("var hello = function(){};", read("Scripts/hello.js"));
			assertTrue(read("gvars.yml").contains("k: v"));
			assertTrue(Files.exists(data("listeners.yml")));
		}
	}

	@Test
	void usageListAndNoReplyWithoutPermission() throws Exception {
		try (Server server = start()) {
			server.type("/evr", "/evr put");
			server.type("/evr bogus", "/evr put");
			// Calls onCommand directly twice with a sender built from a script object: without
			// permission no reply is sent, with it the usage list arrives.
			String replies = server.type("/evr run var o = Bukkit.getServer().getPluginManager().getPlugin('ObtaBex');"
					+ " var Sender = Java.type('org.bukkit.command.CommandSender'); var Command = Java.type('org.bukkit.command.Command');"
					+ " [false, true].forEach(function(p){ o.onCommand(new Sender({ hasPermission: function(){ return p; },"
					+ " sendMessage: function(m){ print(p + ' got ' + m); } }), new Command('obtabex'), 'evr', []); }); print('done')", "done");
			assertTrue(replies.contains("true got /evr saveall") && !replies.contains("false got"), replies);
		}
	}

	@Test
	void eventsReachScriptsWithTheirFieldsAndAFailureDoesNotStopTheOthers() throws Exception {
		write("Scripts/bad.js", "var bad = function(e){ nope(); };");
		write("Scripts/good.js", "var good = function(e){ player.sendMessage('heard ' + message + ' ' + (e instanceof Java.type('org.bukkit.event.player.AsyncPlayerChatEvent'))); };");
		write("listeners.yml", "AsyncPlayerChatEvent:\n- bad\n- good\n");
		try (Server server = start()) {
			server.type("hey", "heard hey true");
			// bad is registered first and fails; the second chat then waits for its error, while
			// the first already showed good still replying.
			server.type("hey", "Script Error in [bad]");
		}
	}

	@Test
	void citizensEventsAreListedAndReachScripts() throws Exception {
		write("Scripts/onnpc.js", "var onnpc = function(e){ print('npc ' + npc + ' created'); };");
		try (Server server = start()) {
			// The hook message is printed during startup, so the search starts at 0.
			server.await(0, "Now hooking Citizens plugin.");
			String events = server.type("/evr events", "PlayerJoinEvent");
			assertTrue(events.contains("NPCCreateEvent"), events);
			server.type("/evr listeners register onnpc npccreateevent", "now receives events");
			// Builds the Citizens event with the name Bob and fires it through the plugin manager,
			// so the npc value the script prints comes from that event.
			server.type("/evr run Bukkit.getServer().getPluginManager().callEvent(new (Java.type('net.citizensnpcs.api.event.NPCCreateEvent'))('Bob'))", "npc Bob created");
		}
	}

	@Test
	void withoutCitizensTheRestStillWorks() throws Exception {
		try (Server server = new Server(dir, false)) {
			String events = server.type("/evr events", "PlayerJoinEvent");
			assertFalse(events.contains("NPCCreateEvent"), events);
			server.type("/evr run print('still ' + 'runs')", "still runs");
			// Without Citizens on the class path, the hook message never appears.
			assertFalse(server.output.toString().contains("hooking"));
		}
	}

	@Test
	void configYmlIsWrittenOnEnableAndKeptOnReload() throws Exception {
		try (Server server = start()) {
			server.type("/evr run print('up')", "up");
			String config = read("config.yml");
			// Each default key is written to config.yml on enable.
			for (String key : new String[] { "Enable: true", "Debug: false", "Lang: eng", "serverName: yourServer", "Enabled: true", "DBAddr: localhost", "DBName: somedb", "DBUser: root", "DBPassword: '1234'" })
				assertTrue(config.contains(key), config);
			write("config.yml", config.replace("Lang: eng", "Lang: kor"));
			server.type("/evr reload", "reload complete");
			// Reload keeps the edited language value instead of writing the defaults back.
			assertTrue(read("config.yml").contains("Lang: kor"));
		}
	}

	@Test
	void javaApiServesOtherPlugins() throws Exception {
		try (Server server = start()) {
			// One script call goes through the plug-in's Java methods: a new script is given
			// source, compiled and added, a variable is put and read back, and the event map is
			// looked up by a lowercase name.
			server.type("/evr run var o = Bukkit.getServer().getPluginManager().getPlugin('ObtaBex'); var s = o.createNewScript('api');"
					+ " s.setSource(\"var api = function(){ return 'api ok'; };\"); o.compileAndAdd('api', s); o.putVariable('k', 'v');"
					+ " print(api() + ' ' + o.getVariable('k') + ' ' + o.getEvents().containsKey('playerjoinevent'))", "api ok v true");
		}
	}
}
