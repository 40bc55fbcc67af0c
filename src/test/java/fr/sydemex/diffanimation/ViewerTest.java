/*
 * Plays a user's session on a shared viewer: picking a folder, clicking and dragging on the first
 * timeline, following the second timeline's shortest path, and queueing several animations. The
 * four STORY revisions are written once under data/story, and the viewer is started once. Most
 * tests reload the folder so they begin at the first revision. Timeline marks, flows and bounds
 * are private and read by reflection. Mouse events go straight to a timeline on the event thread,
 * at a mark's centre found by markX.
 */
package fr.sydemex.diffanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.sydemex.animation.AnimationListener;
import fr.sydemex.animation.AnimationTimer;
import fr.sydemex.diffanimation.render.TextRenderer;
import fr.sydemex.diffanimation.timeline.DiffTimeline;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loading a history and animating to another revision, as a user does */
public class ViewerTest {
	static final String[] STORY = {
			"The quick brown fox jumps over the lazy dog.\nIt was a sunny morning.\n",
			"The quick red fox jumps over the lazy dog.\nIt was a sunny morning.\nBirds sang.\n",
			"The quick red fox jumps over the dog.\nBirds sang.\n",
			"A red fox.\nBirds sang loudly.\n" };
	static File story;
	static Viewer viewer;

	@BeforeClass
	public static void start() throws Exception {
		story = Viewer.revisions("story", STORY);
		viewer = Viewer.start();
	}

	@Test
	public void picksAFolderInTheSelector() throws Exception {
		// The folder list sits inside the private loadDirectory, two reflective steps down.
		// Clearing the selection first makes selecting "story" a change even when it was already
		// selected.
		final JList folders = (JList) Viewer.field(Viewer.field(viewer.selector, "loadDirectory"), "folders");
		Viewer.onEdt(() -> {
			folders.clearSelection();
			folders.setSelectedValue("story", true);
			return null;
		});
		final String first = new File(story, "r1.txt").getPath();
		// The frame title shows the current file, so the wait ends when the first revision is on
		// screen.
		Viewer.waitFor("the first revision", () -> first.equals(viewer.frame.getTitle()));
		assertEquals(first, viewer.detail.getDocument().getFilename1());
		DiffTimeline timeline = viewer.timeline(1);
		assertEquals(4, ((List<?>) Viewer.field(timeline, "marks")).size());
		// Four revisions give four marks and one fewer flow.
		assertEquals(3, ((List<?>) Viewer.field(timeline, "flows")).size());
		// a skipped mark is drawn as a band of .4 of its height
		Object mark = ((List<?>) Viewer.field(timeline, "marks")).get(1);
		java.awt.geom.Rectangle2D.Float bounds = (java.awt.geom.Rectangle2D.Float) Viewer.field(mark, "bounds");
		java.awt.geom.Rectangle2D.Float small = (java.awt.geom.Rectangle2D.Float) Viewer.field(mark, "smallbounds");
		assertEquals(0.4f * bounds.height, small.height, 0.01f);
	}

