/*
 * Shows the quality setting as a labelled step slider that observes the coordinator.
 * Initialisation messages supply its allowed steps, and decision tree messages show the tree's
 * quality. User moves are forwarded through coordinator.setQuality.
 */
package gui.slider;

import decisionTree.DecisionTree;

import gui.coordination.Coordinator;

import java.util.Observable;
import java.util.Observer;

import strategy.StrategyInitialisation;

public class QualitySlider extends SliderPanel implements Observer{

	public QualitySlider(Coordinator coordinator) {
		super(coordinator, "Quality");		
		coordinator.addObserver(this);
	}
	
	@Override
	public void update(Observable o, Object arg) {
		System.out.println("QualityPanel asked for an update");
		slider.setNotifyCoordinator(false);
		if (arg instanceof StrategyInitialisation)
			setPossibleValues(((StrategyInitialisation) arg).getQualityValues());
		// A fractional quality is truncated by the cast, so 87.5 becomes 87. UserStepSlider then
		// snaps that to the nearest allowed step.
		if (arg instanceof DecisionTree)
			setSliderValue((int) ((DecisionTree) arg).getQuality());		
		slider.setNotifyCoordinator(true);
	}

	@Override
	protected void notifyCoordinator(int value) {
		System.out.println("QualitySlider notify coordinator");
		coordinator.setQuality(value);	
	}

}
