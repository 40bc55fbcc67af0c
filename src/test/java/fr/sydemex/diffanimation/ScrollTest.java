/*
 * Drives the running viewer on a two-revision history in which the second revision adds twenty
 * lines above 150 shared ones. It checks sidebar dragging and paging, keyboard scrolling, zooming
 * with a right-button drag, and how the view keeps its place while the document changes. All tests
 * share one viewer that is started once, and each test reloads the history so that it begins at
 * the first revision. screenY finds where a line shows by laying the document out and mapping a
 * word's top through the view's scale and translation. The last test sets GLOBAL_MOTION again so
 * the tests after it find the same method.
 */
package fr.sydemex.diffanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.sydemex.diffanimation.overview.DiffOverview;
import fr.sydemex.diffanimation.overview.ScrollingStabilizer;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scrolling, zooming and stabilization on a long document */
public class ScrollTest {
	static Viewer viewer;
	static File history;

	/**
	 * Every line is its prefix plus its number, so each one is unique. screenY matches on line + "
	 * ", which keeps "Line7 " from matching "Line70 ".
	 */
	static String lines(int from, int to, String prefix) {
		StringBuilder text = new StringBuilder();
		for (int i = from; i <= to; i++)
			text.append(prefix).append(i).append(" is one of the many lines of this long text.\n");
		return text.toString();
	}

	@BeforeClass
	public static void start() throws Exception {
		viewer = Viewer.start();
		// the second revision inserts twenty lines at the top
		history = Viewer.revisions("long", lines(1, 150, "Line"), lines(1, 20, "Intro") + lines(1, 150, "Line"));
	}

