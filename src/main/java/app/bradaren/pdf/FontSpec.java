package app.bradaren.pdf;

import java.awt.Color;

import com.lowagie.text.Font;

/**
 * A font by family, size, style and colour. Family 1 is Helvetica and style 0 is plain.
 */
public class FontSpec extends Font
{
  public FontSpec(int family, float size, int style, Color color)
  {
    super(family, size, style, color);
  }
}
