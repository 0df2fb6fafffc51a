/*
 * Displays the image of a decision tree: as a coordinator observer it reacts only to notifications
 * carrying a DecisionTree, loading that tree's image file into an ImagePanel and repainting.
 */
package gui.outputs;

import decisionTree.DecisionTree;

import gui.coordination.Coordinator;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

public class TreePanel extends JPanel implements Observer {

	private ImagePanel image;

	public TreePanel(Coordinator coordinator) {
		super();
		coordinator.addObserver(this);
		image = new ImagePanel();
		add(image);
	}

	public void draw(DecisionTree dt) {
		image.displayImage(dt.getImagePath());
		repaint();
	}

	@Override
	public void update(Observable o, Object arg) {
		System.out.println("TreePanel asked for an update");
		if (arg instanceof DecisionTree) {

			draw((DecisionTree) arg);

		}
	}
}
