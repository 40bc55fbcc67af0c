package fr.sydemex.utils;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid layout helper for panels that use SpringLayout.
 */
public class SpringUtilities {

	/**
	 * Lays the first rows*cols children of parent out in a grid: each column is as wide as its
	 * widest cell and each row as tall as its tallest. The grid starts at (initialX, initialY),
	 * cells are xPad and yPad apart, and the parent is sized to fit.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
		// The parent must use SpringLayout, or this cast throws. It needs at least rows * cols
		// children, and any others are left as they are.
		SpringLayout layout = (SpringLayout) parent.getLayout();

		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			// Springs rather than fixed numbers, so a column follows its cells when their sizes
			// change.
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++)
				width = Spring.max(width, layout.getConstraints(cell(parent, r, c, cols)).getWidth());
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints constraints = layout.getConstraints(cell(parent, r, c, cols));
				constraints.setX(x);
				constraints.setWidth(width);
			}
			// With initialX 6, widths 50 and 80, and xPad 6, the columns start at 6 and 62, and x
			// ends at 148.
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++)
				height = Spring.max(height, layout.getConstraints(cell(parent, r, c, cols)).getHeight());
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints constraints = layout.getConstraints(cell(parent, r, c, cols));
				constraints.setY(y);
				constraints.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		// the last pad is kept as a margin on the right and at the bottom
		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		parentConstraints.setConstraint(SpringLayout.EAST, x);
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
	}

	private static Component cell(Container parent, int row, int col, int cols) {
		// Children are taken row by row: with 2 columns, cell (1, 0) is child 2.
		return parent.getComponent(row * cols + col);
	}
}
