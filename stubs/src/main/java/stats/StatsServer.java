// Stand-in for the stats server: prints the body of each report it is sent and answers 200.
package stats;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class StatsServer
{
  public static void main(String[] args) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
    server.createContext("/", exchange -> {
      System.out.println(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
  }
}
