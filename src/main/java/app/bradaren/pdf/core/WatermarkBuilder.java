package app.bradaren.pdf.core;

import app.bradaren.pdf.WatermarkText;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

/**
 * A table of watermark texts, drawn as rows onto page content. Texts fill the cells left to right
 * in the format of getTextFormat.
 */
public class WatermarkBuilder extends PdfPTable
{
  public WatermarkBuilder(int columns)
  {
    super(columns);
    defaultCell = new TextFormat();
  }

  // the format of every cell added after it is changed
  public TextFormat getTextFormat()
  {
    return (TextFormat) defaultCell;
  }

  public void addText(WatermarkText text)
  {
    addCell(text);
  }

  // relative column widths
  public void setColumnWidths(int[] widths) throws DocumentException
  {
    setWidths(widths);
  }

  /**
   * Draws the rows firstRow to lastRow (-1 for the last) with their top left corner at x, y.
   */
  public void writeRows(int firstRow, int lastRow, float x, float y, PageContent content)
  {
    writeSelectedRows(firstRow, lastRow, x, y, content.content);
  }
}
