/*
 * Drives the merge window through its menu items, buttons, table clicks and drops, then checks the
 * table, the alerts it raises and the PDF or PHP files it writes. Each test gets a fresh window
 * and a generated form. Tests keep in step with the event thread through the Gui helpers:
 * invokeAndWait where the effect is read at once, and waitFor, window or message where the effect
 * arrives later. Rows are found by field name through getCell, while clicks aim at view rows, so
 * the tests that sort first check that the window acts on the field shown under the mouse.
 */
package app.bradaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

/**
 * The jobs of the merge window, driven through its menu items and buttons.
 */
public class MergeFrameTest extends FormTestCase
{
  /**
   * A new window for each test, so no table contents or settings carry over from one test to the
   * next.
   */
  MergeFrame frame;

  @Before
  public void start()
  {
    frame = Gui.start();
  }

  // the row that lists this field
  int row(String name)
  {
    // Looks the name up through getCell in column 0; an unknown name fails the test with the name
    // as its message.
    for (int i = 0; i < frame.fieldTableModel.getRowCount(); i++)
      if (name.equals(frame.getCell(i, 0)))
        return i;
    throw new AssertionError(name);
  }

  // a press and release on the cell as Linux sends them: isPopupTrigger is false
  void click(int button, int row, int column) throws Exception
  {
    // Waits until the cell is selected before the mouse events are queued.
    SwingUtilities.invokeAndWait(() -> frame.fieldTable.changeSelection(row, column, false, false));
    // The cell rectangle is in view coordinates, so the events land at the centre of the given
    // view row and column whatever the sort order.
    Rectangle cell = frame.fieldTable.getCellRect(row, column, false);
    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
    {
      // Only the press carries the button's mask and the release has no modifiers; the
      // popup-trigger flag is false on both, so any reaction to button 3 cannot come from
      // isPopupTrigger.
      MouseEvent e = new MouseEvent(frame.fieldTable, id, System.currentTimeMillis(),
          id == MouseEvent.MOUSE_PRESSED ? InputEvent.getMaskForButton(button) : 0,
          (int) cell.getCenterX(), (int) cell.getCenterY(), 1, false, button);
      // Posted with invokeLater, so the method returns before the events are handled; callers wait
      // on the result with Gui.window or Gui.waitFor.
      SwingUtilities.invokeLater(() -> frame.fieldTable.dispatchEvent(e));
    }
  }

  // a shift-click on the Field Name header sorts by name, descending
  void sortDescending() throws Exception
  {
    // Point 5,5 lies in the first header column; with the shift mask the sort is descending, where
    // a plain click sorts ascending, as headerClickSortsByName shows.
    MouseEvent click = new MouseEvent(frame.fieldTable.getTableHeader(), MouseEvent.MOUSE_CLICKED,
        System.currentTimeMillis(), InputEvent.SHIFT_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1);
    SwingUtilities.invokeAndWait(() -> frame.fieldTable.getTableHeader().dispatchEvent(click));
  }

  @Test
  public void openListsFieldsAndEnablesControls() throws Exception
  {
    // Two fields give two rows, with each field's tip in column 2, and the output path defaults to
    // merge.form.pdf in the test folder.
    File pdf = form("Name", "City");
    Gui.open(frame, pdf);
    assertEquals(2, frame.fieldTableModel.getRowCount());
    assertEquals("Tip of City", frame.getCell(row("City"), 2));
    assertEquals(file("merge.form.pdf").getPath(), frame.outputPathField.getText());
    // Opening a form enables the FDF menu item, its browse button and the create-keys box.
    assertTrue(frame.fdfItem.isEnabled() && frame.fdfBrowseButton.isEnabled() && frame.createKeysCheck.isEnabled());
  }

  @Test
  public void openRefusesFormsWithoutFieldsAndDesignerForms() throws Exception
  {
    // The browse button and the Open menu item lead to the same file chooser; a PDF without fields
    // is refused with an alert.
    Gui.press(frame.openBrowseButton);
    Gui.choose(frame.fileChooser, Forms.form(file("empty.pdf"), null, false));
    assertEquals("This PDF has no form fields.", Gui.message());
    Gui.press(frame.openItem);
    // The refusal quotes the string passed as the form's second argument, and the refused form
    // leaves the PDF path field empty.
    Gui.choose(frame.fileChooser, Forms.form(file("designer.pdf"), "Adobe Designer 7.0", false, "Name"));
    assertTrue(Gui.message().contains("Adobe Designer 7.0"));
    assertEquals("", frame.pdfPathField.getText());
  }