	@Test
	public void theSidebarScrollsPagesAndZoomsTheDetailView() throws Exception {
		viewer.load(history);
		final DiffOverview overview = viewer.detail.getOverview();
		assertTrue(overview.isActive());
		assertEquals(0, viewer.detail.getTranslateY(), 0);

		// drag the thumb down by 40 pixels
		int y = Math.round(overview.thumbY() + 5);
		Viewer.mouse(overview, 10, y, MouseEvent.MOUSE_PRESSED);
		Viewer.mouse(overview, 10, y + 40, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED);
		float dragged = viewer.detail.getTranslateY();
		// Forty bar pixels are converted to document height, and the translation moves by the
		// negative of that, within 2 pixels.
		assertEquals(-overview.barH2docH(40), dragged, 2);

		// a click under the thumb pages down by one thumb height
		Viewer.mouse(overview, 10, Math.round(overview.thumbY() + overview.thumbHeight() + 20), MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
		// The click lands 20 pixels below the thumb's bottom, and the translation drops by one
		// more thumb height in document units.
		assertEquals(dragged - overview.barH2docH(overview.thumbHeight()), viewer.detail.getTranslateY(), 2);

		// End and Home reach the ends of the text
		viewer.key(KeyEvent.VK_END);
		// After End, the thumb's bottom must sit at the bar position of the document's full
		// height, within half a pixel.
		assertEquals(overview.doc2bar(viewer.detail.getDocument().getCurrentHeight()), overview.thumbY() + overview.thumbHeight(), 0.5);
		assertTrue(viewer.detail.getTranslateY() < dragged);
		viewer.key(KeyEvent.VK_HOME);
		assertEquals(0, viewer.detail.getTranslateY(), 0);
		// a tap of Down scrolls a little
		viewer.key(KeyEvent.VK_DOWN);
		// A single Down moves the view, but by less than 50 pixels.
		assertTrue(viewer.detail.getTranslateY() < 0 && viewer.detail.getTranslateY() > -50);

		// dragging up with the right button zooms in
		Viewer.onEdt(() -> {
			// The press at y 5 and the drag to y -45 move 50 pixels up, so the expected scale is
			// 1.01 raised to the 50th power, about 1.645.
			overview.dispatchEvent(new MouseEvent(overview, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 10, 5, 1, false, MouseEvent.BUTTON3));
			overview.dispatchEvent(new MouseEvent(overview, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON3_DOWN_MASK, 10, -45, 1, false, MouseEvent.BUTTON3));
			overview.dispatchEvent(new MouseEvent(overview, MouseEvent.MOUSE_RELEASED, 0, 0, 10, -45, 1, false, MouseEvent.BUTTON3));
			return null;
		});
		assertEquals((float) Math.pow(1.01, 50), viewer.detail.getScale(), 1e-4);
	}

	/** Where a line shows in the detail view */
	static float screenY(String line) throws Exception {
		// Runs on the event thread, where the animation changes the layout. A word's top times the
		// scale, plus the translation, gives its y in the view.
		return Viewer.onEdt(() -> {
			DocumentAnimator doc = viewer.detail.getDocument();
			doc.getCurrentHeight();    // lays the text out at the current state
			// A bound of 1e9 reaches past any document height used here, so every line can be
			// found.
			for (TextBlock.TextWord word : doc.getAllWords(-1, 1e9f, true))
				if (word.getText().startsWith(line + " "))
					return word.getGeometry()[1] * viewer.detail.getScale() + viewer.detail.getTranslateY();
			throw new AssertionError(line + " not found");
		});
	}

	@Test
	public void theViewStaysOnTheSameTextWhenLinesAreInsertedAbove() throws Exception {
		viewer.load(history);
		final DiffOverview overview = viewer.detail.getOverview();
		Viewer.onEdt(() -> {
			// Moves the thumb to the bar position of 60 line heights, so Line70 falls inside the
			// view, as the next assert checks.
			overview.moveThumbManually(overview.doc2bar(60 * viewer.detail.settings.lineHeight));
			return null;
		});
		float before = screenY("Line70");
		assertTrue(before > 0 && before < viewer.detail.getHeight());
		Viewer.onEdt(() -> {
			// The animation to r2 inserts twenty Intro lines above Line70. Left alone, that would
			// push Line70 twenty line heights down the screen.
			viewer.detail.queueAnimation(new File(history, "r2.txt").getPath());
			return null;
		});
		viewer.waitIdle();
		assertEquals(1, viewer.state(), 0);
		// State 1 shows the animation reached r2. Line70 must stay within one line height of where
		// it was.
		assertEquals(before, screenY("Line70"), viewer.detail.settings.lineHeight);
	}

	@Test
	public void anotherStabilizationMethodTakesTheDocumentOrNone() throws Exception {
		viewer.load(history);
		Viewer.onEdt(() -> {
			viewer.detail.queueAnimation(new File(history, "r2.txt").getPath());
			return null;
		});
		viewer.waitIdle();
		final DiffOverview overview = viewer.detail.getOverview();
		// The stabilizer is a private field of the overview, so it is read by reflection.
		final ScrollingStabilizer stabilizer = (ScrollingStabilizer) Viewer.field(overview, "stabilizer");
		Viewer.onEdt(() -> {
			stabilizer.setMethod(ScrollingStabilizer.methods.TEXT_ANCHOR);
			overview.moveThumbManually(overview.doc2bar(80 * viewer.detail.settings.lineHeight));
			return null;
		});
		float before = screenY("Line70");
		// scrubbing back to the first revision
		Viewer.onEdt(() -> {
			viewer.detail.setAnimationState(0, true);
			return null;
		});
		// With TEXT_ANCHOR, Line70 stays within one line height while the twenty lines disappear.
		assertEquals(before, screenY("Line70"), viewer.detail.settings.lineHeight);

		// with no stabilization the view keeps its translation
		final float translation = viewer.detail.getTranslateY();
		Viewer.onEdt(() -> {
			stabilizer.setMethod(ScrollingStabilizer.methods.NONE);
			overview.moveThumbManually(overview.thumbY());
			viewer.detail.setAnimationState(1, true);
			return null;
		});
		// With NONE, returning to state 1 leaves the translation as it was, within half a pixel.
		assertEquals(translation, viewer.detail.getTranslateY(), 0.5f);
		Viewer.onEdt(() -> {
			stabilizer.setMethod(ScrollingStabilizer.methods.GLOBAL_MOTION);    // as the other tests expect
			return null;
		});
	}
}
