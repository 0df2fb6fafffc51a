package gui;

import gui.coordination.Coordinator;
import gui.inputs.FilesListPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Start screen: schema file list plus two buttons that lead to the matching or the tuning panel.
 */
public class InitPanel extends JPanel {

	public static final long serialVersionUID = 1207964168;
	
	// Buttons
	private JButton matchingButton;
	private JButton learnerButton;
	private FilesListPanel filesListPanel;
	
	private GUI2 gui;
	
	public InitPanel(GUI2 gui, Coordinator coordinator) {
		// The two values are passed straight to VerticalLayout; their meaning is set by that
		// class.
		super(new VerticalLayout(50, 50));
		// Facilitates the exchange between the GUI and this class
		this.gui = gui;
		
		// File selection panel
		filesListPanel = new FilesListPanel(coordinator);
		this.add(filesListPanel);
		
		// Matching button
		matchingButton = new JButton(new ClickOnButton());
		matchingButton.setText("I would like to match these schemas");
		matchingButton.setMaximumSize(new Dimension(200, 50));
		
		// Learning strategy button
		learnerButton = new JButton(new ClickOnButton());
		learnerButton.setText("I would like to learn the best decision tree for these schemas (you need to provide a sample of ideal mappings)");
		learnerButton.setMaximumSize(new Dimension(200, 50));
		
		this.add(matchingButton);
		this.add(learnerButton);
	}
	
	public FilesListPanel getFilesListPanel() {
		return filesListPanel;
	}

	// Class listening to button click
	public class ClickOnButton extends AbstractAction {

		public static final long serialVersionUID = 2392065;

		// Switches to the matching or the tuning panel depending on the clicked button
		public void actionPerformed(ActionEvent e) {
			
			// Any source other than the matching button, including the learner button, leads to
			// the tuning panel.
			if(e.getSource() == matchingButton) {
				gui.updatePanel("matching");
			} else {
				gui.updatePanel("tuning");
			}
		}

	}
	
}
