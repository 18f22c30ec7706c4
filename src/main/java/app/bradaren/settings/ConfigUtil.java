package app.bradaren.settings;

import java.util.ResourceBundle;

/**
 * The program's registration data. This copy holds no registration and stores none: the user and
 * company are empty, the licence line says the copy is unregistered, and every setting reads
 * "alert1" (unregistered, banner on). No file, setting, argument or property changes that.
 */
public class ConfigUtil
{
  private static final ResourceBundle info = ResourceBundle.getBundle("resources/info");

  public static String getUserName()
  {
    return "";
  }

  public static String getCompanyName()
  {
    return "";
  }

  public static String getProductInfo()
  {
    return info.getString("productInfo");
  }

  public static String getLicenseInfo()
  {
    return info.getString("licenseInfo");
  }

  // the registration state behind a setting number
  public static String readValue(int setting)
  {
    return "alert1";
  }
}
