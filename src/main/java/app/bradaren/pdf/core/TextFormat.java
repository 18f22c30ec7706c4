package app.bradaren.pdf.core;

import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;

/**
 * The format of a watermark cell: border and alignment.
 */
public class TextFormat extends PdfPCell
{
  public TextFormat()
  {
    super((Phrase) null);
  }
}
