/*
 * Handles chat commands that post to and read from a remote web API, keeping a login per player.
 * Each recognised command is cancelled, its arguments are checked, and a new worker thread sends
 * an HTTP GET built from them and relays each response line to the player. Malformed input instead
 * asks the fail endpoint for a message, using a numeric code. Login and register store the name
 * and password in log once the response is read without an I/O error. /tweet, /timeline and
 * /mention require that entry and send its password, and quitting removes it. On each join a
 * worker thread compares a published version with the local one and relays the update text when
 * they differ.
 */
package fr.renrivio.TweetPlug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class TweetPlugListener implements Listener
{
	private TweetPlug plug;
	/**
	 * Maps player name to the password last sent by login or register. It is written from worker
	 * threads and read on the event thread, hence the concurrent map. The presence of an entry is
	 * what the commands test as being logged in.
	 */
	ConcurrentHashMap<String, String> log = new ConcurrentHashMap<String, String>();
	/**
	 * Compared case-insensitively with the first line returned by the version endpoint at each
	 * join.
	 */
	String version="1.1.1";
	String versionUrl="http://service.example/api/version.php";
	/**
	 * Sent in red when a request fails. getVersion also returns it, so a failed version check
	 * counts as a mismatch.
	 */
	String error = "[#TweetPlug] - An error has occured";
	
	public TweetPlugListener(TweetPlug tweetPlug)
	{
		plug = tweetPlug;
	}
	
	/**
	 * Encodes one query parameter as UTF-8 form data: a space becomes + and & becomes %26. Every
	 * Java platform supports UTF-8, so the catch only satisfies the checked exception.
	 */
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
	
	/**
	 * Prepares a value for the tweet endpoint. @, # and + become bracketed words, and an & next to
	 * a space becomes [and] before encoding. For example, "a & b" becomes "a [and] b" and then
	 * "a+%5Band%5D+b". An & with no space beside it is only percent-encoded.
	 */
	private static String markTweet(String value)
	{
		value = value.replaceAll("@", "[at]");
		value = value.replaceAll(" &", " [and]");
		value = value.replaceAll("& ", "[and] ");
		// This uses plain replace because a lone + is not a valid regex for replaceAll.
		value = value.replace("+", "[more]");
		value = value.replaceAll("#", "[diez]");
		return encode(value);
	}
	
	/**
	 * The version check runs on its own thread because it makes a blocking HTTP request at every
	 * join.
	 */
	@EventHandler (priority = EventPriority.LOWEST)
	public void PlayerJoin (final PlayerJoinEvent e)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				if(!getVersion(versionUrl).equalsIgnoreCase(version))
				{
					thereIsAnUpdate(e.getPlayer(), versionUrl);
				}
			}
		};
		t.start();
	}
	
	/**
	 * Forgets the stored login, so a player who rejoins must log in again.
	 */
	@EventHandler (priority = EventPriority.LOWEST)
	public void PlayerQuit (PlayerQuitEvent e)
	{
		log.remove(e.getPlayer().getName());
	}
	
	@EventHandler (priority = EventPriority.LOWEST)
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent e)
	{
		// The message is split on single spaces, so doubled spaces produce empty arguments that
		// count toward the length checks.
		final String[] cmd = e.getMessage().split(" ");
		final Player p = e.getPlayer();
		// Computed for every command but used only by /tweet.
		final String tweet = getTweet(e.getMessage());
		final String pseudo = e.getPlayer().getName();
		final String url = "https://service.example/api/";
	    
	    // Each branch cancels the command so the server does not handle it further, and does the
	    // HTTP work on a new thread. A wrong argument shape calls getError with a code that tells
	    // which command failed.
	    if(cmd[0].equalsIgnoreCase("/tweetregister"))
	    {
	    	e.setCancelled(true);
	    	// Expects exactly three arguments. The last one must be an optional minus sign and at
	    	// most nine digits, so parseInt cannot overflow, since 999999999 fits in an int.
	    	if(cmd.length==4 && cmd[3].matches("-?\\d{1,9}"))
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				register(p, url, pseudo, cmd[1], cmd[2], Integer.parseInt(cmd[3]));
	    			}
	    		};
	    		t.start();
	    	}
	    	else
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				getError(p, url, 1);
	    			}
	    		};
	    		t.start();
	    	}
	    }
	    
	    if(cmd[0].equalsIgnoreCase("/tweetlogin"))
	    {
	    	e.setCancelled(true);
	    	if(cmd.length==2)
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				login(p, url, pseudo, cmd[1]);
	    			}
	    		};
	    		t.start();
	    	}
	    	else
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				getError(p, url, 2);
	    			}
	    		};
	    		t.start();
	    	}
	    }
	    
	    if(cmd[0].equalsIgnoreCase("/tweet"))
	    {
	    	e.setCancelled(true);
	    	// Only players with a stored login may tweet. The password sent is the stored one, not
	    	// an argument.
	    	if(log.containsKey(pseudo))
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				sendTweet(p, url, pseudo, log.get(pseudo), tweet);
	    			}
	    		};
	    		t.start();
	    	}
	    	else
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				getError(p, url, 3);
	    			}
	    		};
	    		t.start();
	    	}
	    }
	    
	    if(cmd[0].equalsIgnoreCase("/tweetchangepw"))
	    {
	    	e.setCancelled(true);
	    	if(cmd.length==4)
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				changePassword(p, url, pseudo, cmd[1], cmd[2], cmd[3]);
	    			}
	    		};
	    		t.start();
	    	}
	    	else
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				getError(p, url, 5);
	    			}
	    		};
	    		t.start();
	    	}
	    }
	    
	    if(cmd[0].equalsIgnoreCase("/tweetforgetpw"))
	    {
	    	e.setCancelled(true);
	    	if(cmd.length==2)
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				forgetPassword(p, url, pseudo, cmd[1]);
	    			}
	    		};
	    		t.start();
	    	}
	    	else
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				getError(p, url, 6);
	    			}
	    		};
	    		t.start();
	    	}
	    }
	    
	    if(cmd[0].equalsIgnoreCase("/timeline"))
	    {
	    	e.setCancelled(true);
	    	if(log.containsKey(pseudo))
	    	{
    			// With no argument, or with more than one, the count defaults to 3. A single
    			// argument must be from 1 to 15, so "/timeline 20" gets code 7.
    			if(cmd.length==2)
    			{
    				// The digit check comes first so the parseInt calls cannot overflow.
    				if(cmd[1].matches("\\d{1,9}") && Integer.parseInt(cmd[1])>=1 && Integer.parseInt(cmd[1])<=15)
					{
			    		Thread t = new Thread()
			    		{
			    			public void run()
			    			{
			    				getTimeline(p, url, pseudo, log.get(pseudo), Integer.parseInt(cmd[1]));
			    			}
			    		};
			    		t.start();
					}
    				else
    				{
    					Thread t = new Thread()
    		    		{
    		    			public void run()
    		    			{
    		    				getError(p, url, 7);
    		    			}
    		    		};
    		    		t.start();
    				}
    			}
    			else
    			{
    				Thread t = new Thread()
		    		{
		    			public void run()
		    			{
		    				getTimeline(p, url, pseudo, log.get(pseudo), 3);
		    			}
		    		};
		    		t.start();
    			}
	    	}
	    	else
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				getError(p, url, 3);
	    			}
	    		};
	    		t.start();
	    	}
	    }
	    
	    if(cmd[0].equalsIgnoreCase("/mention"))
	    {
	    	e.setCancelled(true);
	    	if(log.containsKey(pseudo))
	    	{
    			// Same count rules and defaults as /timeline.
    			if(cmd.length==2)
    			{
    				if(cmd[1].matches("\\d{1,9}") && Integer.parseInt(cmd[1])>=1 && Integer.parseInt(cmd[1])<=15)
					{
			    		Thread t = new Thread()
			    		{
			    			public void run()
			    			{
			    				getMention(p, url, pseudo, log.get(pseudo), Integer.parseInt(cmd[1]));
			    			}
			    		};
			    		t.start();
					}
    				else
    				{
    					Thread t = new Thread()
    		    		{
    		    			public void run()
    		    			{
    		    				getError(p, url, 7);
    		    			}
    		    		};
    		    		t.start();
    				}
    			}
    			else
    			{
    				Thread t = new Thread()
		    		{
		    			public void run()
		    			{
		    				getMention(p, url, pseudo, log.get(pseudo), 3);
		    			}
		    		};
		    		t.start();
    			}
	    	}
	    	else
	    	{
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				getError(p, url, 3);
	    			}
	    		};
	    		t.start();
	    	}
	    }
	}
	
	/**
	 * Removes the first "/tweet" and replaces each %ip% with the server's ip:port. For example,
	 * "/tweet join %ip%" becomes " join host:port", keeping its leading space.
	 */
	public String getTweet(String tweet)
	{
		String ipserveur = (plug.getServer().getIp() + ":" + plug.getServer().getPort());
		tweet = tweet.replaceFirst("/tweet", "");
		tweet = tweet.replaceAll("%ip%", ipserveur);
		return tweet;
	}
	
	/**
	 * Requests nb entries and relays each response line after removing a fixed leading sequence
	 * and </br> tags. Unlike the other requests, lines get no color, and one two-character
	 * sequence is replaced by a single character.
	 */
	public void getTimeline(Player p, String url, String pseudo, String pass, int nb)
	{
		url += "timeline.php?pseudo=" + encode(pseudo) + "&pass=" + encode(pass) + "&nb=" + nb;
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
				line = line.replaceAll("\u00c3\u00a0", "\u00e0");
				p.sendMessage(line);
			}
			in.close();
		}
		catch (IOException ex)
		{
			p.sendMessage(ChatColor.RED + error);
		}
	}
	
	/**
	 * Same request shape and line handling as getTimeline, sent to the mention endpoint.
	 */
	public void getMention(Player p, String url, String pseudo, String pass, int nb)
	{
		url += "mention.php?pseudo=" + encode(pseudo) + "&pass=" + encode(pass) + "&nb=" + nb;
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
				line = line.replaceAll("\u00c3\u00a0", "\u00e0");
				p.sendMessage(line);
			}
			in.close();
		}
		catch (IOException ex)
		{
			p.sendMessage(ChatColor.RED + error);
		}
	}
	
	/**
	 * req=3 selects this action on the register endpoint. Register, login and password change use
	 * 0, 1 and 2.
	 */
	public void forgetPassword(Player p, String url, String pseudo, String email)
	{
		url += "register.php?pseudo=" + encode(pseudo) + "&email=" + encode(email) + "&req=3";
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
				p.sendMessage(ChatColor.AQUA + line);
			}
			in.close();
		}
		catch (IOException ex)
		{
			p.sendMessage(ChatColor.RED + error);
		}
	}
	
	public void changePassword(Player p, String url, String pseudo, String currentpw, String newpw, String confirm)
	{
		url += "register.php?pseudo=" + encode(pseudo) + "&currentpw=" + encode(currentpw) + "&newpw=" + encode(newpw) + "&confirm=" + encode(confirm) + "&req=2";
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
				p.sendMessage(ChatColor.AQUA + line);
			}
			in.close();
		}
		catch (IOException ex)
		{
			p.sendMessage(ChatColor.RED + error);
		}
	}
	
	/**
	 * The first response line is read and cleaned but then overwritten by the loop, so only the
	 * lines after it reach the player. An empty response sends nothing.
	 */
	public void thereIsAnUpdate(Player p, String url)
	{ 
		String msg = null;
		BufferedReader in = null;
		
		try
		{
			URL site = new URL(url);
			in = new BufferedReader(new InputStreamReader(site.openStream()));
			// first line holds the version number, the rest is the update message
			msg = in.readLine();
			if(msg == null)
			{
				msg = "";
			}
			msg = msg.replace("\u00ef\u00bb\u00bf", "");
			msg = msg.replace("</br>", "");
			while((msg = in.readLine()) != null)
			{
				msg = msg.replace("</br>", "");
				p.sendMessage(ChatColor.AQUA + msg);
			}
			in.close();
		}
		catch (IOException ex)
		{
			p.sendMessage(ChatColor.RED + error);
		}
	}
	
	/**
	 * Returns the first response line with its leading sequence removed, or "" for an empty
	 * response. On an I/O failure it returns error, which never equals version, so the join
	 * handler then calls thereIsAnUpdate.
	 */
	public String getVersion(String url)
	{
		String version = null;
		BufferedReader in = null;
		
		try
		{
			URL site = new URL(url);
			in = new BufferedReader(new InputStreamReader(site.openStream()));
			version = in.readLine();
			if(version == null)
			{
				version = "";
			}
			version = version.replace("\u00ef\u00bb\u00bf", "");
			in.close();
		} 
		catch (IOException ex)
		{
			System.out.println(ex.toString());
			version = error;
		}
		return version;
	}
	
	/**
	 * Runs all three parameters through markTweet rather than encode, so @, # or + in the name or
	 * password are rewritten too.
	 */
	public void sendTweet(Player p, String url, String pseudo, String pass, String tweet)
	{
		url += "tweet.php?pseudo=" + markTweet(pseudo) + "&pass=" + markTweet(pass) + "&tweet=" + markTweet(tweet);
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
				p.sendMessage(ChatColor.AQUA + line);
			}
			in.close();
		}
		catch (IOException ex)
		{
			p.sendMessage(ChatColor.RED + error);
		}
	}
	
	/**
	 * The login is stored once the response has been read, whatever its text says. Only an
	 * IOException skips storing it, and the same holds for register.
	 */
	public void login(Player p, String url, String pseudo, String pass) 
	{
		url += "register.php?pseudo=" + encode(pseudo) + "&pass=" + encode(pass) + "&req=1";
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
				p.sendMessage(ChatColor.AQUA + line);
			}
			in.close();
			log.put(pseudo, pass);
		}
		catch (IOException ex)
		{
			p.sendMessage(ChatColor.RED + error);
		}
	}
	
	/**
	 * Asks the fail endpoint for the message that matches code fail and relays it. It serves usage
	 * errors and missing logins.
	 */
	public void getError(Player p, String url, int fail)
	{
		url += "fail.php?pseudo=" + encode(p.getName()) + "&fail=" + fail;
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
				p.sendMessage(ChatColor.AQUA + line);
			}
			in.close();
		}
		catch (IOException ex)
		{
			p.sendMessage(ChatColor.RED + error);
		}
	}
	
	public void register(Player p, String url, String pseudo, String pass, String mail, int key)
	{
		url += "register.php?pseudo=" + encode(pseudo) + "&pass=" + encode(pass) + "&mail=" + encode(mail) + "&key=" + key + "&req=0";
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
				p.sendMessage(ChatColor.AQUA + line);
			}
			in.close();
			log.put(pseudo, pass);
		}
		catch (IOException ex)
		{
			p.sendMessage(ChatColor.RED + error);
		}
	}
}
