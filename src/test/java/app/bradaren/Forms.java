package app.bradaren;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PushbuttonField;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Test helper: makes forms and data files, runs the program as a process, reads results back.
 */
public class Forms
{
  /**
   * Makes a two-page form with a text field (tooltip "Tip of NAME") for each name. A name starting
   * with "!" is a push button. creator sets the Creator; encrypt gives it an owner password with
   * printing allowed alone.
   */
  public static File form(File file, String creator, boolean encrypt, String... names) throws Exception
  {
    Document doc = new Document(PageSize.A4);
    PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
    if (encrypt)
      writer.setEncryption(null, "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
    if (creator != null)
      doc.addCreator(creator);
    doc.open();
    doc.add(new Paragraph("Test form"));
    float y = 700;
    for (String name : names)
    {
      Rectangle box = new Rectangle(100, y, 400, y + 20);
      PdfFormField field;
      if (name.startsWith("!"))
        field = new PushbuttonField(writer, box, name.substring(1)).getField();
      else
        field = new TextField(writer, box, name).getTextField();
      field.setUserName("Tip of " + name);
      writer.addAnnotation(field);
      y -= 40;
    }
    doc.newPage();
    doc.add(new Paragraph("Page 2"));
    doc.close();
    return file;
  }

  public static File text(File file, String content) throws IOException
  {
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  public static File fdf(File file, String... pairs) throws IOException
  {
    StringBuilder s = new StringBuilder("%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [");
    for (int i = 0; i < pairs.length; i += 2)
      s.append("<< /T (" + pairs[i] + ") /V (" + pairs[i + 1] + ") >>");
    s.append("] >> >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n");
    return text(file, s.toString());
  }

  public static File xfdf(File file, String... pairs) throws IOException
  {
    StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><fields>");
    for (int i = 0; i < pairs.length; i += 2)
      s.append("<field name=\"" + pairs[i] + "\"><value>" + pairs[i + 1] + "</value></field>");
    s.append("</fields></xfdf>\n");
    return text(file, s.toString());
  }

  /**
   * Runs `java -jar lib/ofmp ARGS` from the project root and returns what it printed.
   */
  public static String run(String... args) throws Exception
  {
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + "/bin/java");
    command.add("-jar");
    command.add("lib/ofmp");
    for (String arg : args)
      command.add(arg);
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    if (!p.waitFor(60, TimeUnit.SECONDS))
      p.destroyForcibly();
    return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  // the text of page n
  public static String pageText(PdfReader reader, int n) throws Exception
  {
    return new PdfTextExtractor(reader).getTextFromPage(n);
  }
}