	@Test
	public void clickingAMarkAnimatesToItsRevision() throws Exception {
		viewer.load(story);
		final List<Float> states = new ArrayList<Float>();
		Viewer.onEdt(() -> {
			// The listener records the state on each animation tick, so the intermediate frames
			// can be counted. It is never removed, so it keeps recording during later tests.
			AnimationTimer.addListener(new AnimationListener() {
				public void animateEvent() {
					states.add(viewer.detail.getDocument().getAnimationState());
				}
			});
			return null;
		});
		String second = new File(story, "r2.txt").getPath();
		DiffTimeline timeline = viewer.timeline(1);
		// The click goes to the centre of the second mark, at half the timeline's height.
		Viewer.mouse(timeline, Viewer.markX(timeline, second), timeline.getHeight() / 2, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
		viewer.waitIdle();

		assertEquals(second, viewer.frame.getTitle());
		assertEquals(1f, viewer.state(), 0f);
		int between = 0;
		for (float t : states)
			if (t > 0 && t < 1)
				between++;
		// At least three states strictly between 0 and 1 show the text moved through the change
		// rather than jumping.
		assertTrue("the text moved through intermediate states: " + states, between >= 3);

		// halfway, the inserted word is on green and the deleted one on red
		Viewer.onEdt(() -> {
			viewer.detail.setAnimationState(0.5, false);
			return null;
		});
		BufferedImage image = viewer.paint();
		// countPixels compares RGB and ignores alpha. More than 20 pixels of each highlight must
		// show.
		assertTrue(Viewer.countPixels(image, TextRenderer.INSERT_HIGHLIGHT_COLOR) > 20);
		assertTrue(Viewer.countPixels(image, TextRenderer.DELETE_HIGHLIGHT_COLOR) > 20);
	}

	@Test
	public void draggingTheCursorScrubsAndReleaseFinishesTowardsTheNearerEnd() throws Exception {
		viewer.load(story);
		String first = new File(story, "r1.txt").getPath(), second = new File(story, "r2.txt").getPath();
		DiffTimeline timeline = viewer.timeline(1);
		int x1 = Viewer.markX(timeline, first), x2 = Viewer.markX(timeline, second), y = timeline.getHeight() / 2;
		// Clicking the second mark first leaves the cursor standing on it.
		Viewer.mouse(timeline, x2, y, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
		viewer.waitIdle();

		// the cursor now stands on the second mark: drag it back to 70% of the way
		Viewer.mouse(timeline, x2, y, MouseEvent.MOUSE_PRESSED);
		int x = Math.round(x1 + 0.7f * (x2 - x1));
		Viewer.mouse(timeline, x, y, MouseEvent.MOUSE_DRAGGED);
		// The state equals the fraction of the distance between the marks, within 0.02. The exact
		// fraction is used because x is rounded to a whole pixel.
		assertEquals((x - x1) / (float) (x2 - x1), viewer.state(), 0.02f);
		x = Math.round(x1 + 0.3f * (x2 - x1));
		Viewer.mouse(timeline, x, y, MouseEvent.MOUSE_DRAGGED);
		assertEquals(0.3f, viewer.state(), 0.02f);

		Viewer.mouse(timeline, x, y, MouseEvent.MOUSE_RELEASED);
		// Released at 0.3, which is nearer 0, the animation finishes at state 0 and the title
		// returns to the first revision.
		viewer.waitIdle();
		assertEquals(0f, viewer.state(), 0f);
		assertEquals(first, viewer.frame.getTitle());
	}

	@Test
	public void theSecondTimelineHoldsTheShortestPath() throws Exception {
		// the second revision is reverted by the third
		File detour = Viewer.revisions("detour", "alpha beta gamma\n", "alpha beta gamma vandalism vandalism vandalism\n",
				"alpha beta gamma delta\n", "alpha beta gamma delta epsilon\n");
		viewer.load(detour);
		final DiffTimeline timeline = viewer.timeline(2);
		// The second timeline's marks can still be empty when load returns, so the test polls
		// until some appear.
		Viewer.waitFor("the shortest path", () -> ((List<?>) Viewer.field(timeline, "marks")).size() > 0);
		List<String> marks = new ArrayList<String>();
		for (Object mark : (List<?>) Viewer.field(timeline, "marks"))
			marks.add((String) Viewer.field(mark, "filename"));
		assertEquals(java.util.Arrays.asList(new File(detour, "r1.txt").getPath(), new File(detour, "r3.txt").getPath(),
				new File(detour, "r4.txt").getPath()), marks);

		// its marks animate along the path
		String third = new File(detour, "r3.txt").getPath();
		Viewer.mouse(timeline, Viewer.markX(timeline, third), timeline.getHeight() / 2, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
		viewer.waitIdle();
		assertEquals(third, viewer.detail.getDocument().getFilename2());
		// The document animates from r1 straight to r3 and never passes through r2.
		assertEquals(new File(detour, "r1.txt").getPath(), viewer.detail.getDocument().getFilename1());
	}

	@Test
	public void theAnimationQueue() throws Exception {
		viewer.load(story);
		final String[] r = new String[5];
		for (int i = 1; i <= 4; i++)
			r[i] = new File(story, "r" + i + ".txt").getPath();
		Viewer.onEdt(() -> {
			DiffAnimator detail = viewer.detail;
			detail.queueAnimation(r[2]);
			// The running animation object is kept so the next step can check whether it was
			// replaced.
			Object first = detail.currentAnimation;
			assertTrue(detail.getDocument().animating());
			assertFalse(detail.getDocument().getTurbo());

			// starting the running pair again only moves its destination
			detail.startAnimation(r[1], r[2], 0f, 0.5f);
			assertSame(first, detail.currentAnimation);
			assertEquals(1, detail.animationQueue.size());
			assertEquals(0.5, detail.getDocument().animation_coeff().directGet(), 0);

			// a second step waiting turns the running one to turbo
			detail.queueAnimation(r[3]);
			assertEquals(2, detail.animationQueue.size());
			assertTrue(detail.getDocument().getTurbo());
			assertEquals(r[3], detail.getLastFilename());
			return null;
		});
		viewer.waitIdle();
		// Once idle, the queue has played through to r3, in both the document and the title.
		assertEquals(r[3], viewer.detail.getDocument().getFilename2());
		assertEquals(r[3], viewer.frame.getTitle());
	}
}
