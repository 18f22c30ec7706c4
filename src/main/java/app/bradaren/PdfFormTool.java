/*
 * Fills a PDF's form fields from command-line tokens or a data file and writes the stamped copy,
 * or passes the parsed arguments to the merge window. The constructor parses the arguments first.
 * With no arguments, or without a leading "-s", it shows a SplashWindow and hands control to a
 * MergeFrame. With "-s" it does the whole merge inline: it opens the input with PdfReader, copies
 * encryption to a PdfStamper, sets fields through PdfFormFields, optionally flattens, stamps a
 * banner on each page and exits. loadAlertSetting runs before parsing because it sets showBanner,
 * which both paths read, and it may end the process.
 */
package app.bradaren;

import app.bradaren.pdf.core.PdfFormFields;
import app.bradaren.pdf.core.TextFormat;
import app.bradaren.pdf.core.PageContent;
import app.bradaren.pdf.core.PdfStamper;
import app.bradaren.pdf.core.WatermarkBuilder;
import app.bradaren.pdf.core.FdfReader;
import app.bradaren.pdf.core.XfdfReader;
import app.bradaren.pdf.core.PdfReader;
import app.bradaren.pdf.FontSpec;
import app.bradaren.pdf.WatermarkText;
import app.bradaren.pdf.PageBox;
import app.bradaren.settings.ConfigUtil;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class PdfFormTool extends JFrame
{
  Hashtable options;
  boolean guiMode = false;
  boolean silentMode = false;
  boolean flatten = false;
  /**
   * Starts true and is cleared only by loadAlertSetting; the silent merge reads it to decide on
   * the banner, and the merge window gets it through setFullVersion.
   */
  boolean showBanner = true;
  String inputPath = ""; 
  String outputPath = "";
  String dataPath = null;
  /**
   * The constructor replaces an argument of "null" with a real null, so the encryption call gets
   * null rather than that text; these defaults remain only when parsing stops at a usage message.
   */
  String userPassword = "null";
  String masterPassword = "null";
  int unusedCount = -4;

  private static final ResourceBundle messages = ResourceBundle.getBundle("resources/main");

  public String workingDir = System.getProperty("user.dir");
  public static String osName = System.getProperty("os.name");
  public String goPath;
  public String charPath;
  public String bytePath;

  /**
   * Arguments are [-s] [-f] input output userPassword masterPassword [-d dataPath] [field
   * tokens...]. "-s" is recognised only first, and "-f" only right after it. With no arguments the
   * merge window opens empty. Without "-s" the parsed values go to the merge window instead of
   * being processed here.
   */
  public PdfFormTool(String[] args)
  {
    // Must come before argument parsing: an "alert-1" setting shows the error dialog and exits
    // before any file is read or written, and showBanner is settled before either mode uses it.
    loadAlertSetting();
    int currentArgNo = 0;
    //process args.
    if (args.length == 0)
    {
      guiMode = true;
    }
    else
    {
      // Trace for "-s -f in.pdf out.pdf null null -d data.txt": currentArgNo goes 0 to 1 for "-s"
      // and to 2 for "-f", then takes in.pdf, out.pdf and two null passwords, and "-d" consumes
      // data.txt, ending at 8 with no field tokens left.
      if (args[0].equals("-s"))
      {
        currentArgNo++;
        silentMode = true;
      }
      // Checked again after "-f" because each flag uses up one argument; for example "-s -f a b c"
      // passes here with four left but fails the second check with three.
      if (args.length - currentArgNo < 4)
      {
        printMessage(messages.getString("usage"));
        return;
      }
      if (args[currentArgNo].equals("-f"))
      {
        currentArgNo++;
        flatten = true;
      }
      if (args.length - currentArgNo < 4)
      {
        printMessage(messages.getString("usage"));
        return;
      }
      inputPath = args[currentArgNo];
      currentArgNo++;
      outputPath = args[currentArgNo];
      currentArgNo++;
      userPassword = args[currentArgNo];
      if (userPassword.equals("null"))
        userPassword = null;
      currentArgNo++;
      masterPassword = args[currentArgNo];
      if (masterPassword.equals("null"))
        masterPassword = null;
      currentArgNo++;
      // currentArgNo now points at the optional "-d" or the first field token; the token loop and
      // MergeFrame.loadFieldRows both start reading from this index.
      if (currentArgNo < args.length && args[currentArgNo].equals("-d"))
      {
        currentArgNo++;
        // "-d" must be followed by the data file's path.
        if (currentArgNo == args.length)
        {
          printMessage(messages.getString("usage"));
          return;
        }
        dataPath = args[currentArgNo];
        currentArgNo++;
      }
    }
    if (guiMode == true)
    {
      SplashWindow splash = new SplashWindow();
      splash.setValues(ConfigUtil.getUserName(), ConfigUtil.getCompanyName());
      splash.setOkButtonVisible(false);
      splash.setVisible(true);

      MergeFrame frame;
      frame = new MergeFrame(splash, this);
      frame.setFullVersion(showBanner);
      frame.setVisible(true);
    }
    else
    {
      if (silentMode == true)
      {
        try
        {
          boolean canOpen = true;
          String errorString = null;
          PdfReader reader = new PdfReader(inputPath);

          //Check Adobe Designer.
          HashMap map = reader.getInfo();
          String creator = (String) map.get("Creator");
          String producer = (String) map.get("Producer");
          // Inputs whose Producer or Creator info entry starts with this prefix are refused; when
          // both match, the Creator string is the one reported.
          if (producer != null && producer.startsWith("Adobe Designer"))
          {
            canOpen = false;
            errorString = producer;
          }
          if (creator != null && creator.startsWith("Adobe Designer"))
          {
            canOpen = false;
            errorString = creator;
          }

          if (canOpen == true)
          {
            // The stamper is created only for accepted input, so a refused file leaves no output
            // file; the output is completed when stamper.close() runs.
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPath));
            // An encrypted input is written with the same crypto mode and permission bits. The
            // passwords are the third and fourth arguments.
            if (reader.isEncrypted())
            {
              int permissions = reader.getPermissions();
              stamper.setEncryption(reader.getCryptoMode(), userPassword, masterPassword, permissions);
            }
            PdfFormFields formFields = stamper.getFormFields();
            formFields.setAppearanceGeneration(true);
            // When the form is not flattened, a script is appended to the document's existing
            // JavaScript; it visits every field and sets its delay property true and then false.
            if (flatten == false)
            {
              //Add java script to the merged PDF.
              String javaScriptStr = reader.getJavaScript();
              javaScriptStr += "\rfor (var i = 0; i < this.numFields; i++)\r{\rvar f = this.getField(this.getNthFieldName(i));\rf.delay = true;\rf.delay = false;\r}\r";

              stamper.addJavaScript(javaScriptStr);
            }
            int noOfMatches = 0;
            boolean readOnlyField = false;
            boolean writeField = false;
            boolean flattenField = false;
            boolean iconField = false;

            // With no data file, the remaining arguments are tokens. A mode flag (-r, -w, -f, -i,
            // -ir/-ri, -if/-fi) applies to the next field token, and a "name=value" token sets
            // that field. For example, "-r Total=5 Name=Bob" sets Total to 5, sets flag bit 1 on
            // it, then sets Name with no flag change.
            if (dataPath == null)
            {
              for (int i = currentArgNo; i < args.length; i++)
              {
                String field = args[i];
                if (field.equals("-r"))
                {
                  readOnlyField = true;
                  writeField = false;
                  flattenField = false;
                  iconField = false;
                }
                else if (field.equals("-w"))
                {
                  writeField = true;
                  readOnlyField = false;
                  flattenField = false;
                  iconField = false;
                }
                else if (field.equals("-f"))
                {
                  // Besides flattening the next named field, "-f" as a token also turns on
                  // whole-form flattening before the stamper closes.
                  flattenField = true;
                  readOnlyField = false;
                  writeField = false;
                  iconField = false;
                  flatten = true;
                }
                else if (field.equals("-i"))
                {
                  flattenField = false;
                  readOnlyField = false;
                  writeField = false;
                  iconField = true;
                }
                else if (field.equals("-ir") || field.equals("-ri"))
                {
                  flattenField = false;
                  readOnlyField = true;
                  writeField = false;
                  iconField = true;
                }
                else if (field.equals("-if") || field.equals("-fi"))
                {
                  flattenField = true;
                  readOnlyField = false;
                  writeField = false;
                  iconField = true;
                  flatten = true;
                }
                else
                {
                  // pos > 0 requires a non-empty name before '='. A token with no '=', or one
                  // starting with '=', is treated as a bare field name. Such a name is acted on
                  // only while a read-only, write or flatten flag is pending, and is ignored
                  // otherwise.
                  int pos = field.indexOf('=');
                  if (pos > 0)
                  {
                    String fieldName = field.substring(0, pos);
                    String value = field.substring(pos + 1);
                    String unescapedValue = unescape(value);
                    // With the icon flag pending and a field of type 1, the raw value, not the
                    // unescaped one, is stored as the field's "icon" string property; every other
                    // case stores the unescaped value as the field's value.
                    if (iconField == true && (formFields.getFieldType(fieldName) == 1))
                    {
                      if (osName.startsWith("Mac") && value.startsWith("/") == false)
                      {
                        String absolutePath = workingDir + "/" + value;
                      }
                      formFields.setFieldStringProperty(fieldName, "icon", value, null);
                    }
                    else
                    {
                      formFields.setField(fieldName, unescapedValue);
                    }
                    // The mode flags are set one at a time, so at most one of these actions
                    // applies to a field, and all flags are cleared after it so the next token
                    // starts with no mode.
                    if (readOnlyField == true)
                      formFields.setFieldProperty(fieldName, "setfflags", 1, null);
                    else if (writeField == true)
                      formFields.setFieldProperty(fieldName, "clrfflags", 1, null);
                    else if (flattenField == true)
                    {
                      stamper.flattenField(fieldName);
                    }
                    writeField = false;
                    readOnlyField = false;
                    iconField = false;
                    flattenField = false;
                  }
                  else if (readOnlyField == true || writeField == true || flattenField == true)
                  {
                    String fieldName = field;
                    if (readOnlyField == true)
                      formFields.setFieldProperty(fieldName, "setfflags", 1, null);
                    else if (writeField == true)
                      formFields.setFieldProperty(fieldName, "clrfflags", 1, null);
                    else if (flattenField == true)
                      stamper.flattenField(fieldName);
                    noOfMatches++;
                    writeField = false;
                    readOnlyField = false;
                    flattenField = false;
                  }
                }
              }
            }
            else
            {
              // The data format is chosen by file extension, case-insensitively: ".fdf", ".xfdf",
              // or anything else read as text lines. For the two form-data formats, each field
              // name in the PDF form is looked up in the data file and set from whatever
              // getFieldValue returns.
              if (dataPath.toLowerCase().endsWith(".fdf"))
              {
                try
                {
                  FdfReader fdf = new FdfReader(dataPath);
                  // Retrieve the list of fields
                  Object obj;
                  Vector fieldNames = formFields.getFieldNames();
                  for (int i = 0; i < fieldNames.size(); i++)
                  {
                    obj = fieldNames.elementAt(i);
                    if (obj != null)
                    {
                      String fname = obj.toString();
                      String fval = fdf.getFieldValue(fname);
                      formFields.setField(fname, fval);
                      noOfMatches++;
                    }
                  }
                }
                catch (Exception exp)
                {
                  // A failure while reading the data file is only printed; the merge continues, so
                  // the output is still written with the fields set up to that point.
                  exp.printStackTrace();
                }

              }
              else if (dataPath.toLowerCase().endsWith(".xfdf"))
              {
                try
                {
                  XfdfReader xfdfReader = new XfdfReader(dataPath);
                  // Retrieve the list of fields
                  Object obj;
                  Vector fieldNames = formFields.getFieldNames();
                  for (int i = 0; i < fieldNames.size(); i++)
                  {
                    obj = fieldNames.elementAt(i);
                    if (obj != null)
                    {
                      String fname = obj.toString();
                      String fval = xfdfReader.getFieldValue(fname);
                      formFields.setField(fname, fval);
                      noOfMatches++;
                    }
                  }
                }
                catch (Exception exp)
                {
                  exp.printStackTrace();
                }
              }
              else
              {
                try
                {
                  //Read the file as a line-by-line text file.
                  boolean iconLineField = false;
                  // Each line may start with one prefix, "-r ", "-f ", "-i " or a four-character
                  // "-ir"/"-ri" form, followed by name=value. A leading quote is dropped from the
                  // name and a trailing quote from the value, so the line "City=Paris" wrapped in
                  // quotes sets City to Paris.
                  FileInputStream fstream = new FileInputStream(dataPath);
                  // The file is read as UTF-8 text.
                  BufferedReader in = new BufferedReader(new InputStreamReader(fstream, "UTF-8"));
                  int pos = 0;
                  String fieldName, value;

                  String field;
                  while ((field = in.readLine()) != null)
                  {
                    // The read-only, write and flatten flags apply to one line only.
                    boolean readOnlyLineField = false;
                    boolean writeLineField = false;
                    boolean flattenLineField = false;
                    if (field.startsWith("-r "))
                    {
                      field = field.substring(3);
                      readOnlyLineField = true;
                      writeLineField = false;
                      flattenLineField = false;
                    }
                    else if (field.startsWith("-f "))
                    {
                      field = field.substring(3);
                      readOnlyLineField = false;
                      writeLineField = false;
                      flattenLineField = true;
                      flatten = true;
                    }
                    else if (field.startsWith("-i "))
                    {
                      field = field.substring(3);
                      readOnlyLineField = false;
                      writeLineField = false;
                      flattenLineField = false;
                      iconLineField = true;
                    }
                    else if (field.startsWith("-ir") || field.startsWith("-ri"))
                    {
                      field = field.substring(4);
                      readOnlyLineField = true;
                      writeLineField = false;
                      flattenLineField = false;
                      iconLineField = true;
                    }
                    
                    pos = field.indexOf('=');
                    if (pos > 0)
                    {
                      if (field.startsWith("\""))
                      {
                        fieldName = field.substring(1, pos);
                      }
                      else
                      {
                        fieldName = field.substring(0, pos);
                      }
                      if (field.endsWith("\""))
                      {
                        value = field.substring(pos + 1, field.length() - 1);
                      }
                      else
                      {
                        value = field.substring(pos + 1);
                      }
                      String unescapedValue = unescape(value);
                      if (iconLineField == true && (formFields.getFieldType(fieldName) == 1))
                      {
                        if (osName.startsWith("Mac") && value.startsWith("/") == false)
                        {
                          String absolutePath = workingDir + "/" + value;
                        }
                        formFields.setFieldStringProperty(fieldName, "icon", value, null);
                      }
                      else
                      {
                        formFields.setField(fieldName, unescapedValue);
                      }
                      if (readOnlyLineField == true)
                        formFields.setFieldProperty(fieldName, "setfflags", 1, null);
                      else if (writeLineField == true)
                        formFields.setFieldProperty(fieldName, "clrfflags", 1, null);
                      else if (flattenLineField == true)
                        stamper.flattenField(fieldName);
                      
                      noOfMatches++;
                    }
                    else if (readOnlyLineField == true || writeLineField == true || flattenLineField == true)
                    {
                      if (field.startsWith("\"") && field.endsWith("\""))
                      {
                        fieldName = field.substring(1, field.length() - 1);
                      }
                      else
                        fieldName = field;

                      if (readOnlyLineField == true)
                        formFields.setFieldProperty(fieldName, "setfflags", 1, null);
                      else if (writeLineField == true)
                        formFields.setFieldProperty(fieldName, "clrfflags", 1, null);
                      else if (flattenLineField == true)
                        stamper.flattenField(fieldName);
                      noOfMatches++;
                    }
                  }
                  fstream.close();
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                }

              }
            }
            // True if "-f" was given before the file paths, or if any "-f", "-if" or "-fi" token
            // or "-f " data line was seen.
            if (flatten == true)
              stamper.setFormFlattening(true);
            // The banner is a three-column row with column widths 18, 60 and 18: the first
            // resource string in blue fills both outer columns and the second, in red, fills the
            // middle. The row is drawn at the top and bottom of every page.
            if (showBanner)
            {
              Color blueColor = new Color(0, 0, 0xFF);
              Color redColor = new Color(0xFF, 0, 0);
              FontSpec blueFont = new FontSpec(FontSpec.HELVETICA, 15.0F, FontSpec.NORMAL, blueColor);
              FontSpec redFont = new FontSpec(FontSpec.HELVETICA, 15.0F, FontSpec.NORMAL, redColor);
              String wwwStr = messages.getString("www");
              String warningStr = messages.getString("wm");
              WatermarkBuilder builder = new WatermarkBuilder(3);
              TextFormat format = builder.getTextFormat();
              format.setBorder(TextFormat.NO_BORDER);
              format.setHorizontalAlignment(TextFormat.ALIGN_CENTER);
              format.setVerticalAlignment(TextFormat.ALIGN_MIDDLE);
              // An empty string from the bundle falls back to built-in text, so the banner never
              // has an empty cell.
              if (wwwStr == null || wwwStr.length() == 0)
                wwwStr = "www.vendor.example";
              WatermarkText wwwText = new WatermarkText(wwwStr, blueFont);
              if (warningStr == null || warningStr.length() == 0)
                warningStr = "This will be removed in registered Program";
              WatermarkText warningText = new WatermarkText(warningStr, redFont);

              builder.addText(wwwText);
              builder.addText(warningText);
              builder.addText(wwwText);

              int columnWidths[] = new int[3];
              columnWidths[0] = 18;
              columnWidths[1] = 60;
              columnWidths[2] = 18;
              builder.setColumnWidths(columnWidths);
              int noOfPages = reader.getPageCount();
              for (int pgNum = 1; pgNum <= noOfPages; pgNum++)
              {
                PageContent content = stamper.getPageContent(pgNum);
                content.beginDrawing();
                reader.readPage(pgNum);
                PageBox mediaBox = reader.getPageBox(pgNum);
                // The width is set for each page so the row spans the full width of that page's
                // media box, even when page sizes differ.
                builder.setTotalWidth(mediaBox.getWidth());
                builder.writeRows(0, -1, mediaBox.getLeft(), mediaBox.getTop() - 10, content);
                // The first copy is placed 10 units below the top edge; adding the row's total
                // height gives the bottom copy the same margin above the bottom edge. For example,
                // with bottom 0 and height 20 the row is placed at y 30 and reaches down to y 10.
                builder.writeRows(0, -1, mediaBox.getLeft(), mediaBox.getBottom() + 10 + builder.getTotalHeight(), content);
                content.endDrawing();
              }
            }
            // close writes the output file. The exit then ends the process, including any AWT
            // threads; exceptions raised before this point are printed, and the constructor
            // returns without calling exit.
            stamper.close();
            System.out.println(messages.getString("Done"));
            System.exit(0);
          }
          else
          {
            printMessage(messages.getString("version_warning") + errorString + messages.getString("version_warning1"));
            reader = null;
          }
        }
        catch (Exception exp)
        {
          exp.printStackTrace();
        }
      }
      else
      {
        //Show the splash window.
        SplashWindow splash = new SplashWindow();
        splash.setValues(ConfigUtil.getUserName(), ConfigUtil.getCompanyName());
        splash.setOkButtonVisible(false);
        splash.setVisible(true);

        MergeFrame frame;
        frame = new MergeFrame(splash, this);
        // loadFieldRows receives the same currentArgNo, so the merge window reads the remaining
        // field tokens from the position where parsing stopped.
        frame.loadFieldRows(currentArgNo, args, inputPath, outputPath, userPassword, masterPassword, dataPath);
        frame.setFullVersion(showBanner);
        frame.setVisible(true);
      }
    }
  }

  /**
   * Makes carriage return the only line break. CRLF and a lone LF each become CR, and the
   * two-character escape of a backslash and n becomes CR. A doubled backslash becomes one
   * backslash, and a backslash before any other character drops both characters, as does a
   * backslash at the very end. For example, the text a, backslash, n, b becomes a, CR, b.
   */
  String unescape(String value)
  {
    char input[] = value.toCharArray();
    int count = input.length;
    char ch;
    StringBuffer output = new StringBuffer();

    for (int i = 0; i < count; i++)
    {
      ch = input[i];
      if (ch == '\r')
      {
        // For CRLF the LF is skipped and only the CR is kept, so one break does not become two.
        if (((i + 1) < count) && (input[i+1] == '\n'))
          i++;
        output.append(ch);
      }
      else if (ch == '\n')
      {
        output.append('\r');
      }
      else if (ch == '\\')
      {
        if((i+1) < count)
        {
          i++;
          if(input[i] == 'n')
            output.append('\r');
          else if (input[i] == '\\')
            output.append(input[i]);
        }
      }
      else
      {
        output.append(ch);
      }
    }
    return output.toString();
  }

  public static void printMessage(String line)
  {
      System.out.println(line);
  }

  /**
   * "alert-1" shows the error dialog and exits with status 1; "alert1" keeps the banner and
   * "alert0" hides it. Any other value, or any exception while reading, leaves showBanner at its
   * default of true.
   */
  private void loadAlertSetting()
  {
    String settingStr = "";
    try
    {
        settingStr = ConfigUtil.readValue(48);
        if (settingStr.equals("alert-1"))
        {

            String tile1 = messages.getString("warn_title1");
            String msg = messages.getString("warn_text1");
            JOptionPane.showMessageDialog(this, msg, tile1, JOptionPane.ERROR_MESSAGE);
            this.dispose();
            System.exit(1);
        }
        else if (settingStr.equals("alert1"))
            showBanner = true;
        else if (settingStr.equals("alert0"))
            showBanner = false;
    }
    catch(Exception ex)
    {
    }
  }

  public static void main(String[] args)
  {
    // Set before any frame exists because these defaults affect only windows created afterwards;
    // if the system look and feel cannot be set, the default one stays.
    JFrame.setDefaultLookAndFeelDecorated(true);
    JDialog.setDefaultLookAndFeelDecorated(true);
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {}

    new PdfFormTool(args);
  }
}
