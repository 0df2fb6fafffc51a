/*
 * Plots each decision tree of a strategy as a red cross at (performance, quality) on a small AWT
 * canvas with arrowed axes, and lets a mouse press select a tree. A Strategy notification from the
 * coordinator replaces the point list and repaints; paint clears the canvas, draws axes and
 * labels, then the crosses. A press maps the click back to plot units and hands every tree whose
 * hit box contains it to the coordinator. Values are drawn one unit per pixel with no scaling, so
 * the axes cover 0 to 100.
 */
package gui.outputs;

import decisionTree.DecisionTree;

import gui.coordination.Coordinator;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import strategy.Strategy;

public class ParetoCurvePanel extends Canvas implements MouseListener,
		MouseMotionListener, Observer {

	private static final long serialVersionUID = 1111001L;
	private static final int dimensionComponent = 140, dimensionRepere = 100;
	private ArrayList<Triplet> triplets;
	/**
	 * The origin sits 20 px from the left and 120 px down, leaving 100 px of axis above it and
	 * room below for the axis label.
	 */
	private int x0 = 20, y0 = dimensionRepere + x0;
	private int sizeLinePoints = 4;
	/**
	 * Set at each paint call and used by the drawing helpers, so those helpers may only run from
	 * within paint.
	 */
	private Graphics2D g;
	private Coordinator coordinator;

	public ParetoCurvePanel(Coordinator coordinator) {

		this.addMouseMotionListener(this);
		this.addMouseListener(this);
		this.coordinator = coordinator;
		coordinator.addObserver(this);

		triplets = new ArrayList<Triplet>();
		setPreferredSize(new Dimension(dimensionComponent, dimensionComponent));

	}// Constructor

	public void draw(Strategy strategy) {

		// A new strategy replaces the points of the previous one.
		triplets.clear();
		for (DecisionTree dt : strategy.getAllDT()) {
			// Quality is truncated to int.
			triplets.add(new Triplet(new Point(dt.getPerformance(), (int) dt.getQuality()), dt));
		}

		repaint();

	}

	public void clearRepere() {

		g.setBackground(Color.white);
		g.clearRect(0, 0, dimensionComponent, dimensionComponent);
	}

	public void drawAxisLabel() {

		g.drawString("performance", x0 + dimensionRepere - 60, y0 + 12);
		g.drawString("quality", x0 - 15, y0 - dimensionRepere - 8);
	}

	public void drawAxis() {

		// vertical axis
		g.drawLine(x0, y0, x0, y0 - dimensionRepere);
		// Two short strokes starting 4 px below the tip form the arrowhead at the top of the
		// vertical axis.
		g.drawLine(x0 - sizeLinePoints / 2, y0 + sizeLinePoints
				- dimensionRepere, x0, y0 - dimensionRepere);
		g.drawLine(x0 + sizeLinePoints / 2, y0 + sizeLinePoints
				- dimensionRepere, x0, y0 - dimensionRepere);

		// horizontal axis
		g.drawLine(x0, y0, x0 + dimensionRepere, y0);
		g.drawLine(x0 + dimensionRepere - sizeLinePoints, y0 - sizeLinePoints
				/ 2, x0 + dimensionRepere, y0);
		g.drawLine(x0 + dimensionRepere - sizeLinePoints, y0 + sizeLinePoints
				/ 2, x0 + dimensionRepere, y0);

	}

	@Override
	public void paint(Graphics gr) {

		g = (Graphics2D) gr;
		clearRepere();
		g.setColor(Color.BLACK);
		drawAxis();
		drawAxisLabel();
		g.setColor(Color.RED);

		for (Triplet t : triplets) {

			int x = t.getP().getX();
			int y = t.getP().getY();
			// y is subtracted because screen y grows downward: a point (30, 40) is centred at
			// pixel (50, 80) with arms 4 px long.
			g.drawLine(x0 + x - sizeLinePoints, y0 - y, x0 + x + sizeLinePoints, y0
					- y);
			g.drawLine(x0 + x, y0 - y + sizeLinePoints, x0 + x, y0 - y
					- sizeLinePoints);
		}

	}

	public void mousePressed(MouseEvent e) {
		for (Triplet t : triplets) {
			// The click goes through the inverse of the paint transform so it can be tested
			// against each Triplet's 10-unit box around its point.
			int x = e.getX() - x0;
			int y = y0 - e.getY();
			if (t.getR().contains(x, y)) {

				// Overlapping boxes mean several trees can be sent in one press, the last match in
				// list order being sent last.
				coordinator.setDT(t.getDt());
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {

	}

	@Override
	public void mouseMoved(MouseEvent e) {

	}

	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void update(Observable o, Object arg) {
		System.out.println("ParetoCurvePanel asked for an update");
		if (arg instanceof Strategy) {
			draw((Strategy) arg);
		}
	}

}
