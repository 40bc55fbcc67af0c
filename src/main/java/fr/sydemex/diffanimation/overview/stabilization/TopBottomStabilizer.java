/*
 * Pins the thumb to the document top, the document bottom, or a fixed document location.
 * setViewOfInterest classifies the thumb position into one of three anchors.
 * updateStartEndScrollingVector turns that anchor into bounded thumb-top locations for animation
 * states 0 and 1. A document change recomputes these locations while keeping the previous anchor,
 * which starts as DOCUMENT_TOP.
 */
package fr.sydemex.diffanimation.overview.stabilization;

import fr.sydemex.diffanimation.DiffAnimator;
import fr.sydemex.diffanimation.DocumentAnimator;
import fr.sydemex.diffanimation.overview.DiffOverview;

/**
 * Stabilizes the view at the top or at the bottom of the document
 */
public class TopBottomStabilizer extends StabilizationMethod {
	public static enum Anchors {NONE, DOCUMENT_TOP, DOCUMENT_BOTTOM};
	Anchors anchor;

	public TopBottomStabilizer(DiffOverview overview, DiffAnimator detailview) {
		super(overview, detailview);
		anchor=Anchors.DOCUMENT_TOP;
	}

	public boolean thumbOnTop() {
		// A tolerance of 2 bar units lets a thumb resting just below the bar minimum still count
		// as being at the top.
		if (overview.thumbY()-2 <= overview.barYmin())
			return true;
		else
			return false;
	}

	public boolean thumbOnBottom() {
		if (document==null) return false;
		if (overview.bar2doc(overview.thumbY()+overview.thumbHeight()+2)>=document.getCurrentHeight())
			return true;
		else
			return false;
	}

	public void documentChanged(DocumentAnimator doc) {
		super.documentChanged(doc);
		updateStartEndScrollingVector();
	}

	public void setViewOfInterest(boolean validate) {
		if (document==null) 
			return;
		// Top is tested first, so a thumb spanning the whole document is anchored to the top.
		if (thumbOnTop())
			anchor=Anchors.DOCUMENT_TOP;
		else if (thumbOnBottom())
			anchor=Anchors.DOCUMENT_BOTTOM;
		else
			anchor=Anchors.NONE;

		updateStartEndScrollingVector();
	}

	protected void updateStartEndScrollingVector() {
		if (document==null) {			
			scrollingVector[0]=0;
			scrollingVector[1]=0;
		}
		else {
			// get the location of the top
			if (anchor==Anchors.DOCUMENT_TOP) {
				scrollingVector[0]=0;
				scrollingVector[1]=0;
			} else if (anchor==Anchors.DOCUMENT_BOTTOM) {
				float visibleDocHeight = overview.barH2docH(overview.thumbHeight());
				// Each end's height minus the visible height puts the thumb bottom at the document
				// end; for example, a height of 1000 with 200 visible gives 800.
				scrollingVector[0]=document.getHeight(0)-visibleDocHeight;
				scrollingVector[1]=document.getHeight(1)-visibleDocHeight;
			} else {
				scrollingVector[0]=overview.bar2doc(overview.thumbY());
				scrollingVector[1]=overview.bar2doc(overview.thumbY());
			}
			scrollingVector[0] = getLocationWithinBounds(scrollingVector[0], 0);
			scrollingVector[1] = getLocationWithinBounds(scrollingVector[1], 1);
		}
	}
}
