package app.bradaren.pdf.core;

import java.io.IOException;
import java.io.OutputStream;

import com.lowagie.text.DocumentException;

/**
 * Writes a copy of a read PDF with its fields, flags, scripts and page content changed.
 */
public class PdfStamper extends com.lowagie.text.pdf.PdfStamper
{
  public PdfStamper(PdfReader reader, OutputStream out) throws DocumentException, IOException
  {
    super(reader, out);
  }

  public PdfFormFields getFormFields()
  {
    return new PdfFormFields(getAcroFields());
  }

  /**
   * Flattens the named field alone; it takes effect with setFormFlattening(true).
   */
  public void flattenField(String name)
  {
    partialFormFlattening(name);
  }

  // the content drawn over page n (1-based)
  public PageContent getPageContent(int n)
  {
    return new PageContent(getOverContent(n));
  }
}
