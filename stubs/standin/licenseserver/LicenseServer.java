// Stand-in for the license server: it listens on this machine and refuses every request.
package standin.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A license server on 127.0.0.1 that answers every request with 403 and an HTML page saying so.
 * Point the setting m7.license.server at {@link #getUrl()}.
 */
public class LicenseServer implements HttpHandler
{
  public static final String REFUSAL = "This license server issues no licenses: the request is refused.";

  private HttpServer mServer;

  /**
   * Starts the server on the given port of 127.0.0.1 (0: any free port).
   */
  public LicenseServer(int _port) throws IOException
  {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
    mServer.createContext("/", this);
    mServer.start();
  }

  public String getUrl()
  {
    return "http://127.0.0.1:" + mServer.getAddress().getPort();
  }

  public void stop()
  {
    mServer.stop(0);
  }

  public void handle(HttpExchange _exchange) throws IOException
  {
    byte[] page = ("<html><head><title>License</title></head><body><p>" + REFUSAL
                   + "</p></body></html>").getBytes("UTF-8");
    _exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
    _exchange.sendResponseHeaders(403, page.length);
    OutputStream out = _exchange.getResponseBody();
    out.write(page);
    out.close();
  }

  /**
   * Runs the server until the process ends: java standin.licenseserver.LicenseServer [port]
   */
  public static void main(String[] _args) throws IOException
  {
    LicenseServer server = new LicenseServer(_args.length > 0 ? Integer.parseInt(_args[0]) : 0);
    System.out.println(server.getUrl());
  }
}
