package app.bradaren.pdf.core;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads the field values of an XFDF file.
 */
public class XfdfReader extends com.lowagie.text.pdf.XfdfReader
{
  public XfdfReader(String path) throws IOException
  {
    super(path);
  }

  public Vector<String> getFieldNames()
  {
    return new Vector<String>(getFields().keySet());
  }
}
