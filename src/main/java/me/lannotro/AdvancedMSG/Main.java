/*
 * Runs private messaging for a Bukkit server: /msg or /tell sends a line to a named online player,
 * /r or /reply answers the last partner, and /msg toggle and /msg reload handle opting out and
 * reloading config. Two name-keyed collections are shared by the handlers: LastRepliedTo maps each
 * player to their last /msg partner and is read only by /r, while PlayersWithMSGOff blocks both
 * sending and receiving. The quit handler and onDisable clear this state. Player-facing texts come
 * from config keys, with every "&" turned into the "§" colour-code character before sending.
 */
package me.lannotro.AdvancedMSG;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main
  extends JavaPlugin
  implements Listener
{
  /**
   * Logs through the server's shared "Minecraft" logger, not a logger of this plugin's own.
   */
  public final Logger logger = Logger.getLogger("Minecraft");
  public static Main plugin;

  /**
   * Starts Metrics first; an IOException only prints a line to standard output, so enabling still
   * goes on.
   */
  public void onEnable()
  {
    try {
      Metrics metrics = new Metrics(this);
      metrics.start();
    } catch (IOException e) {
      System.out.println("Error Submitting stats!");
    }
    this.logger.info("AdvancedMSG Has Been Enabled!");

    // copyDefaults(true) fills missing keys from the bundled defaults, and saveConfig() then
    // writes them to disk, so every Messages.* and Settings.* key the command handler reads exists
    // after the first start.
    getConfig().options().copyDefaults(true);
    getServer().getPluginManager().registerEvents(this, this);
    Bukkit.getServer().getPluginManager().registerEvents(this, this);
    saveConfig();
  }

  public void onDisable()
  {
    // Both collections live only in memory, so nothing of the toggle or reply state survives a
    // disable.
    this.PlayersWithMSGOff.clear();
    this.LastRepliedTo.clear();
    this.logger.info("AdvancedMSG Has Been Disabled!");
    this.logger.info(String.format("[%s] Disabled Version %s", getDescription().getName(), getDescription().getVersion()));
  }

  String groupWarpIsIn;
  String warpName;
  /**
   * Keyed by sender name, valued by partner name; one /msg writes two entries, one in each
   * direction.
   */
  HashMap<String, String> LastRepliedTo = new HashMap<>();
  /**
   * Names of players who toggled messaging off; a name here stops that player from sending and
   * stops others reaching them.
   */
  ArrayList<String> PlayersWithMSGOff = new ArrayList<>();

  /**
   * Removes only the entries keyed by the leaving player; a partner's entry still naming them
   * stays, and a later /r from that partner finds no online player and gets PlayerNotFound.
   */
  @EventHandler
  public void PlayerQuitEvent(PlayerQuitEvent event) {
    Player player = event.getPlayer();
    if (this.LastRepliedTo.containsKey(player.getName())) {
      this.LastRepliedTo.remove(player.getName());
    }
    if (this.PlayersWithMSGOff.contains(player.getName()))
      this.PlayersWithMSGOff.remove(player.getName());
  }

  int playerLocationX;
  int playerLocationY;
  int playerLocationZ;
  String teleportMessage;
  boolean showAgain;

  /**
   * Dispatches on the alias typed (case-insensitive), not on cmd; every branch it handles returns
   * true, and only unknown labels return false.
   */
  public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
  {
    if ((commandLabel.equalsIgnoreCase("msg")) || (commandLabel.equalsIgnoreCase("tell"))) {
      if (!(sender instanceof Player)) {
        sender.sendMessage("[AdvancedMSG] This command can only be used by players.");
        return true;
      }
      else {
        Player player = (Player)sender;
        if (player.hasPermission("advancedmsg.message"))
        {
          // With fewer than two arguments no message can be sent, so a single argument is read as
          // a subcommand; a single player name alone also gets the usage line.
          if (args.length < 2) {
            if (args.length == 1) {
              if (args[0].equalsIgnoreCase("toggle")) {
                if (player.hasPermission("advancedmsg.toggle")) {
                  // Toggling flips membership: a player in the list is removed and told messages
                  // are on, otherwise added and told they are off.
                  if (this.PlayersWithMSGOff.contains(player.getName())) {
                    this.PlayersWithMSGOff.remove(player.getName());
                    player.sendMessage(getConfig().getString("Messages.MessagesToggledOn").replaceAll("&", "§"));
                  }
                  else {
                    this.PlayersWithMSGOff.add(player.getName());
                    player.sendMessage(getConfig().getString("Messages.MessagesToggledOff").replaceAll("&", "§"));
                  }
                  return true;
                }
                else {
                  player.sendMessage(getConfig().getString("Messages.MissingPerms.Toggle").replaceAll("&", "§"));
                  return true;
                }
              }
              else if (args[0].equalsIgnoreCase("reload")) {
                if (player.hasPermission("advancedmsg.reload")) {
                  // Re-reads the file, so later getConfig() calls, including the confirmation just
                  // below, see the new values.
                  reloadConfig();
                  player.sendMessage(getConfig().getString("Messages.ConfigReloaded").replaceAll("&", "§"));
                  return true;
                }
                else {
                  player.sendMessage(getConfig().getString("Messages.MissingPerms.Reload").replaceAll("&", "§"));
                  return true;
                }
              }
              else {
                player.sendMessage("usage: /msg <player> <message>");
                return true;
              }

            }
            else
            {
              player.sendMessage("usage: /msg <player> <message>");
              return true;
            }
          }
          else
          {
            // The sender's own toggle is checked before looking up the receiver, so an opted-out
            // player is refused even for an unknown name.
            if (this.PlayersWithMSGOff.contains(player.getName())) {
              player.sendMessage(getConfig().getString("Messages.SenderHasMessagesOff").replaceAll("&", "§"));
              return true;
            }
            else {
              Player receiver = Bukkit.getPlayer(args[0]);
              if (receiver == null)
              {
                player.sendMessage(getConfig().getString("Messages.PlayerNotFound").replaceAll("&", "§"));
                return true;
              }
              else if (this.PlayersWithMSGOff.contains(receiver.getName())) {
                player.sendMessage(getConfig().getString("Messages.ReceiverHasMessagesOff").replaceAll("&", "§"));
                return true;
              }
              else {
                // Joins args[1..] with single spaces; for /msg Steve hi there the message is "hi
                // there".
                String message = "";
                for (int i = 1; i < args.length; i++) {
                  message = message + (i > 1 ? " " : "") + args[i];
                }

                // Example: format "%Sender% -> %Receiver%: %Message%" from Alex to Steve gives
                // "Alex -> Steve: hi there".
                String format = getConfig().getString("Settings.MessageFormat");

                if (format.contains("%Sender%")) {
                  format = format.replaceAll("%Sender%", player.getName());
                }
                if (format.contains("%Receiver%")) {
                  format = format.replaceAll("%Receiver%", receiver.getName());
                }
                if (format.contains("%Message%")) {
                  // literal replacement so "$" or "\" in the message is kept as typed
                  format = format.replace("%Message%", message);
                }
                // Both lines start equal; they differ only when ReplaceNameWithMe swaps in "me".
                String senderLine = format;
                String receiverLine = format;

                // Replaces every occurrence of the sender's name in the finished line, message
                // text included; with the example Alex sees "me -> Steve: hi there" and Steve sees
                // "Alex -> me: hi there".
                if ((getConfig().getBoolean("Settings.ReplaceNameWithMe")) && 
                  (senderLine.contains(player.getName()))) {
                  senderLine = senderLine.replaceAll(player.getName(), "me");
                }
                if ((getConfig().getBoolean("Settings.ReplaceNameWithMe")) && 
                  (receiverLine.contains(receiver.getName()))) {
                  receiverLine = receiverLine.replaceAll(receiver.getName(), "me");
                }

                // Colour conversion runs last, after the player's own text is in the line, so "&"
                // typed in a message is also converted.
                player.sendMessage(senderLine.replaceAll("&", "§"));
                receiver.sendMessage(receiverLine.replaceAll("&", "§"));

                // Records the pair both ways, so either player can answer with /r; a newer /msg
                // from either side replaces the old partner.
                if (this.LastRepliedTo.containsKey(player.getName())) {
                  this.LastRepliedTo.remove(player.getName());
                }
                this.LastRepliedTo.put(player.getName(), receiver.getName());

                if (this.LastRepliedTo.containsKey(receiver.getName())) {
                  this.LastRepliedTo.remove(receiver.getName());
                }
                this.LastRepliedTo.put(receiver.getName(), player.getName());
                return true;
              }

            }

          }

        }
        else
        {
          player.sendMessage(getConfig().getString("Messages.MissingPerms.Message").replaceAll("&", "§"));
          return true;
        }
      }
    }
    else if ((commandLabel.equalsIgnoreCase("r")) || (commandLabel.equalsIgnoreCase("reply"))) {
      if (!(sender instanceof Player)) {
        sender.sendMessage("[AdvancedMSG] This command can only be used by players.");
        return true;
      }
      else {
        Player player = (Player)sender;
        if (player.hasPermission("advancedmsg.message"))
        {
          // Unlike /msg there is no recipient argument, so any single word is already a message.
          if (args.length < 1) {
            player.sendMessage("Usage: /r <message>");
            return true;
          }
          else if (this.PlayersWithMSGOff.contains(player.getName())) {
            player.sendMessage(getConfig().getString("Messages.SenderHasMessagesOff").replaceAll("&", "§"));
            return true;
          }
          else {
            String lastName = this.LastRepliedTo.get(player.getName());
            // nobody to reply to yet counts as an unknown player
            Player receiver = lastName == null ? null : Bukkit.getPlayer(lastName);
            if (receiver == null)
            {
              player.sendMessage(getConfig().getString("Messages.PlayerNotFound").replaceAll("&", "§"));
              return true;
            }
            else if (this.PlayersWithMSGOff.contains(receiver.getName())) {
              player.sendMessage(getConfig().getString("Messages.ReceiverHasMessagesOff").replaceAll("&", "§"));
              return true;
            }
            else {
              String message = "";
              // Joins from index 0 because every argument is message text.
              for (int i = 0; i < args.length; i++)
              {
                message = message + (i > 0 ? " " : "") + args[i];
              }

              // Builds and sends the lines exactly as the /msg branch does, with the stored
              // partner as receiver.
              String format = getConfig().getString("Settings.MessageFormat");
              if (format.contains("%Sender%")) {
                format = format.replaceAll("%Sender%", player.getName());
              }
              if (format.contains("%Receiver%")) {
                format = format.replaceAll("%Receiver%", receiver.getName());
              }
              if (format.contains("%Message%")) {
                // literal replacement so "$" or "\" in the message is kept as typed
                format = format.replace("%Message%", message);
              }
              String senderLine = format;
              String receiverLine = format;

              if ((getConfig().getBoolean("Settings.ReplaceNameWithMe")) && 
                (senderLine.contains(player.getName()))) {
                senderLine = senderLine.replaceAll(player.getName(), "me");
              }
              if ((getConfig().getBoolean("Settings.ReplaceNameWithMe")) && 
                (receiverLine.contains(receiver.getName()))) {
                receiverLine = receiverLine.replaceAll(receiver.getName(), "me");
              }

              player.sendMessage(senderLine.replaceAll("&", "§"));
              receiver.sendMessage(receiverLine.replaceAll("&", "§"));
              // Leaves LastRepliedTo unchanged, so repeated replies keep going to the same partner
              // until a new /msg changes it.
              return true;
            }

          }

        }
        else {
          player.sendMessage(getConfig().getString("Messages.MissingPerms.Message").replaceAll("&", "§"));
          return true;
        }
      }
    }return false;
  }
}
