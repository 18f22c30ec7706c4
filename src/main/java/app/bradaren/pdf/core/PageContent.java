package app.bradaren.pdf.core;

import com.lowagie.text.pdf.PdfContentByte;

/**
 * The content of one page that a watermark is drawn on.
 */
public class PageContent
{
  PdfContentByte content;

  PageContent(PdfContentByte content)
  {
    this.content = content;
  }

  // saves the graphics state
  public void beginDrawing()
  {
    content.saveState();
  }

  // restores the graphics state saved by beginDrawing
  public void endDrawing()
  {
    content.restoreState();
  }
}
