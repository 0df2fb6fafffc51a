package gui;

import decisionTree.DecisionTree;

import gui.coordination.Coordinator;
import gui.inputs.FilesListPanel;
import gui.inputs.IdealFilePanel;
import gui.inputs.MeasureSelectorPanel;
import gui.inputs.NewStrategyPanel;
import gui.outputs.TreePanel;
import gui.slider.RecallSlider;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import main.StrategyLearner;

import utils.Parameters;

/**
 * Panel for learning a decision tree: inputs on the left, the tree drawing on the right.
 */
public class LearnerPanel extends JPanel {

	public static final long serialVersionUID = 1092882953;
	
	
	// Panel with the files to be matched that can be selected or removed
	private FilesListPanel filesListPanel;
	// Main panel that will contain two sub panels
	private JSplitPane splitPanel;
	// Manage communication between classes
	private Coordinator coordinator;
	
	private GUI2 gui;
	
	private NewStrategyPanel saveTreePanel;
	private RecallSlider recallSlider;
	private IdealFilePanel idealFilePanel;
	private MeasureSelectorPanel measuresPanel;
	
	private JPanel leftPanel;
	private JPanel rightPanel;
	private TreePanel treeViewer;
	



	
	public LearnerPanel(GUI2 gui, Coordinator coordinator) {
		this.gui = gui;
		this.coordinator = coordinator;
		
		splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		leftPanel = new JPanel(new GridLayout(6, 1));
		// This BoxLayout replaces the GridLayout passed to the constructor, so the grid never
		// takes effect.
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		rightPanel = new JPanel();
		// Each side is 492 wide; two of them plus the divider fill roughly the 1024 wide frame.
		leftPanel.setPreferredSize(new Dimension(492, 683));
		rightPanel.setPreferredSize(new Dimension(492, 683));

		// File selection panel
        filesListPanel = new FilesListPanel(coordinator);
        filesListPanel.setSize(filesListPanel.getPreferredSize());
                
        // Panel displaying useful information about an ideal mapping file
        idealFilePanel = new IdealFilePanel();
        
        // Panel to specify a strategy name
        saveTreePanel = new NewStrategyPanel(new ClickOnLearningButton());
        
        // The slider to choose a min value for recall of the matching strategy
        recallSlider = new RecallSlider(coordinator);
        recallSlider.setPreferredSize(new Dimension(200, 40));
        
        // Panel listing all the available similarity measures
        measuresPanel = new MeasureSelectorPanel(coordinator);
        
        // Panel displaying the underlying tree of the selected strategy
		treeViewer = new TreePanel(coordinator);
		// A default tree is drawn so the viewer is not empty before any learning has run.
		treeViewer.draw(DecisionTree.buildDefaultTreeNode());
        
    	leftPanel.add(filesListPanel);
    	leftPanel.add(idealFilePanel);
    	leftPanel.add(saveTreePanel);
    	leftPanel.add(recallSlider);
    	leftPanel.add(measuresPanel);
		rightPanel.add(treeViewer);
		

        // Setting the different sub panels
    	splitPanel.setLeftComponent(leftPanel);
    	splitPanel.setRightComponent(rightPanel);
        splitPanel.setSize(Parameters.WINDOW_WIDTH, Parameters.WINDOW_HEIGHT);
        
        this.add(splitPanel);
        
	}
	
	// Class listening to button click
	public class ClickOnLearningButton extends AbstractAction {

		public static final long serialVersionUID = 18907137;

		// When a strategy is to be learned
		public void actionPerformed(ActionEvent e) {
			String strategyName = saveTreePanel.getStrategyName();
			
			// Checking if everything is in order
			List<String> selectedFiles = filesListPanel.getAllFiles();
			
			// The mapping file is not validated here and is passed on as returned, even if empty
			// or null.
			String expertMappings = idealFilePanel.getMappingFile();
			
			// File count is checked first, so a missing strategy name is only reported once at
			// least two schemas are selected.
			if(selectedFiles.size() < 2) {
				JOptionPane.showMessageDialog(null, "Select at least 2 schemas to match. Use Ctrl to select several schemas in the list.");
			} else if(strategyName == null) {
				JOptionPane.showMessageDialog(null, "Select a valid strategy name");
			} else { //Otherwise everything is ok and we can proceed to the learning
				// Init several coordinator objects
				coordinator.sendInitMessage();
				StrategyLearner learner = new StrategyLearner(
						selectedFiles, 
						expertMappings, 
						coordinator,
						strategyName,
						recallSlider.getValue()
						);
				
				// start suggests the learner runs separately from the event thread, so this
				// handler returns right away.
				learner.start();
			}
		}

	}

}
