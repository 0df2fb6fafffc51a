/*
 * Builds the matching screen as a vertical split: parameter controls on top (file list, Pareto
 * curve, threshold slider, strategy list, run button, measure selector) and results below
 * (decision tree viewer beside tabs for mappings, colored matrix and graph). Every widget gets the
 * same Coordinator. Clicking the run button checks that at least two files are listed, then calls
 * sendInitMessage on the coordinator. It then builds a GraphMatch from the files and the current
 * threshold, hands its matrix to the Matrix tab, and only then starts it.
 */
package gui;

import decisionTree.DecisionTree;

import gui.coordination.Coordinator;
import gui.inputs.FilesListPanel;
import gui.inputs.MeasureSelectorPanel;
import gui.inputs.StrategiesListBox;
import gui.outputs.DummyGraphPanel;
import gui.outputs.GraphPanel;
import gui.outputs.MappingsPanel;
import gui.outputs.Matrix;
import gui.outputs.ParetoCurvePanel;
import gui.outputs.TreePanel;
import gui.slider.ThresholdSlider;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import main.GraphMatch;

import utils.Parameters;

public class MatchingPanel extends JPanel {
	
	public static final long serialVersionUID = 136319497;
	
	// Panel with the files to be matched that can be selected or removed
	private FilesListPanel filesListPanel;
	// Main panel that will contain two sub panels
	private JSplitPane splitPanel;
	// Manage communication between classes
	private Coordinator coordinator;
	
	private GUI2 gui;
	
	private StrategiesListBox strategyListbox;
	private JPanel topPanel;
	private JPanel bottomPanel;
	private MeasureSelectorPanel measuresPanel;
	private GraphPanel graphPanel;
	private ParetoCurvePanel paretoCurvePanel;
	/**
	 * Kept as a field because each click of the run button hands it the matrix of the new
	 * GraphMatch.
	 */
	private Matrix matrix;
	private MappingsPanel mappingsPanel;
	private JButton matchingButton;
	private JTabbedPane tabbedPanel;
	private TreePanel treeViewer;
	private ThresholdSlider thresholdSlider;
	
	public MatchingPanel(GUI2 gui, Coordinator coordinator) {
		this.gui = gui;
		this.coordinator = coordinator;
		// VERTICAL_SPLIT places topPanel above bottomPanel.
		splitPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		tabbedPanel = new JTabbedPane();
		topPanel = new JPanel(new GridBagLayout());
		bottomPanel = new JPanel();
		// Both parts span the window width; the top part is 256 high and the bottom part 512.
		topPanel.setPreferredSize(new Dimension(Parameters.WINDOW_WIDTH, 256));
		bottomPanel.setPreferredSize(new Dimension(Parameters.WINDOW_WIDTH, 512));

		matchingButton = new JButton(new ClickOnMatchingButton());
		matchingButton.setText("Run matching");
		matchingButton.setSize(new Dimension(80, 30));
		
		// File selection panel
		filesListPanel = new FilesListPanel(coordinator);
		filesListPanel.setSize(filesListPanel.getPreferredSize());
		
		mappingsPanel = new MappingsPanel(coordinator);
		
		thresholdSlider = new ThresholdSlider(coordinator);

		strategyListbox = new StrategiesListBox(coordinator);

		measuresPanel = new MeasureSelectorPanel(coordinator);
		
		treeViewer = new TreePanel(coordinator);
		// Draws the default tree so the viewer is not empty before a strategy is chosen.
		treeViewer.draw(DecisionTree.buildDefaultTreeNode());
		
		matrix = new Matrix(coordinator);
		
		paretoCurvePanel = new ParetoCurvePanel(coordinator);
		
		graphPanel = new GraphPanel(coordinator);
		
        tabbedPanel.addTab("Mappings", mappingsPanel);
        tabbedPanel.addTab("Colored Matrix", matrix);
        tabbedPanel.addTab("Graph", new DummyGraphPanel());
        
        // Both components are 507 wide and sit side by side in bottomPanel.
        treeViewer.setPreferredSize(new Dimension(507, 512));
        tabbedPanel.setPreferredSize(new Dimension(507, 512));

        JPanel parametersPanelLeft = new JPanel();
        JPanel parametersPanelCenter = new JPanel();
        JPanel parametersPanelRight = new JPanel();

        parametersPanelLeft.add(filesListPanel);
		// Only the center column stacks its widgets vertically; the left and right columns keep
		// JPanel's default FlowLayout.
		parametersPanelCenter.setLayout(new VerticalLayout());
        parametersPanelCenter.add(paretoCurvePanel);        
        parametersPanelCenter.add(thresholdSlider);
        parametersPanelCenter.add(strategyListbox);
        parametersPanelCenter.add(matchingButton);  
        parametersPanelRight.add(measuresPanel);
        // Added to a GridBagLayout without constraints, so the three columns are placed next to
        // each other in one row.
        topPanel.add(parametersPanelLeft);
        topPanel.add(parametersPanelCenter);
        topPanel.add(parametersPanelRight);
        bottomPanel.add(treeViewer);
        bottomPanel.add(tabbedPanel);
        splitPanel.setTopComponent(topPanel);
        splitPanel.setBottomComponent(bottomPanel);
        splitPanel.setSize(Parameters.WINDOW_WIDTH, Parameters.WINDOW_HEIGHT);
		
		this.add(splitPanel);
	}
	
	// Class listening to button click
	public class ClickOnMatchingButton extends AbstractAction {

		public static final long serialVersionUID = 18907137;
		
		// When the strategy is to be applied
		public void actionPerformed(ActionEvent e) {
			
			// Checking if everything is in order
			List<String> selectedFiles = filesListPanel.getAllFiles(); 
			// Fewer than two files, for example one, only shows a message; nothing is reset and no
			// matching starts.
			if(selectedFiles.size() < 2) {
				JOptionPane.showMessageDialog(null, "Select at least 2 schemas to match. Use Ctrl to select several schemas in the list.");
			} else { //Otherwise everything is ok and we can proceed to the matching
				// Init several coordinator objects
				coordinator.sendInitMessage();
				// The threshold is read from the slider at the moment of the click, so later
				// slider moves do not change this run.
				GraphMatch gm = new GraphMatch(
						selectedFiles, 
						coordinator,
						thresholdSlider.getSliderValue()
						);
				// The Matrix component gets this GraphMatch's matrix before start is called, so it
				// is connected before the run begins.
				matrix.setAlgoUtilisationMatrix(gm.getMatrix());
				gm.start();
			}
		}

	}
}
