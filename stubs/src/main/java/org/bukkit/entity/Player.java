// Stand-in for the Bukkit server API: a player, whose messages are printed on the console and kept.
package org.bukkit.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Player
{
	private final String name;
	public final List<String> messages = new CopyOnWriteArrayList<String>();
	
	public Player(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void sendMessage(String message)
	{
		System.out.println("[" + name + "] " + message);
		messages.add(message);
	}
}
