package app.bradaren.pdf.core;

import app.bradaren.pdf.PageBox;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a PDF file. An encrypted file opens without its owner password, so a stamper can write it
 * again with the same encryption.
 */
public class PdfReader extends com.lowagie.text.pdf.PdfReader
{
  public PdfReader(String path) throws IOException
  {
    super(path);
  }

  // the info dictionary: Creator, Producer and the like
  public HashMap<String, String> getInfo()
  {
    return new HashMap<String, String>(super.getInfo());
  }

  // true when the file's key is 128-bit
  public boolean isStrongKey()
  {
    return is128Key();
  }

  public int getPageCount()
  {
    return getNumberOfPages();
  }

  // loads page n (1-based)
  public void readPage(int n)
  {
    getPageN(n);
  }

  // page n's media box
  public PageBox getPageBox(int n)
  {
    return new PageBox(getPageSize(n));
  }
}
