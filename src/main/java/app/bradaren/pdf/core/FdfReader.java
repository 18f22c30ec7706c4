package app.bradaren.pdf.core;

import java.io.IOException;
import java.util.Vector;

import com.lowagie.text.pdf.PdfDictionary;

/**
 * Reads the field values of an FDF file.
 */
public class FdfReader extends com.lowagie.text.pdf.FdfReader
{
  public FdfReader(String path) throws IOException
  {
    super(path);
  }

  // OpenPDF keeps a leading dot on top-level names; they are stored without it
  protected void kidNode(PdfDictionary merged, String name)
  {
    super.kidNode(merged, name.startsWith(".") ? name.substring(1) : name);
  }

  public Vector<String> getFieldNames()
  {
    return new Vector<String>(getFields().keySet());
  }
}
