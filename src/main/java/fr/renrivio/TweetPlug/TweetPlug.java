/*
 * Entry point that registers the full command listener when the server runs in online mode, and
 * otherwise a listener that answers each of the plugin's commands with a fixed failure code and
 * prints a notice.
 */
package fr.renrivio.TweetPlug;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class TweetPlug extends JavaPlugin
{
	private TweetPlugListener listener;
	private TweetPlugOLListener listenerOL;
	
	public void onEnable() 
	{
		if (getServer().getOnlineMode())
		{
			listener = new TweetPlugListener(this);
			PluginManager pm = this.getServer().getPluginManager();
			pm.registerEvents(listener, this);
		}
		
		else
		{
			listenerOL = new TweetPlugOLListener(this);
			PluginManager pm = this.getServer().getPluginManager();
			pm.registerEvents(listenerOL, this);
			
			System.out.println("[TweetPlug] This server have the online-mode to false!");
			System.out.println("[TweetPlug] The #TweetPlug is so disabled...");
		}
	}
	
	public void onDisable()
	{
		// listener stays null in offline mode, so stored logins are cleared only when the full
		// listener was registered.
		if (listener != null)
		{
			listener.log.clear();
		}
	}
}
