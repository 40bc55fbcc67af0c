/*
 * Drives the settings window that DiffAnimator.main opens, and checks that each choice reaches the
 * shared settings, the current document and later animations. choose ticks an AWT checkbox found
 * by its field name and sends the item event itself, because setState alone fires no listener.
 * find walks the component tree from the settings window to reach Swing controls by a test on
 * their contents. animateTo queues a revision and waits until the queue is empty and the document
 * has stopped.
 */
package fr.sydemex.diffanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import fr.sydemex.diffanimation.gui.JAnimationSettings;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The settings dialog, used as DiffAnimator.main builds it */
public class SettingsTest {
	static Viewer viewer;

	@BeforeClass
	public static void start() throws Exception {
		viewer = Viewer.start();
	}

	/**
	 * These paths match the r<i>.txt names that Viewer.revisions writes.
	 */
	static String revision(File dir, int i) {
		return new File(dir, "r" + i + ".txt").getPath();
	}

	static void animateTo(String file) throws Exception {
		Viewer.onEdt(() -> {
			viewer.detail.queueAnimation(file);
			return null;
		});
		viewer.waitIdle();
	}

	static void choose(String box) throws Exception {
		Viewer.onEdt(() -> {
			Checkbox checkbox = (Checkbox) Viewer.field(viewer.settings, box);
			checkbox.setState(true);
			checkbox.dispatchEvent(new ItemEvent(checkbox, ItemEvent.ITEM_STATE_CHANGED, checkbox, ItemEvent.SELECTED));
			return null;
		});
	}

	@Test
	public void theAnimatedVersionsChoiceKeepsTheDeletedTextAtTheEnd() throws Exception {
		// The second revision deletes "gone" and appends "new".
		File dir = Viewer.revisions("versions", "top\ngone\nbottom\n", "top\nbottom\nnew\n");
		viewer.load(dir);
		choose("v1_v1v2");
		animateTo(revision(dir, 2));
		DocumentAnimator doc = viewer.detail.getDocument();
		assertEquals(Document.Version.V1, doc.getStartVersion());
		assertEquals(Document.Version.V1_V2, doc.getEndVersion());
		float lineHeight = viewer.detail.settings.lineHeight;
		// the deleted line stands beside the inserted one: four lines
		assertEquals(4 * lineHeight + DocumentAnimator.BOTTOM_DOCUMENT_MARGIN, Viewer.onEdt(() -> doc.getCurrentHeight()), 0.01f);

		// Switching to v1_v2 changes the end version of the same document right away, without a
		// new animation. The height then drops to three lines: top, bottom and new.
		choose("v1_v2");
		assertEquals(Document.Version.V2, doc.getEndVersion());
		assertEquals(3 * lineHeight + DocumentAnimator.BOTTOM_DOCUMENT_MARGIN, Viewer.onEdt(() -> doc.getCurrentHeight()), 0.01f);
	}

	@Test
	public void settingsChangeTheNextAnimationAndTheLayout() throws Exception {
		String words = "";
		// Forty words make a paragraph long enough to wrap, so there is a line end for the
		// justification check.
		for (int i = 0; i < 40; i++)
			words += "word" + i + " ";
		File dir = Viewer.revisions("settings", words + "\n", words + "and more\n", words + "and more again\n");
		viewer.load(dir);
		animateTo(revision(dir, 2));
		final DocumentAnimator doc = viewer.detail.getDocument();

		// the speed slider scales the animation's increments
		JAnimationSettings.JRealSlider speed = find(JAnimationSettings.JRealSlider.class, s -> min(s) < 0);
		double before = (Double) Viewer.field(doc.animation_coeff(), "linearIncrement");
		double speedBefore = viewer.detail.settings.speed;
		Viewer.onEdt(() -> {
			speed.setDoubleValue(0.7);
			return null;
		});
		assertEquals(5.01, viewer.detail.settings.speed, 0.01);
		// linearIncrement must scale by the same ratio as the speed.
		assertEquals(viewer.detail.settings.speed / speedBefore, (Double) Viewer.field(doc.animation_coeff(), "linearIncrement") / before, 1e-6);

		// a font change lays the text out again: the Monospaced entry justifies the lines
		final TextBlock.TextWord lastOfLine = Viewer.onEdt(() -> {
			List<TextBlock.TextWord> all = doc.getAllWords(-1, 1e6f, true);
			for (int i = 1; i < all.size(); i++)
				if (all.get(i).getGeometry()[1] > all.get(0).getGeometry()[1])
					return all.get(i - 1);
			throw new AssertionError("no second line");
		});
		float right = lastOfLine.getGeometry()[2];
		// Selecting index 1 and calling getCurrentHeight in the same event lays the text out again
		// before the geometry is read.
		JComboBox font = find(JComboBox.class, c -> "Monospaced".equals(c.getItemAt(1)));
		Viewer.onEdt(() -> {
			font.setSelectedIndex(1);
			doc.getCurrentHeight();
			return null;
		});
		assertEquals(1, viewer.detail.settings.textFontIndex);
		// The same TextWord object is read again, so layout updates word geometry in place.
		// Justification moves this line-ending word more than a pixel to the right.
		assertTrue(lastOfLine.getGeometry()[2] > right + 1);

		// rebuilding the documents, as a diff method change does, keeps the revision and the state
		Viewer.onEdt(() -> {
			viewer.detail.setAnimationState(0.25, false);
			viewer.detail.rebuildAllDocuments();
			return null;
		});
		// The rebuild makes a new document object but keeps the second file and the state of 0.25.
		assertNotSame(doc, viewer.detail.getDocument());
		assertEquals(doc.getFilename2(), viewer.detail.getDocument().getFilename2());
		assertEquals(0.25f, viewer.state(), 0f);

		// without animations a step jumps to its end at once
		JCheckBox enable = find(JCheckBox.class, c -> c.getText().equals("Enable animations"));
		Viewer.onEdt(() -> {
			// The click turns animations off, since they were on. queueAnimation then leaves the
			// document at state 1 within the same event.
			enable.doClick();
			viewer.detail.queueAnimation(revision(dir, 3));
			assertEquals(1f, viewer.detail.getDocument().getAnimationState(), 0f);
			return null;
		});
		assertEquals(revision(dir, 3), viewer.detail.getLastFilename());
	}

	static double min(Object slider) {
		try {
			// The predicate in find cannot throw checked exceptions, so a reflection failure is
			// rethrown as an AssertionError.
			return (Double) Viewer.field(slider, "min");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static <T> T find(Class<T> type, java.util.function.Predicate<T> test) {
		java.util.ArrayList<java.awt.Component> todo = new java.util.ArrayList<java.awt.Component>();
		todo.add(viewer.settings);
		while (!todo.isEmpty()) {
			// Taking from the front makes the search breadth-first, so shallower components match
			// first.
			java.awt.Component c = todo.remove(0);
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof java.awt.Container)
				todo.addAll(java.util.Arrays.asList(((java.awt.Container) c).getComponents()));
		}
		throw new AssertionError("no such " + type.getSimpleName());
	}
}

