/*
 * Draws one horizontal timeline of file revisions: a RevisionMark per file, a HistoryFlow bitmap
 * between each consecutive pair, and a cursor placed between the two files of the document the
 * DiffAnimator is animating. newFiles rebuilds the lists from the animator's file sequence, or
 * from the shortest path, which is computed on a worker thread and then applied on the event
 * thread. layoutMarks spaces the marks by each pair's change magnitude or copies their positions
 * from a layout model. Flow bitmaps are filled one pixel column per event-thread task. Real mouse
 * events, and the synthetic ones built by the grab, drag, release and hover methods, move the
 * cursor, queue animations, or make this strip the active one in a parent CompoundDiffTimeline.
 */
package fr.sydemex.diffanimation.timeline;

import fr.sydemex.diffanimation.DiffAnimator;
import fr.sydemex.diffanimation.DocumentAnimator;
import fr.sydemex.diffanimation.gui.GUIUtils;
import fr.sydemex.diffanimation.overview.DiffOverview;
import fr.sydemex.utils.DocumentFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

public class DiffTimeline extends JComponent implements MouseInputListener {
	//GUI constants
	public static final int   PADDING = 2;
	public static final int   MIN_MARK_WIDTH = 1;
	public static final int   MAX_MARK_WIDTH = 3;
	public static final int   MARK_MARGIN = 2;

	public static final Color MARK_COLOR = new Color(0.7f,0.7f,0.7f);
	public static final Color BORDER_COLOR = DiffOverview.BORDER_COLOR;
	public static final Color CURSOR_COLOR = DiffOverview.THUMB_COLOR;
	public static final Color CURSOR_FILL_COLOR = DiffOverview.THUMB_FILL_COLOR;
	public static final Color HOVER_COLOR = GUIUtils.multiplyAlpha(DiffOverview.THUMB_COLOR,0.4f);
	public static final Color HOVER_FILL_COLOR = new Color(.9f,.9f,1f,.8f);

	public static Stroke THIN_STROKE = new BasicStroke(1);

	//Data structures
	final DiffAnimator detailView;
	/**
	 * These three lists run in parallel: flows.get(i) and distances.get(i) describe the step from
	 * marks.get(i) to marks.get(i+1), so both hold one element fewer than marks.
	 */
	ArrayList<RevisionMark> marks = new ArrayList<RevisionMark>();
	ArrayList<HistoryFlow> flows = new ArrayList<HistoryFlow>();
	ArrayList<Float> distances = new ArrayList<Float>();

	//GUI structures
	float pickWidth;
	float maxDocumentHeight;

	RevisionMark hoveredMark;
	RevisionMark focusedMark;
	/**
	 * The cursor is a mark with a null filename. An x of -1000 parks it off-screen, and paint
	 * skips any cursor with a negative x.
	 */
	RevisionMark cursor = new RevisionMark(null);

	/**
	 * mark0 and mark1 are the marks of the current document's two files. flow01 is an extra flow
	 * spanning them when they are not adjacent.
	 */
	RevisionMark mark0,mark1;
	HistoryFlow flow01 = null;

	//GUI state
	int mouse_x;
	boolean dragging_cursor = false;
	boolean useShortestEditionPath = false;
	boolean active = true;
	DiffTimeline layoutModel = null;
	/**
	 * Each thread checks that it is still the one held here before applying its result, so only
	 * the most recently started thread takes effect.
	 */
	Thread shortestPathComputationThread = null;

	static final boolean regularDistribution = false;

