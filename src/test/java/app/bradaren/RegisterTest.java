/*
 * Opens Help > Register and checks that an empty key and a well-formed but unknown key are both
 * refused while the dialog stays open. It then cancels and writes a form to show that the output
 * still carries the banner.
 */
package app.bradaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;

import app.bradaren.settings.PreferencesDialog;

/**
 * Help -> Register refuses every key, and the banner stays.
 */
public class RegisterTest extends FormTestCase
{
  @Test
  public void registerRefusesKeysAndBannerStays() throws Exception
  {
    MergeFrame frame = Gui.start();
    Gui.press(frame.registerItem);
    PreferencesDialog dialog = Gui.window(PreferencesDialog.class);
    JButton ok = Gui.find(dialog, JButton.class, "OK");
    Gui.press(ok);
    // OK with the field empty asks for a key.
    assertEquals("Please enter your registration key.", Gui.message());
    SwingUtilities.invokeAndWait(() -> Gui.find(dialog, JTextField.class, null).setText("ABCD-1234-EFGH-5678"));
    Gui.press(ok);
    assertEquals("This registration key is not valid.", Gui.message());
    // A refused key leaves the dialog open for another try.
    assertTrue(dialog.isShowing());
    Gui.press(Gui.find(dialog, JButton.class, "Cancel"));
    Gui.waitFor(() -> !dialog.isShowing());
    // Nothing was registered, so the menu item stays enabled.
    assertTrue(frame.registerItem.isEnabled());

    File pdf = form("Name");
    Gui.open(frame, pdf);
    Gui.press(frame.okButton);
    Gui.message();
    CommandLineTest.assertBanner(new PdfReader(file("merge.form.pdf").getPath()));
  }
}
