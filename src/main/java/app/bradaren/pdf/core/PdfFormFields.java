package app.bradaren.pdf.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PushbuttonField;

/**
 * The form fields of a PDF being stamped, read and set by their full names.
 */
public class PdfFormFields
{
  AcroFields fields;
  Vector<String> fieldNames;

  PdfFormFields(AcroFields fields)
  {
    this.fields = fields;
  }

  // reads the form's field names
  public void readFields()
  {
    fieldNames = new Vector<String>(fields.getAllFields().keySet());
  }

  public Vector<String> getFieldNames()
  {
    if (fieldNames == null)
      readFields();
    return fieldNames;
  }

  public String getFieldValue(String name)
  {
    return fields.getField(name);
  }

  // the field's tooltip (/TU), or null
  public String getFieldTip(String name)
  {
    AcroFields.Item item = fields.getFieldItem(name);
    if (item == null)
      return null;
    PdfString tip = item.getMerged(0).getAsString(PdfName.TU);
    return tip == null ? null : tip.toUnicodeString();
  }

  public void setAppearanceGeneration(boolean generate)
  {
    fields.setGenerateAppearances(generate);
  }

  // turns the field cache on or off
  public void setCaching(boolean caching)
  {
    fields.setFieldCache(caching ? new HashMap() : null);
  }

  /**
   * Sets the value and the text shown, then the read-only flag when readOnly is true.
   */
  public void setFieldValue(String name, String value, String display, boolean readOnly) throws IOException, DocumentException
  {
    fields.setField(name, value, display);
    if (readOnly)
      fields.setFieldProperty(name, "setfflags", PdfFormField.FF_READ_ONLY, null);
  }

  /**
   * Puts the value into the field's /V as a plain string, without building an appearance, so the
   * text stands in the file as it is.
   */
  public void setFieldRaw(String name, String value)
  {
    AcroFields.Item item = fields.getFieldItem(name);
    if (item == null)
      return;
    item.writeToAll(PdfName.V, new PdfString(value), AcroFields.Item.WRITE_VALUE | AcroFields.Item.WRITE_MERGED);
    item.markUsed(fields, AcroFields.Item.WRITE_VALUE);
  }

  // the field's type: 1 is a push button
  public int getFieldType(String name)
  {
    return fields.getFieldType(name);
  }

  public boolean setField(String name, String value) throws IOException, DocumentException
  {
    return fields.setField(name, value);
  }

  // property is "setfflags" or "clrfflags" with the flags to set or clear
  public boolean setFieldProperty(String name, String property, int flags, int[] inst)
  {
    return fields.setFieldProperty(name, property, flags, inst);
  }

  /**
   * The "icon" property puts the image file named by value on a push button.
   */
  public boolean setFieldStringProperty(String name, String property, String value, int[] inst) throws IOException, DocumentException
  {
    PushbuttonField button = fields.getNewPushbuttonFromField(name);
    if (button == null || !property.equals("icon"))
      return false;
    button.setImage(Image.getInstance(value));
    button.setLayout(PushbuttonField.LAYOUT_ICON_ONLY);
    return fields.replacePushbuttonField(name, button.getField());
  }
}
