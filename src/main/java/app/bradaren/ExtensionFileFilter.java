package app.bradaren;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for a JFileChooser that accepts directories and files
 * whose extension was added to the filter. The description may list
 * the accepted extensions.
 */
public class ExtensionFileFilter extends FileFilter {

	private static String typeUnknownDescription = "Type Unknown";
	private static String hiddenFileDescription = "Hidden File";
	
	/**
	 * Hashtable containing file types.
	 */
	private Hashtable extensions = null;
	
	/**
	 * Description of the files to accept.
	 */
	private String description = null;
	
	/**
	 * Full description used in dropdown menu.
	 */
	private String fullDescription = null;
	
	/**
	 * Whether extensions for each file type are shown.
	 */
	private boolean showExtensions = true;
	
	
	/**
	 * Default constructor.
	 */
	public ExtensionFileFilter() {
		this.extensions = new Hashtable();
	}

	/**
	 * Constructor with a single file type parameter.
	 * @param extension the kind of files to filter.
	 */
	public ExtensionFileFilter(String extension) {
		this(extension,null);
	}

	/**
	 * Constructor with a single file type parameter and a description.
	 * @param extension the kind of files to filter.
	 * @param description the type's description.
	 */
	public ExtensionFileFilter(String extension,String description) {
		this();
		// A null extension or description is skipped, so this filter may accept only directories.
		if (extension!=null) addExtension(extension);
		if (description!=null) setDescription(description);
	}

	/**
	 * Constructor with an extensions array parameter.
	 * @param filters the array of kinds of files to filter.
	 */
	public ExtensionFileFilter(String[] filters) {
		this(filters, null);
	}

	/**
	 * Constructor with an extensions array parameter and a description.
	 * @param filters the array of kinds of files to filter.
	 * @param description the filters description.
	 */
	public ExtensionFileFilter(String[] filters, String description) {
		this();
		// The array and each entry must be non-null, because addExtension lowercases every entry.
		for (int i = 0; i < filters.length; i++) {
		    // add filters one by one
		    addExtension(filters[i]);
		}
		if (description!=null) setDescription(description);
	}

	/**
	 * Return true if this file should be shown in the directory pane,
	 * false if it shouldn't.
	 * @param f the file to be tested.
	 * @return true if file accepted. false otherwise.
	 */
	public boolean accept(File f) {
		// Reject null files.
		if (f == null)
			return false;
		
		// Accept directories.
		if (f.isDirectory())
			return true;
		
		// Test if current file type should be accepted.
		String extension = getExtension(f);
		// Stored keys and the extracted extension are both lower case, so matching ignores case.
		// For example, adding "TXT" accepts "a.Txt".
		return ((extension != null) && (extensions.get(getExtension(f)) != null));
	}

	/**
	 * Return the lower-case extension portion of the file's name.
	 * @see FileFilter#accept
	 * @param f the file to get the extension of.
	 * @return the file's extension.
	 */
	public String getExtension(File f) {
		if (f != null) {
			String filename = f.getName();
			// The dot must be neither first nor last. For example, "report.TXT" gives "txt",
			// "a.b.c" gives "c", and ".profile" and "name." give null.
			int i = filename.lastIndexOf('.');
			if (i>0 && i<filename.length()-1) {
				return filename.substring(i+1).toLowerCase();
			};
		}
		return null;
	}

	/**
	 * Add extension type to current filename filter.
	 * @param extension the extension type to add.
	 */
	public void addExtension(String extension) {
		if (extensions == null)
			extensions = new Hashtable(5);
		// Only the key matters. Adding a duplicate just overwrites it, and the cached description
		// is cleared so it is rebuilt.
		extensions.put(extension.toLowerCase(), this);
		fullDescription = null;
	}

	/**
	 * Return the filter's description/name.
	 * @return the filter's description/name.
	 */
	public String getDescription() {
		// The result is cached until addExtension, setDescription or setShowExtensions clears it.
		if(this.fullDescription == null) {
			if (this.description == null || isShowExtensions()) {
				// For example, description "Text" with txt and log gives "Text (.txt, .log)". The
				// order follows the Hashtable's enumeration, not the order in which extensions
				// were added.
				this.fullDescription = this.description == null ? "(" : this.description + " (";
				// build the description from the extension list
			    Enumeration extensions = this.extensions.keys();
			    // With no extensions the list is empty: "Text ()".
			    if(extensions != null && extensions.hasMoreElements()) {
			        this.fullDescription += "." + extensions.nextElement();
			        while (extensions.hasMoreElements()) {
			            this.fullDescription += ", " + extensions.nextElement();
			        }
			    }
			    this.fullDescription += ")";
			}
			else {
			    // With extensions hidden, only the plain description is shown.
			    this.fullDescription = this.description;
			}
		}
		return this.fullDescription;
	}

	/**
	 * Set the display name description.
	 * @param description the display name description.
	 */
	public void setDescription(String description) {
		this.description = description;
		this.fullDescription = null;
	}

	/**
	 * Set whether the extension of the file is displayed when being described.
	 * @param value true if extensions are to be displayed.
	 */
	public void setShowExtensions(boolean value) {
		this.showExtensions = value;
		this.fullDescription = null;
	}

	/**
	 * Returns whether the extension of the file is displayed when being described.
	 * @return whether the extension of the file is displayed when being described.
	 */
	public boolean isShowExtensions() {
		return this.showExtensions;
	}

}
