package app.bradaren.update;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Update dialog: fetches the program's latest file over HTTP and, when it differs from the
 * installed one, offers to install it.
 */
public class UpdateDialog extends JDialog {
	private static final ResourceBundle messages = ResourceBundle.getBundle("resources/main");

	protected String productName = "";
	protected File target;
	protected byte[] update;

	/**
	 * Constructor.
	 *
	 * @param parent the parent frame (if any).
	 * @param modal true to enable modality.
	 */
	public UpdateDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	/**
	 * Set the product named in the dialog's texts.
	 *
	 * @param name the product name.
	 */
	public void setProductName(String name) {
		productName = name;
	}

	/**
	 * Fetch the file at url and compare it with the installed file path + name. Up to date, or a
	 * server that can't be reached or answers with an error, is told to the user and nothing is
	 * written.
	 *
	 * @param path the installed file's folder, ending with a separator.
	 * @param name the installed file's name.
	 * @param url the address of the latest file.
	 * @return true when an update was fetched and the dialog should be shown.
	 */
	public boolean prepareUpdate(String path, String name, String url) {
		target = new File(path + name);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			update = in.readAllBytes();
			in.close();
		}
		catch (IOException ex) {
			showMessage("upd_NoServer", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			if (target.exists() && Arrays.equals(update, Files.readAllBytes(target.toPath()))) {
				showMessage("upd_Current", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		catch (IOException ex) {
			// an unreadable installed file counts as outdated
		}
		messageLabel.setText(String.format(messages.getString("upd_Available"), productName));
		pack();
		setLocationRelativeTo(getOwner());
		return true;
	}

	/**
	 * Show a text of the bundle, with the product name filled in.
	 */
	private void showMessage(String key, int type) {
		JOptionPane.showMessageDialog(getOwner(), String.format(messages.getString(key), productName),
			messages.getString("upd_Title"), type);
	}

	/**
	 * Manage user interface initialization.
	 */
	private void initComponents() {
		messageLabel = new JLabel();
		installButton = new JButton(messages.getString("upd_Install"));
		cancelButton = new JButton(messages.getString("Cancel"));

		DialogListener dialogListener = new DialogListener();
		installButton.addActionListener(dialogListener);
		cancelButton.addActionListener(dialogListener);

		setTitle(messages.getString("upd_Title"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		getContentPane().add(messageLabel, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(installButton);
		buttonPanel.add(cancelButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Write the fetched file over the installed one; it takes effect at the next start.
	 *
	 * @param event the button event.
	 */
	private void onInstallClicked(ActionEvent event) {
		setVisible(false);
		try {
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			Files.write(target.toPath(), update);
			showMessage("upd_Done", JOptionPane.INFORMATION_MESSAGE);
		}
		catch (IOException ex) {
			showMessage("upd_Failed", JOptionPane.ERROR_MESSAGE);
		}
		dispose();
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
			if (event.getSource() == installButton)
				onInstallClicked(event);
			else if (event.getSource() == cancelButton)
				onCancelClicked(event);
		}
	}

	/*
	 * Class variables
	 */
	protected JButton cancelButton;
	protected JButton installButton;
	protected JLabel messageLabel;
}
