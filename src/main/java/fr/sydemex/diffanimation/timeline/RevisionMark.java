/*
 * Keeps the shapes used to draw one mark on the timeline bar: the full rectangle, a border one
 * pixel larger on every side, and then either a thinner centred band with its own border (a
 * revision) or two triangle arrows (the cursor, which has a null file name). Every position change
 * goes through updateOtherBounds, so the derived shapes always follow bounds. The paint methods
 * pick the full or small shapes with a flag. paintBorder and the arrow methods draw with a 2-pixel
 * stroke and then set DiffTimeline.THIN_STROKE again.
 */
package fr.sydemex.diffanimation.timeline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/** Mark of one revision (or of the cursor, when it has no file name) on the top bar (timeline) */
public class RevisionMark {
	private static Stroke borderStroke = new BasicStroke(2);
	private static float smallboundsratio = .4f;
	String filename;
	/**
	 * smallbounds and smallborder stay null for the cursor, and leftarrow and rightarrow stay null
	 * for a revision.
	 */
	Rectangle2D.Float bounds, smallbounds;
	Rectangle2D.Float border, smallborder;
	GeneralPath leftarrow, rightarrow;
	boolean visible = true;
	
	public RevisionMark(String filename) {
		this.filename = filename;

		bounds = new Rectangle2D.Float();
		border = new Rectangle2D.Float();
		// Which set of shapes is allocated depends only on the file name given here.
		if (!isCursor()) {
			smallbounds = new Rectangle2D.Float();
			smallborder = new Rectangle2D.Float();
		} else {
			leftarrow = new GeneralPath();
			rightarrow = new GeneralPath();
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setBounds(float x, float y, float w, float h) {
		bounds.setRect(x, y, w, h);
		updateOtherBounds();
	}

	public void translate(float dx) {
		bounds.setRect(bounds.x + dx, bounds.y, bounds.width, bounds.height);
		updateOtherBounds();
	}

	public void setX(float x) {
		// x is the wanted centre, the inverse of getX. For example, x 100 with width 10 puts the
		// left edge at 95.
		bounds.setRect(x - bounds.width / 2, bounds.y, bounds.width, bounds.height);
		updateOtherBounds();
	}
	
	public boolean isCursor() {
		if (filename == null) return true;
		return false;
	}
	
	private void updateOtherBounds() {
		// The border is one pixel larger on each side. Bounds (10,5,8,20) give a border of
		// (9,4,10,22).
		border.setRect(bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2);
        if (!isCursor()) {
        	//compute smallbounds and smallborder given "smallboundsratio".
            // Keeps the full width and centres a band of height*ratio vertically, e.g. height 20
            // and ratio .4 give a band starting 6 below the top, 8 tall.
            smallbounds.setRect(bounds.x, bounds.y + bounds.height * (.5f - smallboundsratio / 2), bounds.width, bounds.height * smallboundsratio);
            smallborder.setRect(smallbounds.x - 1, smallbounds.y - 1, smallbounds.width + 2, smallbounds.height + 2);
        } else {
        	// mx is the gap between the border and an arrow, and s is the arrow's half-height and
        	// depth. With border.x 9, the left arrow's tip is at x 1 and its base is at x 6, from
        	// ymid-5 to ymid+5.
        	int mx = 3, s = 5;
        	float ymid = border.y + border.height / 2;
        	leftarrow.reset();
        	leftarrow.moveTo(border.x - mx - s, ymid);
        	leftarrow.lineTo(border.x - mx, ymid - s);
        	leftarrow.lineTo(border.x - mx, ymid + s);
        	leftarrow.lineTo(border.x - mx - s, ymid);
        	rightarrow.reset();
        	rightarrow.moveTo(border.x + border.width + mx + s, ymid);
        	rightarrow.lineTo(border.x + border.width + mx, ymid - s);
        	rightarrow.lineTo(border.x + border.width + mx, ymid + s);
        	rightarrow.lineTo(border.x + border.width + mx + s, ymid);	
        }
	}

	public float getX() {
		return bounds.x + bounds.width / 2;
	}
	
	public String getFilename() { return filename; }
	
	/** paint a timebar node on the top bar */
	public void paint(Graphics2D g, boolean small) {
		// Only this method checks visible. paintBorder and the arrow methods draw even when the
		// mark is hidden.
		if (!visible) return;
        g.setColor(Color.white);
        g.draw(small ? smallborder : border);
        g.setColor(DiffTimeline.MARK_COLOR);
        g.fill(small ? smallbounds : bounds);
	}
	
	/** paint a timebar node over the top bar (scrubbing cursor) */
	public void paintBorder(Graphics2D g, boolean small, Color fillcolor, Color bordercolor) {
        g.setColor(fillcolor);
        g.fill(small ? smallbounds : bounds);
        g.setColor(bordercolor);
        g.setStroke(borderStroke);
        g.draw(small ? smallborder : border);
        // Sets the thin stroke again so that later drawing on the same Graphics2D is not 2 pixels
        // wide.
        g.setStroke(DiffTimeline.THIN_STROKE);
	}

	/** draw the left arrow */
	public void paintLeftArrow(Graphics2D g, Color fillcolor, Color bordercolor) {
        g.setStroke(borderStroke);
        g.setColor(fillcolor);
        g.fill(leftarrow);
        g.setColor(bordercolor);
        g.draw(leftarrow);
        g.setStroke(DiffTimeline.THIN_STROKE);
	}

	/** draw the right arrow */
	public void paintRightArrow(Graphics2D g, Color fillcolor, Color bordercolor) {
        g.setStroke(borderStroke);
        g.setColor(fillcolor);
        g.fill(rightarrow);
        g.setColor(bordercolor);
        g.draw(rightarrow);
        g.setStroke(DiffTimeline.THIN_STROKE);
	}

	public boolean contains(int x, float width) {
		// Tests x only and widens each side by width/2. Bounds x 10 and width 8 with width 4
		// accept x from 8 to 20.
		if (x >= bounds.x - width/2 && x <= bounds.x + bounds.width + width/2) return true;
		return false;
	}

}
