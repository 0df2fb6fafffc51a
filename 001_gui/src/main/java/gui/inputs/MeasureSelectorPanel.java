package gui.inputs;

import decisionTree.DecisionTree;

import gui.coordination.Coordinator;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import similarity.SimMeasure;

import strategy.StrategyInitialisation;

/**
 * This panel is responsible for the selection of the similarity measures to use
 * for the training.
 */
public class MeasureSelectorPanel extends JPanel implements ItemListener,
		Observer {

	private static final long serialVersionUID = 1L;

	/**
	 * The list of checkboxes
	 */
	private ArrayList<JCheckBox> checkBoxes;

	/**
	 * The measures linked to the i-th checkbox.
	 */
	private ArrayList<SimMeasure> simMeasures;

	/**
	 * The coordinator to whom the changes in the selected measures must be
	 * sent
	 */
	private Coordinator coordinator;

	/**
	 * Should the panel notify the coordinator when the selection changes?
	 * Usually yes except if the panel is currently being updated and changes
	 * state.
	 */
	private boolean notifyCoordinator = true;

	/**
	 * Create a panel containing a checkbox for each available measure.
	 * 
	 * @param coordinator
	 *            the coordinator to observe and to notify.
	 */
	public MeasureSelectorPanel(Coordinator coordinator) {
		super(new GridLayout(0, 2));
		this.coordinator = coordinator;
		coordinator.addObserver(this);
		this.checkBoxes = new ArrayList<JCheckBox>();
		this.simMeasures = new ArrayList<SimMeasure>();
		try {
			// The true flag is passed straight to getAllMeasures; on any failure the panel keeps
			// whatever checkboxes were built before it.
			List<SimMeasure> simMes = SimMeasure.getAllMeasures(true);
			for (SimMeasure sm : simMes) {
				JCheckBox jcb = new JCheckBox(sm.toString());
				jcb.addItemListener(this);
				checkBoxes.add(jcb);
				// Checkboxes and simMeasures are appended together, so index i refers to the same
				// measure in both.
				simMeasures.add(sm);
				add(jcb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return all the measures that are selected.
	 */
	public List<SimMeasure> getAllSelectedSimMeasures() {
		ArrayList<SimMeasure> selectedMeasures = new ArrayList<SimMeasure>();
		for (int i = 0; i < this.checkBoxes.size(); i++) {
			JCheckBox jcb = this.checkBoxes.get(i);
			if (jcb.isSelected()) {
				selectedMeasures.add(this.simMeasures.get(i));
			}
		}
		return selectedMeasures;

	}

	@Override
	public void itemStateChanged(ItemEvent ie) {
		// Each user toggle sends the whole current selection, not just the changed box.
		if (notifyCoordinator) {
			coordinator.setUsed(getAllSelectedSimMeasures());
		}
	}

	/**
	 * Set everything as not selected.
	 */
	public void resetAllCheckBoxes() {
		for (int i = 0; i < this.checkBoxes.size(); i++) {
			JCheckBox jcb = this.checkBoxes.get(i);
			jcb.setSelected(false);
		}
	}

	private void setUsed(Set<SimMeasure> usedMeasures) {
		// Clearing and re-checking boxes fires itemStateChanged once per change; the flag stops
		// those events from reaching the coordinator.
		notifyCoordinator = false;
		resetAllCheckBoxes();
		for (int i = 0; i < simMeasures.size(); i++) {
			SimMeasure sm = simMeasures.get(i);
			if (usedMeasures.contains(sm)) {
				checkBoxes.get(i).setSelected(true);
			}
		}
		// This is reset only on normal return; an exception above would leave notifications off.
		notifyCoordinator = true;
	}

	/**
	 * Mandatory measures are checked and locked, usable ones unchecked and enabled, and all others
	 * unchecked and disabled.
	 */
	private void setUsableAndMandatory(Set<SimMeasure> mandatoryMeasures,
			Set<SimMeasure> usableMeasures) {
		notifyCoordinator = false;
		System.out.println("Mandatory " + mandatoryMeasures);
		System.out.println("Usable " + usableMeasures);
		resetAllCheckBoxes();
		for (int i = 0; i < simMeasures.size(); i++) {
			SimMeasure sm = simMeasures.get(i);
			if (mandatoryMeasures.contains(sm)) {
				checkBoxes.get(i).setEnabled(false);
				checkBoxes.get(i).setSelected(true);
			} else if (usableMeasures.contains(sm)) {
				checkBoxes.get(i).setEnabled(true);
				checkBoxes.get(i).setSelected(false);
			} else {
				checkBoxes.get(i).setEnabled(false);
				checkBoxes.get(i).setSelected(false);
			}
		}
		notifyCoordinator = true;
	}

	public void update(Observable observable, Object value) {
		System.out.println("Measure selector asked for an update");
		if (value instanceof DecisionTree)
			setUsed(((DecisionTree)value).getUsedMeasures());
		if (value instanceof StrategyInitialisation)
			setUsableAndMandatory(((StrategyInitialisation) value)
					.getMandatory(), ((StrategyInitialisation) value)
					.getUsable());
	}

}
