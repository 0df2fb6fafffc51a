/*
 * Lays out a container as one centred column. The size and layout passes walk the visible children
 * in the same order, so the sizes they compute agree.
 */
package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children from top to bottom at their preferred size, each centred, with
 * hgap around the column and vgap between the rows.
 */
public class VerticalLayout implements LayoutManager {
	private int hgap;
	private int vgap;

	public VerticalLayout() {
		this(5, 5);
	}

	public VerticalLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	/**
	 * Components are not tracked here; each pass reads the container's current children.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				width = Math.max(width, d.width);
				height += d.height + vgap;
			}
		}
		// Width adds hgap on both sides, and height gets one more vgap than rows. For example, two
		// rows of height 20 with vgap 5 give 2*(20+5)+5 = 55, plus the insets.
		return new Dimension(width + 2 * hgap + insets.left + insets.right, height + vgap + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int width = parent.getWidth() - insets.left - insets.right;
		int y = insets.top + vgap;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				// A child wider than the inner width less both hgaps is narrowed to fit, never
				// below 0. Its height stays preferred even when the column overflows.
				int w = Math.min(d.width, Math.max(width - 2 * hgap, 0));
				c.setBounds(insets.left + (width - w) / 2, y, w, d.height);
				y += d.height + vgap;
			}
		}
	}
}
