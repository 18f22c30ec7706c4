package app.bradaren.settings;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Registration dialog: asks for the registration key. This copy cannot verify a key, so OK never
 * registers it: an empty key is asked for again, any other key is refused as not valid, and
 * nothing is written. Nothing done here lifts the watermark.
 */
public class PreferencesDialog extends JDialog {
	private static final ResourceBundle messages = ResourceBundle.getBundle("resources/main");

	/**
	 * The setting that a valid registration would set.
	 */
	protected int setting;

	/**
	 * Constructor.
	 *
	 * @param parent the parent frame (if any).
	 * @param modal true to enable modality.
	 * @param setting the setting a valid registration would set.
	 */
	public PreferencesDialog(Frame parent, boolean modal, int setting) {
		super(parent, modal);
		this.setting = setting;
		initComponents();
		setLocationRelativeTo(parent);
	}

	/**
	 * Manage user interface initialization.
	 */
	private void initComponents() {
		keyLabel = new JLabel(messages.getString("reg_Key"));
		keyField = new JTextField(24);
		okButton = new JButton(messages.getString("Okay"));
		cancelButton = new JButton(messages.getString("Cancel"));

		DialogListener dialogListener = new DialogListener();
		okButton.addActionListener(dialogListener);
		cancelButton.addActionListener(dialogListener);

		setTitle(messages.getString("reg_Title"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(8, 8, 8, 8);
		getContentPane().add(keyLabel, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		getContentPane().add(keyField, c);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		c.gridy = 1;
		c.gridwidth = 2;
		getContentPane().add(buttonPanel, c);

		getRootPane().setDefaultButton(okButton);
		pack();
	}

	/**
	 * Check the key. The dialog stays open either way.
	 *
	 * @param event the button event.
	 */
	private void onOkClicked(ActionEvent event) {
		if (keyField.getText().trim().length() == 0)
			JOptionPane.showMessageDialog(this, messages.getString("reg_Empty"),
				messages.getString("reg_Title"), JOptionPane.WARNING_MESSAGE);
		else
			JOptionPane.showMessageDialog(this, messages.getString("reg_Invalid"),
				messages.getString("reg_Title"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Close the dialog without writing anything.
	 *
	 * @param event the button event.
	 */
	private void onCancelClicked(ActionEvent event) {
		setVisible(false);
		dispose();
	}

	/**
	 * Manage button events.
	 */
	private class DialogListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == okButton)
				onOkClicked(event);
			else if (event.getSource() == cancelButton)
				onCancelClicked(event);
		}
	}

	/*
	 * Class variables
	 */
	protected JButton cancelButton;
	protected JButton okButton;
	protected JLabel keyLabel;
	protected JTextField keyField;
}
