/*
 * Stacks two DiffTimeline strips in one white panel: the upper strip lays out its own marks, while
 * the lower one follows the shortest edition path and copies its mark positions from the upper
 * one. Cursor actions go only to the active strip. setActiveTimeline makes one strip active,
 * resets the other, and hides in the other the flows the active one already shows. newFiles,
 * clear, setMaxDocumentHeight and layoutMarks reach both strips.
 */
package fr.sydemex.diffanimation.timeline;

import fr.sydemex.diffanimation.DiffAnimator;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

public class CompoundDiffTimeline extends JPanel {
	DiffTimeline timeline1;
	DiffTimeline timeline2;
	DiffTimeline activeTimeline;
	
	public CompoundDiffTimeline(DiffAnimator detailView) {
		setBackground(Color.white);
		timeline1 = new DiffTimeline(detailView,2*DiffTimeline.PADDING+20);
		timeline2 = new DiffTimeline(detailView,2*DiffTimeline.PADDING+20);
		timeline2.useShortestEditionPath(true);
		// timeline2 looks up each mark's position in timeline1 by filename, so timeline1 must be
		// laid out first; layoutMarks below keeps that order.
		timeline2.setLayoutModel(timeline1);
		
		setActiveTimeline(timeline1);
		
		setLayout(new BorderLayout());
		
		add(timeline1,BorderLayout.CENTER);
		add(timeline2,BorderLayout.SOUTH);
	}
	
	public void newFiles() {
		timeline1.newFiles();
		timeline2.newFiles();
		// Going back to timeline1 also deactivates timeline2 and hides its segments that timeline1
		// already has.
		setActiveTimeline(timeline1);
	}
	
	public void clear() {
		timeline1.clear();
		timeline2.clear();
		
		repaint();
	}
	
	public void setMaxDocumentHeight(float maxDocumentHeight) {
		timeline1.setMaxDocumentHeight(maxDocumentHeight);
		timeline2.setMaxDocumentHeight(maxDocumentHeight);
	}
	
	public void advance(int direction) {
		if(activeTimeline!=null)
			activeTimeline.advance(direction);
	}
	
	public void dragCursor(int dx) {
		if(activeTimeline!=null)
			activeTimeline.dragCursor(dx);
	}
	
	public void grabCursor() {
		if(activeTimeline!=null)
			activeTimeline.grabCursor();
	}
	
	public void hoverCursor(boolean hover) {
		if(activeTimeline!=null)
			activeTimeline.hoverCursor(hover);
	}
	
	public void releaseCursor() {
		if(activeTimeline!=null)
			activeTimeline.releaseCursor();
	}
	
	public void updateCursorPosition() {
		if(activeTimeline!=null)
			activeTimeline.updateCursorPosition();
	}

	public void layoutMarks() {
		timeline1.layoutMarks();
		timeline2.layoutMarks();
	}

	public void setActiveTimeline(DiffTimeline timeline) {
		activeTimeline = timeline;
		// Anything other than timeline1 counts as the active one here, which makes timeline1 the
		// inactive strip.
		DiffTimeline nonactiveTimeline = (timeline==timeline1)?timeline2:timeline1;
		
		activeTimeline.setActive(true);
		nonactiveTimeline.setActive(false);
		
		// Order matters: the active strip is made fully visible before the other hides the flows
		// it shares with it, so a shared segment is shown only once.
		activeTimeline.setAllVisible(true);
		nonactiveTimeline.hideRedundantMarks(activeTimeline);

		repaint();
	}
}
