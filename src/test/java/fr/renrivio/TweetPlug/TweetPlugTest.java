/*
 * Runs the TweetPlug plug-in end to end against TweetService. start launches the service with the
 * version it announces and sends the JVM's HTTP and HTTPS traffic through the service's local
 * proxy. It then builds a Server in the chosen online mode and loads and enables the plug-in from
 * target/classes, and it must run before any typing. type drives console lines and waits for the
 * named player's replies, which the tests compare with colour-prefixed texts. stop closes the
 * service after each test.
 */
package fr.renrivio.TweetPlug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.TweetService;

/** Each job through the plug-in as the stand-in server loads it, against the stand-in web service. */
class TweetPlugTest
{
	/**
	 * Same text as entry 3 of the service's fail answers, given for commands that need a login.
	 */
	private static final String NOT_LOGGED = "You are not logged in: /tweetlogin <password>";
	private ServerSocket service;
	private Server server;
	private JavaPlugin plugin;
	
	private void start(String version, String onlineMode) throws Exception
	{
		// Port 0 picks a free port; closing the returned proxy socket also stops the service's
		// HTTP and HTTPS servers.
		service = TweetService.start(0, version);
		for (String scheme : new String[] {"http", "https"})
		{
			// JVM-wide proxy settings, read by java.net URL connections, that send plain and HTTPS
			// requests to the service; each start points them at the new port.
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(service.getLocalPort()));
		}
		// Trusts the service's self-made certificate; the default SSL context reads these
		// properties once, so they must be set before the JVM's first HTTPS connection.
		System.setProperty("javax.net.ssl.trustStore", TweetService.KEYSTORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		Properties properties = new Properties();
		properties.setProperty("online-mode", onlineMode);
		properties.setProperty("server-ip", "127.0.0.1");
		server = new Server(properties);
		// Reads plugin.yml from the compiled classes, so the plug-in must be built first.
		plugin = server.load(new File("target/classes"));
	}
	
	@AfterEach
	void stop() throws Exception
	{
		service.close();
	}
	
	/** Types a console line; returns what the player is then shown, once it has the given count of lines or after 3 s. */
	private String type(String line, int lines) throws InterruptedException
	{
		// The player is the first word, or the second after join; for quit alice it is a player
		// named quit, which is harmless since those calls wait for 0 lines.
		Player player = server.getPlayer(line.split(" ")[line.startsWith("join ") ? 1 : 0]);
		player.messages.clear();
		server.dispatch(line);
		// A count of 0 lines never waits; a reply that never comes ends the wait after 3000 ms and
		// shows as a failed comparison, not a hang.
		for (long end = System.currentTimeMillis() + 3000; player.messages.size() < lines && System.currentTimeMillis() < end;)
		{
			Thread.sleep(10);
		}
		return String.join("\n", player.messages);
	}
	
	private void shown(String expected, String line) throws InterruptedException
	{
		assertEquals(ChatColor.AQUA + expected, type(line, 1));
	}
	
	private void register(String... names) throws InterruptedException
	{
		for (String name : names)
		{
			shown("Welcome " + name + ": your account is created and you are logged in", name + " /tweetregister pw" + name + " " + name + "@mail.test 42");
		}
	}
	
	@Test
	void onlineModeRegistersTheListenerThatTakesTheCommands() throws Exception
	{
		start("1.1.1", "true");
		assertTrue(plugin instanceof TweetPlug);
		// The plug-in's listener cancels its own /tweet command and leaves /help for the server.
		PlayerCommandPreprocessEvent tweet = new PlayerCommandPreprocessEvent(server.getPlayer("alice"), "/tweet hi");
		PlayerCommandPreprocessEvent help = new PlayerCommandPreprocessEvent(server.getPlayer("alice"), "/help");
		server.getPluginManager().callEvent(tweet);
		server.getPluginManager().callEvent(help);
		assertTrue(tweet.isCancelled());
		assertFalse(help.isCancelled());
	}
	
	@Test
	void offlineModeAnswersEachCommandWithFail4InRed() throws Exception
	{
		start("1.1.1", "false");
		for (String command : "/tweetregister /tweetlogin /tweet /tweetchangepw /tweetforgetpw /timeline /mention".split(" "))
		{
			assertEquals(ChatColor.RED + "This server runs in offline mode: #TweetPlug is disabled", type("alice " + command + " x", 1));
		}
	}
	
	@Test
	void joinShowsTheUpdateOnlyWhenTheVersionsDiffer() throws Exception
	{
		start("1.2.0", "true");
		shown("The version 1.2.0 of #TweetPlug can be downloaded", "join alice");
		stop();
		start("1.1.1", "true");
		// No update message is expected when the announced version is 1.1.1, so type waits the
		// full 3 s and returns an empty string.
		assertEquals("", type("join alice", 1));
	}
	
