/*
 * Renders the band between two revision marks into an offscreen ARGB bitmap, one pixel column at a
 * time. Column x shows the animated document between the two files at state x/w. The document's
 * width is squeezed into that one column, and maxDocumentHeight is scaled to the band height.
 * layout must follow mark placement and newBitmap resets the drawing. DiffTimeline then calls
 * drawBitmapIteration repeatedly until it returns true, while paint shows whatever columns exist.
 */
package fr.sydemex.diffanimation.timeline;

import fr.sydemex.diffanimation.Document;
import fr.sydemex.diffanimation.DocumentAnimator;
import fr.sydemex.diffanimation.SpeedNormalizer;
import fr.sydemex.utils.DocumentFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class HistoryFlow {
	//Data structures
	RevisionMark mark0;
	RevisionMark mark1;
	Rectangle2D.Float bounds = new Rectangle2D.Float();
	BufferedImage bitmap = null;
	Graphics2D g = null;
	DocumentAnimator document = null;
	int w, h;
	float maxDocumentHeight = 1f;
	int current_x = 0;

	//Other
	boolean visible = true;

	public HistoryFlow(RevisionMark mark0, RevisionMark mark1) {
		this.mark0 = mark0;
		this.mark1 = mark1;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void layout() {
		// Leaves a 2-pixel gap after mark0's right edge and before mark1's left edge, and takes
		// mark0's vertical extent.
		float x0 = mark0.bounds.x+mark0.bounds.width+2;
		float x1 = mark1.bounds.x-2;
		float y0 = mark0.bounds.y;
		float y1 = mark0.bounds.y+mark0.bounds.height;
		bounds.setRect(x0,y0,x1-x0,y1-y0);
	}

	public void paint(Graphics2D g) {
		if(!visible) return;

		if(bitmap!=null) {
			g.drawImage(bitmap,(int)bounds.x,(int)bounds.y,null);
		}

		g.setColor(DiffTimeline.BORDER_COLOR);
		g.drawLine((int)(mark0.bounds.x+mark0.bounds.width),2,(int)mark1.bounds.x,2);
		// The bottom line uses h from the last newBitmap, not the current bounds.
		g.drawLine((int)(mark0.bounds.x+mark0.bounds.width),h+1,(int)mark1.bounds.x,h+1);
	}

	/**
	 * Marks the flow for redrawing: the bitmap is discarded and drawing starts over from the first column.
	 */
	public void newBitmap(float maxDocumentHeight) {
		w = Math.round(bounds.width);
		h = Math.round(bounds.height);
		this.maxDocumentHeight = maxDocumentHeight;
		if(g!=null) g.dispose();
		bitmap = null;
		current_x = 0;
	}

	/**
	 * We draw pixel columns one at a time, so drawing can be reset at any iteration and start over.
	 * @return true iff drawing has finished
	 */
	public boolean drawBitmapIteration() {
		// A zero-size band, for example between marks closer than the two gaps, counts as finished
		// at once.
		if(w<1 || h<1)
			return true;

		if(bitmap==null) {
			//first time: need to prepare 
			bitmap = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
			document = DocumentFactory.createDocument(mark0.filename,mark1.filename);
			g = (Graphics2D)bitmap.getGraphics();
			// The first call only allocates the bitmap and animator, so a band w pixels wide
			// finishes after w+1 calls.
			return false;
		} else {
			//draw one line and move forward
			float old_motionpause = document.getMotionPause();
			float docwidth = document.getDocumentWidth();
			float t = (float)current_x/w;

			AffineTransform at0 = g.getTransform();

			g.translate(current_x,0);
			g.scale(1.0/docwidth,h/maxDocumentHeight);
			document.setMotionPause(SpeedNormalizer.NOMINAL_MOTION_PAUSE);
			document.setAnimationCoeff(Document.Coeff.ALT);
			document.setAnimationState(t);

			g.setColor(Color.white);
			g.fillRect(0,0,(int)docwidth,(int)maxDocumentHeight);
			document.paint(g,DocumentAnimator.PaintMode.HISTORYFLOW,1,1*maxDocumentHeight/h);

			g.setTransform(at0);

			document.setAnimationCoeff(Document.Coeff.DEFAULT);
			document.setMotionPause(old_motionpause);

			current_x++;

			if(current_x==w)
				return true;
			else
				return false;
		}
	}
}
