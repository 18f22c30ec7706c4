package app.bradaren;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the window as PdfFormTool does, presses its controls, answers its choosers
 * and message dialogs.
 */
public class Gui
{
  public static <T> T waitFor(Supplier<T> probe)
  {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end)
    {
      T value = probe.get();
      if (value != null && !Boolean.FALSE.equals(value))
        return value;
      try { Thread.sleep(50); } catch (InterruptedException e) {}
    }
    fail("timed out");
    return null;
  }

  // starts the program with these arguments and returns its window
  public static MergeFrame start(String... args)
  {
    new PdfFormTool(args);
    return waitFor(() -> {
      for (Frame f : Frame.getFrames())
        if (f instanceof MergeFrame && f.isShowing())
          return (MergeFrame) f;
      return null;
    });
  }

  // presses without waiting for what it opens
  public static void press(AbstractButton button)
  {
    SwingUtilities.invokeLater(button::doClick);
  }

  public static void choose(JFileChooser chooser, File file)
  {
    waitFor(chooser::isShowing);
    SwingUtilities.invokeLater(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
  }

  // waits for a showing window of this class
  public static <T extends Window> T window(Class<T> type)
  {
    return waitFor(() -> {
      for (Window w : Window.getWindows())
        if (type.isInstance(w) && w.isShowing())
          return type.cast(w);
      return null;
    });
  }

  // waits for a message dialog, closes it and returns its text
  public static String message()
  {
    JOptionPane[] pane = new JOptionPane[1];
    JDialog dialog = waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && (pane[0] = find((Container) w)) != null)
          return (JDialog) w;
      return null;
    });
    SwingUtilities.invokeLater(dialog::dispose);
    waitFor(() -> !dialog.isShowing());
    return pane[0].getMessage().toString();
  }

  static JOptionPane find(Container c)
  {
    return find(c, JOptionPane.class, null);
  }

  // the first component of this type inside c, with this text where text is given
  public static <T extends Component> T find(Container c, Class<T> type, String text)
  {
    for (Component child : c.getComponents())
    {
      if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
        return type.cast(child);
      T found = child instanceof Container ? find((Container) child, type, text) : null;
      if (found != null)
        return found;
    }
    return null;
  }

  // opens a form through File -> Open and waits until its fields are listed
  public static void open(MergeFrame frame, File pdf)
  {
    press(frame.openItem);
    choose(frame.fileChooser, pdf);
    waitFor(() -> frame.okButton.isEnabled() && pdf.getPath().equals(frame.pdfPathField.getText()));
  }

  public static void closeAll() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows())
        w.dispose();
    });
  }

  /**
   * Started as a process: opens the window, then quits through File -> Quit ("quit") or closes
   * the window ("close").
   */
  public static void main(String[] args) throws Exception
  {
    MergeFrame frame = start();
    if (args[0].equals("quit"))
      press(frame.quitItem);
    else
      SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    Thread.sleep(20000);
  }
}
