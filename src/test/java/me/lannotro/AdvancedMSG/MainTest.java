/*
 * Each test starts from a fresh temporary plugins folder whose config.yml sets a yellow-coded
 * message format and points StatsURL at a local HTTP server on a free port, then enables the
 * plugin through run. The run helper swaps System.out for a buffer while it feeds lines to
 * Server.handle, so it returns every chat and console line those commands printed, in order. Tests
 * compare that text exactly, so a change to any message, colour code or line ending makes them
 * fail.
 */
package me.lannotro.AdvancedMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads the plugin on the stand-in server and types console lines, as a server owner would.
 */
public class MainTest
{
  /**
   * The words after the name become the player's permission list, so both players may message and
   * toggle but not reload.
   */
  static final String ALICE = "join Alice advancedmsg.message advancedmsg.toggle";
  static final String BOB = "join Bob advancedmsg.message advancedmsg.toggle";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private Server server;
  private HttpServer stats;
  /**
   * The HttpServer handler thread writes this field while the test thread reads it, hence
   * volatile.
   */
  private volatile String report;
  private File configFile;

  @Before
  public void enable() throws Exception
  {
    // Port 0 lets the system choose a free port; config reads it back through getAddress.
    this.stats = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    this.stats.createContext("/", exchange -> {
      // The body is stored before the 200 goes out, and the plugin waits for that status, so the
      // report is already set when enable returns.
      this.report = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    this.stats.start();
    this.configFile = new File(this.folder.getRoot(), "AdvancedMSG/config.yml");
    config("&e%Sender%>%Receiver%: %Message%");
    // With no lines, run only creates and enables the server, which posts the report and writes
    // the defaults into config.yml.
    run();
  }

  @After
  public void stopStats()
  {
    this.stats.stop(0);
  }

  private void config(String format) throws Exception
  {
    this.configFile.getParentFile().mkdirs();
    // The format is wrapped in YAML single quotes, so a format containing a single quote would
    // break the file.
    Files.writeString(this.configFile.toPath(), "Settings:\n  MessageFormat: '" + format + "'\n  StatsURL: http://localhost:" + this.stats.getAddress().getPort() + "/\n");
  }

  private String run(String... lines) throws Exception
  {
    PrintStream console = System.out;
    // An autoflushing UTF-8 stream lets the § colour signs decode back unchanged in toString.
    System.setOut(new PrintStream(this.out, true, "UTF-8"));
    try {
      // The server is built once per test, so later runs keep joined players and plugin state;
      // setting server to null forces a new enable.
      if (this.server == null) {
        this.server = new Server(this.folder.getRoot());
        this.server.enable();
      }
      for (String line : lines) {
        this.server.handle(line);
      }
      return this.out.toString("UTF-8");
    } finally {
      System.setOut(console);
      // Resetting in finally makes the next run return only its own output.
      this.out.reset();
    }
  }

  @Test
  public void enableKeepsOwnerValuesAndWritesDefaults() throws Exception
  {
    String file = Files.readString(this.configFile.toPath());
    assertTrue(file.contains("MessageFormat: '&e%Sender%>%Receiver%: %Message%'"));
    assertTrue(file.contains("ReplaceNameWithMe: true") && file.contains("Reload: '&cYou may not reload the config.'"));
  }

  @Test
  public void msgAndTell() throws Exception
  {
    // a$1 \x checks that dollar signs and backslashes come through literally; /tell with the
    // lower-case name alice reaches the same command and player.
    assertEquals("[Alice] §eme>Bob: a$1 \\x\n[Bob] §eAlice>me: a$1 \\x\n[Bob] §eme>Alice: yo\n[Alice] §eBob>me: yo\n",
      run(ALICE, BOB, "Alice /msg Bob a$1 \\x", "Bob /tell alice yo"));
  }

  @Test
  public void toggle() throws Exception
  {
    // Once Bob turns messages off, Alice's message to him and his own message out are both
    // refused; turning them back on lets c through.
    assertEquals("[Bob] §cPrivate messages turned off.\n[Alice] §cThat player has private messages turned off.\n"
      + "[Bob] §cYou have private messages turned off.\n[Bob] §aPrivate messages turned on.\n[Alice] §eme>Bob: c\n[Bob] §eAlice>me: c\n",
      run(ALICE, BOB, "Bob /msg toggle", "Alice /msg Bob a", "Bob /msg Alice b", "Bob /msg toggle", "Alice /msg Bob c"));
  }

  @Test
  public void reload() throws Exception
  {
    // Alice gets reload instead of toggle; the file is rewritten after enable, so only the reload
    // can pick up the uncoloured format.
    run("join Alice advancedmsg.message advancedmsg.reload", BOB);
    config("%Message%!");
    assertEquals("[Alice] §aConfig reloaded.\n[Alice] hi!\n[Bob] hi!\n", run("Alice /msg reload", "Alice /msg Bob hi"));
  }

  @Test
  public void replyAnswersEitherWay() throws Exception
  {
    run(ALICE, BOB, "Alice /msg Bob hi");
    assertEquals("[Bob] §eme>Alice: yo\n[Alice] §eBob>me: yo\n[Alice] §eme>Bob: ok\n[Bob] §eAlice>me: ok\n",
      run("Bob /r yo", "Alice /reply ok"));
  }

  @Test
  public void quitDropsPartnerAndToggle() throws Exception
  {
    // Bob quits and rejoins after a conversation and a toggle; afterward /r finds no partner and
    // messages to him are on again.
    run(ALICE, BOB, "Alice /msg Bob hi", "Bob /msg toggle", "quit Bob", BOB);
    assertEquals("[Bob] §cPlayer not found.\n[Alice] §eme>Bob: y\n[Bob] §eAlice>me: y\n", run("Bob /r x", "Alice /msg Bob y"));
  }

  @Test
  public void statsReportSentOrSkipped() throws Exception
  {
    assertEquals("plugin=AdvancedMSG&version=1.0", this.report);
    this.stats.stop(0);
    // With the HTTP server stopped, the next run enables a new server whose post fails, printing
    // Error Submitting stats! while messages still work.
    this.server = null;
    assertEquals("Error Submitting stats!\n[Alice] §eme>Bob: hi\n[Bob] §eAlice>me: hi\n", run(ALICE, BOB, "Alice /msg Bob hi"));
  }

  @Test
  public void disableLogsVersion()
  {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
    // The disable line is expected on the Minecraft logger; the handler is removed afterward so
    // other tests do not write into it.
    Logger.getLogger("Minecraft").addHandler(handler);
    this.server.disable();
    // StreamHandler buffers records, so flush is needed before reading the log.
    handler.flush();
    Logger.getLogger("Minecraft").removeHandler(handler);
    assertTrue(log.toString().contains("[AdvancedMSG] Disabled Version 1.0"));
  }

  @Test
  public void refusals() throws Exception
  {
    // The bare /msg comes from the console and is refused; Carl has no permissions and Dave only
    // advancedmsg.message, so toggle and reload are refused, missing arguments give usage lines
    // and an absent player or partner gives Player not found.
    assertEquals("[AdvancedMSG] This command can only be used by players.\n[Carl] §cYou may not send private messages.\n"
      + "[Dave] §cYou may not toggle private messages.\n[Dave] §cYou may not reload the config.\n"
      + "[Dave] usage: /msg <player> <message>\n[Dave] usage: /msg <player> <message>\n[Dave] Usage: /r <message>\n"
      + "[Dave] §cPlayer not found.\n[Dave] §cPlayer not found.\n",
      run(BOB, "join Carl", "join Dave advancedmsg.message", "/msg Bob hi", "Carl /msg Bob hi", "Dave /msg toggle",
        "Dave /msg reload", "Dave /msg", "Dave /msg Bob", "Dave /r", "Dave /msg Zed hi", "Dave /r hi"));
  }
}
