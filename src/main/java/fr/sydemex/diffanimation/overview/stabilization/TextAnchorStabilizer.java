/*
 * Keeps the thumb over a chosen text block. setViewOfInterest picks the block under the thumb top
 * and records its offset from that top, and a document change looks the block up again at that
 * same offset. Both paths then compute the thumb-top document location at animation states 0 and
 * 1, so the block keeps the same place within the thumb. When feedback is enabled, the anchor is
 * also marked in the detail view.
 */
package fr.sydemex.diffanimation.overview.stabilization;

import fr.sydemex.diffanimation.DiffAnimator;
import fr.sydemex.diffanimation.Document;
import fr.sydemex.diffanimation.DocumentAnimator;
import fr.sydemex.diffanimation.TextBlock;
import fr.sydemex.diffanimation.overview.DiffOverview;

/**
 * Stabilizes the view over a text block
 * 
 */
public class TextAnchorStabilizer extends StabilizationMethod {
	TextBlock anchor;
	/**
	 * Block top minus thumb top, in document coordinates; for example, a block top of 90 with a
	 * thumb top of 100 gives -10.
	 */
	float anchor_offset_y;

	public TextAnchorStabilizer(DiffOverview overview, DiffAnimator detailview) {
		super(overview, detailview);
		anchor=null;
		anchor_offset_y=0;
	}

	public void documentChanged(DocumentAnimator doc) {
		super.documentChanged(doc);
		updateAnchor();
	}

	public void setViewOfInterest(boolean validate) {
		if (document==null) 
			return;
		// get the location of the top
		float docy0 = overview.bar2doc(overview.thumbY());
		anchor = document.getTextBlockAt(docy0);
		anchor_offset_y = document.getTextBlockTop(anchor)-docy0;
		document.setVisibleAnchor(feedbackEnabled?anchor:null);
		detailview.repaint();
		updateStartEndScrollingVector();
	}

	private void updateAnchor() {
		if (document==null) return;
		// get the location of the anchor in the new document
		float docy0 = overview.bar2doc(overview.thumbY());
		anchor = document.getTextBlockAt(docy0+anchor_offset_y);
		anchor_offset_y = document.getTextBlockTop(anchor)-docy0;
		document.setVisibleAnchor(feedbackEnabled?anchor:null);
		detailview.repaint();
		updateStartEndScrollingVector();
	}

	public void setFeedbackEnabled(boolean enabled) {
		super.setFeedbackEnabled(enabled);
		if (document==null) return;
		document.setVisibleAnchor(feedbackEnabled?anchor:null);
		detailview.repaint();
	}

	protected void updateStartEndScrollingVector() {
		if (anchor==null || document==null) {
			scrollingVector[0]=0;
			scrollingVector[1]=0;
		} else {
			// get top y location with t=0 and t=1
			document.setAnimationCoeff(Document.Coeff.ALT);
			document.setAnimationState(0);
			float y0 = document.getTextBlockTop(anchor);
			document.setAnimationState(1);
			float y1 = document.getTextBlockTop(anchor);
			document.setAnimationCoeff(Document.Coeff.DEFAULT);
			// Subtracting the offset turns the anchor top into a thumb-top location; for example,
			// an anchor top of 300 at state 1 with offset -10 gives 310.
			scrollingVector[0]=y0-anchor_offset_y;
			scrollingVector[1]=y1-anchor_offset_y;

			scrollingVector[0] = getLocationWithinBounds(scrollingVector[0], 0);
			scrollingVector[1] = getLocationWithinBounds(scrollingVector[1], 1);
		}
	}	
}
