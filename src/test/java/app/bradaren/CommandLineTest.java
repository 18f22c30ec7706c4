/*
 * Each test builds its forms and data files in the temporary folder of FormTestCase, then either
 * runs the packaged program as its own process through Forms.run with -s, or, without -s, starts
 * the window in this JVM through Gui.start. Process tests reopen the written PDF with OpenPDF and
 * check field values, field flags, flattening, encryption and the banner on each page. Window
 * tests read the path and password fields and the table rows that the arguments filled. The
 * arguments run: -s, an optional -f, input path, output path, user password, master password, then
 * field tokens.
 */
package app.bradaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;

/**
 * The command-line forms that PdfFormTool parses: with -s as a process, without it the window
 * that they fill.
 */
public class CommandLineTest extends FormTestCase
{
  /**
   * Reads /Ff from the field's first merged widget dictionary and counts a missing entry as 0;
   * callers mask it with 1, the read-only bit.
   */
  static int flags(AcroFields fields, String name)
  {
    PdfNumber ff = fields.getFieldItem(name).getMerged(0).getAsNumber(PdfName.FF);
    return ff == null ? 0 : ff.intValue();
  }

  // the banner's texts and colours on every page
  static void assertBanner(PdfReader reader) throws Exception
  {
    // Pages are 1-based, so the loop runs to the page count inclusive.
    for (int page = 1; page <= reader.getNumberOfPages(); page++)
    {
      String text = Forms.pageText(reader, page);
      assertTrue(text.contains("www.formtools."));
      assertTrue(text.contains("This will be removed in registered Program"));
      // ISO-8859-1 maps each byte to one char, so the raw content stream can be searched as text;
      // "0 0 1 rg" and "1 0 0 rg" set a blue and a red RGB fill.
      String content = new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1);
      assertTrue(content.contains("0 0 1 rg") && content.contains("1 0 0 rg"));
    }
  }

  @Test
  public void fillsFieldsAndWritesBanner() throws Exception
  {
    File out = file("out.pdf");
    // The unencrypted test forms are given "null" for both passwords.
    String printed = Forms.run("-s", form("Name", "City").getPath(), out.getPath(), "null", "null", "Name=Smith", "City=Rome");
    assertTrue(printed, printed.contains("Done."));
    PdfReader reader = new PdfReader(out.getPath());
    assertEquals("Smith", reader.getAcroFields().getField("Name"));
    assertEquals("Rome", reader.getAcroFields().getField("City"));
    assertEquals(2, reader.getNumberOfPages());
    assertBanner(reader);
    // The written file carries document JavaScript; the whole-form flatten case expects none.
    assertTrue(reader.getJavaScript().contains("f.delay = true;"));
  }

  @Test
  public void unescapesValues() throws Exception
  {
    // Built with -s alone, only to reach unescape.
    PdfFormTool tool = new PdfFormTool(new String[] {"-s"});
    // Escaped \n, CRLF and a bare LF each become CR, and an escaped backslash becomes one
    // backslash.
    assertEquals("a\rb\rc\rd\\e", tool.unescape("a\\nb\r\nc\nd\\\\e"));
    // Escaped t is dropped and so is a lone trailing backslash, which leaves "ac".
    assertEquals("ac", tool.unescape("a\\tc\\"));
  }

  @Test
  public void flagsSetReadOnlyWritableFlattenAndIcon() throws Exception
  {
    // "!Logo" makes a push button named Logo, for the icon flag.
    File pdf = Forms.form(file("form.pdf"), null, false, "Name", "City", "Zip", "Phone", "!Logo");
    File png = file("logo.png");
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
    File out = file("out.pdf");
    // A flag applies to the token after it: -r read-only, -w writable, -f flatten, -i icon; "-r
    // Phone" has no value and sets only the flag.
    Forms.run("-s", pdf.getPath(), out.getPath(), "null", "null",
        "-r", "Name=A", "-w", "City=B", "-f", "Zip=C", "-r", "Phone", "-i", "Logo=" + png.getPath());
    AcroFields fields = new PdfReader(out.getPath()).getAcroFields();
    assertEquals("A", fields.getField("Name"));
    assertEquals(1, flags(fields, "Name") & 1);
    assertEquals(0, flags(fields, "City") & 1);
    assertEquals(1, flags(fields, "Phone") & 1);
    // the flattened field is gone, the others stay fields
    assertNull(fields.getFieldItem("Zip"));
    assertEquals("B", fields.getField("City"));
    // Reading the whole file as Latin-1 finds the image XObject that the icon embedded.
    String logo = new String(java.nio.file.Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(logo.contains("/Subtype/Image"));
  }

  @Test
  public void leadingFlattenFlattensWholeFormWithoutScript() throws Exception
  {
    File out = file("out.pdf");
    // A -f before the input path flattens the whole form: no fields remain, the value is page
    // text, and no script is added.
    Forms.run("-s", "-f", form("Name", "City").getPath(), out.getPath(), "null", "null", "Name=Smith");
    PdfReader reader = new PdfReader(out.getPath());
    assertTrue(reader.getAcroFields().getAllFields().isEmpty());
    assertTrue(Forms.pageText(reader, 1).contains("Smith"));
    assertNull(reader.getJavaScript());
  }

  @Test
  public void dataFilesSetFields() throws Exception
  {
    File pdf = form("Name", "City", "Zip");
    // One form is filled from each of the three data file types; the text file is UTF-8 and uses
    // the command-line tokens, one per line, one of them quoted.
    File[] data = {
      Forms.fdf(file("d.fdf"), "Name", "Fa", "City", "Fb"),
      Forms.xfdf(file("d.xfdf"), "Name", "Xa", "City", "Xb"),
      Forms.text(file("d.txt"), "-r Name=T\u00e4\n\"City=Tb\"\n-f Zip\n")
    };
    String[][] expected = { {"Fa", "Fb"}, {"Xa", "Xb"}, {"T\u00e4", "Tb"} };
    for (int i = 0; i < data.length; i++)
    {
      File out = file("out" + i + ".pdf");
      Forms.run("-s", pdf.getPath(), out.getPath(), "null", "null", "-d", data[i].getPath());
      AcroFields fields = new PdfReader(out.getPath()).getAcroFields();
      assertEquals(expected[i][0], fields.getField("Name"));
      assertEquals(expected[i][1], fields.getField("City"));
    }
    // out2.pdf is the text-file run, whose -r and -f lines must also take effect.
    AcroFields text = new PdfReader(file("out2.pdf").getPath()).getAcroFields();
    assertEquals(1, flags(text, "Name") & 1);
    assertNull(text.getFieldItem("Zip"));
  }

  @Test
  public void encryptedFormKeepsItsEncryption() throws Exception
  {
    // The source has only an owner password and allows printing alone.
    File pdf = Forms.form(file("form.pdf"), null, true, "Name");
    PdfReader source = new PdfReader(pdf.getPath());
    File out = file("out.pdf");
    Forms.run("-s", pdf.getPath(), out.getPath(), "user", "master", "Name=Smith");
    // The output opens with the user password given on the command line, yet keeps the source's
    // permissions and crypto mode.
    PdfReader reader = new PdfReader(out.getPath(), "user".getBytes());
    assertTrue(reader.isEncrypted());
    assertEquals(source.getPermissions(), reader.getPermissions());
    assertEquals(source.getCryptoMode(), reader.getCryptoMode());
    assertEquals("Smith", reader.getAcroFields().getField("Name"));
  }

  @Test
  public void refusesDesignerForms() throws Exception
  {
    // A Creator of "Adobe Designer 7.0" makes the program refuse the form.
    File pdf = Forms.form(file("form.pdf"), "Adobe Designer 7.0", false, "Name");
    File out = file("out.pdf");
    String printed = Forms.run("-s", pdf.getPath(), out.getPath(), "null", "null", "Name=Smith");
    assertTrue(printed, printed.contains("This form was made with Adobe Designer 7.0 and can't"));
    assertFalse(out.exists());
  }

  @Test
  public void tooFewArgumentsWriteNothing() throws Exception
  {
    File out = file("out.pdf");
    // The master password is missing in the first call, and -d has no path in the second; both
    // print usage and write nothing.
    assertTrue(Forms.run("-s", "-f", form("Name").getPath(), out.getPath(), "null").startsWith("Usage: java -jar lib/ofmp [-s]"));
    assertTrue(Forms.run("-s", file("form.pdf").getPath(), out.getPath(), "null", "null", "-d").startsWith("Usage:"));
    assertFalse(out.exists());
  }

  @Test
  public void windowTakesTokensPathsAndPasswords() throws Exception
  {
    // The four positional values fill the path and password fields; each token becomes a row with
    // the name in column 0 and the value in column 1, where -r sets flag X and -f sets flag F.
    MergeFrame frame = Gui.start("in.pdf", "out.pdf", "upw", "mpw", "-r", "Name=A", "-f", "City", "Zip=C");
    assertEquals("in.pdf", frame.pdfPathField.getText());
    assertEquals("out.pdf", frame.outputPathField.getText());
    assertEquals("upw", frame.userPasswordField.getText());
    assertEquals("mpw", frame.masterPasswordField.getText());
    assertEquals("Name", frame.getCell(0, 0));
    assertEquals("A", frame.getCell(0, 1));
    assertTrue(frame.isFlagX(0));
    assertEquals("City", frame.getCell(1, 0));
    assertTrue(frame.isFlagF(1));
    assertEquals("C", frame.getCell(2, 1));
    assertFalse(frame.isFlagX(2) || frame.isFlagF(2));
  }

  @Test
  public void windowTakesTextFileLines() throws Exception
  {
    File txt = Forms.text(file("d.txt"), "-r Name=\u00c4\n\"City=B\"\n-f Zip\n");
    MergeFrame frame = Gui.start("in.pdf", "out.pdf", "null", "null", "-d", txt.getPath());
    assertEquals(3, frame.fieldTableModel.getRowCount());
    assertEquals("\u00c4", frame.getCell(0, 1));
    assertTrue(frame.isFlagX(0));
    assertEquals("City", frame.getCell(1, 0));
    assertEquals("B", frame.getCell(1, 1));
    assertEquals("Zip", frame.getCell(2, 0));
    assertTrue(frame.isFlagF(2));
  }

  @Test
  public void windowTakesEveryFieldOfFdfAndXfdf() throws Exception
  {
    String[] pairs = {"Name", "a", "City", "b", "Zip", "c"};
    for (File data : new File[] {Forms.fdf(file("d.fdf"), pairs), Forms.xfdf(file("d.xfdf"), pairs)})
    {
      MergeFrame frame = Gui.start("in.pdf", "out.pdf", "null", "null", "-d", data.getPath());
      assertEquals(3, frame.fieldTableModel.getRowCount());
      for (int row = 0; row < 3; row++)
      {
        String name = frame.getCell(row, 0);
        // Row order for FDF and XFDF isn't fixed, so each row's value is looked up by its name in
        // pairs.
        int i = java.util.Arrays.asList(pairs).indexOf(name);
        assertEquals(pairs[i + 1], frame.getCell(row, 1));
      }
      // Closing the windows lets the next round's Gui.start find its new window and not the last
      // one.
      Gui.closeAll();
    }
  }

  @Test
  public void windowAlertsOnMissingDataFile() throws Exception
  {
    for (String name : new String[] {"missing.txt", "missing.fdf"})
    {
      String[] args = {"in.pdf", "out.pdf", "null", "null", "-d", file(name).getPath()};
      // Started on its own thread so that this thread stays free to find and close the alert; the
      // window must still appear afterwards.
      new Thread(() -> new PdfFormTool(args)).start();
      assertEquals("The file could not be opened.", Gui.message());
      Gui.window(MergeFrame.class);
      Gui.closeAll();
    }
  }
}
