/*
 * Offers a recall/precision choice on a slider with a fixed, hard-coded set of steps. Callers poll
 * getValue, because moves are only logged and not passed to the coordinator.
 */
package gui.slider;

import gui.coordination.Coordinator;

import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * UI slider component for recall/precision choice 
 */
public class RecallSlider extends SliderPanel implements Observer{

	public RecallSlider(Coordinator coordinator) {
		super(coordinator, "Recall/Precision");
		// UserStepSlider also adds 0 and 100 to this set, so the slider spans -10 to 10000.
		SortedSet<Integer> valeurs = new TreeSet<Integer>();
		valeurs.add(-10);
		valeurs.add(1);
		valeurs.add(8);
		valeurs.add(500);
		valeurs.add(1000);
		valeurs.add(10000);
		valeurs.add(2000);
		
		setPossibleValues(valeurs);
		// 1 is one of the steps, so the snapping listener leaves it unchanged.
		slider.setValue(1);
	}
		
	
	public int getValue() {return slider.getValue();}

	/**
	 * Ignores observer messages; the constructor never registers with the coordinator.
	 */
	@Override
	public void update(Observable o, Object arg) {}


	@Override
	protected void notifyCoordinator(int value) {
		System.out.println("RecallSlider notify coordinator");
	}

}
