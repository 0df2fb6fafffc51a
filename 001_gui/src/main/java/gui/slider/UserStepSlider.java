package gui.slider;

import java.util.Hashtable;
import java.util.SortedSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class UserStepSlider extends JSlider {
	
	/**
	 * Allowed steps in ascending order; empty until setPossibleValues, and then plusProche returns
	 * 0.
	 */
	private int[] vals=new int[0];

	public void setPossibleValues(SortedSet<Integer> valeurs) {
		// 0 and 100 are always allowed, so the range spans at least 0..100 and the reset to 0 is a
		// valid step.
		valeurs.add(0);
		valeurs.add(100);
		System.out.println("setPossibleValues "+valeurs);
		setMaximum(valeurs.last());
		setMinimum(valeurs.first());
		setValue(0);
		Hashtable<Integer, JComponent> labels = new Hashtable<Integer, JComponent>();
		vals = new int[valeurs.size()];
		int i=0;
		for (int v:valeurs){
			labels.put(v, new JLabel(v + ""));
			vals[i++]=v;
		}
		setLabelTable(labels);
		setPaintLabels(true);

	}

	private SliderPanel sliderPanel;
	private boolean notifyCoordinator = true;
	
	public UserStepSlider(SliderPanel sliderPanel) {
		this.sliderPanel = sliderPanel;
		setMaximum(0);
		setMinimum(0);
		setValue(0);		
		
		ChangeListener sl = new ChangeListener() {
			/* Binary search of the allowed value closest to val */
			private int plusProche(int val){				
				// Reads the array once so that a replacement of vals cannot change it mid-search.
				int[] valeurs=vals;
				int low=0,high=valeurs.length-1;
				// Ends with low and high adjacent; a tie picks the lower step, e.g. steps 0,10 and
				// value 5 give 0.
				while (low+1<high){
					int milieu=(high+low)/2;
					if (valeurs[milieu]==val)	return val;
					else if (valeurs[milieu]>val)	high=milieu;
					else									low=milieu;
				}
				if (valeurs.length>0){
					if (val-valeurs[low]<=valeurs[high]-val)
						return valeurs[low];
					else
						return valeurs[high];
				}
				return 0;
			}			
			@Override
			public void stateChanged(ChangeEvent e) {				
				if (getValueIsAdjusting())	// The user is selecting but not yielding yet
				    return;
				// Deferred so that setValue does not re-enter this listener during the current
				// event; the follow-up event then finds the value already on a step. The snap
				// notifies as the change that caused it would.
				final boolean notify = notifyCoordinator;
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
				        int v = plusProche(getValue());
				        System.out.println(v);
				        // Only snapped corrections notify the coordinator; a release exactly on a
				        // step sends nothing.
				        if (v!=getValue()){
				        	setValue(v);
				        	if (notify) sliderPanel.notifyCoordinator(v);
				        }
				    }
				});
			}
					
		};
		addChangeListener(sl);
	}	
	
	public void setNotifyCoordinator(boolean notifyCoordinator) { this.notifyCoordinator = notifyCoordinator;} 

}