	public DiffTimeline(DiffAnimator detailView,int height) {
		//initialize data structures
		this.detailView = detailView;
		cursor.setX(-1000);
		hoveredMark = null;

		//initialize GUI
		setPreferredSize(new Dimension(800,height));
		addMouseListener(this);
		addMouseMotionListener(this);
		// On resize the flow bitmaps restart and the marks are laid out again; layoutMarks itself
		// ends with another redrawHistoryFlows.
		addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e) {
				redrawHistoryFlows();
				layoutMarks();
			}
		});
	}

	public void useShortestEditionPath(boolean enable) {
		useShortestEditionPath = enable;
	}

	public void setLayoutModel(DiffTimeline timeline) {
		layoutModel = timeline;
	}

	public void clear() {
		mark0 = mark1 = null;
		flow01 = null;
		hoveredMark = focusedMark = null;
		cursor.setX(-1000);

		marks.clear();
		flows.clear();
		distances.clear();
	}

	public void newFiles() {
		clear();

		// A null from the shortest-path getter sends control into the background computation
		// below.
		String[] files = useShortestEditionPath?detailView.getCurrentFilesShortestPath():detailView.getCurrentFiles();

		if(files==null && useShortestEditionPath) {
			//shortest path not yet computed, so compute it and stall on that

			shortestPathComputationThread = new Thread() {
				public void run() {
					detailView.computeShortestPath();
					// the marks, flows and distances are rebuilt on the event thread, which paints
					// and picks them
					SwingUtilities.invokeLater(this::showShortestPath);
				}

				void showShortestPath() {
					// Each call that starts a new thread replaces the field, so the results of
					// older threads are dropped.
					if(shortestPathComputationThread==this) {
						//No newer thread has been started, so we can continue
						newFiles();

						//hide marks shared with the linked timeline if it is active
						if(layoutModel!=null && layoutModel.active) {
							hideRedundantMarks(layoutModel);
						}
					}
				}
			};
			shortestPathComputationThread.start();
		} else if(files==null || files.length<2) {
			return;
		} else {
			for(int i=0; i<files.length; i++) {
				RevisionMark mark = new RevisionMark(files[i]);
				marks.add(mark);

				// Every file after the first adds a flow and a distance from its predecessor; for
				// example, 4 files give 4 marks, 3 flows and 3 distances.
				if(i>0) {
					flows.add(new HistoryFlow(marks.get(i-1),mark));

					//compute distance between consecutive revisions
					DocumentAnimator document = DocumentFactory.createDocument(files[i-1],files[i]);
					float changeMagnitude = document.getChangeMagnitude();
					distances.add(changeMagnitude);
				}
			}

			layoutMarks();
			repaint();
		}
	}

	public void setMaxDocumentHeight(float maxDocumentHeight) {
		this.maxDocumentHeight = maxDocumentHeight;
	}

	public void layoutMarks() {
		if(marks.size()<=1) return; //hack to ignore events before list is ready

		//compute basic size units
		int w = getWidth();
		int h = getHeight();
		int n = marks.size();
		// Each mark gets an eighth of the per-revision width, clamped to between 1 and 3 pixels.
		// For example, w=800 and n=10 give 800/10/8=10, which clamps to 3. A narrow strip with
		// many files gives 0, which becomes 1.
		int markWidth = w/n/8;
		markWidth = Math.min(markWidth, MAX_MARK_WIDTH);
		markWidth = Math.max(markWidth, MIN_MARK_WIDTH);

		// The pick tolerance is eight mark widths, so 24 for 3-pixel marks.
		pickWidth = 4*2*markWidth;
		// internal_w is the span available for the marks' left edges, so the last mark ends
		// PADDING short of the right edge.
		int internal_w = w-markWidth-2*PADDING;

		if(regularDistribution) {
			for(int i=0; i<n; i++) {
				marks.get(i).setBounds(PADDING+internal_w*i/n,PADDING,markWidth,h-2*PADDING);
			}
		} else if(layoutModel!=null) {
			for(int i=0; i<n; i++) {
				//copy position from linked view
				RevisionMark model = layoutModel.marks.get(layoutModel.getMarkIndex(marks.get(i).filename));
				marks.get(i).setBounds(model.bounds.x, model.bounds.y, model.bounds.width, model.bounds.height);
			}
		} else {
			float x = PADDING;
			float totaldistance = 0;

			// Each gap weighs 0.5 plus its change magnitude, so identical revisions still stay
			// apart. For example, distances 0 and 1 weigh 0.5 and 1.5 out of a total of 2.0; with
			// internal_w=400 the marks sit at 2, 102 and 402.
			for(int i=0; i<n-1; i++) {
				totaldistance += 0.5f+distances.get(i);
			}

			for(int i=0; i<n; i++) {
				if(i!=0)
					x += internal_w*(0.5f+distances.get(i-1))/totaldistance;
				marks.get(i).setBounds(x,PADDING,markWidth,h-2*PADDING);
			}
		}

		// Flows take their size from the mark bounds, so they are laid out only after the marks.
		for(HistoryFlow flow : flows) {
			flow.layout();
		}

		if(flow01!=null) flow01.layout();

		// The cursor takes the current mark size but stays parked until updateCursorPosition
		// places it, and that never happens while the strip is inactive.
		cursor.setBounds(-1000,PADDING,markWidth,h-2*PADDING);
		updateCursorPosition();
		redrawHistoryFlows();
	}

	public void setActive(boolean active) {
		this.active = active;

		// Deactivation drops the cursor, hover, focus and the current pair, so an inactive strip
		// draws neither a cursor nor a spanning flow.
		if(!active) {
			cursor.setX(-1000);
			hoveredMark = focusedMark = null;
			mark0 = mark1 = null;
			flow01 = null;
		}

		repaint();
	}

	public void setAllVisible(boolean visible) {
		for(RevisionMark m : marks)
			m.setVisible(visible);
		for(HistoryFlow f : flows)
			f.setVisible(visible);

		repaint();
	}

	/**
	 * Hides each flow the other timeline has for the same ordered file pair, and only ever lowers
	 * visibility; setAllVisible(true) restores it. A flow's starting mark is hidden only when the
	 * previous flow is hidden too, or when there is none. For example, with flows A-B shared, B-C
	 * not shared and C-D shared, A, D and both shared flows are hidden, while B, C and flow B-C
	 * stay visible.
	 */
	public void hideRedundantMarks(DiffTimeline timeline) {
		HistoryFlow previousFlow = null;

		for(HistoryFlow f : flows) {
			if(timeline.getFlow(f.mark0.filename,f.mark1.filename)!=null) {
				f.setVisible(false);
				if(previousFlow==null || !previousFlow.visible)
					marks.get(getMarkIndex(f.mark0.filename)).setVisible(false);
			}

			previousFlow = f;
		}

		if(previousFlow!=null && !previousFlow.visible) {
			marks.get(marks.size()-1).setVisible(false);
		}

		repaint();
	}

	/**
	 * Matches filenames in direction order and returns the first flow from file1 to file2, or
	 * null.
	 */
	protected HistoryFlow getFlow(String file1, String file2) {
		for(HistoryFlow flow : flows) {
			if(flow.mark0.filename.equals(file1) && flow.mark1.filename.equals(file2))
				return flow;
		}
		return null;
	}

	/**
	 * Resets every bitmap, including flow01's, and restarts the column-by-column rendering from
	 * the first flow.
	 */
	protected void redrawHistoryFlows() {
		for(HistoryFlow flow : flows) {
			flow.newBitmap(maxDocumentHeight);
		}

		if(flow01!=null) flow01.newBitmap(maxDocumentHeight);

		drawing_flow = 0;
		drawFlowsIteration();
	}

	int drawing_flow = 0;
	/**
	 * Draws one column of one flow, then reschedules itself on the event thread. drawing_flow
	 * walks through the flows and then through flow01, which sits at index flows.size(). The chain
	 * ends once the index passes flows.size(), or at that index when there is no flow01. For
	 * example, with 2 flows plus flow01, indices 0, 1 and 2 are drawn in turn and index 3 ends the
	 * chain.
	 */
	protected void drawFlowsIteration() {
		if(drawing_flow > flows.size()) return;

		HistoryFlow currentFlow;

		if(drawing_flow == flows.size()) {
			if(flow01==null) return;
			currentFlow = flow01;
		} else {
			currentFlow = flows.get(drawing_flow);
		}

		//let the flow draw one step of its bitmap
		if(currentFlow.drawBitmapIteration()) {
			//drawing has finished; continue with the next
			drawing_flow++;
		}

		//we want to redraw the current flow until done and then continue with the next
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				drawFlowsIteration();
			}
		});

		repaint();
	}

	/**
	 * Returns the first matching index, so when a filename repeats, the later marks with that name
	 * are never found.
	 */
	protected int getMarkIndex(String filename) {
		for(int i=0; i<marks.size(); i++) {
			if(marks.get(i).filename.equals(filename))
				return i;
		}
		return -1;
	}

	/**
	 * Matches by identity, so the cursor, which is not in the list, gives -1.
	 */
	protected int getMarkIndex(RevisionMark mark) {
		for(int i=0; i<marks.size(); i++) {
			if(marks.get(i)==mark)
				return i;
		}
		return -1;
	}

	/**
	 * Returns the mark for which contains(x,pickWidth) holds and whose x is closest. The cursor is
	 * tried first, and a listed mark replaces it only when strictly closer, so ties go to the
	 * cursor. Returns null when nothing contains x.
	 */
	protected RevisionMark pick(int x) {
		RevisionMark bestPick = null;
		float minDistance = Float.MAX_VALUE;

		if(cursor.contains(x,pickWidth)) {
			minDistance = Math.abs(cursor.getX()-x);
			bestPick = cursor;
		}

		for(RevisionMark mark : marks) {
			if(mark.contains(x,pickWidth)) {
				if(Math.abs(mark.getX()-x)<minDistance) {
					minDistance = Math.abs(mark.getX()-x);
					bestPick = mark;
				}
			}
		}

		return bestPick;
	}

	/**
	 * Puts the cursor between the current pair's marks at the document's animation fraction. For
	 * example, marks at x=100 and x=300 with state 0.25 put the cursor at 150. When one file is
	 * not on this strip, its index is taken from the other file. When neither file is found, the
	 * cursor is parked.
	 */
	public void updateCursorPosition() {
		if(!active) return;

		DocumentAnimator document = detailView.getDocument();
		if(document != null) {
			int start = getMarkIndex(document.getFilename1());
			int end = getMarkIndex(document.getFilename2());
			if(start==-1) start = end;
			if(end==-1) end = start;

			if(start==-1 || end==-1) {
				mark0 = mark1 = null;
				flow01 = null;
				cursor.setX(-1000);
				repaint();
			} else {
				RevisionMark newmark0 = marks.get(start);
				RevisionMark newmark1 = marks.get(end);

				if(newmark0 != mark0 || newmark1 != mark1) {
					mark0 = newmark0;
					mark1 = newmark1;

					// A pair more than one step apart, for example indices 2 and 5, gets its own
					// flow01 over the skipped marks; adjacent pairs already have a regular flow
					// between them.
					if(getMarkIndex(mark1)-getMarkIndex(mark0)>1) {
						flow01 = new HistoryFlow(mark0,mark1);
						flow01.layout();
						flow01.newBitmap(maxDocumentHeight);

						// Rendering restarts at flow01 only when the regular flows are done;
						// otherwise it reaches flow01 after them.
						if(drawing_flow >= flows.size()) {
							drawing_flow = flows.size();
							drawFlowsIteration();
						}
					} else {
						flow01 = null;
					}
				}

				float t = document.getAnimationState();

				float oldCursorPosition = cursor.getX();
				float newCursorPosition = getX0() + t * (getX1()-getX0());
				// Both the old and the new cursor area are repainted, around setX. Hover is
				// rechecked at the last mouse x because the cursor may have moved under it, but
				// not during a drag.
				if(oldCursorPosition != newCursorPosition) {
					repaintCursor();
					cursor.setX(newCursorPosition);
					if(!dragging_cursor)
						updateHover();
					repaintCursor();
				}
			}
		} else {
			cursor.setX(-1000);
			repaint();
		}
	}

	protected void repaintCursor() {
		// Covers the cursor border plus 10 pixels to the left and 11 to the right, which leaves
		// room for what paint draws beside the cursor.
		repaint((int)cursor.border.x-2-8,(int)cursor.border.y-2,(int)cursor.border.width+5+8+8,(int)cursor.border.height+5);
	}

	protected void updateHover() {
		updateHover(mouse_x);
	}

	/**
	 * When no pair is set these return -2 and -1: the span is one pixel, so the interpolation
	 * stays finite and the cursor lands at a negative, unpainted x.
	 */
	protected float getX0() {
		if(mark0!=null)
			return mark0.getX();
		else
			return -2;
	}

	protected float getX1() {
		if(mark1!=null)
			return mark1.getX();
		else
			return -1;
	}

	protected void updateHover(int x) {
		// Does nothing while advance holds a focused mark; mouseMoved clears that focus first. A
		// change of hovered mark repaints and shows the hovered file in the window title, or
		// restores the title when nothing is hovered.
		if(focusedMark!=null) return;

		RevisionMark mark = pick(x);
		if(mark != hoveredMark) {
			hoveredMark = mark;
			repaint();

			if(hoveredMark == null)
				detailView.updateWindowTitle();
			else
				detailView.setWindowTitle(hoveredMark.getFilename());
		}
		// mouse_x is stored even when nothing changes, so the no-argument updateHover reuses it.
		mouse_x = x;
	}

	public void paint(Graphics graphics) {
		if(marks.size()==0) return; //hack to avoid null pointer exception. need to clean up this code.

		Graphics2D g = (Graphics2D)graphics;

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setStroke(THIN_STROKE);

		//clear background
		g.setColor(Color.white);
		g.fillRect(0,0,getWidth(),getHeight());

		String[] files = detailView.getCurrentFiles();
		if(files==null || files.length<2) return;

		//paint history flows
		for(HistoryFlow flow : flows) {
			flow.paint(g);
		}
		if(flow01!=null) flow01.paint(g);

		for(RevisionMark mark : marks) {
			// Marks strictly between the current pair's x positions are painted as skipped; these
			// are the marks that flow01 spans.
			boolean skipped = !regularDistribution && mark.getX() > getX0() && mark.getX() < getX1();
			mark.paint(g,skipped);
		}

		if(hoveredMark != null && hoveredMark != cursor) {
			hoveredMark.paintBorder(g,false,HOVER_FILL_COLOR,HOVER_COLOR);
		}

		if(focusedMark != null) {
			focusedMark.paintBorder(g,false,HOVER_FILL_COLOR,HOVER_COLOR);
		}

		// A negative x means the cursor is parked, either at -1000 or at the -2..-1 fallback.
		if(cursor.getX()<0) {
			//don't draw off-screen cursor
		} else if(cursor!=hoveredMark) {
			cursor.paintBorder(g,false,CURSOR_FILL_COLOR,CURSOR_COLOR);
		} else if(!dragging_cursor) {
			cursor.paintBorder(g,false,CURSOR_FILL_COLOR,CURSOR_COLOR);

			// t is the cursor's fraction of the way from mark0 to mark1. An arrow is shown only on
			// a side with room: t=0.05 shows only the right arrow, and t=0.5 shows both.
			float t = (cursor.getX()-getX0())/(getX1()-getX0());
			if(t>0.1f) cursor.paintLeftArrow(g,HOVER_FILL_COLOR,HOVER_COLOR);
			if(t<0.9f) cursor.paintRightArrow(g,HOVER_FILL_COLOR,HOVER_COLOR);
		} else {
			cursor.paintBorder(g,false,CURSOR_FILL_COLOR,CURSOR_COLOR);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if(marks.size()==0) return; //hack to avoid null pointer exception. need to clean up this code.

		updateHover(e.getX());
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if(marks.size()==0) return; //hack to avoid null pointer exception. need to clean up this code.

		focusedMark = null; //kill focus
		updateHover(e.getX());
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if(marks.size()==0) return; //hack to avoid null pointer exception. need to clean up this code.

		this.updateHover(-1000);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if(marks.size()==0) return; //hack to avoid null pointer exception. need to clean up this code.

		// Pressing an inactive strip inside a CompoundDiffTimeline first makes it the active one.
		if(getParent() instanceof CompoundDiffTimeline && !active)
			((CompoundDiffTimeline)getParent()).setActiveTimeline(this);

		if(hoveredMark != null) {
			if(hoveredMark != cursor) {
				// Pressing the mark of the file last animated to only snaps the cursor there; any
				// other mark queues an animation to its file.
				if(hoveredMark.filename.equals(detailView.getLastFilename()))
					cursor.setX(hoveredMark.getX());
				else
					detailView.queueAnimation(hoveredMark.getFilename());
			} else {
				// Pressing the cursor starts a drag and drops queued animations, so the drag alone
				// drives the current animation.
				dragging_cursor = true;
				detailView.emptyAnimationQueue();
				detailView.boostCurrentAnimation(false);
			}
			repaint();
			mouse_x = e.getX();
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if(marks.size()==0) return; //hack to avoid null pointer exception. need to clean up this code.

		if(dragging_cursor) {
			int dx = e.getX()-mouse_x;
			mouse_x = e.getX();
			cursor.translate(dx);

			// The drag maps mouse x onto the pair, with 0 at mark0 and 1 at mark1; for example,
			// marks at 100 and 300 with the mouse at 250 give 0.75.
			float t = (mouse_x-getX0())/(getX1()-getX0());
			detailView.setAnimationState(t,true);

			repaint();
		} else {
			// Dragging anywhere except on the cursor scrubs across marks and queues each newly
			// hovered file.
			RevisionMark lastHover = hoveredMark;
			updateHover(e.getX());
			if(hoveredMark!=null && hoveredMark!=lastHover) {
				// The cursor has a null filename, so passing over it queues nothing.
				if(hoveredMark.getFilename()!=null) {
					detailView.queueAnimation(hoveredMark.getFilename());
				}
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if(marks.size()==0) return; //hack to avoid null pointer exception. need to clean up this code.

		if(dragging_cursor) {
			float t = (mouse_x-getX0())/(getX1()-getX0());
			String file1 = detailView.getDocument().getFilename1();
			String file2 = detailView.getDocument().getFilename2();

			//animate forward if cursor has passed the time midpoint; otherwise back towards origin
			if(t>0.5)
				detailView.startAnimation(file1,file2,t,1f);
			else
				detailView.startAnimation(file1,file2,t,0f);
			// Undoes the boostCurrentAnimation(false) made when the drag began.
			detailView.boostCurrentAnimation(true);

			dragging_cursor = false;

			repaint();
		}
	}

	/**
	 * Moves focus by direction marks away from the file last animated to, clears hover, and queues
	 * the focused file; for example, last file at index 3 with direction -1 focuses index 2.
	 * Nothing happens during a drag, when that file is not on this strip, or when the target index
	 * is out of range.
	 */
	public void advance(int direction) {
		if(!dragging_cursor) {
			int lastMark = getMarkIndex(detailView.getLastFilename());

			if(lastMark != -1) {
				int newMark = lastMark+direction;

				if(newMark>=0 && newMark < marks.size()) {
					focusedMark = marks.get(newMark);
					hoveredMark = null;

					detailView.queueAnimation(focusedMark.getFilename());
					repaint();
				}
			}
		}
	}

	public void hoverCursor(boolean hover) {
		// Sends a synthetic move at the cursor's x, or at -1000 to leave, so the usual hover logic
		// runs without a real mouse.
		if(hover)
			mouseMoved(new MouseEvent(this,0,0,0,Math.round(cursor.getX()),getHeight()/2,0,false));
		else
			mouseMoved(new MouseEvent(this,0,0,0,-1000,getHeight()/2,0,false));
	}

	/**
	 * These build mouse events at mid-height for the matching handlers. grabCursor must come first
	 * so that dragging_cursor is set; without it dragCursor scrubs hover instead, and
	 * releaseCursor does nothing.
	 */
	public void grabCursor() {
		mousePressed(new MouseEvent(this,0,0,0,Math.round(cursor.getX()),getHeight()/2,0,false));
	}

	public void dragCursor(int dx) {
		// The handler measures dx from mouse_x, which the grab set to the cursor's rounded x, so
		// the cursor moves by about dx.
		mouseDragged(new MouseEvent(this,0,0,0,Math.round(cursor.getX()+dx),getHeight()/2,0,false));
	}

	public void releaseCursor() {
		mouseReleased(new MouseEvent(this,0,0,0,Math.round(cursor.getX()),getHeight()/2,0,false));
	}
}
