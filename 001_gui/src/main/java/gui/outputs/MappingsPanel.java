/*
 * Shows text pushed by the coordinator in a read-only, vertically scrolling text area: an
 * InitOrder notification empties it and a String notification replaces its whole content.
 */
package gui.outputs;

import gui.coordination.Coordinator;
import gui.coordination.InitOrder;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MappingsPanel extends JPanel implements Observer {

	public static final long serialVersionUID = 19140617L;
	private JTextArea textarea; 
	private JScrollPane scrollPane;
	public MappingsPanel(Coordinator coordinator) {
		super();
		coordinator.addObserver(this);
		textarea = new JTextArea(25,45);
		textarea.setEditable(false);
		scrollPane = new JScrollPane(textarea);
		// With no horizontal bar and line wrap left off, text wider than the 45 columns cannot be
		// reached by scrolling.
		scrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane);
	}
public void clearText(){
	textarea.setText("");
}
public void setText(String s){
	textarea.setText(s);
}
	@Override
	public void update(Observable o, Object arg) {
		if(arg instanceof InitOrder)this.clearText();
		// Each String replaces rather than appends, so only the latest message stays visible.
		if(arg instanceof String)this.setText((String)arg);
	}

}