	@Test
	void registerLogsInAndWrongUsageGivesFail1() throws Exception
	{
		start("1.1.1", "true");
		register("alice", "bob");
		shown("Tweet sent: hi", "alice /tweet hi");
		shown("Tweet sent: yo", "bob /tweet yo");
		shown("The pseudo alice is already taken", "alice /tweetregister x alice@mail.test 1");
		shown("Usage: /tweetregister <password> <email> <key>", "carol /tweetregister pw carol@mail.test");
	}
	
	@Test
	void loginKeepsEachPlayersPasswordAndWrongUsageGivesFail2() throws Exception
	{
		start("1.1.1", "true");
		register("alice", "bob");
		type("quit alice", 0);
		type("quit bob", 0);
		shown("You are logged in as alice", "alice /tweetlogin pwalice");
		shown("You are logged in as bob", "bob /tweetlogin pwbob");
		shown("Tweet sent: hi", "alice /tweet hi");
		shown("Tweet sent: yo", "bob /tweet yo");
		shown("Usage: /tweetlogin <password>", "alice /tweetlogin pw alice");
	}
	
	@Test
	void tweetMarksSpecialCharactersReplacesIpAndNeedsALogin() throws Exception
	{
		start("1.1.1", "true");
		register("alice");
		// The service maps [at], [diez], [and] and [more] back to @, #, & and +, so this echo
		// matches only when the plug-in marks those characters that way.
		shown("Tweet sent: @bob #tag a & b 1+1 127.0.0.1:25565", "alice /tweet @bob #tag a & b 1+1 %ip%");
		shown(NOT_LOGGED, "bob /tweet hi");
	}
	
	@Test
	void changePasswordAndWrongUsageGivesFail5() throws Exception
	{
		start("1.1.1", "true");
		register("alice", "bob");
		shown("Your password is changed", "alice /tweetchangepw pwalice new new");
		shown("Wrong password for alice", "alice /tweetlogin pwalice");
		shown("You are logged in as alice", "alice /tweetlogin new");
		shown("You are logged in as bob", "bob /tweetlogin pwbob");
		shown("Usage: /tweetchangepw <current> <new> <confirm>", "alice /tweetchangepw new new");
	}
	
	@Test
	void forgetPasswordResetsItAndWrongUsageGivesFail6() throws Exception
	{
		start("1.1.1", "true");
		register("alice", "bob");
		// The new password is random and only printed by the service, so only the refusal of the
		// old password is checked.
		shown("A new password has been sent to alice@mail.test", "alice /tweetforgetpw alice@mail.test");
		shown("Wrong password for alice", "alice /tweetlogin pwalice");
		shown("You are logged in as bob", "bob /tweetlogin pwbob");
		shown("Usage: /tweetforgetpw <email>", "alice /tweetforgetpw");
	}
	
	@Test
	void timelineShowsTheNewestTweetsThreeByDefault() throws Exception
	{
		start("1.1.1", "true");
		register("alice", "bob");
		for (String word : "one two three".split(" "))
		{
			shown("Tweet sent: " + word, "alice /tweet " + word);
		}
		shown("Tweet sent: four", "bob /tweet four");
		// Newest first: after one, two and three by alice and four by bob, a count of 2 gives four
		// then three, and no count gives three lines.
		assertEquals("bob: four\nalice: three", type("alice /timeline 2", 2));
		assertEquals("bob: four\nalice: three\nalice: two", type("bob /timeline", 3));
		shown("The number must be from 1 to 15", "alice /timeline 16");
		shown(NOT_LOGGED, "carol /timeline");
	}
	
	@Test
	void mentionShowsTheTweetsThatNameThePlayer() throws Exception
	{
		start("1.1.1", "true");
		register("alice", "bob");
		shown("Tweet sent: hi @bob", "alice /tweet hi @bob");
		shown("Tweet sent: @alice yo", "bob /tweet @alice yo");
		shown("Tweet sent: hello all", "alice /tweet hello all");
		assertEquals("alice: hi @bob", type("bob /mention", 1));
		assertEquals("bob: @alice yo", type("alice /mention 1", 1));
		shown("The number must be from 1 to 15", "alice /mention 0");
		shown(NOT_LOGGED, "carol /mention");
	}
	
	@Test
	void quitAndDisableLogOut() throws Exception
	{
		start("1.1.1", "true");
		register("alice", "bob");
		type("quit alice", 0);
		shown(NOT_LOGGED, "alice /tweet hi");
		shown("Tweet sent: hi", "bob /tweet hi");
		plugin.onDisable();
		shown(NOT_LOGGED, "bob /tweet hi");
	}
	
	@Test
	void anUnreachableServiceGivesTheErrorInRed() throws Exception
	{
		start("1.1.1", "true");
		service.close();
		// With the service closed, the plug-in answers in online mode with its red error line and
		// in offline mode with a bare red Error.
		assertEquals(ChatColor.RED + "[#TweetPlug] - An error has occured", type("alice /tweetlogin pw", 1));
		start("1.1.1", "false");
		service.close();
		assertEquals(ChatColor.RED + "Error", type("alice /tweet hi", 1));
	}
}
