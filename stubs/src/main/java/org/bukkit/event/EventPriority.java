// Stand-in for the Bukkit server API: the priority of an event handler.
package org.bukkit.event;

public enum EventPriority
{
	LOWEST, NORMAL
}
