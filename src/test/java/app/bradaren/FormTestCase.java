package app.bradaren;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Test base: a temporary folder for the forms a test makes; windows are closed after each test.
 */
public abstract class FormTestCase
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void closeWindows() throws Exception
  {
    Gui.closeAll();
  }

  File file(String name)
  {
    return new File(tmp.getRoot(), name);
  }

  // form.pdf with a text field for each name
  File form(String... names) throws Exception
  {
    return Forms.form(file("form.pdf"), null, false, names);
  }
}
