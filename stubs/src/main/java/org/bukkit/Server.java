// Stand-in for the Bukkit server API: the server. Its main loads a plug-in jar as a server does and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server
{
	private final boolean onlineMode;
	private final String ip;
	private final int port;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new HashMap<String, Player>();
	
	public Server(Properties properties)
	{
		onlineMode = Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
		ip = properties.getProperty("server-ip", "");
		port = Integer.parseInt(properties.getProperty("server-port", "25565"));
	}
	
	public boolean getOnlineMode()
	{
		return onlineMode;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public PluginManager getPluginManager()
	{
		return pluginManager;
	}
	
	/**
	 * Any name gives a player, made on first use and kept, unlike Bukkit, which gives null for a
	 * name with no online player.
	 */
	public Player getPlayer(String name)
	{
		if (!players.containsKey(name))
		{
			players.put(name, new Player(name));
		}
		return players.get(name);
	}
	
	/** Loads the plug-in jar (or classes folder) at path: creates the main class of its plugin.yml and enables it. */
	public JavaPlugin load(File path) throws Exception
	{
		URLClassLoader loader = new URLClassLoader(new URL[] {path.toURI().toURL()}, Server.class.getClassLoader());
		// Reads plugin.yml as a Java properties file rather than as YAML like Bukkit, so only flat
		// key: value lines such as main are read.
		Properties yml = new Properties();
		InputStream in = loader.findResource("plugin.yml").openStream();
		yml.load(in);
		in.close();
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getProperty("main")).getDeclaredConstructor().newInstance();
		plugin.setServer(this);
		plugin.onEnable();
		return plugin;
	}
	
	/** One console line: join NAME, quit NAME, or NAME /command args. */
	public void dispatch(String line)
	{
		String[] words = line.trim().split(" ", 2);
		if (words.length < 2)
		{
			System.out.println("Type join NAME, quit NAME, NAME /command or stop");
		}
		else if (words[0].equals("join"))
		{
			pluginManager.callEvent(new PlayerJoinEvent(getPlayer(words[1])));
		}
		else if (words[0].equals("quit"))
		{
			pluginManager.callEvent(new PlayerQuitEvent(getPlayer(words[1])));
		}
		else
		{
			PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(getPlayer(words[0]), words[1]);
			pluginManager.callEvent(event);
			if (!event.isCancelled())
			{
				System.out.println("Unknown command. Type \"/help\" for help.");
			}
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		Properties properties = new Properties();
		if (new File("server.properties").exists())
		{
			InputStream in = new FileInputStream("server.properties");
			properties.load(in);
			in.close();
		}
		Server server = new Server(properties);
		JavaPlugin plugin = server.load(new File(args[0]));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("stop"))
		{
			server.dispatch(line);
		}
		plugin.onDisable();
	}
}
