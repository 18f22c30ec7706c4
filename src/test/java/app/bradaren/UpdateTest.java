/*
 * Runs Help > Update against a local HTTP server started from stubs/UpdateServer.java, which the
 * program reaches through the JVM's proxy properties, with the working folder set to the test
 * folder. The served file and the installed one are then compared by bytes and by modification
 * time.
 */
package app.bradaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.bradaren.update.UpdateDialog;

/**
 * Help -> Update against the update server's stand-in, in a temporary working folder.
 */
public class UpdateTest extends FormTestCase
{
  Process server;
  MergeFrame frame;
  File installed;
  File served;

  @Before
  public void startServer() throws Exception
  {
    int port;
    // Binding port 0 lets the system pick a free port; the socket is closed so the server can take
    // that port.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    File folder = tmp.newFolder("served");
    // The file the server returns; the installed copy is compared against it.
    served = new File(folder, "ofmphp");
    Files.write(served.toPath(), "new program".getBytes());
    // The java command runs the single source file directly, given the port and the folder to
    // serve.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
        "" + port, folder.getPath()).inheritIO().start();
    // Polls until a connection succeeds, so no update request is sent before the server listens.
    Gui.waitFor(() -> {
      try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
    });
    // Plain HTTP requests from this JVM go to the local server whatever host they name.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + port);

    frame = Gui.start();
    frame.workDir = tmp.getRoot().getPath();
    // The program's own file, at lib/ofmp under the working folder.
    installed = new File(tmp.newFolder("lib"), "ofmp");
  }

  @After
  public void stop() throws Exception
  {
    server.destroy();
    // Cleared so later tests in the same JVM connect directly again.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  @Test
  public void installWritesTheServedFile() throws Exception
  {
    Files.write(installed.toPath(), "old program".getBytes());
    Gui.press(frame.updateItem);
    UpdateDialog dialog = Gui.window(UpdateDialog.class);
    Gui.press(Gui.find(dialog, javax.swing.JButton.class, "Install"));
    // With different content, Install copies the served bytes over lib/ofmp and says they take
    // effect at the next start.
    assertTrue(Gui.message().contains("next start"));
    assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(installed.toPath()));
  }

  @Test
  public void upToDateOrUnreachableWritesNothing() throws Exception
  {
    // Identical content counts as up to date.
    Files.copy(served.toPath(), installed.toPath());
    long modified = installed.lastModified();
    Gui.press(frame.updateItem);
    assertTrue(Gui.message().contains("is up to date"));
    server.destroy();
    // Waiting for the process ensures the port is closed before the second check.
    server.waitFor();
    Gui.press(frame.updateItem);
    assertEquals("The update server can't be reached.", Gui.message());
    // Neither case touched the installed file.
    assertEquals(modified, installed.lastModified());
  }
}
