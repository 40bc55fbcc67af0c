package fr.sydemex.diffanimation.overview.stabilization;

import fr.sydemex.diffanimation.DiffAnimator;
import fr.sydemex.diffanimation.DocumentAnimator;
import fr.sydemex.diffanimation.overview.DiffOverview;

/**
 * This generic class is used to stabilize the location of the thumb over the document content.
 * 
 * see the stabilize() method
 * 
 */
public abstract class StabilizationMethod {
	protected DiffOverview overview;
	protected DiffAnimator detailview;
	protected DocumentAnimator document;
	protected boolean feedbackEnabled;

	/**
	 * Document y of the thumb top at t=0 in slot 0 and at t=1 in slot 1; both stay 0 while no
	 * document is set.
	 */
	protected float[] scrollingVector;

	public StabilizationMethod(DiffOverview overview, DiffAnimator detailview) {
		document = null;
		feedbackEnabled = true;
		this.overview = overview;
		this.detailview = detailview;
		scrollingVector = new float[]{0,0};
	}

	/** 
	 * Sets the underlying document
	 */
	public void documentChanged(DocumentAnimator doc) {
		document = doc;
	}

	/** 
	 * Updates the stabilization for the current view of interest
	 */
	public abstract void setViewOfInterest(boolean validate);

	/**
	 * Moves the thumb according to the current animation state
	 */
	public void stabilize() {
		if (document==null) return;
		float t = document.getMotionAnimationState();
		float[] scroll = getStartEndScrollingVector();
		// adjust so that the thumb top location is always at the same place
		float y = scroll[0] + (scroll[1]-scroll[0])*t; 
		overview.moveThumb(overview.doc2bar(y));
	}

	/**
	 * Returns the starting and ending vertical location of document.
	 * These values are used to determine how to scroll to keep the thumb at a constant location.
	 */
	public float[] getStartEndScrollingVector() {
		return scrollingVector;
	}

	public void setFeedbackEnabled(boolean enabled) {
		feedbackEnabled=enabled;
	}

	protected float getLocationWithinBounds(float docY, float t) {
		// bound the scrolling vector within the range
		float thumbY = overview.doc2bar(docY);
		thumbY = overview.getThumbLocationWithinBounds(thumbY, t);
		docY = overview.bar2doc(thumbY);
		return docY;
	}

	protected DiffOverview getOverview() {
		return overview;
	}

	protected DiffAnimator getDetailView() {
		return detailview;
	}
}
