/*
 * Lists the strategy names supplied by the coordinator in a combo box. Choosing a name passes it
 * to `coordinator.setStrategy`, which loads that strategy and notifies the other observers.
 */
package gui.inputs;

import gui.coordination.Coordinator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel contains a combo box listing the strategies; it is useful for
 * selecting the strategy
 */
public class StrategiesListBox extends JPanel implements ActionListener {
	private static final long serialVersionUID = 3393L;
	private JComboBox combo;
	protected Coordinator coordinator;
	String[] listStrategies;

	public StrategiesListBox(Coordinator coord) {
		this.coordinator = coord;
		listStrategies = coordinator.getAllStrategies();
		combo = new JComboBox(listStrategies);
		combo.addActionListener(this);
		add(new JLabel("Strategy:"));
		add(combo);
	}

	public void actionPerformed(ActionEvent ae) {
		JComboBox source = (JComboBox) ae.getSource();
		System.out.println("change in listbox : " + source.getSelectedIndex());
		// The combo was built from `listStrategies`, so the selected index points to the same name
		// in that array.
		coordinator.setStrategy(listStrategies[source.getSelectedIndex()]);
	}

}