  @Test
  public void outputNameGetsPdfExtension() throws Exception
  {
    // A name without an extension gets .pdf appended, so report becomes report.pdf.
    Gui.press(frame.saveBrowseButton);
    Gui.choose(frame.fileChooser, file("report"));
    Gui.waitFor(() -> frame.outputPathField.getText().equals(file("report.pdf").getPath()));
    Gui.press(frame.saveBrowseButton);
    // An existing extension is recognised in any case, so A.PDF is kept as chosen and does not
    // become A.PDF.pdf.
    Gui.choose(frame.fileChooser, file("A.PDF"));
    Gui.waitFor(() -> frame.outputPathField.getText().equals(file("A.PDF").getPath()));
  }

  @Test
  public void openFdfFillsValuesByName() throws Exception
  {
    Gui.open(frame, form("Name", "City"));
    Gui.press(frame.fdfItem);
    // The XFDF lists City before Name, the reverse of the table order, so the values must be
    // matched by field name and not by position.
    Gui.choose(frame.fileChooser, Forms.xfdf(file("d.xfdf"), "City", "Rome", "Name", "Smith"));
    Gui.waitFor(() -> "Rome".equals(frame.getCell(row("City"), 1)));
    assertEquals("Smith", frame.getCell(row("Name"), 1));
    // The browse button reaches the same loader, here with a plain FDF file.
    Gui.press(frame.fdfBrowseButton);
    Gui.choose(frame.fileChooser, Forms.fdf(file("d.fdf"), "City", "Oslo"));
    Gui.waitFor(() -> "Oslo".equals(frame.getCell(row("City"), 1)));
  }

  @Test
  public void headerClickSortsByName() throws Exception
  {
    Gui.open(frame, form("B", "C", "A"));
    // First a plain click, then a shift-click, on the same header column.
    for (int modifiers : new int[] {0, InputEvent.SHIFT_DOWN_MASK})
    {
      MouseEvent click = new MouseEvent(frame.fieldTable.getTableHeader(), MouseEvent.MOUSE_CLICKED,
          System.currentTimeMillis(), modifiers, 5, 5, 1, false, MouseEvent.BUTTON1);
      SwingUtilities.invokeAndWait(() -> frame.fieldTable.getTableHeader().dispatchEvent(click));
      // Reads view rows 0 to 2 of the name column: from the form order B, C, A a plain click gives
      // ABC and a shift-click gives CBA.
      String order = "" + frame.fieldTable.getValueAt(0, 0) + frame.fieldTable.getValueAt(1, 0) + frame.fieldTable.getValueAt(2, 0);
      assertEquals(modifiers == 0 ? "ABC" : "CBA", order);
    }
  }

  @Test
  public void rightButtonOpensValueEditorOnTheSortedRow() throws Exception
  {
    // In form order Vorname is the last row; once sorted descending it is view row 0.
    Gui.open(frame, form("Ort", "Bemerkung", "Vorname"));
    frame.setCell("Oslo", row("Ort"), 1);
    frame.setCell("Greta", row("Vorname"), 1);
    sortDescending();
    assertEquals("Vorname", frame.fieldTable.getValueAt(0, 0));
    // A right click on the value cell of view row 0 must open the editor with Vorname's value.
    click(MouseEvent.BUTTON3, 0, 1);
    TextBoxDialog box = Gui.window(TextBoxDialog.class);
    assertEquals("Greta", box.getText());
    SwingUtilities.invokeLater(() -> { box.setText("Greta\nMaria"); box.closeButton.doClick(); });
    // A typed line feed is stored as a carriage return, so Greta\nMaria comes back as
    // Greta\rMaria; Ort keeps its value, so only the edited row changed.
    Gui.waitFor(() -> "Greta\rMaria".equals(frame.getCell(row("Vorname"), 1)));
    assertEquals("Oslo", frame.getCell(row("Ort"), 1));
  }

  @Test
  public void flattenClearsReadOnlyAndKeysModeAllowsOneXOnTheSortedRow() throws Exception
  {
    // sorted descending, the view shows Vorname, Ort, Bemerkung
    Gui.open(frame, form("Ort", "Bemerkung", "Vorname"));
    // Column 3 is the X flag, which makes the field read-only in the output; column 4 is the F
    // flag, which removes the field from the output, as okWritesValuesFlagsAndBanner shows.
    frame.setCell(true, row("Vorname"), 3);
    sortDescending();
    // Ticking F on view row 0, Vorname, sets its F flag and clears the X set above.
    click(MouseEvent.BUTTON1, 0, 4);
    Gui.waitFor(() -> frame.isFlagF(row("Vorname")));
    Gui.waitFor(() -> !frame.isFlagX(row("Vorname")));
    // In create-keys mode only one row may carry X.
    Gui.press(frame.createKeysCheck);
    Gui.waitFor(frame.createKeysCheck::isSelected);
    frame.setCell(true, row("Ort"), 3);
    sortDescending();
    // Ticking X on Vorname leaves its X set and clears the one on Ort, so the tick moves to the
    // new row and is not added.
    click(MouseEvent.BUTTON1, 0, 3);
    Gui.waitFor(() -> !frame.isFlagX(row("Ort")));
    assertTrue(frame.isFlagX(row("Vorname")));
  }

