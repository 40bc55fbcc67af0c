/*
 * Shows an animated transition between two revisions of a text document in a Swing component, and
 * plays a queue of such transitions one after another. Each queued Animation wraps a
 * DocumentAnimator for one file pair. AnimationTimer calls animateEvent on every tick, which
 * repaints and moves on to the next queued animation once the head one finishes. The overview and
 * the timeline share the current document, scale and vertical translation, and must be set before
 * newFiles or any animation is started. Arrow, page, Home and End keys scroll through the
 * overview, and Left and Right step through the timeline.
 */
package fr.sydemex.diffanimation;

import fr.sydemex.animation.AnimationListener;
import fr.sydemex.animation.AnimationTimer;
import fr.sydemex.diff.DiffUtils;
import fr.sydemex.diffanimation.gui.GUIUtils;
import fr.sydemex.diffanimation.gui.JAnimationSettings;
import fr.sydemex.diffanimation.gui.JRevisionSelector;
import fr.sydemex.diffanimation.overview.DiffOverview;
import fr.sydemex.diffanimation.timeline.CompoundDiffTimeline;
import fr.sydemex.utils.DocumentFactory;
import fr.sydemex.utils.ExecTime;
import fr.sydemex.utils.WordAdvanceCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DiffAnimator extends JComponent implements
		AnimationListener,
		ComponentListener, GUIUtils.AdvancedKeyListener {

	public final static String defaultFile = "";
	public final static boolean WORD_BOUNDARIES_DEBUG = false;
	public final static boolean BLOCK_BOUNDARIES_DEBUG = false;
	public final static boolean PAR_BOUNDARIES_DEBUG = false;
	public final static boolean HIGHLIGHTS_BOUNDARIES_DEBUG = false;
	public final static boolean WORD_DISPLACEMENT_DEBUG = false;
	public static Color BG_COLOR = new Color(.93f, .93f, .95f);
	public static Color DOC_COLOR = new Color(1f, 1f, 1f);

	/**
	 * One transition over a document built for file1 and file2, where animation state 0 shows
	 * file1 and 1 shows file2; it runs from t0 to t1, so a backward move uses t0=1 and t1=0.
	 */
	private static class Animation {
		private final DocumentAnimator document;
		private boolean animating = false;
		private float t0, t1;

		public Animation(String file1, String file2, float t0, float t1, Settings settings) {
			this.t0 = t0;
			this.t1 = t1;
			document = DocumentFactory.createDocument(file1, file2);
		}

		public void initialize(boolean turbo) {
			document.setAnimationState(t0);
			document.setTurbo(turbo);
		}

		/**
		 * The animating flag makes start and stop idempotent, so stop can be called on an
		 * animation that never started.
		 */
		public void start() {
			if (!animating) {
				animating = true;
				document.startAnimation(t0, t1);
			}
		}

		public void stop() {
			if (animating) {
				document.endAnimation();
				animating = false;
			}
		}

		public void setTurbo(boolean turbo) {
			document.setTurbo(turbo);
			document.updateSpeed();
		}

		/**
		 * While running, the live animation is redirected; otherwise the new end point is only
		 * stored and takes effect on start.
		 */
		public void setDestination(float t1) {
			this.t1 = t1;
			if (animating)
				document.changeAnimation(t1);
		}
	}

	/**
	 * The head entry may be currentAnimation while it plays; it is removed only once it has
	 * finished, in animateNext or in animateEvent's deferred task.
	 */
	ArrayList<Animation> animationQueue = new ArrayList<Animation>();
	Animation currentAnimation = null;
	private DiffOverview overview;
	private CompoundDiffTimeline timeline;
	private static int frameWidth = 700;

	public Settings settings;

	// indicates how much the view is translated
	float translatey = 0;
	float scale = 1.0f;
	String[] allFiles = null;
	String[] allFilesShortestPath = null;

	final JFrame win;

	public DiffAnimator(JFrame win) {
		this.win = win;
		setPreferredSize(new Dimension(frameWidth, 800));
		setFocusable(true);
		AnimationTimer.addListener(this);
		addComponentListener(this);
		settings = new Settings();
		DocumentFactory.setSettings(settings);
		GUIUtils.addAdvancedKeyListener(null, this, true);
	}

	public void setSpeedNormalizer(SpeedNormalizer normalizer) {
		settings.speedNormalizer = normalizer;
	}

	public SpeedNormalizer getSpeedNormalizer() {
		return settings.speedNormalizer;
	}

	public void setOverview(DiffOverview overview) {
		this.overview = overview;
	}

	public void setTimeline(CompoundDiffTimeline timeline) {
		this.timeline = timeline;
	}

	/**
	 * Caches are cleared before documents are created for the new file list, so nothing laid out
	 * for the old files is reused; overview and timeline are dereferenced directly here, so both
	 * must already be set.
	 */
	public void newFiles(String[] files) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		emptyAnimationQueue();
		allFiles = files;
		allFilesShortestPath = null;
		DocumentFactory.clearCache();
		WordAdvanceCache.clearCache();
		System.gc();
		DocumentFactory.createDocuments(allFiles);
		overview.fitToFiles(files);
		overview.updateOpacity();
		timeline.setMaxDocumentHeight(overview.getMaxDocumentHeight());
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		requestFocus();
	}

	public void computeShortestPath() {
		allFilesShortestPath = DiffUtils.getShortestDiffPath(allFiles, settings.diffMethod);
		DocumentFactory.createDocuments(allFilesShortestPath);
	}

	public void rebuildAllDocuments() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The old document is captured before newFiles drops the queue, so the same file pair can
		// be rebuilt and returned to its previous state without animating: t0=t1=0 builds it,
		// emptying the queue stops it, and setAnimationState restores the old position.
		DocumentAnimator old_doc = getDocument();
		newFiles(allFiles);
		if (old_doc != null) {
			startAnimation(
					old_doc.getFilename1(),
					old_doc.getFilename2(),
					0, 0);
			emptyAnimationQueue();
			setAnimationState(old_doc.getAnimationState(), false);
			repaint();
		}
		timeline.layoutMarks();
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public String[] getCurrentFiles() {
		return allFiles;
	}

	public String[] getCurrentFilesShortestPath() {
		return allFilesShortestPath;
	}

	private Animation getLastAnimation() {
		if (animationQueue.size() == 0)
			return currentAnimation;
		return animationQueue.get(animationQueue.size() - 1);
	}

	/**
	 * Gives where the last queued (or current) animation ends: a destination above .5 is the file2
	 * side, so a reversed animation with t1=0 ends on file1; null when nothing has ever been
	 * queued.
	 */
	public String getLastFilename() {
		Animation lastanim = getLastAnimation();
		if (lastanim != null) {
			if (lastanim.t1 > .5)
				return lastanim.document.getFilename2();
			else
				return lastanim.document.getFilename1();
		} else {
			return null;
		}
	}

	public String getCurrentFilename() {
		if (currentAnimation == null) {
			return "";
		} else {
			
			// An exact state of .5 counts as showing file2.
			if (currentAnimation.document.getAnimationState() < .5)
				return currentAnimation.document.getFilename1();
			else
				return currentAnimation.document.getFilename2();
		}
	}

	/**
	 * Linear search through allFiles, returning -1 when the name is absent.
	 */
	public int getIndex(String filename) {
		for (int i = 0; i < allFiles.length; i++)
			if (allFiles[i].equals(filename))
				return i;
		return -1;
	}

	public void queueAnimation(String file2) {
		// Chains from where the queue will end; with nothing queued, file1 becomes file2 and the
		// animation goes from a file to itself.
		String file1 = getLastFilename();
		if (file1 == null)
			file1 = file2;
		queueAnimation(file1, file2);
	}

	public void queueAnimation(String file1, String file2) {
		// Documents are always built with the earlier file of the list first, and backward moves
		// run t from 1 to 0; with files [a, b, c], queueAnimation(c, a) becomes queueAnimation(a,
		// c, 1, 0).
		if (getIndex(file2) >= getIndex(file1))
			queueAnimation(file1, file2, 0f, 1.0f);
		else
			queueAnimation(file2, file1, 1.0f, 0f);
	}

	public void queueAnimation(String file1, String file2, float t0, float t1) {
		// If the only queued entry is the running current animation of the same pair, it is
		// retargeted instead of queuing a duplicate.
		if (animationQueue.size() == 1 &&
				currentAnimation != null &&
				currentAnimation.document.equals(file1, file2) &&
				currentAnimation.animating) {
			currentAnimation.setTurbo(false);
			currentAnimation.setDestination(t1);
		} else {
			animationQueue.add(new Animation(file1, file2, t0, t1, settings));
			// A first entry starts at once; otherwise the previous entry is switched to turbo so
			// it hurries to make way for the new one.
			if (animationQueue.size() == 1)
				animateNext();
			else {
				Animation previousAnim = animationQueue.get(animationQueue.size() - 2);
				previousAnim.setTurbo(true);
				if (previousAnim == currentAnimation)
					previousAnim.document.updateSpeed();
			}
		}
	}

	public void startAnimation(final String file1, final String file2) {
		if (getIndex(file2) >= getIndex(file1))
			startAnimation(file1, file2, 0f, 1f);
		else
			startAnimation(file2, file1, 1f, 0f);
	}

	public void startAnimation(final String file1, final String file2, float t0, float t1) {
		if (currentAnimation != null &&
				currentAnimation.document.equals(file1, file2) &&
				currentAnimation.animating) {

			// Re-use current animation:
			// Just change the destination
			currentAnimation.setTurbo(false);
			currentAnimation.setDestination(t1);
		} else {
			// The queue is replaced, not extended; the animateNext call that follows returns early
			// when queueAnimation has already started the new head.
			emptyAnimationQueue();
			queueAnimation(file1, file2, t0, t1);
			animateNext();
		}
	}

	public void boostCurrentAnimation(boolean turbo) {
		if (currentAnimation != null) {
			currentAnimation.setTurbo(turbo);
			if (currentAnimation.animating)
				currentAnimation.document.updateSpeed();
		}
	}

	public void clear() {
		emptyAnimationQueue();
		currentAnimation = null;
		scale = 1.0f;
		translatey = 0f;
		overview.moveThumbManually(0f);
		overview.directUpdateOpacity();
		repaint();
		overview.repaint();
		timeline.clear();
	}

	public void emptyAnimationQueue() {
		if (currentAnimation != null)
			currentAnimation.stop();
		animationQueue.clear();
	}

	private void animateNext() {
		if (animationQueue.isEmpty())
			return;

		// A finished head that is still the current animation is dropped here so the next entry
		// can start.
		if (animationQueue.get(0) == currentAnimation) {
			if (currentAnimation.animating) {
				return;
			}

			animationQueue.remove(0);
		}

		currentAnimation = animationQueue.get(0);
		// Turbo is set when more entries wait behind this one. The state is set to t0 before the
		// overview and the speed normalizer see the new document, and only then does the animation
		// start.
		currentAnimation.initialize(animationQueue.size() > 1);

		repaint();
		overview.documentChanged(currentAnimation.document);
		settings.speedNormalizer.documentChanged(currentAnimation.document);
		timeline.updateCursorPosition();
		timeline.repaint();
		currentAnimation.start();
		animateEvent();
	}

	@Override
	public void animateEvent() {
		repaint();
		overview.repaint();
		timeline.updateCursorPosition();
		if (animationQueue.size() > 0) {
			final Animation a = animationQueue.get(0);
			// When the head's document has stopped, its removal and the start of the next
			// animation run later on the event thread; removal is by object, so only that entry is
			// dropped even if the queue changed in between.
			if (!a.document.animating()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						animationQueue.remove(a);
						animateNext();
					}
				});
			}
		}
		updateWindowTitle();
	}

	public void updateWindowTitle() {
		setWindowTitle(getCurrentFilename());
	}

	/**
	 * Called on every animation tick, so the title is only set when it actually differs.
	 */
	public void setWindowTitle(String newtitle) {
		String wintitle = win.getTitle();
		if (!wintitle.equals(newtitle))
			win.setTitle(newtitle);
	}

	//change the animation state
	public void setAnimationState(double value, boolean stabilize) {
		DocumentAnimator document = getDocument();
		if (document != null) {
			document.setAnimationState(value);
			if (stabilize)
				getOverview().stabilize();
			getTimeline().updateCursorPosition();
			updateWindowTitle();
			repaint();
			getOverview().repaint();
		}
	}

	public double getOverallAnimationState() {
		if (currentAnimation == null)
			return 0;
		return currentAnimation.document.getAnimationState();
	}

	public DocumentAnimator getDocument() {
		if (currentAnimation == null)
			return null;
		return currentAnimation.document;
	}

	public DiffOverview getOverview() {
		return overview;
	}

	public CompoundDiffTimeline getTimeline() {
		return timeline;
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// only need to do this the first time
		if (settings.defaultGraphics == null) {
			Graphics2D g = (Graphics2D) getGraphics();
			settings.defaultGraphics = g;
		}

		// The text line width follows the component width, so every document is laid out again and
		// the overview thumb goes back to the top.
		settings.lineWidth = getWidth();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		DocumentFactory.documentsWidthChanged();
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		overview.moveThumbManually(0f);
		overview.refitToFiles();
		timeline.setMaxDocumentHeight(overview.getMaxDocumentHeight());
		overview.repaint();
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	public float getPageX() {
		DocumentAnimator document = getDocument();
		if (document == null)
			return 0;

		// Centers the scaled page horizontally; with a width of 800, lineWidth 700 and scale 0.5
		// this gives (800 - 350) / 2 = 225.
		return (getWidth() - scale * settings.lineWidth) / 2;
	}

	@Override
	public void paint(Graphics g) {
		ExecTime.start("detail paint");

		DocumentAnimator document = getDocument();
		// Nothing is painted, not even the background, until there is a document and a nominal
		// text layout.
		if (document == null || settings.nominalTextLayout == null)
			return;

		Graphics2D g2 = (Graphics2D) g;
		int docwidth = (int) (scale * settings.lineWidth);

		int margin = 10;
		int pagex0 = (int) getPageX();
		int pagex1 = pagex0 + docwidth;
		// The page top is clamped at 0 when the view is scrolled up (negative translatey), and the
		// page is at least as tall as the component.
		int pagey0 = (int) Math.max(translatey, 0);
		float minpageheight = getHeight();
		float pageheight = Math.max(minpageheight, document.getCurrentHeight());
		int pagey1 = (int) Math.min(translatey + pageheight * scale, getHeight());

		// just to make sure we don't paint outside the clip area
		pagey1 = Math.min(pagey1, getHeight());

		// **** BACKGROUND COLORS ****
		g2.setColor(BG_COLOR);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(DOC_COLOR);
		// The white page is drawn with a 10 pixel margin on each side of the visible page area.
		g2.fillRect(pagex0 - margin, pagey0 - margin, pagex1 - pagex0 + 2 * margin, pagey1 - pagey0 + 2 * margin);

		Shape oldclip = g2.getClip();
		// Drawing is clipped to the page column and translated and scaled into page coordinates;
		// the transform and clip are restored afterwards so later painting is unaffected.
		g2.clipRect(pagex0, 0, docwidth, getHeight());
		AffineTransform at0 = g2.getTransform();
		g2.translate(getPageX(), translatey);
		g2.scale(scale, scale);    // take current scaling in consideration
		document.paint(g2, DocumentAnimator.PaintMode.DETAIL, 3 / scale, 3 / scale);
		g2.setTransform(at0);
		g2.setClip(oldclip);

		ExecTime.end("detail paint");
		ExecTime.end("  highlight paint");
		ExecTime.end("  text paint");
		ExecTime.end("     drawString");

	}

	/**
	 * Deletes the contents recursively, but the result reflects only the final delete of the path
	 * itself, which fails if any child could not be removed; it also returns false for a path that
	 * does not exist.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			// listFiles returns null when the path is not a directory
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}

	public static void main(String[] args) {

		JFrame win = new JFrame();
		File download = new File("data/wikidownloads");
		deleteDirectory(download);

		final DiffAnimator detail = new DiffAnimator(win);

		JPanel border1 = new JPanel();
		border1.setBackground(Color.white);
		border1.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		border1.setLayout(new BorderLayout());
		border1.add(detail, BorderLayout.CENTER);

		win.getContentPane().setLayout(new BorderLayout());
		win.getContentPane().add(border1, BorderLayout.CENTER);

		// The overview and timeline are created with the detail view and set on it before the
		// speed normalizer is built, since the loading and animation methods dereference them.
		DiffOverview overview = new DiffOverview(detail);
		detail.setOverview(overview);

		JPanel border2 = new JPanel();
		border2.setBackground(Color.white);
		border2.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		border2.setLayout(new BorderLayout());
		border2.add(overview, BorderLayout.CENTER);
		win.getContentPane().add(border2, BorderLayout.WEST);

		CompoundDiffTimeline timeline = new CompoundDiffTimeline(detail);
		detail.setTimeline(timeline);
		JPanel border3 = new JPanel();

		border3.setBackground(Color.white);
		border3.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		border3.setLayout(new BorderLayout());
		border3.add(timeline, BorderLayout.CENTER);

		win.getContentPane().add(border3, BorderLayout.NORTH);

		detail.setSpeedNormalizer(new SpeedNormalizer(overview, detail));
		win.pack();
		win.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);


		JDialog rs = new JRevisionSelector(detail, "./data", "", win);
		JDialog as = new JAnimationSettings(detail, win);

		Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Centers the window together with the revision selector to its left; for a 1920 wide
		// screen, a 900 wide window and a 300 wide selector, x = (1920 - 900 + 300) / 2 = 660 and
		// the selector sits at 660 - 300 - 10 = 350.
		win.setLocation((s.width - win.getWidth() + rs.getWidth()) / 2, (s.height - win.getHeight()) / 2);
		rs.setLocation(win.getX() - rs.getWidth() - 10, win.getY());
		as.setLocation(win.getX() - as.getWidth() - 10, win.getY() + rs.getHeight() + 10);

		as.setVisible(true);
		win.setVisible(true);
		rs.setVisible(true);
		win.requestFocus();
	}

	public void setTranslateY(float y) {
		this.translatey = y;
		repaint();
	}

	public void setScale(float scale) {
		this.scale = scale;
		repaint();
	}

	public float getTranslateY() {
		return translatey;
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Step for the arrow-key scrolling, reset to 2 on each new Up/Down press and grown on each
	 * repeat.
	 */
	float keyScrollAmount;

	@Override
	public void keyPressedOnce(KeyEvent e) {
		switch(e.getKeyCode()) {
			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
				// Stabilization is disabled while scrolling with the arrow keys and turned back on
				// in keyReleased.
				getOverview().setStabilizationEnabled(false);
				keyScrollAmount = 2f;
				break;
			case KeyEvent.VK_HOME:
				getOverview().moveThumbToTop();
				break;
			case KeyEvent.VK_END:
				getOverview().moveThumbToBottom();
				break;
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		switch(e.getKeyCode()) {
			case KeyEvent.VK_PAGE_UP:
				getOverview().pageTranslateThumb(-1);
				keyScrollAmount = keyScrollAmount * 1.05f + 0.25f;
				break;
			case KeyEvent.VK_PAGE_DOWN:
				getOverview().pageTranslateThumb(1);
				keyScrollAmount = keyScrollAmount * 1.05f + 0.25f;
				break;
			case KeyEvent.VK_LEFT:
				getTimeline().advance(-1);
				break;
			case KeyEvent.VK_RIGHT:
				getTimeline().advance(1);
				break;
		}
	}

	@Override
	public void keyRepeated(KeyEvent e) {
		switch(e.getKeyCode()) {
			case KeyEvent.VK_UP:
				getOverview().translateThumb(-keyScrollAmount);
				// Each repeat grows the step by 5% plus 0.25 (2, 2.35, 2.7175, ...), capped at 50.
				keyScrollAmount = keyScrollAmount * 1.05f + 0.25f;
				if (keyScrollAmount > 50)
					keyScrollAmount = 50;
				break;
			case KeyEvent.VK_DOWN:
				getOverview().translateThumb(keyScrollAmount);
				keyScrollAmount = keyScrollAmount * 1.05f + 0.25f;
				if (keyScrollAmount > 50)
					keyScrollAmount = 50;
				break;
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		switch(e.getKeyCode()) {
			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
				getOverview().setStabilizationEnabled(true);
				break;
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

}
