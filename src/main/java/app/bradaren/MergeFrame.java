/*
 * Loads a PDF form's field names, values and tooltips into an editable Swing table, can overlay
 * values from an FDF, XFDF or line-based text file, and writes a filled copy with optional
 * passwords, per-field flags, flattening and, when fullVersion is true, a watermark. Menu items,
 * buttons, the table and the window all report to one EventRouter, which dispatches on the event
 * source to the on...Clicked handlers, and dropped files go through FileDropHandler to the same
 * loaders. Loaders write fieldTableModel directly while the JTable shows a sorting wrapper, so
 * view rows are mapped to model rows through tableSorter.rowIndexes. In keys mode, a successful
 * fillPdf is followed by exportPhpTemplate, which writes a PHP script keyed on the table's field
 * names.
 */
package app.bradaren;

import app.bradaren.pdf.PageBox;
import app.bradaren.pdf.FontSpec;
import app.bradaren.pdf.WatermarkText;
import app.bradaren.pdf.core.PdfFormFields;
import app.bradaren.pdf.core.TextFormat;
import app.bradaren.pdf.core.PageContent;
import app.bradaren.pdf.core.PdfStamper;
import app.bradaren.pdf.core.WatermarkBuilder;
import app.bradaren.pdf.core.FdfReader;
import app.bradaren.pdf.core.XfdfReader;
import app.bradaren.pdf.core.PdfReader;
import app.bradaren.settings.PreferencesDialog;
import app.bradaren.settings.ConfigUtil;
import app.bradaren.update.UpdateDialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

  /**
   * The frame keeps its working state in plain fields shared by every handler and by the loader
   * threads: the current paths, the password texts, the flag booleans and the selection indexes
   * the table listeners update.
   */
  public class MergeFrame extends JFrame
{
  /**
   * Start folder for every file chooser; loadPdfFile and loadFdfFile replace it with the parent
   * folder of the file they open, so the next dialog opens there.
   */
  public String startDir = System.getProperty("user.home");
  /**
   * Base folder for the rewritten lib config files, the manual path and the update paths.
   */
  public String workDir = System.getProperty("user.dir");
  /**
   * Only tested with startsWith("Mac"): the constructor then drops the separator and Quit item
   * from the File menu, and checkForUpdate switches to the application-bundle path.
   */
  public static String osName = System.getProperty("os.name");
  JFileChooser fileChooser;
  ExtensionFileFilter pdfFilter;
  ExtensionFileFilter fdfFilter;
  ExtensionFileFilter phpFilter;
  /**
   * Recomputed on each fillPdf from flattenCheck and then forced to true if any row has its F flag
   * set; when true the whole form is flattened.
   */
  boolean flatten = false;
  /**
   * Starts true and only loadSettings can clear it, when the config value read there equals
   * "alert0". While it is true, fillPdf stamps the watermark on every page and exportPhpTemplate
   * stops its field list after four entries; when false, registerItem is disabled.
   */
  boolean fullVersion = true;
  /**
   * Mirrors createKeysCheck; onTableMouseReleased reads it to decide whether an X tick clears X on
   * all other rows or clears F on the same row.
   */
  boolean createKeys = false;
  String pdfPath = "";                  // path and name of a loaded PDF file
  String fdfPath = "";                  // path and name of a loaded FDF file
  String outputPath = "";               // path and name of a saved PDF file
  String phpPath = "";                  // path and name of a saved PHP file
  /**
   * Both password fields hold literal text until fillPdf overwrites them from the two text fields
   * just before it uses them.
   */
  String userPassword = "null";         // user password
  String masterPassword = "null";       // master password
  /**
   * loadPdfFile overwrites this with the reader's own permission value whenever the opened file is
   * encrypted.
   */
  int permissions = 0xFFFFFFFC;         // permission value
  /**
   * A view index taken from the JTable's selection model, which indexes tableSorter rows; it must
   * go through tableSorter.rowIndexes before reading fieldTableModel.
   */
  int selectedRow = 0;                  // selected table row
  /**
   * 1 selects the value column for right-click editing, and 3 and 4 select the X and F flag
   * columns whose ticks clear each other on release.
   */
  int selectedColumn = 0;               // selected table column
  int pressedRow = 0;                   // model row under the last press on the table

  PdfFormTool parent;                  // parent object: the application class
  /**
   * Rebuilt by both loaders as parent folder plus separator plus file name; loadPdfFile copies it
   * into pdfPath and loadFdfFile into fdfPath.
   */
  public String sourceFile = null;      // the full path of the source file
  /**
   * Both launcher paths are the first line of lib/browser.cfg and lib/acro.cfg, read in the
   * constructor; they stay null when a file is missing, and a null value makes the matching menu
   * handler ask the user for an executable.
   */
  String browserPath;
  String readerPath;

  // some static application values
  public static String fileSeparator = java.io.File.separator;

  // the frame icon
  private ImageIcon logoIcon = new ImageIcon(getClass().getResource("/images/mandant.gif"));

  // language settings
  private static final ResourceBundle messages = ResourceBundle.getBundle("resources/main");

  // the table model for the field table
  protected DefaultTableModel fieldTableModel = new DefaultTableModel(
    new Object[][] {
			{ null, null, null, new Boolean(false), new Boolean(false) },
			{ null, null, null, new Boolean(false), new Boolean(false) },
			{ null, null, null, new Boolean(false), new Boolean(false) },
			{ null, null, null, new Boolean(false), new Boolean(false) },
			{ null, null, null, new Boolean(false), new Boolean(false) },
			{ null, null, null, new Boolean(false), new Boolean(false) },
			{ null, null, null, new Boolean(false), new Boolean(false) },
			{ null, null, null, new Boolean(false), new Boolean(false) },
			{ null, null, null, new Boolean(false), new Boolean(false) },
			{ null, null, null, new Boolean(false), new Boolean(false) }
		},
    new String[] {
			messages.getString("Field_Name"), messages.getString("Field_Value"),
      messages.getString("Field_Tip"), "X", "F"
		}
  ) {
    // The two Boolean entries make the JTable draw check boxes in the X and F columns;
    // getColumnClass indexes this array directly, so it needs one entry for each of the five
    // header names.
    @SuppressWarnings("rawtypes")
    Class[] columnClasses = new Class[] {
      String.class, String.class, String.class,
      Boolean.class, Boolean.class
    };
    // Only the value and the two flag columns are editable; name and tooltip come from the loaded
    // form. The ten empty starter rows are replaced as soon as a loader calls setRowCount.
    boolean[] editable = new boolean[] { false, true, false, true, true };

    public Class getColumnClass(int columnIndex) {
      return columnClasses[columnIndex];
    }

    // The row is ignored, so editability is the same down every column.
    public boolean isCellEditable(int row, int column) {
      return editable[column]; }
  };

  /**
   * The table shows tableSorter, while this class reads and writes fieldTableModel directly.
   */
  SortableTableModel tableSorter = new SortableTableModel(fieldTableModel);

  // font values
  public static Font smallFont, smallBoldFont;
  public static Font mediumFont, mediumBoldFont;

  /**
   * Held only while a load or fill runs; loadPdfFile sets it back to null once the field list has
   * been read.
   */
  PdfStamper pdfStamper;

  // constructor
	@SuppressWarnings({ "serial", "unused" })
	public MergeFrame(SplashWindow splash, PdfFormTool parent)
  {
    // set component fonts
    JMenuItem aItem = new JMenuItem();
    // The four fonts derive from a default menu item font so they follow the look and feel; they
    // are static and must be assigned here, before buildLayout, which passes them to every label,
    // border and button.
    smallFont = aItem.getFont().deriveFont(Font.PLAIN,11);
    smallBoldFont = aItem.getFont().deriveFont(Font.BOLD,11);
    mediumFont = aItem.getFont().deriveFont(Font.PLAIN,12);
    mediumBoldFont = aItem.getFont().deriveFont(Font.BOLD,12);
    setFont(smallFont);

    this.parent = parent;

    // read the acrobat path
    try {
      // The relative lib path resolves against the process working folder; a missing or unreadable
      // file is ignored and leaves readerPath null.
      FileReader in = new FileReader("lib" + fileSeparator + "acro.cfg");
      BufferedReader bf = new BufferedReader(in);
      readerPath = bf.readLine();
      bf.close();
    }
    catch (java.io.IOException e) {
      // do nothing
    }

    // read the browser path
    try {
      // Same pattern as the reader path: only the first line counts, and any IO failure leaves
      // browserPath null.
      FileReader in = new FileReader("lib" + fileSeparator + "browser.cfg");
      BufferedReader bf = new BufferedReader(in);
      browserPath = bf.readLine();
      bf.close();
    }
    catch (java.io.IOException e) {
      // do nothing
    }

    // build the layout
    buildLayout();
    // This must follow buildLayout, because fileMenu, fileMenuSeparator and quitItem are only
    // created there.
    if (osName.startsWith("Mac")) {
      fileMenu.remove(fileMenuSeparator);
      fileMenu.remove(quitItem);
    }

    // activate drop targets
    mainPanel.setDropTarget(new DropTarget(mainPanel,new FileDropHandler()));
  	// Each panel and both path fields get their own DropTarget, so a file dropped almost anywhere
  	// in the window reaches FileDropHandler; the handler holds no state, so one instance per
  	// target is enough.
  	filePanel.setDropTarget(new DropTarget(filePanel,new FileDropHandler()));
    pdfPathField.setDropTarget(new DropTarget(pdfPathField,new FileDropHandler()));
  	fdfPathField.setDropTarget(new DropTarget(fdfPathField,new FileDropHandler()));
  	securityPanel.setDropTarget(new DropTarget(securityPanel,new FileDropHandler()));
  	fieldPanel.setDropTarget(new DropTarget(fieldPanel,new FileDropHandler()));
  	buttonPanel.setDropTarget(new DropTarget(buttonPanel,new FileDropHandler()));
  	infoPanel.setDropTarget(new DropTarget(infoPanel,new FileDropHandler()));

    // modify the table
    DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)(fieldTable.getTableHeader().getDefaultRenderer());
    // The header renderer is the table's shared default, so centring, size and raised border apply
    // to every header cell at once.
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    renderer.setPreferredSize(new Dimension(60,20));
    tableSorter.installHeaderListener(fieldTable);