  @Test
  public void okWritesValuesFlagsAndBanner() throws Exception
  {
    // Name gets a value and X, City only a value, and Zip a value and F.
    Gui.open(frame, form("Name", "City", "Zip"));
    frame.setCell("Smith", row("Name"), 1);
    frame.setCell(true, row("Name"), 3);
    frame.setCell("Rome", row("City"), 1);
    frame.setCell("12345", row("Zip"), 1);
    frame.setCell(true, row("Zip"), 4);
    Gui.press(frame.okButton);
    assertEquals("The file has been written.", Gui.message());
    PdfReader reader = new PdfReader(file("merge.form.pdf").getPath());
    AcroFields fields = reader.getAcroFields();
    assertEquals("Smith", fields.getField("Name"));
    // Bit 1 of the PDF field flags is the read-only bit: it is set on Name through X and clear on
    // City.
    assertEquals(1, CommandLineTest.flags(fields, "Name") & 1);
    assertEquals("Rome", fields.getField("City"));
    assertEquals(0, CommandLineTest.flags(fields, "City") & 1);
    // Zip carried F, so the output has no field item of that name.
    assertNull(fields.getFieldItem("Zip"));
    // The banner check is shared with the command-line tests.
    CommandLineTest.assertBanner(reader);
  }

  @Test
  public void okCarriesEncryptionWithTypedPasswords() throws Exception
  {
    // A third argument of true builds an encrypted source form.
    File pdf = Forms.form(file("form.pdf"), null, true, "Name");
    Gui.open(frame, pdf);
    frame.userPasswordField.setText("user");
    frame.masterPasswordField.setText("master");
    Gui.press(frame.okButton);
    // Waits for and dismisses the result alert before the file is read.
    Gui.message();
    // Opened with the typed user password, the output is still encrypted and keeps the permission
    // bits of the source.
    PdfReader reader = new PdfReader(file("merge.form.pdf").getPath(), "user".getBytes());
    assertTrue(reader.isEncrypted());
    assertEquals(new PdfReader(pdf.getPath()).getPermissions(), reader.getPermissions());
  }

  @Test
  public void okAlertsOnMissingSourceAndUnwritableOutput() throws Exception
  {
    Gui.open(frame, form("Name"));
    // The folder does not exist, so writing fails after the form has been read.
    frame.outputPathField.setText(file("no/such/folder/out.pdf").getPath());
    Gui.press(frame.okButton);
    assertEquals("The file could not be written.", Gui.message());
    // The source path then names no file, which fails earlier, at opening.
    frame.pdfPathField.setText(file("missing.pdf").getPath());
    Gui.press(frame.okButton);
    assertEquals("The file could not be opened.", Gui.message());
    // no second alert follows
    SwingUtilities.invokeAndWait(() -> {});
    for (java.awt.Window w : java.awt.Window.getWindows())
      assertFalse(w instanceof javax.swing.JDialog && w.isShowing());
  }

  @Test
  public void createKeysWritesTemplateAndPhpScript() throws Exception
  {
    // The field it's checks how an apostrophe is quoted in the script.
    Gui.open(frame, form("Name", "City", "Zip", "it's", "Phone"));
    Gui.press(frame.createKeysCheck);
    // Ticking create keys replaces the values with keys such as [[$City]].
    Gui.waitFor(() -> "[[$City]]".equals(frame.getCell(row("City"), 1)));
    // the X row names the field whose value names the file
    frame.setCell(true, row("it's"), 3);
    // In keys mode OK also asks for a script name in the file chooser; send becomes send.php.
    Gui.press(frame.okButton);
    Gui.choose(frame.fileChooser, file("send"));
    assertEquals("The file has been written.", Gui.message());
    String pdf = new String(Files.readAllBytes(file("merge.form.pdf").toPath()), StandardCharsets.ISO_8859_1);
    // The keys are written as PDF strings, hence the parentheses in the raw bytes; ISO-8859-1 maps
    // each byte to one char.
    assertTrue(pdf.contains("([[$Name]])") && pdf.contains("([[$Phone]])"));
    String php = new String(Files.readAllBytes(file("send.php").toPath()), StandardCharsets.ISO_8859_1);
    // Counts the '=>'' entries by splitting on them: four for the five fields.
    assertEquals(4, php.split("'=>''").length - 1);
    // The apostrophe is escaped with a backslash both in the array key and in the elseif on $name.
    assertTrue(php.contains("\t'it\\'s'=>''"));
    assertTrue(php.contains("elseif($name == 'it\\'s')"));
    assertTrue(php.contains("// folder of the PDF templates"));
    Gui.press(frame.createKeysCheck);
    // Unticking sets the values back to empty.
    Gui.waitFor(() -> "".equals(frame.getCell(row("City"), 1)));
  }

