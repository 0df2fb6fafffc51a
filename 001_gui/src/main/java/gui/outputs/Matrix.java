/*
 * Shows, as a grid of coloured labels, how many match algorithm calls each cell of an
 * AlgoUtilisationMatrix has used, with a running total against the maximum possible calls. It
 * observes both the coordinator and the current matrix: an InitOrder resets the totals and the
 * grid panel, and each Coordinate notification appends a label for that cell, coloured on a
 * yellow-to-red scale by its count. setAlgoUtilisationMatrix must run before any Coordinate
 * arrives, since it sizes the label array and builds the gradient.
 */
package gui.outputs;

import decisionTree.AlgoUtilisationMatrix;
import decisionTree.Coordinate;

import gui.VerticalLayout;
import gui.coordination.Coordinator;
import gui.coordination.InitOrder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import similarity.SimMeasure;

public class Matrix extends JPanel  implements Observer {

	private static final long serialVersionUID = 1L;

	public int posX=1;
	public int posY=1;
	private JLabel[][] matrixLabel;
	private JLabel result;
	private JPanel fullMatrix;
	
	private static final int HEIGHT = 360;
	private static final int WIDTH = 500;

	private AlgoUtilisationMatrix matrixNbAlgos;
	private int nbCols,nbLignes;
	private ColorGradiant gradiant;
	private int sumUsedAlgos;
	private int totalAlgos;
	boolean alreadyPainted=false;

	public Matrix(Coordinator coordinator) {

		super();
		coordinator.addObserver(this);
		
		sumUsedAlgos=0;
		totalAlgos = SimMeasure.getNbMeasures(); 

		result = new JLabel("Number of calls to match algorithms : ");
		add(result);
		fullMatrix = new JPanel();
		add(fullMatrix);
		setLayout(new VerticalLayout());
		// A 1x1 matrix is installed so the label array, gradient and grid panel exist before the
		// first notification.
		setAlgoUtilisationMatrix(new AlgoUtilisationMatrix(1, 1));
		
		

	}// Constructor

	public void init(){
		
		sumUsedAlgos=0;
		totalAlgos = SimMeasure.getNbMeasures(); 
		remove(fullMatrix);
		this.validate();
		this.repaint();
		fullMatrix = new JPanel();
		add(fullMatrix);

	}
	public void setAlgoUtilisationMatrix(AlgoUtilisationMatrix mAlgos) {

		this.init();
		
		nbLignes = mAlgos.getN();
		nbCols = mAlgos.getM();
		matrixNbAlgos=mAlgos;
		// The maximum is the number of measures times the cell count, so 10 measures on a 3x4
		// matrix give 120; init() has just reset totalAlgos, so repeated calls do not compound.
		totalAlgos = totalAlgos * nbLignes * nbCols;
		matrixLabel = new JLabel[nbLignes][nbCols];
		// The gradient has half as many steps as there are measures; with 10 measures it has 5
		// colours and any cell with 5 or more calls is drawn light gray.
		gradiant = new ColorGradiant(Color.YELLOW, Color.RED,SimMeasure.getNbMeasures()/2);
				fullMatrix.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		fullMatrix.setLayout(new GridLayout(nbLignes, nbCols));
		matrixNbAlgos.addObserver(this);
	}

	public void paint() {

		setLayout(new GridLayout(nbLignes, nbCols));

		for (int i = 0; i < nbLignes; i++) {
			for (int j = 0; j < nbCols; j++) {
			
				int nbAlgos = matrixNbAlgos.getNbAlgoUseds(i, j);
				JLabel jlb = new JLabel(nbAlgos + "");
				jlb.setBackground(gradiant.getColor(nbAlgos));
				sumUsedAlgos += nbAlgos;
				jlb.setToolTipText(matrixNbAlgos.getText(i, j));
				matrixLabel[i][j] = jlb;
				fullMatrix.add(jlb);

			}
		}
		result.setText("Number of calls to match algorithms : "+sumUsedAlgos+" / "+totalAlgos);
	}

	@Override
	public void update(Observable o, Object arg) {
		
		if(arg instanceof InitOrder)this.init();
		if(arg instanceof Coordinate){  		
		int i = ((Coordinate)arg).getX();
		int j = ((Coordinate)arg).getY();
		int nbAlgos = matrixNbAlgos.getNbAlgoUseds(i, j);
		JLabel jlb = new JLabel(nbAlgos + "");						
		jlb.setOpaque(true);
		jlb.setHorizontalAlignment(SwingConstants.CENTER);
		jlb.setBackground(gradiant.getColor(nbAlgos));			
		// The total grows by the cell's count on every notification, so a cell reported twice is
		// counted twice.
		sumUsedAlgos += nbAlgos;
		jlb.setToolTipText(matrixNbAlgos.getText(i, j));
		matrixLabel[i][j] = jlb;
		// Labels go into the GridLayout in arrival order, not at (i, j), so the grid matches the
		// matrix only if cells are reported row by row.
		fullMatrix.add(jlb);
	}
		result.setText("Calls to match algorithms : "+sumUsedAlgos+" / "+totalAlgos);		
		super.repaint();
		
	}

}
