// Stand-in for the Bukkit server API: the base class of a plug-in; the server hands it its Server before onEnable.
package org.bukkit.plugin.java;

import org.bukkit.Server;

public class JavaPlugin
{
	private Server server;
	
	public final void setServer(Server server)
	{
		this.server = server;
	}
	
	public Server getServer()
	{
		return server;
	}
	
	public void onEnable()
	{
	}
	
	public void onDisable()
	{
	}
}
