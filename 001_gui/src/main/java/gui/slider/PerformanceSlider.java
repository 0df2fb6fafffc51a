/*
 * Shows the performance setting as a labelled step slider and keeps it in sync with the
 * coordinator, which it observes. A strategy initialisation message loads the allowed performance
 * steps, and a decision tree message moves the slider to that tree's performance. User moves go
 * back through coordinator.setPerformance.
 */
package gui.slider;

import decisionTree.DecisionTree;

import gui.coordination.Coordinator;

import java.util.Observable;
import java.util.Observer;

import strategy.StrategyInitialisation;

public class PerformanceSlider extends SliderPanel implements Observer{

	public PerformanceSlider(Coordinator coordinator) {
		super(coordinator, "Performance");
		coordinator.addObserver(this);
	}

	@Override
	public void update(Observable o, Object arg) {
		System.out.println("PerformancePanel asked for an update");
		// Values pushed by the coordinator must not be echoed back to it as user changes.
		// UserStepSlider reads this flag when its change event fires, so it has to be off before
		// any setValue.
		slider.setNotifyCoordinator(false);
		if (arg instanceof StrategyInitialisation)
			setPossibleValues(((StrategyInitialisation) arg).getPerformanceValues());
		if (arg instanceof DecisionTree){
			System.out.println("setPerformance to " + ((DecisionTree) arg).getPerformance());
			setSliderValue(((DecisionTree) arg).getPerformance());
		}
		slider.setNotifyCoordinator(true);
	}

	@Override
	protected void notifyCoordinator(int value) {
		System.out.println("QualitySlider notify coordinator");
		coordinator.setPerformance(value);
	}
	
	

}
