/*
 * Builds a URL-encoded body such as plugin=AdvancedMSG&version=1.0 and posts it in one blocking
 * request. It reports failure only by throwing IOException, either from the connection itself or
 * for an HTTP status of 400 or more, so the caller decides what a failed report means.
 */
package me.lannotro.AdvancedMSG;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends one stats report, the plugin's name and version, to the address in Settings.StatsURL.
 */
public class Metrics
{
  private final JavaPlugin plugin;

  public Metrics(JavaPlugin plugin)
  {
    this.plugin = plugin;
  }

  public void start()
    throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection)new URL(this.plugin.getConfig().getString("Settings.StatsURL")).openConnection();
    // The connect and read limits are 3000 ms each, so an unreachable stats address holds up the
    // caller for a few seconds before it throws.
    connection.setConnectTimeout(3000);
    connection.setReadTimeout(3000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    String report = "plugin=" + URLEncoder.encode(this.plugin.getDescription().getName(), "UTF-8")
      + "&version=" + URLEncoder.encode(this.plugin.getDescription().getVersion(), "UTF-8");
    // Closing the stream ends the request body before getResponseCode waits for the answer.
    try (OutputStream out = connection.getOutputStream()) {
      out.write(report.getBytes("UTF-8"));
    }
    if (connection.getResponseCode() >= 400) {
      throw new IOException("Stats server answered " + connection.getResponseCode());
    }
  }
}
