/*
 * Displays a graph as a picture: registered as an observer of the coordinator, it reacts to any
 * notification carrying a Graph by loading that graph's image file into an ImagePanel and
 * repainting.
 */
package gui.outputs;

import graphStructure.Graph;

import gui.coordination.Coordinator;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

public class GraphPanel extends JPanel implements Observer {

	private ImagePanel image;

	public GraphPanel(Coordinator coordinator) {
		super();
		coordinator.addObserver(this);
		image = new ImagePanel();
		add(image);
	}

	public void draw(Graph graph) {
		image.displayImage(graph.getImagePath());
		repaint();
	}

	@Override
	public void update(Observable o, Object arg) {
		System.out.println("TreePanel asked for an update");
		if (arg instanceof Graph) {

			draw((Graph) arg);

		}
	}

}
