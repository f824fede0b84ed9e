// Stand-in for the server API: the base class of a plugin, with its config in its folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin
{
  private Server server;
  private PluginDescriptionFile description;
  private File configFile;
  private FileConfiguration config;

  public void init(Server server, PluginDescriptionFile description, File dataFolder)
  {
    this.server = server;
    this.description = description;
    this.configFile = new File(dataFolder, "config.yml");
  }

  public void onEnable()
  {
  }

  public void onDisable()
  {
  }

  public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
  {
    return false;
  }

  public Server getServer()
  {
    return this.server;
  }

  public PluginDescriptionFile getDescription()
  {
    return this.description;
  }

  public FileConfiguration getConfig()
  {
    if (this.config == null) {
      reloadConfig();
    }
    return this.config;
  }

  public void reloadConfig()
  {
    try {
      this.config = new FileConfiguration(this.configFile, getClass().getClassLoader().getResourceAsStream("config.yml"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void saveConfig()
  {
    try {
      getConfig().save(this.configFile);
    } catch (IOException e) {
      // A failed save throws here, where Bukkit's saveConfig logs the error and returns.
      throw new UncheckedIOException(e);
    }
  }
}
