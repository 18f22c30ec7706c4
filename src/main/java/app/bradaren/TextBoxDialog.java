package app.bradaren;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

/**
 * Undecorated dialog window that lets the user enter text.
 */
public class TextBoxDialog extends JDialog {
	/**
	 * Loaded once when the class is initialised; the bundle must contain the textBox_Title key
	 * used by the title label.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle("resources/main");
	
	/**
	 * Constructor.
	 *
	 * @param parent the parent frame (if any).
	 * @param modal true to enable modality.
	 */
	public TextBoxDialog(Frame parent, boolean modal) {
		super(parent, modal);
		// Build user interface.
		initComponents();
	}
	
	/**
	 * Set the dialog's text area value.
	 *
	 * @param text the dialog's text area value.
	 */
	public void setText(String text) {
		textArea.setText(text);
	}
	
	/**
	 * Get the dialog's text area value.
	 *
	 * @return the dialog's text area value.
	 */
	public String getText() {
		return textArea.getText();
	}
	
	/**
	 * Manage user interface initialization.
	 */
	private void initComponents() {
		// Get dialog's content pane.
		Container content = getContentPane();
		
		// Create user interface components.
		contentPanel = new JPanel();
		titleLabel = new JLabel();
		scrollPane = new JScrollPane();
		textArea = new JTextArea();
		closeButton = new JButton();
		
		// Create action listener.
		DialogListener dialogListener = new DialogListener();
		
		// A no-argument GridLayout has a single cell, so the content panel stretches to fill the
		// whole content pane.
		content.setLayout(new GridLayout());
		setResizable(false);
		// With no native title bar, the title label and the close button are the only caption and
		// the only close control. This call must come before the dialog is first displayed.
		setUndecorated(true);
		addWindowListener(dialogListener);
		
		// General UI settings.
		contentPanel.setLayout(new GridBagLayout());
		contentPanel.setBackground(SystemColor.control);
		contentPanel.setBorder(new EtchedBorder());
		
		titleLabel.setBackground(SystemColor.control);
		titleLabel.setText(messages.getString("textBox_Title"));
		titleLabel.setBorder(new EtchedBorder());
		// The height is fixed at 18 to match the 18 by 18 close button.
		titleLabel.setMaximumSize(new Dimension(65, 18));
		titleLabel.setMinimumSize(new Dimension(65, 18));
		titleLabel.setPreferredSize(new Dimension(65, 18));
		
		contentPanel.add(titleLabel, 
			new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 
			1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		scrollPane.setPreferredSize(new Dimension(200, 50));
		
		// Long lines break at word boundaries instead of scrolling sideways.
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		scrollPane.setViewportView(textArea);
		
		// Row 1, spanning two columns and weighted on both axes, so the text area takes all the
		// space below the title.
		contentPanel.add(scrollPane, 
			new GridBagConstraints(0, 1, 2, 1, 1.0, 
			1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
			new Insets(0, 0, 0, 0), 0, 0));
		
		closeButton.setBackground(SystemColor.control);
		closeButton.setFont(new Font("Dialog", Font.BOLD, 11));
		closeButton.setText("X");
		closeButton.setFocusPainted(false);
		closeButton.setIconTextGap(0);
		closeButton.setMargin(new Insets(0, 0, 0, 0));
		closeButton.setMaximumSize(new Dimension(18, 18));
		closeButton.setMinimumSize(new Dimension(18, 18));
		closeButton.setPreferredSize(new Dimension(18, 18));
		closeButton.addActionListener(dialogListener);
		
		contentPanel.add(closeButton, new GridBagConstraints());
		
		content.add(contentPanel);
		
		// Set dialog size.
		setSize(new Dimension(179, 95));
	}
	
	/**
	 * Hide the dialog.
	 *
	 * @param event the button event.
	 */
	private void hideDialog(ActionEvent event) {
		// Only hides the dialog, so the entered text stays available through getText and the same
		// dialog can be shown again.
		hide();
	}
	
	/**
	 * Dispose dialog when window is closed by external event (ex: OS).
	 *
	 * @param event the window event.
	 */
	private void disposeDialog(WindowEvent event) {
		// A close requested from outside disposes the dialog rather than just hiding it.
		setVisible(false);
		dispose();
	}
	
	/**
	 * Manage various button and window events.
	 */
	private class DialogListener implements WindowListener, ActionListener {
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == closeButton)
				hideDialog(event);
		}

public void windowActivated(WindowEvent windowevent)
{
}

public void windowClosed(WindowEvent windowevent)
{
}

public void windowClosing(WindowEvent windowevent)
{
    // Reacts only to closing this dialog, not another window that shares the listener.
    if(windowevent.getSource() == TextBoxDialog.this)
        disposeDialog(windowevent);
}

public void windowDeactivated(WindowEvent windowevent)
{
}

public void windowDeiconified(WindowEvent windowevent)
{
}

public void windowIconified(WindowEvent windowevent)
{
}

public void windowOpened(WindowEvent windowevent)
{
}


	}
	
	/*
	 * Class variables
	 */
	protected JButton closeButton;
	protected JLabel titleLabel;
	protected JPanel contentPanel;
	protected JScrollPane scrollPane;
	protected JTextArea textArea;
}
