/*
 * Keeps a list of schema files to align and tells the coordinator whenever files are added. The
 * list field `filenames` holds absolute paths and `listModel` holds the matching display names at
 * the same indices, so both must always change together. The Add button opens a chooser, passes
 * each chosen file to `addFilesToList`, and that method hands the paths to the coordinator. The
 * coordinator then notifies its observers, including this panel, and `update` rebuilds the list
 * from the paths it receives. `getAllFiles` returns only the selected paths.
 */
package gui.inputs;

import gui.VerticalLayout;
import gui.coordination.Coordinator;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import utils.Parameters;

/**
 * This panel contains a list of files and the buttons to add and remove files
 * it is useful for selecting the files to align
 */
public class FilesListPanel extends JPanel implements Observer {
	public static final long serialVersionUID = 2363401L;
	private int height, width;
	private JList listFiles;
	private DefaultListModel listModel;
	private ArrayList<String> filenames;
	private JButton selectFileButton;
	private JButton removeFileButton;
	private JButton clearButton;
	JPanel buttonPanel;
	private JLabel schemaLabel;
	Coordinator coordinator;

	public FilesListPanel(Coordinator coordinator) {
		super(new FlowLayout());
		width =200;
		height=200;
		this.coordinator = coordinator;
		// Registering as an observer lets this panel receive the file list it sends to the
		// coordinator, and any other `List` the coordinator broadcasts.
		coordinator.addObserver(this);
		
		filenames = new ArrayList<String>();

		listModel = new DefaultListModel();
		listFiles = new JList(listModel);
		listFiles.setPreferredSize(new Dimension(width, height));
		add(listFiles, 0);

		buttonPanel = new JPanel(new VerticalLayout(2, 2));

		buttonPanel.setPreferredSize(new Dimension(90, height));

		schemaLabel = new JLabel("Schemas");
		buttonPanel.add(schemaLabel);

		selectFileButton = new JButton(new ClickOnSelectFileButton());
		selectFileButton.setText("Add");

		buttonPanel.add(selectFileButton);

		removeFileButton = new JButton(new ClickOnRemoveFileButton());
		removeFileButton.setText("Remove");
		buttonPanel.add(removeFileButton);

		clearButton = new JButton(new ClickOnClearButton());
		clearButton.setText("Clear");
		buttonPanel.add(clearButton);

		add(buttonPanel);

	}

	public JButton getSelectFileButton() {
		return this.selectFileButton;
	}

	/**
	 * Rebuilds both the path list and the display model from scratch, so the two stay
	 * index-aligned. A null argument leaves the list empty.
	 */
	private void loadFileInList(List<String> files) {

		filenames = new ArrayList<String>();
		listModel = new DefaultListModel();

		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				File f = new File(files.get(i));
				filenames.add(f.getAbsolutePath());
				listModel.addElement(f.getName());
			}
		}
		listFiles.setModel(listModel);
		// Selects every entry, so `getAllFiles` returns all loaded files unless the user narrows
		// the selection.
		listFiles.setSelectionInterval(0, listModel.getSize() - 1);
		listFiles.setPreferredSize(new Dimension(width, height));

	}

	private void addFilesToList(File filename) {

		// A null file or a directory is rejected with a warning.
		if (filename != null && filename.isFile()) {
			// Duplicates are detected by absolute path, so the same file reached by two routes is
			// kept once.
			if (!filenames.contains(filename.getAbsolutePath())) {
				filenames.add(filename.getAbsolutePath());
				listModel.addElement(filename.getName());

				listFiles.setSelectionInterval(0, listModel.getSize() - 1);

			}
		} else {
			System.out.println("WARNING : invalid file " + filename);
		}

		// The coordinator is called even when nothing was added. Its notification comes back
		// through `update`, which reloads the list from these paths.
		coordinator.setFilesList(filenames);

	}

	public class ClickOnRemoveFileButton extends AbstractAction {
		public static final long serialVersionUID = 100011L;

		public void actionPerformed(ActionEvent e) {
			// Removal is allowed only when exactly one entry is selected.
			if (listFiles.getSelectedIndices().length == 1)
				FilesListPanel.this.removeSelectedFiles();
			else
				System.out.println("WARNING: select only 1 file to remove");

		}
	}

	public class ClickOnClearButton extends AbstractAction {
		public static final long serialVersionUID = 10111L;

		public void actionPerformed(ActionEvent e) {
			FilesListPanel.this.removeAllFiles();
		}
	}

	public class ClickOnSelectFileButton extends AbstractAction {
		public static final long serialVersionUID = 2392065L;

		public void actionPerformed(ActionEvent e) {
			// The chooser opens in `Parameters.schemaRep`.
			JFileChooser fileChooser = new JFileChooser(Parameters.schemaRep);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			fileChooser.setMultiSelectionEnabled(true);
			int returnVal = fileChooser.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File[] files = fileChooser.getSelectedFiles();
				// a single selected directory stands for all the files it contains
				if (files.length == 1 && files[0].isDirectory()) {
					File rep = files[0];
					// listFiles returns null if the directory cannot be read: nothing is added then.
					files = rep.listFiles();
					if (files == null) return;
				}
				for (int i = 0; i < files.length; i++) {
					addFilesToList(files[i]);
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Removes the entry at each selected index from both the path list and the display model.
	 * Unlike adding, this does not call the coordinator.
	 */
	public void removeSelectedFiles() {

		int[] indFiles = listFiles.getSelectedIndices();

		for (int i = 0; i < indFiles.length; i++) {
			filenames.remove(indFiles[i]);
			listModel.removeElementAt(indFiles[i]);
		}
	}

	/**
	 * Clears both lists without notifying the coordinator.
	 */
	public void removeAllFiles() {
		listModel.removeAllElements();
		filenames.clear();
	}

	/**
	 * Maps each selected display index to the absolute path stored at the same index.
	 */
	public List<String> getAllFiles() {
		int[] indFiles = listFiles.getSelectedIndices();
		List<String> selectedFiles = new ArrayList<String>();

		for (int i = 0; i < indFiles.length; i++) {
			selectedFiles.add(filenames.get(indFiles[i]));

		}
		return selectedFiles;
	}

	@Override
	public void update(Observable observable, Object value) {
		// Any `List` sent by the coordinator is treated as a list of file paths.
		if (value instanceof List) {
			loadFileInList((List<String>) value);
		}
	}
}
