/*
 * Builds the application window, creates the three screens with one shared Coordinator, and shows
 * the init screen first. The screens receive this object so they can call updatePanel, which swaps
 * the single component in the frame's content pane. Menu items all send their clicks to
 * actionPerformed, which chooses an action by comparing action command strings. The menu bar has
 * to be built before it is attached to the frame.
 */
package gui;

import gui.coordination.Coordinator;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.xml.sax.SAXException;

import utils.Parameters;

public class GUI2 implements ActionListener {

    JFrame frame;
    JMenuBar menuBar;
    InitPanel initPanel;
    LearnerPanel learnerPanel;
    MatchingPanel matchingPanel;
    JComponent current;
    /**
     * The only Coordinator instance, passed to every panel so they all work with the same
     * coordination object.
     */
    private Coordinator coordinator = new Coordinator();

    public static void main(String[] args) throws SAXException, IOException {
        new GUI2();
    }

    public GUI2() throws IOException {
        this.frame = new JFrame("MatchPlanner");
        this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.frame.setLayout(new BorderLayout());
        this.learnerPanel = new LearnerPanel(this, coordinator);
        this.matchingPanel = new MatchingPanel(this, coordinator);
        this.initPanel = new InitPanel(this, coordinator);
        // Must run before setJMenuBar below, otherwise menuBar is still null and the frame gets no
        // menu.
        this.createMenuBar();
        this.current = this.initPanel;
        this.frame.setJMenuBar(menuBar);
        this.frame.add(current);
        this.frame.setSize(Parameters.WINDOW_WIDTH, Parameters.WINDOW_HEIGHT);
        this.frame.setVisible(true);
        // Called after the frame is already visible, so it only affects frames and dialogs created
        // from now on.
        JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
    }
    
    /**
     * Removes whatever is showing and adds the chosen panel; any name other than "matching" or
     * "tuning" (for example "init") falls back to the init panel, and a null name throws a
     * NullPointerException at equals. validate and repaint are needed so the new panel is laid out
     * and drawn in place of the removed one.
     */
    public void updatePanel(String panel) {
    	this.frame.getContentPane().remove(current);
    	if(panel.equals("matching")) {
    		current = this.matchingPanel;
    	} else if(panel.equals("tuning")) {
    		current = this.learnerPanel;
    	} else {
    		current = this.initPanel;
    	}
    	this.frame.add(current);
    	frame.validate();
		frame.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("exitApp".equals(e.getActionCommand())) {
            System.exit(0);
        } else if ("addSchema".equals(e.getActionCommand())) {
            // Simulates a click on the init panel's file selection button, so it uses that panel's
            // file list even when another panel is showing.
            this.initPanel.getFilesListPanel().getSelectFileButton().doClick();
        } else if ("initPanel".equals(e.getActionCommand())) {
        	this.updatePanel("init");
        } else if ("matchingPanel".equals(e.getActionCommand())) {
        	this.updatePanel("matching");
        } else if ("tuningPanel".equals(e.getActionCommand())) {
        	this.updatePanel("tuning");
        }
    }

    /**
     * Each item registers this object as its listener, and its action command must match one of
     * the strings tested in actionPerformed or the click does nothing.
     */
    public void createMenuBar() {
        this.menuBar = new JMenuBar();
        JMenuItem menuItem;
        JMenu menu = new JMenu("File");
        menuItem = new JMenuItem("Add schema");
        menuItem.setActionCommand("addSchema");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem("Exit");
        menuItem.setActionCommand("exitApp");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menuBar.add(menu);

        menu = new JMenu("Window");
        menuItem = new JMenuItem("Init Panel");
        menuItem.setActionCommand("initPanel");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menuItem = new JMenuItem("Matching Panel");
        menuItem.setActionCommand("matchingPanel");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menuItem = new JMenuItem("Tuning Panel");
        menuItem.setActionCommand("tuningPanel");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menuBar.add(menu);
    }
}
