package app.bradaren.pdf;

import com.lowagie.text.Phrase;

/**
 * One text of a watermark, in its font.
 */
public class WatermarkText extends Phrase
{
  public WatermarkText(String text, FontSpec font)
  {
    super(text, font);
  }
}
