import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A modal dialog showing a message, or a panel, above its buttons. buttons is a set of flags:
 * OK (2) and Cancel (4). show() returns when the dialog is closed; answer() is true when OK
 * closed it.
 */
public class InfoDialog extends Dialog implements ActionListener {
	public static final int OK = 2;
	public static final int CANCEL = 4;

	private Button okButton;
	private boolean answer = false;

	public InfoDialog(Frame parent, String title, String message, int buttons) {
		this(parent, title, messagePanel(message), buttons);
	}

	public InfoDialog(Frame parent, String title, Container content, int buttons) {
		super(parent, title, true);
		add(content, BorderLayout.CENTER);

		Panel buttonPanel = new Panel();
		if ((buttons & OK) != 0) {
			okButton = new Button(LocalizedResource.getString("idb_InfoDialog_ok"));
			okButton.addActionListener(this);
			buttonPanel.add(okButton);
		}
		if ((buttons & CANCEL) != 0) {
			Button cancelButton = new Button(LocalizedResource.getString("idb_InfoDialog_cancel"));
			cancelButton.addActionListener(this);
			buttonPanel.add(cancelButton);
		}
		add(buttonPanel, BorderLayout.SOUTH);

		// Closing the window answers as Cancel does
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
		setLocationRelativeTo(parent);
	}

	private static Container messagePanel(String message) {
		Panel panel = new Panel();
		panel.add(new Label(message));
		return panel;
	}

	public void actionPerformed(ActionEvent e) {
		answer = (e.getSource() == okButton);
		dispose();
	}

	public boolean answer() {
		return answer;
	}
}
