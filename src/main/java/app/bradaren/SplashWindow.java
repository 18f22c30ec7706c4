package app.bradaren;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JWindow;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 * Splash window showing the logo, user, company and version.
 */
public class SplashWindow extends JWindow {
	private static final ResourceBundle infoBundle = ResourceBundle.getBundle("resources/info");
	
	// Miscellaneous OS and user variables
	public static String userDir = System.getProperty("user.dir");
	/**
	 * The jar path below is built from the working directory at startup, so launching from another
	 * directory leaves the default version text.
	 */
	public static String fileSeparator = File.separator;
	
	// Miscellaneous fonts
	public static Font smallPlainFont, smallBoldFont, largePlainFont, largeBoldFont;


	/*
	 * Class variables
	 */
	protected JLabel companyLabel;
	protected JLabel companyValueLabel;
	protected JButton okButton;
	protected JLabel logoLabel;
	protected JLabel userNameLabel;
	protected JLabel userValueLabel;
	protected JLabel versionLabel;

	/**
	 * Constructor.
	 */
	public SplashWindow() {
		// Setup miscellaneous fonts.
		JMenuItem menuItem = new JMenuItem();
		// The fonts must be set before initComponents, which applies them. They follow the look
		// and feel's menu item font and are reassigned each time a window is built.
		smallPlainFont = menuItem.getFont().deriveFont(Font.PLAIN, 11f);
		smallBoldFont = menuItem.getFont().deriveFont(Font.BOLD, 11f);
		largePlainFont = menuItem.getFont().deriveFont(Font.PLAIN, 12f);
		largeBoldFont = menuItem.getFont().deriveFont(Font.BOLD, 12f);
		
		// Build user interface.
		initComponents();
		
		// Parse application's version from its Manifest.
		try {
			Attributes attr = null;
			// Opens userDir/lib/ofmp as a jar. Any failure, such as a missing file, is swallowed
			// and leaves the default version text.
			JarFile jar = new JarFile(
				userDir + fileSeparator + "lib" + fileSeparator + 
				"ofmp");
			Manifest mf = jar.getManifest();
			jar.close();
			if (mf != null) {
				attr = mf.getMainAttributes();
				// For example, a Specification-Version of 3.1 shows as "Version 3.1".
				String value = attr.getValue("Specification-Version");
				if (value != null)
					versionLabel.setText("Version " + value);
			}
		}
		catch(Exception ex) { }
	}