    renderer.setBorder(new BevelBorder(BevelBorder.RAISED,null,SystemColor.control,null,SystemColor.control));
    // With single selection, getMinSelectionIndex in the listeners below is simply the one
    // selected row or column.
    fieldTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The X and F columns hold only check boxes, so they are narrowed to leave width for name,
    // value and tip.
    fieldTable.getColumnModel().getColumn(3).setPreferredWidth(20);
    fieldTable.getColumnModel().getColumn(4).setPreferredWidth(20);

    // listen to the row selection
    fieldTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
      // Adjusting events and empty selections are skipped, so selectedRow keeps the last settled
      // pick even after the selection is cleared.
      public void valueChanged(ListSelectionEvent e){
        if (e.getValueIsAdjusting()) return;
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        if (!lsm.isSelectionEmpty())
          selectedRow = lsm.getMinSelectionIndex();
      }
    });
    // listen to the column selection
    fieldTable.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener(){
      // Column selection reports here only because buildLayout turns on cell selection for the
      // table.
      public void valueChanged(ListSelectionEvent e){
        if (e.getValueIsAdjusting()) return;
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        if (!lsm.isSelectionEmpty())
          selectedColumn = lsm.getMinSelectionIndex();
      }
    });

    pdfFilter = new ExtensionFileFilter("pdf",messages.getString("fd_Pdf_Filter"));
    // One filter accepts both fdf and xfdf extensions, matching the two reader branches used by
    // the loaders.
    fdfFilter = new ExtensionFileFilter(new String[] {"fdf","xfdf"},messages.getString("fd_Fdf_Filter"));
    phpFilter = new ExtensionFileFilter("php",messages.getString("fd_Php_Filter"));
    fileChooser = new JFileChooser();
	  // The splash closes only after the config reads, layout, drop targets and listeners are in
	  // place, so it stays up for the whole start.
	  splash.dispose();
  }

  /**
   * Both accessors work on model indexes in fieldTableModel, never on the sorted view; getCell
   * casts to String, so it is used only for the name, value and tip columns.
   */
  void setCell(Object obj, int row, int column) { fieldTableModel.setValueAt(obj,row,column); }
  String getCell(int row, int column) { return (String)fieldTableModel.getValueAt(row,column); }
  /**
   * A null cell counts as unset; rows added by setRowCount start with null in every cell.
   */
  boolean isFlagX(int row) {
    Boolean b = (Boolean)fieldTableModel.getValueAt(row,3);
    if (b == null)
      return false;
    else
      return b.booleanValue(); }
  /**
   * Null-safe read of the F flag in column 4, with the same rule as the X flag.
   */
  boolean isFlagF(int row) {
    Boolean b = (Boolean)fieldTableModel.getValueAt(row,4);
    if (b == null)
      return false;
    else
      return b.booleanValue(); }

  boolean isFlagXValue(int row) {
    Boolean b = (Boolean)fieldTableModel.getValueAt(row,3);
    if (b == null)
      return false;
    else
      return b.booleanValue(); }

  /**
   * Called from outside this class; turning the full version off also disables the register menu
   * item at once.
   */
  void setFullVersion(boolean fullVersion) {
    this.fullVersion = fullVersion;
    if (!fullVersion) registerItem.setEnabled(false); }

  /**
   * Fills the table from command-line style arguments starting at index, or from the named FDF,
   * XFDF or text file when fdfFileName is set. In argument mode "-r" or "-f" flags only the next
   * entry; "key=value" fills name and value, and a bare name after a flag fills only the name. For
   * ["-r","name=Ann","-f","city"] from 0: four rows, row 0 is name/Ann with X set, row 1 is city
   * with F set, rows 2 and 3 stay blank.
   */
  void loadFieldRows(int index, String[] args, String pdfFileName, String outputFileName, String userpw, String masterpw, String fdfFileName) {
    int pos,rowCount,count;
    boolean readOnlyFlag = false, flattenFlag = false;
    String key = "", value = "";

    // One row per remaining argument is an upper bound, since flag tokens take no row of their
    // own; unused rows at the end stay empty.
    rowCount = args.length - index;

    // set values
    pdfPathField.setText(pdfFileName);
    outputPathField.setText(outputFileName);
    masterPasswordField.setText(masterpw);
    userPasswordField.setText(userpw);

    // set row count
    fieldTableModel.setRowCount(rowCount);

    // set file table
    int ii = 0;
    readOnlyFlag = false; flattenFlag = false;
    // With no file name the pairs come from args; otherwise the file suffix, lowercased, chooses
    // the FDF, XFDF or plain-text reader.
    if (fdfFileName == null) {
      for(int j=index;j<args.length;j++) {
        String s = args[j];
        // The two flags exclude each other: the later flag wins, and both are reset once an entry
        // consumes them.
        if (s.equals("-r")) { readOnlyFlag = true; flattenFlag = false; continue; }
        if (s.equals("-f")) { flattenFlag = true; readOnlyFlag = false; continue; }

        // pos must be above 0, so an argument like "=x" with an empty key is not a pair and is
        // dropped unless a flag precedes it.
        pos = s.indexOf('=');
        if (pos > 0) {
          key = s.substring(0,pos);
          // Values are stored in the table with '\r' newlines, the form convertNewlines(false)
          // produces.
          value = convertNewlines(false,s.substring(pos+1));
          setCell(key,ii,0);
          setCell(value,ii,1);

          // set flags
          if (readOnlyFlag) { setCell(new Boolean(true),ii,3); readOnlyFlag = false; }
          if (flattenFlag) { setCell(new Boolean(true),ii,4); flattenFlag = false; }

          ii++;
        }
        else if (readOnlyFlag || flattenFlag) {
          setCell(s,ii,0);

          // set flags
          if (readOnlyFlag) setCell(new Boolean(true),ii,3);
          else if (flattenFlag) setCell(new Boolean(true),ii,4);
          readOnlyFlag = false; flattenFlag = false;

          ii++;
        }
      }
    }
    else {
      // use an FDF/XFDF file
      if (fdfFileName.toLowerCase().endsWith(".fdf")) {
        // Row count follows the reader's name list; null names are skipped but still use up their
        // row, which stays blank. Flags are not set from FDF data.
        try {
          FdfReader reader = new FdfReader(fdfFileName);
          Vector v = reader.getFieldNames();
          // setRowCount keeps the existing rows and pads new ones with null cells, which the flag
          // readers treat as unset.
          fieldTableModel.setRowCount(v.size());
          for(int j=0;j<v.size();j++) {
            Object obj = v.elementAt(j);
            if (obj == null) continue;
            key = obj.toString();
            value = reader.getFieldValue(key);

            setCell(key,j,0);
            setCell(value,j,1);

          }
        }
        catch(Exception e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(this,
          messages.getString("DocOpenPdfAlert"),
          messages.getString("DocOpenPdfAlertTitle"),
          JOptionPane.ERROR_MESSAGE);
        }
      }
      else
      if (fdfFileName.toLowerCase().endsWith(".xfdf")) {
        // Same steps as the FDF branch, using the XFDF reader; only the suffix decides which
        // reader parses the file.
        try {
          XfdfReader reader = new XfdfReader(fdfFileName);
          Vector v = reader.getFieldNames();
          fieldTableModel.setRowCount(v.size());
          for(int j=0;j<v.size();j++) {
            Object obj = v.elementAt(j);
            if (obj == null) continue;
            key = obj.toString();
            value = reader.getFieldValue(key);

            setCell(key,j,0);
            setCell(value,j,1);

          }
        }
        catch(Exception e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(this,
          messages.getString("DocOpenPdfAlert"),
          messages.getString("DocOpenPdfAlertTitle"),
          JOptionPane.ERROR_MESSAGE);
        }
      }
      else {
      // use a text file
      FileInputStream fstream = null;
      // A text file is read twice as UTF-8: the first pass only counts lines so the table can be
      // sized before the second pass fills it.
      try {
        String strLine = "";

        fstream = new FileInputStream(fdfFileName);
        BufferedReader in = new BufferedReader(new InputStreamReader(fstream, "UTF-8"));
        count = 0;
        while ((strLine = in.readLine()) != null) {
          count++;
        }
        fstream.close();

        // reopen the file
        fstream = new FileInputStream(fdfFileName);
        in = new BufferedReader(new InputStreamReader(fstream, "UTF-8"));
        fieldTableModel.setRowCount(count);
        ii = 0;
        while ((strLine = in.readLine()) != null) {
          // check for flag prefixes
          readOnlyFlag = false; flattenFlag = false;
          // A flag prefix is "-r " or "-f " including the space, and it is cut off before the line
          // is parsed.
          if (strLine.startsWith("-r ")) {
            strLine = strLine.substring(3);
            readOnlyFlag = true; flattenFlag = false;
          }
          else if (strLine.startsWith("-f ")) {
            strLine = strLine.substring(3);
            flattenFlag = true; readOnlyFlag = false;
          }

          // A line needs '=' after its first character to count as a pair; a leading quote is
          // dropped from the key and a trailing quote from the value, so "name=Ann" wrapped in
          // quotes gives key name and value Ann.
          pos = strLine.indexOf('=');
          if (pos > 0) {
            if (strLine.startsWith("\"")) {
                key = strLine.substring(1,pos);
            }
            else {
               key = strLine.substring(0,pos);
            }
            if (strLine.endsWith("\"")) {
              value = strLine.substring(pos+1,strLine.length()-1);
            }
            else {
               value = strLine.substring(pos+1);
            }
            // Text-file values get the same '\r' newline form as argument values.
            value = convertNewlines(false,value);
            setCell(key,ii,0);
            setCell(value,ii,1);

            // set flags
            if (readOnlyFlag) { setCell(new Boolean(true),ii,3); readOnlyFlag = false; }
            if (flattenFlag) { setCell(new Boolean(true),ii,4); flattenFlag = false; }

            ii++;
          }
          else if (readOnlyFlag || flattenFlag) {
            // A flagged bare name loses its quotes only when it both starts and ends with one.
            if (strLine.startsWith("\"") && strLine.endsWith("\"")) {
              key = strLine.substring(1,strLine.length()-1);
            }
            else {
              key = strLine;
            }
            setCell(key,ii,0);

            // set flags
            if (readOnlyFlag) { setCell(new Boolean(true),ii,3); readOnlyFlag = false; }
            if (flattenFlag) { setCell(new Boolean(true),ii,4); flattenFlag = false; }

            ii++;
          }
        }
        in.close();
      }
      catch(Exception e) {
        // The rows read so far stay in the table.
        try { if (fstream != null) fstream.close(); } catch(IOException ex) {}
        JOptionPane.showMessageDialog(this,
        messages.getString("DocOpenPdfAlert"),
        messages.getString("DocOpenPdfAlertTitle"),
        JOptionPane.ERROR_MESSAGE);
      }
      }
    }

    // enable Okay button
    okButton.setEnabled(true);
  }

  // build the layout
	@SuppressWarnings("serial")
	private void buildLayout()
  {
    // Every component is created first, because they are declared as fields at the end of the
    // class and are null until this point; the constructor's drop targets and table settings need
    // them afterwards.
    buttonGroup = new ButtonGroup();
    mainPanel = new JPanel();
    filePanel = new JPanel();
    openPdfLabel = new JLabel();
    savePdfLabel = new JLabel();
    outputPathField = new JTextField();
    pdfPathField = new JTextField();
    openBrowseButton = new JButton();
    saveBrowseButton = new JButton();
    readFdfLabel = new JLabel();
    fdfPathField = new JTextField();
    fdfBrowseButton = new JButton();
    securityPanel = new JPanel();
    masterPasswordLabel = new JLabel();
    userPasswordLabel = new JLabel();
    masterPasswordField = new JTextField();
    userPasswordField = new JTextField();
    fieldPanel = new JPanel();
    flattenCheck = new JCheckBox();
    createKeysCheck = new JCheckBox();
    tableScroll = new JScrollPane();
    fieldTable = new JTable();
    buttonPanel = new JPanel();
    okButton = new JButton();
    infoPanel = new JPanel();
    infoButton = new JButton();
    menuBar = new JMenuBar();
    fileMenu = new JMenu();
    openItem = new JMenuItem();
    fdfItem = new JMenuItem();
    fileMenuSeparator = new JSeparator();
    quitItem = new JMenuItem();
    helpMenu = new JMenu();
    helpItem = new JMenuItem();
    helpSeparator = new JSeparator();
    registerItem = new JMenuItem();
    updateItem = new JMenuItem();
    companyItem = new JMenuItem();
    aboutSeparator = new JSeparator();
    aboutItem = new JMenuItem();

    EventRouter eventRouter = new EventRouter();

    // main frame
    getContentPane().setLayout(new GridLayout(1, 0));
    // Closing the window does nothing on its own; windowClosing in EventRouter calls
    // onWindowClosing, which exits the process.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setTitle(messages.getString("Frame_title"));
    // getIconImage is overridden below to return the logo, so this sets the frame icon to the logo
    // image.
    setIconImage(this.getIconImage());
    addWindowListener(eventRouter);

    mainPanel.setLayout(new GridBagLayout());
    mainPanel.setBorder(new EtchedBorder());
    mainPanel.setMinimumSize(new Dimension(395, 400));
    mainPanel.setPreferredSize(new Dimension(395, 500));

    // file settings
    filePanel.setLayout(new GridBagLayout());
    filePanel.setBorder(new TitledBorder(new EtchedBorder(), messages.getString("File_Settings"), TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, smallFont));
    filePanel.setMaximumSize(new Dimension(400, 110));
    filePanel.setMinimumSize(new Dimension(400, 110));
    filePanel.setPreferredSize(new Dimension(400, 110));
    filePanel.setOpaque(false);

    // open/save labels
    openPdfLabel.setFont(smallFont);
    openPdfLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    openPdfLabel.setText(messages.getString("openPdf"));
    openPdfLabel.setMaximumSize(new Dimension(100, 22));
    openPdfLabel.setMinimumSize(new Dimension(44, 22));
    openPdfLabel.setPreferredSize(new Dimension(44, 22));
    // Constraints without gridx or gridy use relative placement, so the open label lands at column
    // 0 of row 0 and the next unplaced components follow it in that row.
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(8, 8, 3, 5);
    filePanel.add(openPdfLabel, gridBagConstraints1);

    savePdfLabel.setFont(smallFont);
    savePdfLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    savePdfLabel.setText(messages.getString("savePdf"));
    savePdfLabel.setMaximumSize(new Dimension(100, 22));
    savePdfLabel.setMinimumSize(new Dimension(67, 22));
    savePdfLabel.setPreferredSize(new Dimension(67, 22));
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 1;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.anchor = GridBagConstraints.NORTH;
    gridBagConstraints2.insets = new Insets(0, 8, 3, 5);
    filePanel.add(savePdfLabel, gridBagConstraints2);

    // open/save fields
    pdfPathField.setFont(smallFont);
    pdfPathField.setMinimumSize(new Dimension(40, 22));
    pdfPathField.setPreferredSize(new Dimension(40, 22));
    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints3.anchor = GridBagConstraints.NORTH;
    gridBagConstraints3.weightx = 1.0;
    gridBagConstraints3.insets = new Insets(8, 0, 3, 0);
    filePanel.add(pdfPathField, gridBagConstraints3);

    outputPathField.setFont(smallFont);
    outputPathField.setMinimumSize(new Dimension(40, 22));
    outputPathField.setPreferredSize(new Dimension(40, 22));
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 1;
    gridBagConstraints4.gridy = 1;
    gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints4.anchor = GridBagConstraints.NORTH;
    gridBagConstraints4.insets = new Insets(0, 0, 3, 0);
    filePanel.add(outputPathField, gridBagConstraints4);

    // open/save buttons
    openBrowseButton.setText("...");
    openBrowseButton.setToolTipText(messages.getString("scan_tt"));
    openBrowseButton.setFocusPainted(false);
    openBrowseButton.setMaximumSize(new Dimension(22, 22));
    openBrowseButton.setMinimumSize(new Dimension(22, 22));
    openBrowseButton.setPreferredSize(new Dimension(22, 22));
    openBrowseButton.addActionListener(eventRouter);
    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.anchor = GridBagConstraints.NORTH;
    gridBagConstraints6.insets = new Insets(8, 2, 3, 8);
    filePanel.add(openBrowseButton, gridBagConstraints6);

    saveBrowseButton.setText("...");
    saveBrowseButton.setToolTipText(messages.getString("scan_tt"));
    saveBrowseButton.setFocusPainted(false);
    saveBrowseButton.setMaximumSize(new Dimension(22, 22));
    saveBrowseButton.setMinimumSize(new Dimension(22, 22));
    saveBrowseButton.setPreferredSize(new Dimension(22, 22));
    saveBrowseButton.addActionListener(eventRouter);
    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
    gridBagConstraints7.gridx = 2;
    gridBagConstraints7.gridy = 1;
    gridBagConstraints7.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints7.insets = new Insets(0, 2, 3, 8);
    filePanel.add(saveBrowseButton, gridBagConstraints7);

    // read labels
    readFdfLabel.setFont(smallFont);
    readFdfLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    readFdfLabel.setText(messages.getString("readFdf"));
    readFdfLabel.setMaximumSize(new Dimension(100, 22));
    readFdfLabel.setMinimumSize(new Dimension(67, 22));
    readFdfLabel.setPreferredSize(new Dimension(67, 22));
    // The whole FDF row starts disabled; loadPdfFile enables it once a PDF form has been read.
    readFdfLabel.setEnabled(false);
    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
    gridBagConstraints10.gridx = 0;
    gridBagConstraints10.gridy = 2;
    gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints10.anchor = GridBagConstraints.NORTH;
    gridBagConstraints10.insets = new Insets(0, 8, 8, 5);
    filePanel.add(readFdfLabel, gridBagConstraints10);

    // read fields
    fdfPathField.setFont(smallFont);
    fdfPathField.setMinimumSize(new Dimension(40, 22));
    fdfPathField.setPreferredSize(new Dimension(40, 22));
    fdfPathField.setEnabled(false);
    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
    gridBagConstraints11.gridx = 1;
    gridBagConstraints11.gridy = 2;
    gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints11.anchor = GridBagConstraints.NORTH;
    gridBagConstraints11.insets = new Insets(0, 0, 8, 0);
    filePanel.add(fdfPathField, gridBagConstraints11);

    // read button
    fdfBrowseButton.setText("...");
    fdfBrowseButton.setToolTipText(messages.getString("scan_tt"));
    fdfBrowseButton.setFocusPainted(false);
    fdfBrowseButton.setMaximumSize(new Dimension(22, 22));
    fdfBrowseButton.setMinimumSize(new Dimension(22, 22));
    fdfBrowseButton.setPreferredSize(new Dimension(22, 22));
    fdfBrowseButton.setEnabled(false);
    fdfBrowseButton.addActionListener(eventRouter);
    GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
    gridBagConstraints12.gridx = 2;
    gridBagConstraints12.gridy = 2;
    gridBagConstraints12.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints12.insets = new Insets(0, 2, 8, 8);
    filePanel.add(fdfBrowseButton, gridBagConstraints12);

    // The file, security and field panels each span both columns of mainPanel, in rows 0 to 2; the
    // info and button panels share row 3, left and right.
    GridBagConstraints filePanelConstraints = new GridBagConstraints();
    filePanelConstraints.gridx = 0;
    filePanelConstraints.gridy = 0;
    filePanelConstraints.gridwidth = 2;
    filePanelConstraints.fill = GridBagConstraints.HORIZONTAL;
    filePanelConstraints.anchor = GridBagConstraints.NORTHWEST;
    filePanelConstraints.weightx = 1.0D;
    filePanelConstraints.insets = new Insets(8, 8, 8, 8);
    mainPanel.add(filePanel, filePanelConstraints);

    // security
    securityPanel.setLayout(new GridBagLayout());
    securityPanel.setBorder(new TitledBorder(new EtchedBorder(), messages.getString("Security_Permissions"), TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, smallFont));
    securityPanel.setMaximumSize(new Dimension(400, 90));
    securityPanel.setMinimumSize(new Dimension(400, 90));
    securityPanel.setPreferredSize(new Dimension(400, 90));
    securityPanel.setOpaque(false);

    // password labels
    masterPasswordLabel.setFont(smallFont);
    masterPasswordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    masterPasswordLabel.setText(messages.getString("Master_Password"));
    masterPasswordLabel.setMaximumSize(new Dimension(105, 22));
    masterPasswordLabel.setMinimumSize(new Dimension(105, 22));
    masterPasswordLabel.setPreferredSize(new Dimension(105, 22));
    GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
    gridBagConstraints16.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints16.anchor = GridBagConstraints.NORTH;
    gridBagConstraints16.insets = new Insets(8, 8, 3, 5);
    securityPanel.add(masterPasswordLabel, gridBagConstraints16);

    userPasswordLabel.setFont(smallFont);
    userPasswordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    userPasswordLabel.setText(messages.getString("User_Password"));
    userPasswordLabel.setMaximumSize(new Dimension(100, 22));
    userPasswordLabel.setMinimumSize(new Dimension(100, 22));
    userPasswordLabel.setPreferredSize(new Dimension(100, 22));
    GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
    gridBagConstraints17.gridx = 0;
    gridBagConstraints17.gridy = 1;
    gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints17.anchor = GridBagConstraints.NORTH;
    gridBagConstraints17.insets = new Insets(0, 8, 8, 5);
    securityPanel.add(userPasswordLabel, gridBagConstraints17);

    // password fields
    masterPasswordField.setFont(smallFont);
    masterPasswordField.setMinimumSize(new Dimension(40, 22));
    masterPasswordField.setPreferredSize(new Dimension(40, 22));
    GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
    gridBagConstraints18.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints18.anchor = GridBagConstraints.NORTH;
    gridBagConstraints18.weightx = 1.0;
    gridBagConstraints18.insets = new Insets(8, 0, 3, 8);
    securityPanel.add(masterPasswordField, gridBagConstraints18);

    userPasswordField.setFont(smallFont);
    userPasswordField.setMinimumSize(new Dimension(40, 22));
    userPasswordField.setPreferredSize(new Dimension(40, 22));
    GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
    gridBagConstraints19.gridx = 1;
    gridBagConstraints19.gridy = 1;
    gridBagConstraints19.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints19.anchor = GridBagConstraints.NORTH;
    gridBagConstraints19.insets = new Insets(0, 0, 8, 8);
    securityPanel.add(userPasswordField, gridBagConstraints19);

    GridBagConstraints securityPanelConstraints = new GridBagConstraints();
    securityPanelConstraints.gridx = 0;
    securityPanelConstraints.gridy = 1;
    securityPanelConstraints.gridwidth = 2;
    securityPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
    securityPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
    securityPanelConstraints.weightx = 1.0D;
    securityPanelConstraints.insets = new Insets(2, 8, 8, 8);
    mainPanel.add(securityPanel, securityPanelConstraints);

    // field settings
    fieldPanel.setLayout(new GridBagLayout());
    fieldPanel.setBorder(new TitledBorder(new EtchedBorder(), messages.getString("Field_Settings"), TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, smallFont));
    fieldPanel.setMinimumSize(new Dimension(400, 100));
    fieldPanel.setOpaque(false);

    // Flatten Fields
    flattenCheck.setFont(smallFont);
    flattenCheck.setText(messages.getString("Flatten_Fields"));
    flattenCheck.setFocusPainted(false);
    flattenCheck.setOpaque(false);
    GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
    gridBagConstraints21.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints21.insets = new Insets(8, 8, 0, 0);
    fieldPanel.add(flattenCheck, gridBagConstraints21);

    // Create Template and Keys
    createKeysCheck.setFont(smallFont);
    createKeysCheck.setText(messages.getString("Create_Keys"));
    createKeysCheck.setFocusPainted(false);
    createKeysCheck.setHorizontalAlignment(SwingConstants.RIGHT);
    createKeysCheck.setMinimumSize(new Dimension(180, 24));
    // Keys mode starts disabled and is enabled by loadPdfFile together with the FDF controls.
    createKeysCheck.setEnabled(false);
    createKeysCheck.setOpaque(false);
    createKeysCheck.addActionListener(eventRouter);
    GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
    gridBagConstraints22.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints22.insets = new Insets(8, 0, 0, 8);
    fieldPanel.add(createKeysCheck, gridBagConstraints22);

    // field table
    tableScroll.setBorder(new BevelBorder(BevelBorder.LOWERED,null,SystemColor.control,null,SystemColor.control));
    fieldTable.setFont(smallFont);
    // The table shows the sorter, not fieldTableModel, which is why every view index must be
    // mapped through rowIndexes.
    fieldTable.setModel(tableSorter);
    fieldTable.setCellSelectionEnabled(true);
    fieldTable.setGridColor(SystemColor.controlShadow);
    // Presses and releases on the table drive pressedRow and the flag and right-click logic in
    // EventRouter.
    fieldTable.addMouseListener(eventRouter);
    tableScroll.setViewportView(fieldTable);

    GridBagConstraints tableScrollConstraints = new GridBagConstraints();
    tableScrollConstraints.gridx = 0;
    tableScrollConstraints.gridy = 1;
    tableScrollConstraints.gridwidth = 2;
    tableScrollConstraints.fill = GridBagConstraints.BOTH;
    tableScrollConstraints.weightx = 1.0;
    tableScrollConstraints.weighty = 1.0;
    tableScrollConstraints.insets = new Insets(3, 8, 8, 8);
    fieldPanel.add(tableScroll, tableScrollConstraints);

    GridBagConstraints fieldPanelConstraints = new GridBagConstraints();
    fieldPanelConstraints.gridx = 0;
    fieldPanelConstraints.gridy = 2;
    fieldPanelConstraints.gridwidth = 2;
    fieldPanelConstraints.fill = GridBagConstraints.BOTH;
    fieldPanelConstraints.weightx = 1.0;
    fieldPanelConstraints.weighty = 1.0;
    fieldPanelConstraints.insets = new Insets(2, 8, 8, 8);
    mainPanel.add(fieldPanel, fieldPanelConstraints);

    // button panel
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 0));
    buttonPanel.setMinimumSize(new Dimension(250, 26));
    buttonPanel.setPreferredSize(new Dimension(250, 26));
    buttonPanel.setOpaque(false);

    // Okay button
    okButton.setFont(smallFont);
    okButton.setText(messages.getString("Okay"));
    okButton.setFocusPainted(false);
    okButton.setMaximumSize(new Dimension(94, 26));
    okButton.setMinimumSize(new Dimension(94, 26));
    okButton.setPreferredSize(new Dimension(94, 26));
    // Okay starts disabled; loadPdfFile or loadFieldRows enables it once the table has content.
    okButton.setEnabled(false);
    okButton.setOpaque(false);
    okButton.addActionListener(eventRouter);
    buttonPanel.add(okButton);

    GridBagConstraints buttonPanelConstraints = new GridBagConstraints();
    buttonPanelConstraints.gridx = 1;
    buttonPanelConstraints.gridy = 3;
    buttonPanelConstraints.anchor = GridBagConstraints.EAST;
    buttonPanelConstraints.insets = new Insets(3, 0, 8, 0);
    mainPanel.add(buttonPanel, buttonPanelConstraints);

    // info panel
    infoPanel.setLayout(null);
    infoPanel.setMinimumSize(new Dimension(120, 26));
    infoPanel.setPreferredSize(new Dimension(120, 26));
    infoPanel.setOpaque(false);

    // info button
    infoButton.setFont(smallFont);
    infoButton.setText(messages.getString("info"));
    infoButton.setFocusPainted(false);
    infoButton.setMaximumSize(new Dimension(100, 100));
    infoButton.setMinimumSize(new Dimension(94, 26));
    infoButton.setPreferredSize(new Dimension(94, 26));
    infoButton.setOpaque(false);
    infoButton.addActionListener(eventRouter);
    infoPanel.add(infoButton);
    infoButton.setBounds(10, 0, 94, 26);

    GridBagConstraints infoPanelConstraints = new GridBagConstraints();
    infoPanelConstraints.gridx = 0;
    infoPanelConstraints.gridy = 3;
    infoPanelConstraints.anchor = GridBagConstraints.WEST;
    infoPanelConstraints.insets = new Insets(3, 0, 8, 0);
    mainPanel.add(infoPanel, infoPanelConstraints);

    getContentPane().add(mainPanel);

    // menu
    menuBar.setBackground(SystemColor.control);
    fileMenu.setBackground(SystemColor.control);
    fileMenu.setText(messages.getString("menu_File"));
    openItem.setText(messages.getString("item_open"));
    openItem.addActionListener(eventRouter);
    fileMenu.add(openItem);
    fdfItem.setText(messages.getString("item_fdf"));
    // Loading field values from FDF needs the form's names in the table first, so this item waits
    // for loadPdfFile to enable it.
    fdfItem.setEnabled(false);
    fdfItem.addActionListener(eventRouter);
    fileMenu.add(fdfItem);
    fileMenu.add(fileMenuSeparator);
    quitItem.setText(messages.getString("item_quit"));
    quitItem.addActionListener(eventRouter);
    fileMenu.add(quitItem);
    menuBar.add(fileMenu);
    helpMenu.setBackground(SystemColor.control);
    helpMenu.setLabel(messages.getString("menu_help"));
    helpItem.setText(messages.getString("item_help"));
    helpItem.addActionListener(eventRouter);
    helpMenu.add(helpItem);
    helpMenu.add(helpSeparator);
    registerItem.setText(messages.getString("item_register"));
    registerItem.addActionListener(eventRouter);
    helpMenu.add(registerItem);
    updateItem.setText(messages.getString("menUpdate"));
    updateItem.addActionListener(eventRouter);
    helpMenu.add(updateItem);
    companyItem.setText(messages.getString("item_company"));
    companyItem.addActionListener(eventRouter);
    helpMenu.add(companyItem);
    helpMenu.add(aboutSeparator);
    aboutItem.setText(messages.getString("item_about"));
    aboutItem.addActionListener(eventRouter);
    helpMenu.add(aboutItem);
    menuBar.add(helpMenu);
    setJMenuBar(menuBar);

    // center the frame
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the fixed 408 by 500 frame by halving the spare screen width and height.
    setBounds((screenSize.width - 408)/2, (screenSize.height - 500)/2, 408, 500);
  }

  //---------------------------------------------------------------------------
  // event handling methods
  //---------------------------------------------------------------------------
	@SuppressWarnings({ "serial", "unused" })
	private class EventRouter implements ActionListener, MouseListener, WindowListener
  {
    // Dispatch is by object identity of the source; some handlers serve two controls: open item
    // and open button, FDF item and FDF button, about item and info button.
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == openItem)
        onOpenPdfClicked(e);
      else if (e.getSource() == fdfItem)
        onOpenFdfClicked(e);
      else if (e.getSource() == quitItem)
        onQuitClicked(e);
      else if (e.getSource() == helpItem)
        onManualClicked(e);
      else if (e.getSource() == registerItem)
        onRegisterClicked(e);
      else if (e.getSource() == updateItem)
          onUpdateClicked(e);
      else if (e.getSource() == companyItem)
        onBrowserClicked(e);
      else if (e.getSource() == aboutItem)
        onAboutClicked(e);
      else if (e.getSource() == openBrowseButton)
        onOpenPdfClicked(e);
      else if (e.getSource() == saveBrowseButton)
        onBrowseOutputClicked(e);
      else if (e.getSource() == fdfBrowseButton)
        onOpenFdfClicked(e);
      else if (e.getSource() == createKeysCheck)
        onCreateKeysToggled(e);
      else if (e.getSource() == okButton)
        onOkClicked(e);
      else if (e.getSource() == infoButton)
        onAboutClicked(e);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    // The model row is taken here, before a checkbox toggle resets the sort.
    public void mousePressed(MouseEvent e) {
      // rowAtPoint returns -1 outside any row, so presses below the last row leave pressedRow
      // unchanged.
      int row = fieldTable.rowAtPoint(e.getPoint());
      if (e.getSource() == fieldTable && row >= 0)
        pressedRow = tableSorter.rowIndexes[row];
    }

    // Release runs after press, so onTableMouseReleased can rely on pressedRow already being set
    // for this click.
    public void mouseReleased(MouseEvent e) {
      if (e.getSource() == fieldTable)
        onTableMouseReleased(e);
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e)
    {
      // Only closing this frame exits; the listener is not added to other windows in this class.
      if (e.getSource() == MergeFrame.this)
        onWindowClosing(e);
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }
  }

  /**
   * Turning keys mode on replaces every value with a placeholder built from its field name, so
   * "city" becomes "[[$city]]", the same form the exported PHP script searches for; FDF input and
   * flattening are disabled meanwhile. Turning it off clears every value to an empty string rather
   * than restoring the old ones, and refills the FDF path field from fdfPath.
   */
  private void onCreateKeysToggled(ActionEvent e)
  {
    if (createKeysCheck.isSelected()) {
      int rowCount = fieldTableModel.getRowCount();
      String key = "";
      // set values
      for(int i=0;i<rowCount;i++) {
        key = getCell(i,0);
        setCell("[[$"+key+"]]",i,1);
      }
      // disable controls
      readFdfLabel.setEnabled(false);
      fdfPathField.setEnabled(false);
      fdfPathField.setText("");
      fdfBrowseButton.setEnabled(false);
      flattenCheck.setEnabled(false);
      createKeys = true;
    }
    else {
      int rowCount = fieldTableModel.getRowCount();
      String value = "";
      // reset values
      for(int i=0;i<rowCount;i++) {
        setCell(value,i,1);
      }
      // enable controls
      readFdfLabel.setEnabled(true);
      fdfPathField.setEnabled(true);
      fdfPathField.setText(fdfPath);
      fdfBrowseButton.setEnabled(true);
      flattenCheck.setEnabled(true);
      createKeys = false;
    }
  }

  private void onUpdateClicked(ActionEvent e) {
    checkForUpdate();
  }
  private void onRegisterClicked(ActionEvent e) {
    // loadSettings runs once the dialog returns, so a change to the stored settings is picked up
    // at once.
    new PreferencesDialog(this, true, 48).setVisible(true);
    loadSettings();
    if (!fullVersion) registerItem.setEnabled(false);
  }

  /**
   * Opens the fixed website with browserPath. If no path is known or launching fails, an AWT file
   * dialog limited by ExecutableFilter asks for a browser, whose path is written to
   * lib/browser.cfg before the site is opened; if that write or launch fails, browserPath goes
   * back to null so the next click asks again.
   */
  private void onBrowserClicked(ActionEvent e)
  {
    boolean ok = false;
    String s = "http://www.formtools.example";
    if (browserPath != null) {
      ok = true;
      try {
        Runtime.getRuntime().exec(new String [] {browserPath,s});
      }
      catch (IOException ioe) {
        System.out.println(ioe);
        ok = false;
      }
    }
    if (!ok) {
      FileDialog dialog = new FileDialog(this);
      dialog.setTitle("Browser...");
      dialog.setMode(FileDialog.LOAD);
      dialog.setFilenameFilter(new ExecutableFilter());
      dialog.show();
      String dirname = dialog.getDirectory();
      String filename = dialog.getFile();
      if (dirname != null && dirname.length() != 0 && filename != null && filename.length() != 0) {
        File file = new File(dirname+filename);
        if (file != null) {
          browserPath = file.getPath();
          // write the new path
          try {
            FileWriter fwout = new FileWriter(workDir+fileSeparator+"lib"+fileSeparator+"browser.cfg");
            PrintWriter out = new PrintWriter(fwout);
            out.println(browserPath);
            out.close();
            Runtime.getRuntime().exec(new String [] {browserPath,s});
          }
          catch (java.io.IOException ioe) {
            System.out.println(ioe);
            browserPath = null;
          }
        }
      }
    }
  }

  /**
   * Same pattern as the browser handler, for the manual file named by the "manual" bundle key, the
   * viewer in readerPath and the lib/acro.cfg config.
   */
  private void onManualClicked(ActionEvent e) {
    boolean ok = false;
    String manualPath = workDir+fileSeparator+messages.getString("manual");
    if (readerPath != null) {
      ok = true;
      try {
        Runtime.getRuntime().exec(new String [] {readerPath,manualPath});
      }
      catch (IOException ioe) {
        System.out.println(ioe);
        ok = false;
      }
    }
    if (!ok) {
      FileDialog dialog = new FileDialog(this);
      dialog.setTitle("AcrobatReader");
      dialog.setMode(FileDialog.LOAD);
      dialog.setFilenameFilter(new ExecutableFilter());
      dialog.show();
      String dirname = dialog.getDirectory();
      String filename = dialog.getFile();
      if (dirname != null && dirname.length() != 0 && filename != null && filename.length() != 0) {
        File file = new File(dirname+filename);
        if (file != null) {
          readerPath = file.getPath();
          // write the new path
          try {
            FileWriter fwout = new FileWriter(workDir+fileSeparator+"lib"+fileSeparator+"acro.cfg");
            PrintWriter out = new PrintWriter(fwout);
            out.println(readerPath);
            out.close();
            Runtime.getRuntime().exec(new String [] {readerPath,manualPath});
          }
          catch (java.io.IOException ioe) {
            System.out.println(ioe);
            readerPath = null;
          }
        }
      }
    }
  }

  // Open FDF button event handler
  private void onOpenFdfClicked(ActionEvent e)
  {
    // The FDF chooser opens only once a PDF path is in the field, since values are looked up by
    // the field names that load puts in the table.
    int ret = 0;
    if (pdfPathField.getText() == null) return;
    if (pdfPathField.getText().equals("")) return;

    try {
      fileChooser.resetChoosableFileFilters();
      fileChooser.setFileFilter(fdfFilter);
      fileChooser.setCurrentDirectory(new File(startDir));
      fileChooser.setSelectedFile(new File(""));
      fileChooser.setDialogTitle(messages.getString("openDoc"));
      ret = fileChooser.showOpenDialog(this);
      if (ret != JFileChooser.APPROVE_OPTION) return;

      // get FDF file
      File selFile = fileChooser.getSelectedFile();
      // A typed name for a file that does not exist closes the dialog without loading anything or
      // showing an error.
      if (selFile.exists())
        loadFdfFile(selFile);
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(this,
      messages.getString("DocOpenPdfAlert"),
      messages.getString("DocOpenPdfAlertTitle"),
      JOptionPane.ERROR_MESSAGE);
      setTitle(messages.getString("Frame_title"));
    }

    return;
  }

  // handle a mouse release on the field table
  private void onTableMouseReleased(MouseEvent e) {
    // A right click in the value column opens a text box; the stored '\r' newlines become '\n' for
    // editing and go back to '\r' on save. selectedRow is a view index, so both the read and the
    // write map it through rowIndexes.
    if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
      if (selectedColumn == 1) {
        TextBoxDialog box = new TextBoxDialog(this, true);
        box.setLocationRelativeTo(flattenCheck);
        Rectangle r = box.getBounds();
        // Moves the box 100 units right and 30 up from where setLocationRelativeTo put it beside
        // the flatten check box.
        r.x += 100;
        r.y -= 30;
        box.setBounds(r);
        box.setText(convertNewlines(true,getCell(tableSorter.rowIndexes[selectedRow],selectedColumn)));
        box.setVisible(true);
        String text = box.getText();
        setCell(convertNewlines(false,text),tableSorter.rowIndexes[selectedRow],selectedColumn);
      }
    }
    else
    if (selectedColumn == 3) {
      // In keys mode the X tick is exclusive: every other row's X is cleared, leaving at most one
      // marked field. Otherwise ticking X clears F on the same row, and ticking F clears X, so
      // after a click a row never has both flags.
      if (createKeys) {
        int rowCount = fieldTableModel.getRowCount();
        for(int i=0;i<rowCount;i++) {
          if (i == pressedRow) continue;
          fieldTableModel.setValueAt(new Boolean(false),i,3);
        }
      }
      else {
        fieldTableModel.setValueAt(new Boolean(false),pressedRow,4);
      }
    }
    else
    if (selectedColumn == 4) {
      fieldTableModel.setValueAt(new Boolean(false),pressedRow,3);
    }
  }

  // convert newlines to or from an internal newline mode
  String convertNewlines(boolean in, String s) {
    // With in true, '\n' or the pair "\n\r" becomes '\n' and a lone '\r' becomes '\n'; with in
    // false, '\r' or the pair "\r\n" becomes '\r' and a lone '\n' becomes '\r'. So "a\nb" stored
    // gives "a\rb", and "a\rb" shown gives "a\nb". s must not be null.
    char[] charArray = s.toCharArray();
    int length = charArray.length;
    StringBuffer sb = new StringBuffer();

    if (in) {
      // convert to '\n' newlines for display in a text box
      for(int i=0;i<length;i++) {
        char c = charArray[i];
        if (c == '\n') {
          if (i+1<length && charArray[i+1] == '\r') i++;
          sb.append(c);
        }
        else
        if (c == '\r')
          sb.append('\n');
        else
          sb.append(c);
      }
    }
    else {
      // convert to '\r' newlines for storing in the table
      for(int i=0;i<length;i++) {
        char c = charArray[i];
        if (c == '\r') {
          if (i+1<length && charArray[i+1] == '\n') i++;
          sb.append(c);
        }
        else
        if (c == '\n')
          sb.append('\r');
        else
          sb.append(c);
      }
    }

    return sb.toString();
  }

	// about menu event handler
	private void onAboutClicked(ActionEvent e)
  {
		// The about splash gets its product and license lines from ConfigUtil and shows an OK
		// button, unlike the start-up splash.
		SplashWindow splash = new SplashWindow();
    splash.setValues(ConfigUtil.getProductInfo(),ConfigUtil.getLicenseInfo());
		splash.setOkButtonVisible(true);
		splash.setVisible(true);
  }

  // Okay button event handler
  private void onOkClicked(ActionEvent e)
  {
    // The PHP template is written only in keys mode and only after the PDF was filled without
    // error.
    boolean filled = fillPdf();
    if (createKeysCheck.isSelected() && filled) exportPhpTemplate();
  }

  // Quit menu event handler
  private void onQuitClicked(ActionEvent e)
  {
    setVisible(false);
	  dispose();
    // The frame is hidden and disposed before the process ends, matching onWindowClosing.
    System.exit(0);
  }

  // Save PDF button event handler
  private void onBrowseOutputClicked(ActionEvent e)
  {
    fileChooser.resetChoosableFileFilters();
    fileChooser.setFileFilter(pdfFilter);
    fileChooser.setCurrentDirectory(new File(startDir));
    fileChooser.setSelectedFile(new File(""));
    fileChooser.setDialogTitle(messages.getString("toolTipSave"));
    if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      // get the selected file
      File selFile = fileChooser.getSelectedFile();
      // Adds ".pdf" when the chosen name lacks it, ignoring case: "report" becomes "report.pdf"
      // and "A.PDF" stays as it is.
      String s = selFile.getName();
      if (s != null) {
        String ext = ".pdf";
        if (!s.toLowerCase().endsWith(ext)) s = s+ext;
      }
      outputPath = selFile.getParent()+fileSeparator+s;
      outputPathField.setText(outputPath);
    }
  }

  /**
   * Reads the FDF or XFDF file on a new thread and, for each table row, looks up the row's field
   * name in the file and puts the result into the value column. Only names already in the table
   * are filled; the suffix ".xfdf", in any case, picks the XFDF reader and anything else the FDF
   * reader.
   */
  private void loadFdfFile(File selFile) {
    final File selected = selFile;
    // The row count is fixed before the thread starts, so the loop covers the rows present when
    // the load began.
    final int rowCount = fieldTableModel.getRowCount();

    try {
      Thread thread = new Thread() {
      public void run() {
        MergeFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        MergeFrame.this.startDir = selected.getParent();
        MergeFrame.this.sourceFile = MergeFrame.this.startDir+MergeFrame.fileSeparator+selected.getName();
        MergeFrame.this.fdfPath = MergeFrame.this.sourceFile;

        try {
          // The path field is set only after the reader is created, so a file that fails to parse
          // leaves the old path shown.
          if (MergeFrame.this.fdfPath.toLowerCase().endsWith(".xfdf")) {
            XfdfReader reader = new XfdfReader(MergeFrame.this.fdfPath);
            MergeFrame.this.fdfPathField.setText(MergeFrame.this.fdfPath);

            for(int i=0;i<rowCount;i++) {
              String value = reader.getFieldValue(MergeFrame.this.getCell(i,0));
              MergeFrame.this.setCell(value,i,1);
            }
          }
          else {
            FdfReader reader = new FdfReader(MergeFrame.this.fdfPath);
            MergeFrame.this.fdfPathField.setText(MergeFrame.this.fdfPath);

            for(int i=0;i<rowCount;i++) {
              String value = reader.getFieldValue(MergeFrame.this.getCell(i,0));
              MergeFrame.this.setCell(value,i,1);
            }
          }
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(MergeFrame.this,
          MergeFrame.messages.getString("DocOpenPdfAlert"),
          MergeFrame.messages.getString("DocOpenPdfAlertTitle"),
          JOptionPane.ERROR_MESSAGE);
          MergeFrame.this.setTitle(MergeFrame.messages.getString("Frame_title"));
          MergeFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        MergeFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }};
      thread.start();
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(this,
      messages.getString("DocOpenPdfAlert"),
      messages.getString("DocOpenPdfAlertTitle"),
      JOptionPane.ERROR_MESSAGE);
      setTitle(messages.getString("Frame_title"));
    }

  }

  /**
   * With a null file the chooser is prepared here and shown on the worker thread; otherwise the
   * given file is used. The form is read through a stamper writing to a temporary file next to the
   * source, and the names, values and tips fill the table. The default output is the same folder
   * with "merge." before the name, so /docs/form.pdf gives /docs/merge.form.pdf.
   */
  private void loadPdfFile(File selFile) {
    final File source = selFile;

    try {
      if (selFile == null) {
        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(pdfFilter);
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setSelectedFile(new File(""));
        fileChooser.setDialogTitle(messages.getString("openDoc"));
      }

      Thread thread = new Thread() {
      public void run() {
        File selected = null;

        if (source == null) {
          if (MergeFrame.this.fileChooser.showOpenDialog(MergeFrame.this) == JFileChooser.APPROVE_OPTION) {
            // get PDF file
            selected = MergeFrame.this.fileChooser.getSelectedFile();
            // A cancelled dialog leaves selected null, and the check just below then ends the
            // thread as well.
            if (!selected.exists()) return;
          }
        }
        else {
          selected = source;
        }
        if (selected == null || !selected.exists()) return;

        MergeFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        MergeFrame.this.startDir = selected.getParent();
        MergeFrame.this.sourceFile = MergeFrame.this.startDir+MergeFrame.fileSeparator+selected.getName();
        MergeFrame.this.pdfPath = MergeFrame.this.sourceFile;
        MergeFrame.this.outputPath = MergeFrame.this.startDir+MergeFrame.fileSeparator+"merge."+selected.getName();

        // The stamper needs an output stream even for reading, so it writes to the source path
        // plus ".tmp"; that file is closed and deleted on both the success and the failure path.
        String tmp = MergeFrame.this.sourceFile+".tmp";
        FileOutputStream fout = null;

        try {
          // reject files made by Adobe Designer
          PdfReader pdfReader = new PdfReader(MergeFrame.this.pdfPath);
          HashMap info = pdfReader.getInfo();
          String producer = (String) info.get("Producer");
          String creator = (String) info.get("Creator");

          boolean accepted = true;
          String guilty = null;
          // A file is rejected when its Producer or Creator info entry starts with the fixed
          // prefix; if both match, the Creator text is the one quoted in the warning.
          if (producer != null && producer.startsWith("Adobe Designer")) {
            accepted = false; guilty = producer;
          }
          if (creator != null && creator.startsWith("Adobe Designer")) {
            accepted = false; guilty = creator;
          }

          if (!accepted) {
            JOptionPane.showMessageDialog(MergeFrame.this,
            MergeFrame.messages.getString("version_warning") + guilty + MergeFrame.messages.getString("version_warning1"),
            MergeFrame.messages.getString("version_warning_title"),
            JOptionPane.WARNING_MESSAGE);
            MergeFrame.this.repaint();
            pdfReader = null;
            MergeFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
          }

          fout = new FileOutputStream(tmp);
          MergeFrame.this.pdfStamper = new PdfStamper(pdfReader, fout);
          // Only encrypted files replace the stored permission value.
          if (pdfReader.isEncrypted()) {
            // determine the permission flags
            MergeFrame.this.permissions = pdfReader.getPermissions();
          }
          pdfReader.isStrongKey();

          // try to obtain the field list
          PdfFormFields fields = MergeFrame.this.pdfStamper.getFormFields();
          // readFields must run before getFieldNames, which reports the fields it read.
          fields.readFields();
          Vector v = fields.getFieldNames();

          int rowCount = v.size();
          // An empty field list shows an error and leaves the table and the path fields as they
          // were.
          if (rowCount == 0) {
            JOptionPane.showMessageDialog(MergeFrame.this,
            MergeFrame.messages.getString("No_Form_Field"),
            MergeFrame.messages.getString("DocOpenPdfAlertTitle"),
            JOptionPane.ERROR_MESSAGE);
          }
          else {
            // set values
            MergeFrame.this.pdfPathField.setText(MergeFrame.this.pdfPath);
            MergeFrame.this.outputPathField.setText(MergeFrame.this.outputPath);

            MergeFrame.this.fieldTableModel.setRowCount(rowCount);

            // set file table(s)
            for(int j=0;j<v.size();j++) {
              Object obj = v.elementAt(j);
              if (obj == null) continue;
              String key = obj.toString();

              String value = fields.getFieldValue(key);
              String tip = fields.getFieldTip(key);
              MergeFrame.this.setCell(key,j,0);
              MergeFrame.this.setCell(value,j,1);
              // A field without a tooltip leaves its tip cell untouched.
              if (tip != null)
                MergeFrame.this.setCell(tip,j,2);
            }
          }

          MergeFrame.this.pdfStamper = null;
          fout.close();
          File fTmp = new File(tmp);
          if (fTmp.exists()) fTmp.delete();

          // enable controls
          MergeFrame.this.readFdfLabel.setEnabled(true);
          MergeFrame.this.fdfItem.setEnabled(true);
          MergeFrame.this.fdfPathField.setEnabled(true);
          MergeFrame.this.fdfPathField.setText("");
          MergeFrame.this.fdfBrowseButton.setEnabled(true);
          MergeFrame.this.createKeysCheck.setEnabled(true);
          MergeFrame.this.okButton.setEnabled(true);
        }
        catch(Exception ex) {
          try { if (fout != null) fout.close(); } catch(IOException closeEx) {}
          File fTmp = new File(tmp);
          if (fTmp.exists()) fTmp.delete();
          ex.printStackTrace();

          JOptionPane.showMessageDialog(MergeFrame.this,
          MergeFrame.messages.getString("DocOpenPdfAlert"),
          MergeFrame.messages.getString("DocOpenPdfAlertTitle"),
          JOptionPane.ERROR_MESSAGE);
          MergeFrame.this.setTitle(MergeFrame.messages.getString("Frame_title"));
          MergeFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        MergeFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }};
      thread.start();
    }
    catch (Exception ex) {
      // This outer handler covers only the setup before the thread starts; failures inside the
      // thread are handled by its own catch.
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this,
      messages.getString("DocOpenPdfAlert"),
      messages.getString("DocOpenPdfAlertTitle"),
      JOptionPane.ERROR_MESSAGE);
      setTitle(messages.getString("Frame_title"));
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

  }

  // Open PDF button event handler
  private void onOpenPdfClicked(ActionEvent e)
  {
    loadPdfFile(null);
  }

  private void onWindowClosing(WindowEvent e)
  {
    setVisible(false);
    dispose();
    System.exit(0);
  }

  /**
   * Returns the logo loaded at construction, which buildLayout passes to setIconImage.
   */
  public Image getIconImage()
  {
    return logoIcon.getImage();
  }

  /**
   * Writes the filled copy to the output field's path and returns true only after the stamper
   * closes without error. Settings load first so fullVersion is current for the watermark. Values
   * and flags come from fieldTableModel in model order; any exception shows an error dialog,
   * closes the output stream and returns false.
   */
  private boolean fillPdf() {
    // set values
    String key = "", value = "";
    FileOutputStream fout = null;
    try {
      // load settings
      loadSettings();

        // load all variables
      pdfPath = pdfPathField.getText();
      File source;
      source = new File(pdfPath);
      // A missing source file stops before the output file is opened, so the output path is not
      // touched.
      if (!source.exists()) {
        JOptionPane.showMessageDialog(this,
        messages.getString("DocOpenPdfAlert"),
        messages.getString("DocOpenPdfAlertTitle"),
        JOptionPane.ERROR_MESSAGE);
        return false;
      }
      outputPath = outputPathField.getText();
      userPassword = userPasswordField.getText();
      masterPassword = masterPasswordField.getText();
      int rowCount = fieldTableModel.getRowCount();
      flatten = flattenCheck.isSelected();

      PdfReader pdfReader = new PdfReader(pdfPath);

      fout = new FileOutputStream(outputPath);
      pdfStamper = new PdfStamper(pdfReader, fout);

      // An encrypted source keeps its own permission flags and key strength, but is written with
      // the passwords typed in the two fields.
      if (pdfReader.isEncrypted()) {
        // set the encryption with the original permission flags
        int flags = pdfReader.getPermissions();
        boolean strength = pdfReader.isStrongKey();
        pdfStamper.setEncryption(strength, userPassword, masterPassword, flags);
      }

      PdfFormFields fields = pdfStamper.getFormFields();
      fields.setAppearanceGeneration(true);

      // add some js
      if (!flatten) {
        String js = pdfReader.getJavaScript();
        // The source document's JavaScript is kept and a loop is appended, with '\r' between
        // statements, that sets each field's delay property to true and back to false when a
        // viewer runs it. This is skipped when the form is flattened from the start.
        pdfStamper.addJavaScript(js
        +"\rfor (var i = 0; i < this.numFields; i++)\r{\rvar f = this.getField(this.getNthFieldName(i));\rf.delay = true;\rf.delay = false;\r}\r");
      }

      fields.setCaching(false);
      for (int i = 0; i < rowCount; i++) {
        key = getCell(i,0);
        value = getCell(i,1);
        if (value == null) value = "";
        // Normal mode sets each value with the X flag passed on; keys mode writes the "[[$name]]"
        // placeholder raw so the PHP script can find it later. Null values are written as empty
        // strings.
        if (!createKeysCheck.isSelected()) {
          fields.setFieldValue(key,value,value,isFlagXValue(i));
        }
        else {
          fields.setFieldRaw(key,value);
        }
        // Flattening one field also turns flatten on, so a single F tick leads to form flattening
        // below.
        if (isFlagF(i)) {
          pdfStamper.flattenField(key);
          flatten = true;
        }
      }

      if (flatten) pdfStamper.setFormFlattening(true);

      // set watermark
      if (fullVersion) {
        Color blue = new Color(0,0,255);
        Color red = new Color(255,0,0);
        FontSpec blueFont = new FontSpec(FontSpec.HELVETICA,15,FontSpec.NORMAL,blue);
        FontSpec redFont = new FontSpec(FontSpec.HELVETICA,15,FontSpec.NORMAL,red);
        String line1 = messages.getString("www");
        String line2 = messages.getString("wm");
        // Three cells per row: the link line, the warning and the link line again, with widths 18,
        // 60 and 18 in the order added.
        WatermarkBuilder mb = new WatermarkBuilder(3);
        TextFormat tf = mb.getTextFormat();
        tf.setBorder(TextFormat.NO_BORDER);
        tf.setHorizontalAlignment(TextFormat.ALIGN_CENTER);
        tf.setVerticalAlignment(TextFormat.ALIGN_MIDDLE);
        // don't allow null texts
        if (line1 == null || line1.length() == 0) {
          line1 = "www.formtools.example";
        }
        WatermarkText lineText = new WatermarkText(line1,blueFont);
        if (line2 == null || line2.length() == 0) {
          line2 = "This will be removed in registered Program";
        }
        WatermarkText warningText = new WatermarkText(line2,redFont);
        mb.addText(lineText);
        mb.addText(warningText);
        mb.addText(lineText);
        mb.setColumnWidths(new int[] {18,60,18});

        // Pages are numbered from 1 to the page count inclusive.
        int n = pdfReader.getPageCount();
        for (int i = 1; i <= n; i++) {
          PageContent content = pdfStamper.getPageContent(i);
          content.beginDrawing();
          pdfReader.readPage(i);
          PageBox pb = pdfReader.getPageBox(i);
          mb.setTotalWidth(pb.getWidth());
          // PDF y grows upward and writeRows is given the top edge of the band: the first band
          // starts 10 units below the page top, and the second starts 10 plus its own height above
          // the bottom, so with bottom 0 and height 30 it spans from 40 down to 10.
          mb.writeRows(0, -1, pb.getLeft(), pb.getTop() - 10,content);
          mb.writeRows(0, -1, pb.getLeft(), pb.getBottom() + 10 + mb.getTotalHeight(),content);
          content.endDrawing();
        }
      }


      pdfStamper.close();
      // In keys mode no success dialog is shown here, because exportPhpTemplate shows its own.
      if (!createKeysCheck.isSelected()) {
        JOptionPane.showMessageDialog(this,
        messages.getString("DocSaveSuccess"),
        messages.getString("DocSaveSuccessTitle"),
        JOptionPane.INFORMATION_MESSAGE);
      }
      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
      try { if (fout != null) fout.close(); } catch(IOException ex) {}
      JOptionPane.showMessageDialog(this,
      messages.getString("DocSavePdfAlert"),
      messages.getString("DocSavePdfAlertTitle"),
      JOptionPane.ERROR_MESSAGE);
    }

    return false;
  }

  /**
   * Asks for a .php path, adding ".php" case-sensitively, so "form.PHP" becomes "form.PHP.php";
   * cancelling writes nothing. The script it writes maps posted names onto $pdf_vars, reads a
   * template PDF named by the "template" post value, replaces each "[[$name]]" placeholder with
   * the posted value, saves the result under forms/ and sends it back to the browser.
   */
  private void exportPhpTemplate() {
    fileChooser.resetChoosableFileFilters();
    fileChooser.setFileFilter(phpFilter);
    fileChooser.setCurrentDirectory(new File(startDir));
    fileChooser.setSelectedFile(new File(""));
    fileChooser.setDialogTitle(messages.getString("toolTipSave"));
    if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      // get the selected file
      File selFile = fileChooser.getSelectedFile();
      String s = selFile.getName();
      if (s != null) {
        String ext = ".php";
        if (!s.endsWith(ext)) s = s+ext;
      }
      phpPath = selFile.getParent()+fileSeparator+s;
    }
    else {
      return;
    }

    try {
      // Only the last folder name of the output folder is written, so an output of
      // /srv/site/tmpl/merge.form.pdf gives $tmplroot = 'tmpl/'.
      String outputFolder = new File(outputPath).getParent();
      String emailKey = "email";

      int count = 0;
      int rowCount = fieldTableModel.getRowCount();
      FileWriter fwout = new FileWriter(phpPath);
      PrintWriter out = new PrintWriter(fwout);
      out.println("<?php");
      out.println("");
      out.println(messages.getString("phpComment_1"));

      // get the relative folder name of the template
      int rootIndex = outputFolder.lastIndexOf(fileSeparator);
      if (rootIndex >= 0) {
        out.println("$tmplroot = '"+outputFolder.substring(rootIndex+1)+"/';");
      }
      else {
        out.println("$tmplroot = '"+outputFolder+"/';");
      }
      out.println("");
      out.println(messages.getString("phpComment_2"));
      out.println("$pdfroot = 'forms/';");
      out.println("");
      out.println("$pdf_vars = array(");
      // add field entries
      for(int i=0;i<rowCount;i++) {
        // Backslashes and quotes are escaped, so the name stands in PHP's single-quoted strings as
        // it is: it's gives 'it\'s'.
        String key = String.valueOf(getCell(i,0)).replace("\\","\\\\").replace("'","\\'");
        // Every name, including the flagged one, is escaped the same way; the last row with X set
        // becomes the posted name that names the saved file, and in keys mode X is exclusive so
        // there is at most one.
        if (isFlagXValue(i)) emailKey = key;
        out.print("\t'"+key+"'=>''");
        count++;
        // With fullVersion true the list ends after the fourth entry with a plain newline, so six
        // fields give four entries.
        if (fullVersion && count >= 4) {
          out.print("\n");
          break;
        }
        // A comma separates entries and none follows the last, which keeps the PHP array literal
        // valid.
        if (i+1<rowCount)
          out.print(",\n");
      }
      out.println(");");
      out.println("");
      out.println(messages.getString("phpComment_3"));
      out.println("function replace_pdf_var($match)");
      out.println("{");
      out.println("  if (isset($GLOBALS['pdf_vars'][$match[1]]))");
      out.println("  {");
      out.println("    return $GLOBALS['pdf_vars'][$match[1]];");
      out.println("  }");
      out.println("  else");
      out.println("  {");
      out.println("    return $match[1];");
      out.println("  }");
      out.println("}");
      out.println("");
      out.println("if($_POST)");
      out.println("{");
      out.println(messages.getString("phpComment_4"));
      out.println("\t$template = '';");
      out.println(messages.getString("phpComment_5"));
      out.println("\t$pdffile = '';");
      out.println("");
      out.println("\twhile(list($name,$value) = each($_POST))");
      out.println("\t{");
      out.println(messages.getString("phpComment_6"));
      out.println("    if($name == 'template')");
      out.println("    {");
      out.println("      $template = $tmplroot . basename($value);");
      out.println("    }");
      out.println(messages.getString("phpComment_7"));
      // emailKey is "email" unless a row had X set, so with no flagged row the file is named from
      // the posted email value.
      out.println("    elseif($name == '"+emailKey+"')");
      out.println("    {");
      out.println("      $pdffile = $pdfroot . basename($value) . '.pdf';");
      out.println("      $pdf_vars[$name] = $value;");
      out.println("    }");
      out.println(messages.getString("phpComment_8"));
      // The SendFields post value is skipped so it does not go into $pdf_vars.
      out.println("    elseif($name == 'SendFields')");
      out.println("    {");
      out.println("      $nothing = '';");
      out.println("    }");
      out.println("    else");
      out.println("    {");
      out.println("      $pdf_vars[$name] = $value;");
      out.println("    }");
      out.println("  }");
      out.println("");
      out.println("  if(file_exists($template))");
      out.println("  {");
      out.println("    if ($fp = fopen($template, 'rb'))");
      out.println("    {");
      out.println("      $tmpl = fread ($fp, filesize ($template));");
      out.println("      fclose ($fp);");
      // After Java unescaping, PHP gets the pattern #\[\[\$([^\]]+)\]\]#, which matches
      // "[[$city]]" and captures "city"; replace_pdf_var returns the posted value, or the bare
      // name when none was posted.
      out.println("      $pdf = preg_replace_callback('#\\[\\[\\$([^\\]]+)\\]\\]#','replace_pdf_var', $tmpl);");
      out.println("      if ($fp = fopen($pdffile, 'wb'))");
      out.println("      {");
      out.println("        fwrite ($fp, $pdf);");
      out.println("        fclose ($fp);");
      out.println("      }");
      // PHP replaces an earlier header of the same name by default, so the response is sent as
      // application/pdf.
      out.println("      header('Content-type: application/octet-stream');");
      out.println("      header('Content-type: application/pdf');");
      out.println("      echo $pdf;");
      out.println("    }");
      out.println("  }");
      out.println("}");
      out.println("");
      out.println("?>");
      out.close();

      // show alert
      JOptionPane.showMessageDialog(this,
      messages.getString("DocSaveSuccess"),
      messages.getString("DocSaveSuccessTitle"),
      JOptionPane.INFORMATION_MESSAGE);
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this,
      messages.getString("DocSavePdfAlert"),
      messages.getString("DocSavePdfAlertTitle"),
      JOptionPane.ERROR_MESSAGE);
    }

    return;
  }

  /**
   * The update target is lib/ofmp by default, or the jar inside the application bundle when osName
   * starts with "Mac"; the dialog is shown only when prepareUpdate returns true.
   */
  private void checkForUpdate() {
    UpdateDialog dialog = new UpdateDialog(this,true);
    dialog.setProductName("Ovis pdf-BradaRen PHP");
    // set the base path / filename
    String path = workDir+fileSeparator+"lib"+fileSeparator;
    String name = "ofmp";
    if (osName.startsWith("Mac")) {
      path = workDir+fileSeparator+"pdf-BradaRenPHP.app"+fileSeparator+"Contents"+fileSeparator+"Resources"+fileSeparator+"Java"+fileSeparator;
      name = "ofmp.jar";
    }
    if (dialog.prepareUpdate(path,name,"http://www.formtools.example/upd/ofmphp")) {
      dialog.setVisible(true);
    }
  }

  /**
   * Any exception, including a null value that fails equals, leaves fullVersion as it was; since
   * only "alert0" changes it and only to false, it never turns back to true here.
   */
  public void loadSettings()
  {
    String modString = "";
    try {
      modString = ConfigUtil.readValue(40);
      if (modString.equals("alert0"))
        fullVersion = false;
    }
    catch (Exception e) {
      // standard settings already loaded
    }

    // disable the 'register' menu
    if (!fullVersion) registerItem.setEnabled(false);
  }

  public boolean isFullVersion() { return fullVersion; }

  //---------------------------------------------------------------------------
  // helper private classes
  //---------------------------------------------------------------------------
  private class ExecutableFilter implements java.io.FilenameFilter
  {
    /**
     * Accepts only names whose extension is app or exe, ignoring case.
     */
    public boolean accept(File dir, String s)
    {
      String ext = getExtension(s);
      if (ext != null && (ext.equals("app") || ext.equals("exe")))
        return true;
      else
        return false;
    }

    /**
     * The dot must be neither the first nor the last character: "tool.EXE" gives "exe", while
     * ".exe" and "tool." give null.
     */
    public String getExtension(String s)
    {
      String ext = null;
      if (s != null) {
        int i = s.lastIndexOf('.');
        if (i > 0 &&  i < s.length() - 1) {
          ext = s.substring(i+1).toLowerCase();
        }
      }
      return ext;
    }
  }

  //---------------------------------------------------------------------------
  // component declarations
  //---------------------------------------------------------------------------
  protected ButtonGroup buttonGroup;
  protected JCheckBox flattenCheck;
  protected JCheckBox createKeysCheck;
  protected JPanel fieldPanel;
  protected JTable fieldTable;
  protected JPanel filePanel;
  protected JTextField fdfPathField;
  protected JTextField pdfPathField;
  protected JMenuItem aboutItem;
  protected JMenuItem companyItem;
  protected JMenuItem helpItem;
  protected JMenuItem fdfItem;
  protected JMenuItem openItem;
  protected JMenuItem quitItem;
  protected JMenuItem registerItem;
  protected JMenuItem updateItem;
  protected JButton okButton;
  protected JButton infoButton;
  protected JLabel openPdfLabel;
  protected JLabel savePdfLabel;
  protected JLabel masterPasswordLabel;
  protected JLabel userPasswordLabel;
  protected JLabel readFdfLabel;
  protected JMenuBar menuBar;
  protected JPanel buttonPanel;
  protected JPanel infoPanel;
	protected JScrollPane tableScroll;
  protected JSeparator fileMenuSeparator;
  protected JSeparator helpSeparator;
  protected JSeparator aboutSeparator;
  protected JPanel mainPanel;
  protected JTextField masterPasswordField;
  protected JMenu fileMenu;
  protected JMenu helpMenu;
  protected JTextField outputPathField;
  protected JPanel securityPanel;
  protected JButton saveBrowseButton;
  protected JButton fdfBrowseButton;
  protected JButton openBrowseButton;
  protected JTextField userPasswordField;

  class FileDropHandler implements DropTargetListener
  {
    public FileDropHandler() {}

    public void dragEnter(DropTargetDragEvent dtde){
    }
    public void dragOver(DropTargetDragEvent dtde){
    }
    public void dragExit(DropTargetEvent dte){
    }
    /**
     * Accepts only drops that offer a copy, then uses the first file of a file-list transfer:
     * ".pdf" loads as a form, ".fdf" or ".xfdf" as values, with suffixes matched ignoring case.
     * Any other extension still completes the drop as a success without loading anything.
     */
    public void drop(DropTargetDropEvent dtde){
      DropTargetContext ctx = dtde.getDropTargetContext();
      // if the dragged object is acceptable,
      if ((dtde.getSourceActions() & DnDConstants.ACTION_COPY) != 0) {
        // accept it and look for the flavor representing a list of files
        dtde.acceptDrop(DnDConstants.ACTION_COPY);

        DataFlavor fileFlavor = null;
        DataFlavor[] flavors = dtde.getCurrentDataFlavors();
        // The file-list flavor is searched among the offered flavors, since a drag can carry text
        // or other formats as well.
        for (int i = 0; i < flavors.length; i++) {
          if (DataFlavor.javaFileListFlavor.equals(flavors[i])) {
            fileFlavor = flavors[i];
            break;
          }
        }

        if (fileFlavor != null) {
          Transferable transferable = dtde.getTransferable();
          try {
            List fileList = (List) transferable.getTransferData(fileFlavor);
            File file = (File) fileList.get(0);
            if (!file.exists()) return;
            String basename = file.getName();
            if (basename.toLowerCase().endsWith(".pdf")) {
              MergeFrame.this.loadPdfFile(file);
            }
            else if (basename.toLowerCase().endsWith(".fdf") || basename.toLowerCase().endsWith(".xfdf")) {
              MergeFrame.this.loadFdfFile(file);
            }

            // mark operation as completed
            ctx.dropComplete(true);
          }
          catch (IOException ioe) {
            // A failed transfer marks the drop unsuccessful so the source is told nothing was
            // copied.
            ctx.dropComplete(false);
            return;
          }
          catch (UnsupportedFlavorException ufe) {
            ctx.dropComplete(false);
            return;
          }
        }
      }
      else {
        dtde.rejectDrop();
      }
    }
    public void onDragIdle(DropTargetDragEvent dtde){ }
    public void dropActionChanged(DropTargetDragEvent dtde){
      // A change of drag action during the drag is only logged to standard error; the drop check
      // itself reads getSourceActions.
      System.err.println("[Target] dropActionChanged");
    }
  }
}
