package app.bradaren.pdf.core;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads the field values of an FDF file.
 */
public class FdfReader extends com.lowagie.text.pdf.FdfReader
{
  public FdfReader(String path) throws IOException
  {
    super(path);
  }

  public Vector<String> getFieldNames()
  {
    return new Vector<String>(getFields().keySet());
  }
}