	/**
	 * Setup user interface objects.
	 */
	private void initComponents()
	{
		// Create user interface components.
		okButton = new JButton();
		userNameLabel = new JLabel();
		userValueLabel = new JLabel();
		companyLabel = new JLabel();
		companyValueLabel = new JLabel();
		versionLabel = new JLabel();
		logoLabel = new JLabel();
		
		// Create action listener.
		SplashListener buttonListener = new SplashListener();
		
		// General UI settings.
		getContentPane().setLayout(null);
		
		okButton.setFont(smallPlainFont);
		okButton.setText("OK");
		okButton.addActionListener(buttonListener);
		getContentPane().add(okButton);
		okButton.setBounds(317, 310, 82, 22); // No layout manager...
		
		userNameLabel.setBackground(new java.awt.Color(255, 255, 0));
		userNameLabel.setFont(largeBoldFont);
		userNameLabel.setForeground(new java.awt.Color(242, 252, 252));
		userNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		userNameLabel.setText(infoBundle.getString("userLabel"));
		userNameLabel.setToolTipText("");
		userNameLabel.setIconTextGap(0);
		userNameLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		getContentPane().add(userNameLabel);
		userNameLabel.setBounds(50, 22, 80, 21); // No layout manager...
		
		userValueLabel.setBackground(new java.awt.Color(255, 255, 0));
		userValueLabel.setFont(largeBoldFont);
		userValueLabel.setForeground(new java.awt.Color(242, 252, 252));
		// This text shows until setValue or setValues replaces it.
		userValueLabel.setText("lololo");
		userValueLabel.setToolTipText("");
		userValueLabel.setIconTextGap(0);
		userValueLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		getContentPane().add(userValueLabel);
		userValueLabel.setBounds(135, 22, 232, 21); // No layout manager...
		
		companyLabel.setBackground(new java.awt.Color(255, 255, 0));
		companyLabel.setFont(largeBoldFont);
		companyLabel.setForeground(new java.awt.Color(242, 252, 252));
		companyLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		companyLabel.setText(infoBundle.getString("compLabel"));
		companyLabel.setToolTipText("");
		companyLabel.setIconTextGap(0);
		companyLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		getContentPane().add(companyLabel);
		companyLabel.setBounds(50, 40, 80, 21); // No layout manager...
		
		companyValueLabel.setBackground(new java.awt.Color(255, 255, 0));
		companyValueLabel.setFont(largeBoldFont);
		companyValueLabel.setForeground(new java.awt.Color(242, 252, 252));
		companyValueLabel.setToolTipText("");
		companyValueLabel.setIconTextGap(0);
		companyValueLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		getContentPane().add(companyValueLabel);
		companyValueLabel.setBounds(135, 40, 232, 21); // No layout manager...
		
		versionLabel.setBackground(new java.awt.Color(255, 255, 0));
		versionLabel.setFont(largeBoldFont);
		versionLabel.setForeground(new java.awt.Color(227, 226, 251));
		// Shown as is when the manifest gives no version.
		versionLabel.setText("Version 2.0");
		versionLabel.setToolTipText("");
		versionLabel.setIconTextGap(0);
		versionLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		getContentPane().add(versionLabel);
		versionLabel.setBounds(294, 228, 123, 21); // No layout manager...
		
		logoLabel.setFont(new Font("Dialog", Font.BOLD, 11));
		logoLabel.setForeground(new java.awt.Color(255, 255, 255));
		// The image is read from the classpath, not from the working directory.
		logoLabel.setIcon(new ImageIcon(getClass().getResource("/images/Logo.gif")));
		logoLabel.setBorder(new CompoundBorder(new LineBorder(new java.awt.Color(
			153, 153, 153)), new LineBorder(new java.awt.Color(255, 255, 255))));
		logoLabel.setMinimumSize(new Dimension(425, 350));
		logoLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		logoLabel.addMouseListener(buttonListener);
		getContentPane().add(logoLabel);
		logoLabel.setBounds(0, 0, 429, 344); // No layout manager...

// Center the window on screen.
Dimension scrSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();

// Centres the window using the logo's 429 by 344 size. For example, on a 1280 by 1024 screen: x =
// (1280 - 429) / 2 = 425 and y = (1024 - 344) / 2 = 340, using integer division.
setBounds(
    (scrSize.width - 429) / 2,
    (scrSize.height - 344) / 2,
    429, 344);

}
	/**
	 * Manage button event.
	 *
	 * @param event the button event.
	 */
	private void onOkClicked(ActionEvent event) {
		close();
	}

	
	/**
	 * Manage mouse event on logo label.
	 *
	 * @param event the mouse event.
	 */
	private void onLogoClicked(MouseEvent event) {
		close();
	}
	

	/**
	 * Close the splash screen.
	 */
	public void close() {
		// Both the OK button and a press on the logo end here. After dispose, setValue and
		// setValues still update the labels but nothing is shown.
		setVisible(false);
		dispose();
	}

	/**
	 * Set user and company values.
	 *
	 * @param userValue the user name.
	 * @param companyValue the company name.
	 */
	public void setValues(String userValue, String companyValue) {
		// A null value shows an empty label.
		userValueLabel.setText(userValue);
		companyValueLabel.setText(companyValue);
	}


	/**
	 * Set user value.
	 *
	 * @param value the user name.
	 */
	public void setValue(String value) {
		userValueLabel.setText(value);
	}
	

	/**
	 * Set whether the "OK" button should be visible.
	 *
	 * @param value true to set button visible.
	 */
	public void setOkButtonVisible(boolean value) {
		// With the button hidden, pressing the logo is the only way to close the window.
		okButton.setVisible(value);
	}


	/**
	 * Implements listener for the "OK" button and mouse presses on the logo.
	 */
	private class SplashListener implements ActionListener, MouseListener {
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == okButton)
				onOkClicked(event);
		}
		
public void mouseClicked(MouseEvent mouseevent)
{
}

public void mouseEntered(MouseEvent mouseevent)
{
}

public void mouseExited(MouseEvent mouseevent)
{
}

public void mousePressed(MouseEvent mouseevent)
{
    // Reacting to the press, not the click, closes the window even if the mouse moves before
    // release.
    if(mouseevent.getSource() == logoLabel)
        onLogoClicked(mouseevent);
}

public void mouseReleased(MouseEvent mouseevent)
{
}


	}
}
