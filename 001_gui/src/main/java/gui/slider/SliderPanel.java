/*
 * Base panel that stacks a text label above a UserStepSlider. Subclasses choose the steps and
 * implement notifyCoordinator, which the slider calls after snapping a user-made change onto a
 * step. setSliderValue lets code move the slider without that callback firing.
 */
package gui.slider;

import gui.coordination.Coordinator;

import java.util.SortedSet;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * UI slider panel 
 */
public abstract class SliderPanel extends JPanel {
	public static final long serialVersionUID = 1L;
		
	/**
	 * Protected so subclasses can toggle notification around updates they receive from the
	 * coordinator.
	 */
	protected UserStepSlider slider;		
	private JLabel sliderLabel;
	protected Coordinator coordinator;
		
	public SliderPanel(Coordinator coordinator, String text) {
		this.coordinator = coordinator;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		sliderLabel = new JLabel(text);
		slider = new UserStepSlider(this);
		
		slider.setOrientation(JSlider.HORIZONTAL);					
		
		add(sliderLabel);
		add(slider);
	}
	
	public void setPossibleValues(SortedSet<Integer> valeurs) {
		slider.setPossibleValues(valeurs);
		repaint();
	}
		
	public int getSliderValue() { return slider.getValue();}
	/**
	 * Notification is off only while setValue runs. The deferred snap keeps the flag value it had
	 * when the change event fired.
	 */
	public void setSliderValue(int val) { 
		slider.setNotifyCoordinator(false);
		slider.setValue(val); 
		slider.setNotifyCoordinator(true);
	}
	
	/**
	 * Receives the value after it has been snapped to an allowed step.
	 */
	protected abstract void notifyCoordinator(int value);
	
	
}