  @Test
  public void aboutAndInfoShowProductAndLicence() throws Exception
  {
    // The About item and the info button open the same splash window.
    for (javax.swing.AbstractButton button : new javax.swing.AbstractButton[] {frame.aboutItem, frame.infoButton})
    {
      Gui.press(button);
      SplashWindow splash = Gui.window(SplashWindow.class);
      // It shows the product name and the unregistered status, and its OK button is visible.
      assertEquals("PDF Form Merge", splash.userValueLabel.getText());
      assertEquals("Unregistered copy", splash.companyValueLabel.getText());
      assertTrue(splash.okButton.isVisible());
      Gui.press(splash.okButton);
      // OK closes the splash.
      Gui.waitFor(() -> !splash.isShowing());
    }
  }

  @Test
  public void manualAndSiteStartTheConfiguredPrograms() throws Exception
  {
    File log = file("started.txt");
    // A shell script that appends its arguments to the log serves as both the PDF reader and the
    // browser.
    File script = Forms.text(file("viewer.sh"), "#!/bin/sh\necho \"$@\" >> " + log.getPath() + "\n");
    script.setExecutable(true);
    frame.readerPath = script.getPath();
    frame.browserPath = script.getPath();
    // The manual is looked up under workDir, here the test folder.
    frame.workDir = tmp.getRoot().getPath();
    Gui.press(frame.helpItem);
    Gui.waitFor(() -> log.length() > 0);
    // The first length lets the second wait last until a new line is written, so the two lines are
    // logged in a known order.
    long first = log.length();
    Gui.press(frame.companyItem);
    Gui.waitFor(() -> log.length() > first);
    // One line for each launch: the manual's path first, then the site address.
    assertEquals(java.util.Arrays.asList(file("manual.pdf").getPath(), "http://www.formtools.example"),
        Files.readAllLines(log.toPath()));
  }

  @Test
  public void quitAndCloseEndTheProgram() throws Exception
  {
    String classPath = "target/test-classes:target/classes:lib/*";
    for (String how : new String[] {"quit", "close"})
    {
      // Runs the program in its own JVM with quit or close as the argument; it must exit by itself
      // within 15 seconds with status 0.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
          "app.bradaren.Gui", how).inheritIO().start();
      assertTrue(how, p.waitFor(15, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
    }
  }

  @Test
  public void droppedFilesLoadFormAndValues() throws Exception
  {
    // A dropped PDF opens as the form, and OK is enabled once the form is loaded.
    drop(form("Name", "City"));
    Gui.waitFor(frame.okButton::isEnabled);
    assertEquals(2, frame.fieldTableModel.getRowCount());
    // An XFDF dropped on the same panel fills in values instead.
    drop(Forms.xfdf(file("d.xfdf"), "Name", "Smith"));
    Gui.waitFor(() -> "Smith".equals(frame.getCell(row("Name"), 1)));
  }

  // drops the file on the window's main panel as a file list
  void drop(File file) throws Exception
  {
    // Uses the panel's own drop target, so the window's drop listener handles the event.
    DropTarget target = frame.mainPanel.getDropTarget();
    // Offers the file only as a Java file list.
    Transferable files = new Transferable()
    {
      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
      public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
      public Object getTransferData(DataFlavor f) { return Collections.singletonList(file); }
    };
    // getCurrentDataFlavors and getTransferable are overridden so the listener reads this list and
    // not the drop context's data.
    DropTargetDropEvent event = new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
        DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
    {
      public DataFlavor[] getCurrentDataFlavors() { return files.getTransferDataFlavors(); }
      public Transferable getTransferable() { return files; }
    };
    // Delivered on the event thread and waited for.
    SwingUtilities.invokeAndWait(() -> target.drop(event));
  }
}
