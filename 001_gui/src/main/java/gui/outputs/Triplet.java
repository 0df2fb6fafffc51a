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
		// The box starts height/2 before p but spans 2*height: for p=(30,40) it covers x 28–37 and
		// y 38–47.
		this.r = new Rectangle(p.getX() - height / 2, p.getY() - height / 2, 2 * height, 2 * height);
		this.dt = dt;
	}

}
