/*
 * Offers a threshold choice on a slider whose steps run from 0 to 60 in tens. getValue reports the
 * choice as a fraction, and moves are only logged.
 */
package gui.slider;

import gui.coordination.Coordinator;

import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * UI slider component for threshold choice 
 */
public class ThresholdSlider extends SliderPanel implements Observer{

	public ThresholdSlider(Coordinator coordinator) {
		super(coordinator, "Recall/Precision");
		// UserStepSlider adds 0 and 100, so the range is 0 to 100 with an extra step at 100.
		SortedSet<Integer> valeurs = new TreeSet<Integer>();
		valeurs.add(0);
		valeurs.add(10);
		valeurs.add(20);
		valeurs.add(30);
		valeurs.add(40);
		valeurs.add(50);
		valeurs.add(60);
		setPossibleValues(valeurs);
		slider.setValue(0);
	}
		
	
	/**
	 * Converts the position to a fraction, so position 30 gives 0.3.
	 */
	public double getValue() {return slider.getValue()/100.0;}

	@Override
	public void update(Observable o, Object arg) {}


	@Override
	protected void notifyCoordinator(int value) {
		System.out.println("RecallSlider notify coordinator");
	}

}
