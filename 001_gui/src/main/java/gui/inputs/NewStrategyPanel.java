/*
 * Shows a text field prefilled with a placeholder and a button that runs the action passed in by
 * the caller. `getStrategyName` returns null when the field is empty or still holds the
 * placeholder.
 */
package gui.inputs;

import java.awt.Dimension;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This panel permits to select the strategy name and to run the GUI training
 * algorithm
 * 
 */
public class NewStrategyPanel extends JPanel {
	public static final long serialVersionUID = 4673L;

	private JTextField textfield;
	private JButton saveButton;
	private String defaultText = "strategy name";

	public NewStrategyPanel(AbstractAction action) {
		textfield = new JTextField(20);
		textfield.setText(defaultText);
		add(textfield);
		saveButton = new JButton(action);
		saveButton.setText("Run learning");
		saveButton.setMaximumSize(new Dimension(60, 30));
		add(saveButton);

	}

	public String getStrategyName() {
		String text = textfield.getText();
		if (text.equals("") || text.equals(defaultText))
			return null;
		return text;
	}

}
