package weka.gui.arffviewer;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A special filechooser for weka.
 */
public class FileChooser 
  extends JFileChooser {

  /**
   * Default constructor.
   */
  public FileChooser() {
    super();
  }

  /**
   * Constructs a FileChooser using the given path.
   */
  public FileChooser(String path) {
    super(path);
  }

  /**
   * Constructs a FileChooser using the given File as the path.
   */
  public FileChooser(File file) {
    super(file);
  }

  /**
   * Pops up a "Save File" dialog until a file is selected. Returns the
   * dialog's result as soon as the user does not approve.
   */
  @Override
  public int showSaveDialog(Component parent) {
    int            result;

    // Approval with no file selected reopens the dialog; only a non-approve result, such as
    // cancelling or closing, leaves early.
    do {
      result = super.showSaveDialog(parent);

      // dialog cancelled or closed?
      if (result != APPROVE_OPTION)
	return result;
    }
    while (getSelectedFile() == null);

    return result;
  }
}
