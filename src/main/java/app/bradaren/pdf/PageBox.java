package app.bradaren.pdf;

import com.lowagie.text.Rectangle;

/**
 * A page's box in PDF units: width, left, top and bottom edges.
 */
public class PageBox extends Rectangle
{
  public PageBox(Rectangle box)
  {
    super(box);
  }
}
