// Stand-in for the server API: a console server that loads the plugin named by plugin.yml.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server
{
  private final PluginManager pluginManager = new PluginManager();
  private final Map<String, Player> players = new HashMap<>();
  private final CommandSender console = System.out::println;
  private final File pluginsFolder;
  private Map<String, Map<String, List<String>>> commands;
  private JavaPlugin plugin;

  public Server(File pluginsFolder)
  {
    this.pluginsFolder = pluginsFolder;
  }

  public PluginManager getPluginManager()
  {
    return this.pluginManager;
  }

  public Player getPlayer(String name)
  {
    // Only an exact name ignoring case is found here; Bukkit's getPlayer also falls back to a
    // matching name prefix.
    return this.players.get(name.toLowerCase());
  }

  public void enable() throws Exception
  {
    Bukkit.setServer(this);
    Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
    this.commands = (Map<String, Map<String, List<String>>>)yml.get("commands");
    this.plugin = (JavaPlugin)Class.forName((String)yml.get("main")).getDeclaredConstructor().newInstance();
    String name = (String)yml.get("name");
    this.plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), new File(this.pluginsFolder, name));
    this.plugin.onEnable();
  }

  public boolean handle(String line) throws Exception
  {
    String[] words = line.trim().split("\\s+");
    Player player = getPlayer(words[0]);
    if (words[0].equals("stop")) {
      return false;
    }
    else if (words[0].equals("join") && words.length > 1) {
      this.players.put(words[1].toLowerCase(), new Player(words[1], Arrays.asList(words).subList(2, words.length)));
    }
    else if (words[0].equals("quit") && words.length > 1 && getPlayer(words[1]) != null) {
      this.pluginManager.callEvent(new PlayerQuitEvent(getPlayer(words[1])));
      this.players.remove(words[1].toLowerCase());
    }
    else if (words[0].startsWith("/")) {
      dispatch(this.console, words[0].substring(1), Arrays.copyOfRange(words, 1, words.length));
    }
    else if (player != null && words.length > 1 && words[1].startsWith("/")) {
      dispatch(player, words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
    }
    else if (!line.isBlank()) {
      System.out.println("Unknown line: " + line);
    }
    return true;
  }

  private void dispatch(CommandSender sender, String label, String[] args)
  {
    for (Map.Entry<String, Map<String, List<String>>> command : this.commands.entrySet()) {
      List<String> names = new ArrayList<>(command.getValue().get("aliases"));
      names.add(command.getKey());
      if (names.stream().anyMatch(label::equalsIgnoreCase)) {
        // The Command passed carries no name or settings, unlike Bukkit, which passes the matched
        // plugin command.
        if (!this.plugin.onCommand(sender, new Command(), label, args)) {
          // Only the bare label is sent here, where Bukkit sends the command's usage text from
          // plugin.yml with <command> replaced by the label.
          sender.sendMessage("usage: /" + label);
        }
        return;
      }
    }
    sender.sendMessage("Unknown command");
  }

  public void disable()
  {
    this.plugin.onDisable();
  }

  public static void main(String[] args) throws Exception
  {
    Server server = new Server(new File("plugins"));
    server.enable();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null && server.handle(line)) {
    }
    server.disable();
  }
}
