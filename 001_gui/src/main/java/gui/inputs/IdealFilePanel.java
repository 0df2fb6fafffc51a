/*
 * Lets the user pick a single expert-mappings file through a chooser that opens in
 * `Parameters.expertRep`. The chosen file is kept in `idealFile`, and its name is shown in a
 * read-only text field. `getMappingFile` returns that file's absolute path, or null until a file
 * has been chosen. If a later dialog is cancelled, the previous choice is kept.
 */
package gui.inputs;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.Parameters;

/**
 * This panel contains the text field where to select the file containing the
 * expert decisions it also contains the buttons that opens the file selector
 */
public class IdealFilePanel extends JPanel {
	public static final long serialVersionUID = 262721L;


	private JTextField textfield;
	private JButton selectIdealButton;
	private File idealFile;

	public IdealFilePanel() {
		textfield = new JTextField(20);

		// The field only displays the chosen name, so the user cannot type a path that bypasses
		// the chooser.
		textfield.setEditable(false);
		add(textfield);
		selectIdealButton = new JButton(new ClickOnSelectIdealFileButton());
		selectIdealButton.setText("Select ideal mappings");
		selectIdealButton.setMaximumSize(new Dimension(50, 30));
		add(selectIdealButton);
		

	}

	public class ClickOnSelectIdealFileButton extends AbstractAction {
		public static final long serialVersionUID = 4673L;

		public void actionPerformed(ActionEvent e) {
			JFileChooser fileChooser = new JFileChooser(
					Parameters.expertRep);
			fileChooser.setMultiSelectionEnabled(false);
			int returnVal = fileChooser.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				idealFile = fileChooser.getSelectedFile();

				textfield.setText(idealFile.getName());

			}
		}
	}

	public String getMappingFile() {
		if (idealFile == null)
			return null;
		return idealFile.getAbsolutePath();
	}

}
