/*
 * Stand-in for the vendor's update server, which can't be had here. Not part of the program.
 *
 *   java stubs/UpdateServer.java PORT FOLDER
 *
 * serves GET /upd/NAME on 127.0.0.1:PORT with the file FOLDER/NAME, and 404 where there is none,
 * whatever host the request names. The program reaches it through Java's proxy settings:
 *
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -jar lib/ofmp
 */

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer
{
  public static void main(String[] args) throws IOException
  {
    int port = Integer.parseInt(args[0]);
    final File folder = new File(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", (HttpExchange exchange) ->
    {
      // a proxy request names the whole URL; its path alone picks the file
      String path = exchange.getRequestURI().getPath();
      File file = path.startsWith("/upd/") ? new File(folder, path.substring(5)) : null;
      if (exchange.getRequestMethod().equals("GET") && file != null && file.isFile())
      {
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
      else
      {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
      }
    });
    server.start();
    System.out.println("Update server on 127.0.0.1:" + port + ", serving " + folder);
  }
}
