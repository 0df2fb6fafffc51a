/*
 * Shows a panel with two fixed text labels explaining that graph display is switched off because
 * it depends on an external console tool (dot).
 */
package gui.outputs;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DummyGraphPanel extends JPanel {
    private static final long serialVersionUID = 299521L;

    public DummyGraphPanel() {
        JLabel result = new JLabel(
                "The current version of MatchPlanner uses a unix-console tool (dot)");
        JLabel result2 = new JLabel(
                "to display the graph. Thus we have currently disabled this feature.");
        add(result);
        add(result2);
    }
}
