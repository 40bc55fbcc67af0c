package fr.sydemex.diffanimation.overview.stabilization;

import fr.sydemex.diffanimation.DiffAnimator;
import fr.sydemex.diffanimation.Document;
import fr.sydemex.diffanimation.DocumentAnimator;
import fr.sydemex.diffanimation.TextBlock;
import fr.sydemex.diffanimation.overview.DiffOverview;

import java.util.ArrayList;

/**
 * Stabilizes the view globally to minimize the motion of objects within the view
 * 
 */
public class GlobalMotionStabilizer extends StabilizationMethod {
	public GlobalMotionStabilizer(DiffOverview overview, DiffAnimator detailview) {
		super(overview, detailview);
	}

	public void documentChanged(DocumentAnimator doc) {
		super.documentChanged(doc);
		setViewOfInterest(true);
	}

	public void setViewOfInterest(boolean validate) {
		if (document==null) {
			scrollingVector[0]=0;
			scrollingVector[1]=0;
			return;
		}
		if  (!validate)
			return;

		// get final location of thumb
		Document.Version startVersion, endVersion;
		float startT,endT;
		// Past the halfway point of the animation the end version is on screen, so the roles of
		// the two versions are swapped and t runs from 1 back to 0.
		if (document.getMotionAnimationState()<0.5) {
			startVersion = document.getStartVersion();
			startT = 0;
			endVersion = document.getEndVersion();
			endT = 1;
		} else {
			startVersion = document.getEndVersion();
			startT=1;
			endVersion = document.getStartVersion();
			endT=0;
		}


		float docy0 = overview.bar2doc(overview.thumbY()); // top of document area within view
		float docy1 = overview.bar2doc(overview.thumbY()+overview.thumbHeight()); // bottom of document area within view
		ArrayList<TextBlock.TextWord> visibleWords = document.getAllWords(docy0, docy1, true);

		// compute the average displacment
		float dy_sum=0;
		float weight_sum=0;
		for (TextBlock.TextWord tw : visibleWords) {
			float[] geom0 = tw.getPrecomputedGeometry(startVersion);
			float[] geom1 = tw.getPrecomputedGeometry(endVersion);
			// Vertical shift of the word's center between versions, geom holding x1,y1,x2,y2;
			// e.g. y 100..110 moving to 130..140 gives dy 30.
			float dy = (geom1[1]+geom1[3])/2-(geom0[1]+geom0[3])/2;
			// Weight by width in the start version so long words count more than short ones;
			// zero-width words add nothing.
			float weight = Math.abs(geom0[2]-geom0[0]); // length
			dy_sum+=dy*weight;
			weight_sum+=weight;
		}

		float averageDy=0;
		// With no visible words, or only zero-width ones, the shift stays 0 and the thumb does not
		// move.
		if (weight_sum>0)
			averageDy=dy_sum/weight_sum;

		float startY = docy0;
		float endY = docy0+averageDy;

		// save computation
		if (startT==0) {
			scrollingVector[0]=startY;
			scrollingVector[1]=endY;
		} else if (startT==1) {
			scrollingVector[0]=endY;
			scrollingVector[1]=startY;
		}

		// Clamp each end at its own t so the thumb never runs past the bar.
		scrollingVector[0] = getLocationWithinBounds(scrollingVector[0], 0);
		scrollingVector[1] = getLocationWithinBounds(scrollingVector[1], 1);
	}
}
