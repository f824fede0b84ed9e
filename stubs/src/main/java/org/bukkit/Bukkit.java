// Stand-in for the server API: static access to the running server.
package org.bukkit;

import org.bukkit.entity.Player;

public class Bukkit
{
  private static Server server;

  public static void setServer(Server server)
  {
    Bukkit.server = server;
  }

  public static Server getServer()
  {
    return server;
  }

  public static Player getPlayer(String name)
  {
    return server.getPlayer(name);
  }
}
