package gui.outputs;

import decisionTree.DecisionTree;

import java.awt.Rectangle;

public class Triplet {
	public static int height = 5;
	public Point getP() {
		return p;
	}

	public Rectangle getR() {
		return r;
	}

	public DecisionTree getDt() {
		return dt;
	}

	Point p;
	Rectangle r;
	DecisionTree dt;

	public Triplet(Point p, DecisionTree dt) {
		super();
		this.p = p;
		// The box is centred on p and spans 2*height: for p=(30,40) it covers x 25–34 and y 35–44.
		this.r = new Rectangle(p.getX() - height, p.getY() - height, 2 * height, 2 * height);
		this.dt = dt;
	}

}
