/*
 * Used when the server is not in online mode. Each of the seven commands the online listener
 * handles is cancelled and answered, on its own thread, with the fail endpoint's message for code
 * 4, sent in red. Any other command passes through untouched.
 */
package fr.renrivio.TweetPlug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class TweetPlugOLListener implements Listener
{
	private TweetPlug plug;
	
	public TweetPlugOLListener(TweetPlug tweetPlug)
	{
		plug = tweetPlug;
	}
	
	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	@EventHandler (priority = EventPriority.LOWEST)
	public void onPlayerCommandPreprocess(final PlayerCommandPreprocessEvent e)
	{
		String[] cmd = e.getMessage().split(" ");
		
		// Only the first word is compared, case-insensitively, so arguments are ignored.
		if(cmd[0].equalsIgnoreCase("/tweet") || cmd[0].equalsIgnoreCase("/tweetlogin") || cmd[0].equalsIgnoreCase("/tweetregister") || cmd[0].equalsIgnoreCase("/tweetchangepw") || cmd[0].equalsIgnoreCase("/tweetforgetpw") || cmd[0].equalsIgnoreCase("/timeline") || cmd[0].equalsIgnoreCase("/mention"))
	    {
			e.setCancelled(true);
			Thread t = new Thread()
			{
				public void run()
				{
					// Code 4 is fixed because every command gets the same refusal here. The player
					// name is the only parameter.
					String url = "http://service.example/api/fail.php?pseudo=" + encode(e.getPlayer().getName()) + "&fail=4";
					BufferedReader in = null;
					String line = null;
					
					try
					{
						URL site = new URL(url);
						in = new BufferedReader(new InputStreamReader(site.openStream()));
						while((line = in.readLine()) != null)
						{
							line = line.replace("\u00ef\u00bb\u00bf", "");
							line = line.replace("</br>", "");
							e.getPlayer().sendMessage(ChatColor.RED + line);
						}
						in.close();
					}
					catch (IOException ex)
					{
						// Unlike the online listener, this logs the exception to the console
						// before telling the player.
						System.out.println(ex.toString());
						e.getPlayer().sendMessage(ChatColor.RED + "Error");
					}
				}
			};
			t.start();
	     }
	}
}
