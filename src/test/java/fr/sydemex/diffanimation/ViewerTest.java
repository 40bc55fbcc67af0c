package fr.sydemex.diffanimation;

import static org.junit.Assert.assertEquals;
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
		final JList folders = (JList) Viewer.field(Viewer.field(viewer.selector, "loadDirectory"), "folders");
		Viewer.onEdt(() -> {
			folders.clearSelection();
			folders.setSelectedValue("story", true);
			return null;
		});
		final String first = new File(story, "r1.txt").getPath();
		Viewer.waitFor("the first revision", () -> first.equals(viewer.frame.getTitle()));
		assertEquals(first, viewer.detail.getDocument().getFilename1());
		DiffTimeline timeline = viewer.timeline(1);
		assertEquals(4, ((List<?>) Viewer.field(timeline, "marks")).size());
		assertEquals(3, ((List<?>) Viewer.field(timeline, "flows")).size());
	}

	@Test
	public void clickingAMarkAnimatesToItsRevision() throws Exception {
		viewer.load(story);
		final List<Float> states = new ArrayList<Float>();
		Viewer.onEdt(() -> {
			AnimationTimer.addListener(new AnimationListener() {
				public void animateEvent() {
					states.add(viewer.detail.getDocument().getAnimationState());
				}
			});
			return null;
		});
		String second = new File(story, "r2.txt").getPath();
		DiffTimeline timeline = viewer.timeline(1);
		Viewer.mouse(timeline, Viewer.markX(timeline, second), timeline.getHeight() / 2, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
		viewer.waitIdle();

		assertEquals(second, viewer.frame.getTitle());
		assertEquals(1f, viewer.detail.getDocument().getAnimationState(), 0f);
		int between = 0;
		for (float t : states)
			if (t > 0 && t < 1)
				between++;
		assertTrue("the text moved through intermediate states: " + states, between >= 3);

		// halfway, the inserted word is on green and the deleted one on red
		Viewer.onEdt(() -> {
			viewer.detail.setAnimationState(0.5, false);
			return null;
		});
		BufferedImage image = viewer.paint();
		assertTrue(Viewer.countPixels(image, TextRenderer.INSERT_HIGHLIGHT_COLOR) > 20);
		assertTrue(Viewer.countPixels(image, TextRenderer.DELETE_HIGHLIGHT_COLOR) > 20);
	}
}
