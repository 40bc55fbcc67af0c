/*
 * Remembers one vertical scroll location per file name by wrapping another stabilization method.
 * The first time a name is seen, its location is taken from the wrapped method's start value
 * (first file) or end value (second file). Later documents that share that name reuse the stored
 * value. Choosing a new view of interest clears this memory.
 */
package fr.sydemex.diffanimation.overview.stabilization;

import fr.sydemex.diffanimation.DocumentAnimator;

import java.util.Hashtable;

/**
 * Memorizes the vertical scrolling position for each document 
 *
 */
public class ScrollingMemorizer extends StabilizationMethod {
	Hashtable<String, Float> translateY;
	StabilizationMethod method;

	public ScrollingMemorizer(StabilizationMethod method) {
		super(method.getOverview(), method.getDetailView());
		translateY = new Hashtable<String, Float>();
		this.method = method;
	}

	public void documentChanged(DocumentAnimator doc) {
		super.documentChanged(doc);
		// The wrapped method must see the new document before updateScrollingVector reads its
		// vector for names not yet stored.
		method.documentChanged(doc);
		updateScrollingVector();
	}

	public void setViewOfInterest(boolean validate) {
		translateY.clear();
		method.setViewOfInterest(validate);
		updateScrollingVector();
	}

	private void updateScrollingVector() {
		if (document==null) {			
			scrollingVector[0]=0;
			scrollingVector[1]=0;
		} else {			

			String file1 = document.getFilename1();
			String file2 = document.getFilename2();

			if(!translateY.containsKey(file1))
				translateY.put(file1,method.getStartEndScrollingVector()[0]);	

			if(!translateY.containsKey(file2))
				translateY.put(file2,method.getStartEndScrollingVector()[1]);

			// refresh to take into account the fact that the underlying document can change
			scrollingVector[0] = translateY.get(file1);
			scrollingVector[1] = translateY.get(file2);
		}
	}

	public float[] getStartEndScrollingVector() {
		return scrollingVector;
	}

}
