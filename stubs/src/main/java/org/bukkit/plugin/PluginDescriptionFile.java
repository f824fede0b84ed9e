// Stand-in for the server API: the name and version read from plugin.yml.
package org.bukkit.plugin;

public class PluginDescriptionFile
{
  private final String name;
  private final String version;

  public PluginDescriptionFile(String name, String version)
  {
    this.name = name;
    this.version = version;
  }

  public String getName()
  {
    return this.name;
  }

  public String getVersion()
  {
    return this.version;
  }
}
