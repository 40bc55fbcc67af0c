package fr.sydemex.diffanimation;

import fr.sydemex.diffanimation.gui.JAnimationSettings;
import fr.sydemex.diffanimation.gui.JLoadDirectory;
import fr.sydemex.diffanimation.gui.JRevisionSelector;
import fr.sydemex.diffanimation.timeline.DiffTimeline;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Test helper: the viewer as DiffAnimator.main builds it, found among the open windows, and
 * revision folders written under ./data.
 */
public class Viewer {
	public JFrame frame;
	public DiffAnimator detail;
	public JRevisionSelector selector;
	public JAnimationSettings settings;

	public static Viewer start() throws Exception {
		// main builds the windows. They are then found by type among all open windows, and with
		// two of one type the last one listed wins.
		DiffAnimator.main(new String[0]);
		final Viewer v = new Viewer();
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JRevisionSelector)
					v.selector = (JRevisionSelector) w;
				else if (w instanceof JAnimationSettings)
					v.settings = (JAnimationSettings) w;
				else if (w instanceof JFrame) {
					v.frame = (JFrame) w;
					v.detail = find(w, DiffAnimator.class);
				}
			}
			return null;
		});
		// The tests treat a non-null defaultGraphics as the view having been laid out.
		waitFor("the detail view to be laid out", () -> v.detail.settings.defaultGraphics != null);
		return v;
	}

	/** Writes one file per text, r1.txt, r2.txt, ..., into data/folder */
	public static File revisions(String folder, String... texts) throws Exception {
		// Relative to the working directory. Existing files of the same name are overwritten, and
		// each text is written with the platform's default charset.
		File dir = new File("./data", folder);
		dir.mkdirs();
		for (int i = 0; i < texts.length; i++) {
			FileWriter out = new FileWriter(new File(dir, "r" + (i + 1) + ".txt"));
			out.write(texts[i]);
			out.close();
		}
		return dir;
	}

	/** Loads a folder through the revision selector, and waits until its first revision shows */
	public void load(File dir) throws Exception {
		// Goes through the selector's private loader, as a choice in its folder list would.
		JLoadDirectory loader = (JLoadDirectory) field(selector, "loadDirectory");
		loader.loadFiles(dir);
		final String first = new File(dir, "r1.txt").getPath();
		// waitIdle afterwards lets any animation started by the load finish.
		waitFor("the first revision", () -> first.equals(detail.getCurrentFilename()));
		waitIdle();
	}

	/** Waits until the animation queue is empty and the document has stopped */
	public void waitIdle() throws Exception {
		// The document is checked for null before animating() is called on it.
		waitFor("the animations to end", () -> detail.animationQueue.isEmpty()
				&& detail.getDocument() != null && !detail.getDocument().animating());
	}

	/** The animation state, read on the event thread (history flows switch coefficients there) */
	public float state() throws Exception {
		return onEdt(() -> detail.getDocument().getAnimationState());
	}

	public DiffTimeline timeline(int which) throws Exception {
		return (DiffTimeline) field(detail.getTimeline(), "timeline" + which);
	}

	/** The x of the mark of a revision on a timeline */
	public static int markX(DiffTimeline timeline, String filename) throws Exception {
		return onEdt(() -> {
			for (Object mark : (java.util.List<?>) field(timeline, "marks"))
				if (filename.equals(field(mark, "filename")))
					return (int) Math.round(((java.awt.geom.Rectangle2D.Float) field(mark, "bounds")).getCenterX());
			throw new AssertionError("no mark for " + filename);
		});
	}

	/** Mouse events as the user's pointer sends them: a move to (x, y), then each given event */
	public static void mouse(Component c, int x, int y, int... ids) throws Exception {
		onEdt(() -> {
			// A move comes first, so the component sees the pointer at (x, y) before the press.
			// Every later event except a move carries button 1 in its modifiers, the release
			// included.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
			for (int id : ids)
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
						id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	/** A key pressed and released, through the program's key handling */
	public void key(int code) throws Exception {
		// The focus request may not take effect at once, so the focus owner is polled before the
		// keys are sent.
		onEdt(() -> {
			detail.requestFocus();
			return null;
		});
		waitFor("the focus", () -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null);
		for (int id : new int[] { java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.KEY_RELEASED })
			onEdt(() -> {
				// Keys go to whatever holds the focus, which need not be the detail view itself.
				java.awt.Component owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				owner.dispatchEvent(new java.awt.event.KeyEvent(owner, id, System.currentTimeMillis(), 0, code, java.awt.event.KeyEvent.CHAR_UNDEFINED));
				return null;
			});
	}

	/** The detail view painted into an image */
	public BufferedImage paint() throws Exception {
		return onEdt(() -> {
			// The view must have a non-zero size: BufferedImage rejects a zero width or height.
			BufferedImage image = new BufferedImage(detail.getWidth(), detail.getHeight(), BufferedImage.TYPE_INT_RGB);
			detail.paint(image.getGraphics());
			return image;
		});
	}

	public static int countPixels(BufferedImage image, java.awt.Color color) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff))
					n++;
		return n;
	}

	/**
	 * Must not be called from the event thread, where invokeAndWait throws. Checked and runtime
	 * exceptions from the task are rethrown here. An Error, such as a failed assertion, reaches
	 * the caller wrapped by invokeAndWait.
	 */
	public static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Polls the condition on the event thread, for 20 seconds at the most */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The condition is evaluated on the event thread every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/**
	 * Walks up the superclasses, so a field declared in a subclass hides one of the same name
	 * higher up.
	 */
	public static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Depth-first; the first match wins, and null means none.
	 */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}
}
