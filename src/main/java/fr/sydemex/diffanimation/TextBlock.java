package fr.sydemex.diffanimation;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * This class handles a TextBlock object. It is a text component that represents a single line of text. A {@link TextParagraph}
 * contains several text blocks, one for each line.
 * It could be a STABLE, DELETE, INSERT, or MOVE block. Each block keeps track of enclosed words.
 * @see Document, TextParagraph 
 *
 */

public class TextBlock {
	
	/**
	 * An enumeration of block type categories.
	 */
	public static enum Type {
		/**
		 * A block that remains unchanged.
		 */
		STABLE, 
		/**
		 * A block that is inserted.
		 */
		INSERT, 
		/**
		 * A block that is deleted.
		 */
		DELETE, 
		/**
		 * A block that is part of a moved text.
		 */
		MOVE};
		

	/**
	 *  The minimum value for scaling.
	 */
	public static final float MIN_SCALE = 0.0000001f;
	
	
	protected Type type;
	private int indexParagraph_v1;
	private int indexParagraph_v2;
	private int indexDoc_v1;
	private int indexDoc_v2;
	private int length;
	private boolean endsLine;
	
	protected String blocktext;
	private ArrayList<TextWord> words;
	
	private float scalex;
	private float scaley;

	/**
	 * Left bound and right bound of the displayed part of the line.
	 */
	private float[] xbounds = {0,0};
	
	private float[] 
	geometry = {0,0,0,0},
	geometry_v1 = {0,0,0,0},
	geometry_v2 = {0,0,0,0},
	geometry_v1v2 = {0,0,0,0},
	geometry_start = {0,0,0,0},
	geometry_end = {0,0,0,0},
	motion_v1_v2 = {0,0,0,0},
	motion_v1_v1v2 = {0,0,0,0},
	motion_v1v2_v2 = {0,0,0,0},
	motion = {0,0,0,0},
	null_motion = {0,0,0,0};
	
	
	/**
	 * Boolean to define if a text block has to be wrapped up and left or down and right.
	 * {@code true} means that the line has to be wrapped.
	 * @see TextBlock#geometry, TextBlock#computeShape
	 */
	private boolean[]
	          // TO IMPROVE: these could be joined in one array by doubling the version number.                      
	          wrap_v1_v2 = new boolean[2],
	          wrap_v1_v1v2 = new boolean[2],
			  wrap_v1v2_v2 = new boolean[2],
			  wrap = new boolean[2];
	
	ArrayList<Rectangle2D.Float> shape;
	
	
	
	/**
	 * Creates a text block with positional and type information.
	 * @param indexDoc the index of the text block in the enclosing document.
	 * @param length the length of the text block.
	 * @param text line text.
	 * @param type the block type.
	 * @param endsLine indicates if the block ends the line.
	 */
	public TextBlock(int indexDoc, int length, String text, Type type, boolean endsLine) {
	
		this.indexDoc_v1 = indexDoc;
		this.indexDoc_v2 = indexDoc;
		this.type = type;
		this.endsLine = endsLine;
		this.blocktext = text;
		this.length = length;
		this.words = new ArrayList<TextWord> ();
		this.shape = new ArrayList<Rectangle2D.Float> ();
		this.scalex = 1.0f;
		this.scaley = 1.0f;
		this.splitIntoWords();
	}

	/**
	 * Return the block type.
	 * @return the block type.
	 */
	public Type getType() {
		return this.type;
	}
	
	/**
	 * Returns the index of the text block in the enclosing document.
	 * @param version version index of document
	 * @return the index of the text block in the enclosing document.
	 */
	public int getIndexDocument(Document.Version version) {
		// Any version other than V1, including V1_V2, reads the V2 index.
		if (version == Document.Version.V1)
			return this.indexDoc_v1;
		else
			return this.indexDoc_v2;
	}
	
	/**
	 * Returns the index of the text block in the enclosing paragraph.
	 * @param version version index of document
	 * @return the index of the text block in the enclosing paragraph.
	 */
	public int getIndexParagraph(Document.Version version) {
		if (version == Document.Version.V1)
			return this.indexParagraph_v1;
		else
			return this.indexParagraph_v2;
	}
	
	/**
	 * Returns the length of the text block in the enclosing document.
	 * @return the length of the text block block in the enclosing document.
	 */
	public int length() {
		return this.length;
	}
	
	/**
	 * Returns the length of the text block depending on shared state 
	 * between versions and version in which block appears. An inserted block 
	 * has no length in V1, and any other non-stable block has no length in V2.
	 * @param version version index of document
	 * @return the length of the text block block in the enclosing document.
	 */
	public int length(Document.Version version) {
		// V1_V2 always reports the full length. Only INSERT blocks vanish in V1, and DELETE or
		// MOVE blocks vanish in V2.
		if (this.type == Type.STABLE || version == Document.Version.V1_V2)
			return this.length;
		else if (this.type == Type.INSERT)
			return version == Document.Version.V1 ? 0 : this.length;
		else 
			return version == Document.Version.V2 ? 0 : this.length;
	}
	
	/**
	 * Precomputes whether a block wraps in motion between two versions. 
	 * @param vstart starting version
	 * @param vend ending version
	 * @param value wrap up boolean
	 */
	public void setPrecomputedWrapUpLeft(Document.Version vstart, Document.Version vend, boolean value) {
		// TO IMPROVE: use a doubled array instead.
		if (vstart == Document.Version.V1 && vend == Document.Version.V2)
			this.wrap_v1_v2[0] = value;
		else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2)
			this.wrap_v1_v1v2[0] = value;
		else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2)
			this.wrap_v1v2_v2[0] = value;
	}
	
	/**
	 * Get precomputed wrap up depending on transition between two versions.
	 * @param vstart starting version
	 * @param vend ending version
	 * @return wrap up boolean
	 */
	public boolean getPrecomputedWrapUpLeft(Document.Version vstart, Document.Version vend) {
		// TO IMPROVE: use a doubled array instead.
		if (vstart == Document.Version.V1 && vend == Document.Version.V2)
			return this.wrap_v1_v2[0];
		else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2)
			return this.wrap_v1_v1v2[0];
		else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2)
			return this.wrap_v1v2_v2[0];
		else
			return false;
	}
	
	
	/**
	 * Get precomputed wrap down depending on transition between two versions.
	 * @param vstart starting version
	 * @param vend ending version
	 * @return wrap down boolean
	 */
	public boolean getPrecomputedWrapDownRight(Document.Version vstart, Document.Version vend) {
		if (vstart == Document.Version.V1 && vend == Document.Version.V2)
			return this.wrap_v1_v2[1];
		else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2)
			return this.wrap_v1_v1v2[1];
		else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2)
			return this.wrap_v1v2_v2[1];
		else
			return false;
	}
	
	/**
	 * Precomputes whether a block wraps in motion between two versions. 
	 * @param vstart starting version
	 * @param vend ending version
	 * @param value wrap down boolean
	 */
	public void setPrecomputedWrapDownRight(Document.Version vstart, Document.Version vend, boolean value) {
		if (vstart == Document.Version.V1 && vend == Document.Version.V2)
			this.wrap_v1_v2[1] = value;
		else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2)
			this.wrap_v1_v1v2[1] = value;
		else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2)
			this.wrap_v1v2_v2[1] = value;
	}
	
	/**
	 * Sets the wrap array to precomputed bounds according to motion between two specified versions.
	 * @param vstart starting version
	 * @param vend ending version
	 */
	public void setWrap(Document.Version vstart, Document.Version vend) {
		// wrap is aliased to one of the precomputed arrays rather than copied, so later
		// setPrecomputedWrap calls for that transition are seen through
		// getWrapUpLeft/getWrapDownRight.
		if (vstart == Document.Version.V1 && vend == Document.Version.V2)
			this.wrap = this.wrap_v1_v2;
		else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2)
			this.wrap = this.wrap_v1_v1v2;
		else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2)
			this.wrap = this.wrap_v1v2_v2;
		else {
			// For any other pair the flags are cleared in place. If wrap still aliases a
			// precomputed array, that array is cleared too.
			if (this.wrap == null)
				this.wrap = new boolean[2];
			else {
				this.wrap[0] = false;
				this.wrap[1] = false;
			}
		}
	}
	
	/**
	 * @return the wrap up precomputed boolean.
	 */
	public boolean getWrapUpLeft() {
		return this.wrap[0];
	}
	
	/**
	 * @return the wrap down precomputed boolean.
	 */
	public boolean getWrapDownRight() {
		return this.wrap[1];
	}
	
	
	/**
	 * The bounds keep the point x0 fixed while the line shrinks around it: xmin = x0*(1-scalex),
	 * and the line is lineWidth*scalex wide. With lineWidth 600, x0 100 and scalex 0.5, the bounds
	 * are 50 to 350, and 100 is still at the same relative place, 50 + 0.5*100. At scale 1 the
	 * bounds are the full line, 0 to lineWidth.
	 */
	private void computeXbounds(float lineWidth, Document.Version vstart, Document.Version vend) {
		
		float[] geom_start = this.getStartGeometry();
		float[] geom_end = this.getEndGeometry();
		
		// Stable blocks and blocks marked to wrap down-right use the full line width. Other blocks
		// shrink toward their own anchor.
		if (this.type != Type.STABLE && !this.getWrapDownRight()) {
			float x0 = geom_start[0];
			// A deleted block anchors on its end geometry unless the motion ends in V1_V2. The
			// start and end geometry must be set before this runs, since it reads them directly.
			if (this.type == Type.DELETE && vend != Document.Version.V1_V2)
				x0 = geom_end[0];
			float width = lineWidth * this.scalex;
			float xmin = x0*(1-this.scalex);
			float xmax = xmin+width;
			this.xbounds[0] = xmin;
			this.xbounds[1] = xmax;
		}
		else {
			this.xbounds[0] = 0f;
			this.xbounds[1] = lineWidth;
		}
	}
	
	/**
	 * Return the shape of the block, as rectangles computed from the geometrical position of the block.
	 * @return the rectangles making up the block shape.
	 */
	public ArrayList<Rectangle2D.Float> getShape() {
		return this.shape;
	}
		
	
	
	/**
	 * Computes the rectangles of the block shape from its current geometry, wrapping over lines
	 * and taking the current scales into account.
	 */
	public void computeShape(Settings settings, Document.Version vstart, Document.Version vend) {
		
		float lineWidth = settings.lineWidth;
		float lineHeight = settings.lineHeight;
		float zoomedLineHeight = lineHeight * this.scaley;
		
		float  x1 = this.geometry[0];
		float y1 = this.geometry[1];
		float x2 = this.geometry[2];
		float y2 = this.geometry[3];
		
		float height = y2-y1;
		float width = x2-x1;
	
		
		// xbounds must be updated before the shape is built, because the unwrapped scaled branch
		// reads them.
		this.computeXbounds(lineWidth, vstart, vend);
		this.shape.clear();
		
		// A block with zero size is drawn as a zero-width caret of the zoomed line height, centred
		// vertically on y1.
		if (height == 0 && width == 0) {
			Rectangle2D.Float r = new Rectangle2D.
			Float(x1, y1-zoomedLineHeight/2, 0, zoomedLineHeight);
			this.shape.add(r);
			return;
		}
		
		
		   
		if (this.scalex == 1 && this.scaley == 1) {
		  
			// These loops bring x into [0, lineWidth]. Each line width moved left or right changes
			// y by one line. For example, with lineWidth 600 and lineHeight 20, x1 = 650 at y1 = 0
			// becomes x1 = 50 at y1 = 20.
			while (x1 < 0) {
				x1 += lineWidth;
				y1 -= lineHeight;
			}
			while (x1 > lineWidth) {
				x1 -= lineWidth;
				y1 += lineHeight;
			}
			while (x2 < 0) {
				x2 += lineWidth;
				y2 -= lineHeight;
			}
			while (x2 > lineWidth) {
				x2 -= lineWidth;
				y2 += lineHeight;
			}
			
			height = y2 - y1;	
			// Slight delta to take into account rounding with floats.
			if (height <= lineHeight+0.1f) {
				Rectangle2D.Float r = new Rectangle2D.
				Float(x1, y1, x2-x1, lineHeight);
				this.shape.add(r);
				return;
			}
		    
			Rectangle2D.Float r1 = new Rectangle2D.
			Float(x1, y1, lineWidth-x1, lineHeight);
			this.shape.add(r1);
			
			Rectangle2D.Float r2 = new Rectangle2D.
			Float(0f, y2-lineHeight, x2, lineHeight);
			this.shape.add(r2);
		    
			// Middle band between the first and last lines. It is added only when it has some
			// height, so a block spanning exactly two lines gives two rectangles.
			Rectangle2D.Float r3 = new Rectangle2D.
			Float(0f, y1+lineHeight, lineWidth, y2-y1-2*lineHeight);
			if (r3.height > 1)
				this.shape.add(r3);
		}
		else {

			// Blocks that wrap down-right step between lines by the full line height but draw
			// zoomed-height rectangles.
			if (this.getPrecomputedWrapDownRight(vstart, vend)) {
				while (x1 < 0) {
					x1 += lineWidth;
					y1 -= lineHeight;
				}
				while (x1 > lineWidth) {
					x1 -= lineWidth;
					y1 += lineHeight;
				}
				while (x2 < 0) {
					x2 += lineWidth;
					y2 -= lineHeight;
				}
				while (x2 > lineWidth) {
					x2 -= lineWidth;
					y2 += lineHeight;
				}
				
				height = y2 - y1;
				// Slight delta to take into account rounding with floats.
				if (height <= zoomedLineHeight+0.1f) {
					Rectangle2D.Float r = new Rectangle2D.
					Float(x1, y1, x2-x1, zoomedLineHeight);
					this.shape.add(r);
					return;
				}

				Rectangle2D.Float r1 = new Rectangle2D.
				Float(x1, y1, lineWidth-x1, zoomedLineHeight);
				this.shape.add(r1);

				Rectangle2D.Float r2 = new Rectangle2D.
				Float(0f, y2-zoomedLineHeight, x2, zoomedLineHeight);
				this.shape.add(r2);

				Rectangle2D.Float r3 = new Rectangle2D.
				Float(0f, y1+zoomedLineHeight, lineWidth, y2-y1-2*zoomedLineHeight);
				// The middle band needs at least one unscaled line height here, so a thin band
				// left by shrinking is dropped.
				if (r3.height >= lineHeight) 
					this.shape.add(r3);
			}
			else {
				// Shrinking blocks step between lines by the zoomed height, so wrapped pieces stay
				// stacked at their scaled spacing.
				while (x1 < 0) {
					x1 += lineWidth;
					y1 -= zoomedLineHeight;
				}
				while (x1 > lineWidth) {
					x1 -= lineWidth;
					y1 += zoomedLineHeight;
				}
				while (x2 < 0) {
					x2 += lineWidth;
					y2 -= zoomedLineHeight;
				}
				while (x2 > lineWidth) {
					x2 -= lineWidth;
					y2 += zoomedLineHeight;
				}
				
				height = y2 - y1;
				// Slight delta to take into account rounding with floats.
				if (height <= zoomedLineHeight+0.1f) {
					Rectangle2D.Float r = new Rectangle2D.
					Float(x1, y1, x2-x1, zoomedLineHeight);
					this.shape.add(r);
					return;
				}

				// In this branch the pieces are clipped horizontally to xbounds instead of
				// 0..lineWidth, matching the shrunk line width.
				Rectangle2D.Float r1 = new Rectangle2D.
				Float(x1, y1, xbounds[1]-x1, zoomedLineHeight);
				this.shape.add(r1);

				Rectangle2D.Float r2 = new Rectangle2D.
				Float(xbounds[0], y2-zoomedLineHeight, x2-xbounds[0], zoomedLineHeight);
				this.shape.add(r2);
				
				Rectangle2D.Float r3 = new Rectangle2D.
				Float(xbounds[0], y1+zoomedLineHeight, xbounds[1]-xbounds[0], y2-y1-2*zoomedLineHeight);
				// The 0.1 tolerance absorbs float rounding, so a band exactly one zoomed line high
				// is kept.
				if (r3.height >= zoomedLineHeight-0.1f) 
					this.shape.add(r3);
			}
		}
		
	}
	
	
	/**
	 * Sets the geometry bounds of the text block rectangle.
	 * @param x1 x-coord of top left corner of Rectangle2D representing geometry of text block.
	 * @param y1 y-coord of top left corner of Rectangle2D representing geometry of text block.
	 * @param x2 x-coord of bottom right corner of Rectangle2D representing geometry of text block.
	 * @param y2 y-coord of bottom right corner of Rectangle2D representing geometry of text block.
	 */
	public void setGeometry(float x1, float y1, float x2, float y2) {
		this.geometry[0] = x1;
		this.geometry[1] = y1;
		this.geometry[2] = x2;
		this.geometry[3] = y2;
	}
	
	/**
	 * @return geometry bounds array of text block rectangle.
	 */
	public float[] getGeometry() {
		return this.geometry;
	}
	
	/**
	 * Sets precomputed start geometry that depends on in-motion state. Rectangle start coords.
	 * Version can be V1, V2, V1_V2.
	 * @param version V1, V2 or V1_V2
	 */
	public void setStartGeometry(Document.Version version) {
		// geometry_start aliases the precomputed array, so later edits to that version's geometry,
		// such as correctPrecomputedGeometry, show through. An unknown version leaves the previous
		// value in place.
		if (version == Document.Version.V1)
			this.geometry_start = this.geometry_v1;
		else if (version == Document.Version.V2)
			this.geometry_start = this.geometry_v2;
		else if (version == Document.Version.V1_V2)
			this.geometry_start = this.geometry_v1v2;
	}
	
	/**
	 * @return start geometry parameters with top left and bottom right coords of rectangle.
	 */
	public float[] getStartGeometry() {
		return this.geometry_start;
	}
	
	/**
	 * Sets precomputed end geometry that depends on in-motion state. Rectangle end coords.
	 * Version can be V1, V2, V1_V2.
	 * @param version V1, V2 or V1_V2
	 */
	public void setEndGeometry(Document.Version version) {
		// Same aliasing rule as setStartGeometry.
		if (version == Document.Version.V1)
			this.geometry_end = this.geometry_v1;
		else if (version == Document.Version.V2)
			this.geometry_end = this.geometry_v2;
		else if (version == Document.Version.V1_V2)
			this.geometry_end = this.geometry_v1v2;
	}
	
	/**
	 * @return end geometry parameters with top left and bottom right coords of rectangle.
	 */
	public float[] getEndGeometry() {
		return this.geometry_end;
	}
	
	/**
	 * Precomputes specified geometry bounds of the text block rectangle. Rectangle can change 
	 * geometrical properties between two versions depending on displayed line.
	 * @param x1 x-coord of top left corner of Rectangle2D representing geometry of text block.
	 * @param y1 y-coord of top left corner of Rectangle2D representing geometry of text block.
	 * @param x2 x-coord of bottom right corner of Rectangle2D representing geometry of text block.
	 * @param y2 y-coord of bottom right corner of Rectangle2D representing geometry of text block.
	 * @param version V1, V2 or V1_V2
	 */
	public void setPrecomputedGeometry(float x1, float y1, float x2, float y2, Document.Version version) {
		if (version == Document.Version.V1) {
			this.geometry_v1[0] = x1;
			this.geometry_v1[1] = y1;
			this.geometry_v1[2] = x2;
			this.geometry_v1[3] = y2;
		}
		else if (version == Document.Version.V2) {
			this.geometry_v2[0] = x1;
			this.geometry_v2[1] = y1;
			this.geometry_v2[2] = x2;
			this.geometry_v2[3] = y2;
		}
		else {
			this.geometry_v1v2[0] = x1;
			this.geometry_v1v2[1] = y1;
			this.geometry_v1v2[2] = x2;
			this.geometry_v1v2[3] = y2;
		}
	
	}
	
	/**
	 * Corrects precomputed line positions to match with those of words after word positions have 
	 * been computed with {@link #computeWordBounds(Settings)}. The block bounds are taken from the 
	 * start of the first word and the end of the last word.
	 * Note that this method can only be called if the geometrical position of words has been determined.
	 * @param version V1, V2 or V1_V2
	 */
	public void correctPrecomputedGeometry(Document.Version version) {
		// Without words there is no first or last word, so the precomputed geometry is left
		// unchanged.
		if (this.words.size() == 0)
			return;
		// Block bounds become the top-left corner of the first word and the bottom-right corner of
		// the last word for the same version.
		TextWord firstword = this.words.get(0);
		TextWord lastword = this.words.get(this.words.size()-1);
		if (version == Document.Version.V1) {
			this.geometry_v1[0] = firstword.geometry_v1[0];
			this.geometry_v1[1] = firstword.geometry_v1[1];
			this.geometry_v1[2] = lastword.geometry_v1[2];
			this.geometry_v1[3] = lastword.geometry_v1[3];
		}
		else if (version == Document.Version.V2) {
			this.geometry_v2[0] = firstword.geometry_v2[0];
			this.geometry_v2[1] = firstword.geometry_v2[1];
			this.geometry_v2[2] = lastword.geometry_v2[2];
			this.geometry_v2[3] = lastword.geometry_v2[3];
		}
		else {
			this.geometry_v1v2[0] = firstword.geometry_v1v2[0];
			this.geometry_v1v2[1] = firstword.geometry_v1v2[1];
			this.geometry_v1v2[2] = lastword.geometry_v1v2[2];
			this.geometry_v1v2[3] = lastword.geometry_v1v2[3];
		}
	}
	
	/**
	 * Returns precomputed geometry bounds array of text block rectangle, depending on version 
	 * state.
	 * @param version V1, V2 or V1_V2
	 * @return precomputed geometry bounds array of text block rectangle.
	 */
	public float[] getPrecomputedGeometry(Document.Version version) {
		if (version == Document.Version.V1)
			return this.geometry_v1;
		else if (version == Document.Version.V2)
			return this.geometry_v2;
		else
			return this.geometry_v1v2;
	}
	
	/**
	 * Precomputes specified motion vector parameters. Three possible motion states:
	 * from V1 to V2, V1 to V1+V2, and V1+V2 to V2.
	 * @param vstart start vector
	 * @param vend end vector
	 */
	public void setPrecomputedMotion(Document.Version vstart, Document.Version vend, float m_x1, float m_y1, float m_x2, float m_y2) {
		if (vstart == Document.Version.V1 && vend == Document.Version.V2) {
			this.motion_v1_v2[0] = m_x1;
			this.motion_v1_v2[1] = m_y1;
			this.motion_v1_v2[2] = m_x2;
			this.motion_v1_v2[3] = m_y2;
		}
		else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2) {
			this.motion_v1_v1v2[0] = m_x1;
			this.motion_v1_v1v2[1] = m_y1;
			this.motion_v1_v1v2[2] = m_x2;
			this.motion_v1_v1v2[3] = m_y2;
		}
		else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2) {
			this.motion_v1v2_v2[0] = m_x1;
			this.motion_v1v2_v2[1] = m_y1;
			this.motion_v1v2_v2[2] = m_x2;
			this.motion_v1v2_v2[3] = m_y2;
		}
	}
	
	
	/**
	 * Get motion vector depending on specified version state. Three possible motion states:
	 * from V1 to V2, V1 to V1+V2, and V1+V2 to V2.
	 * @param vstart start vector
	 * @param vend end vector
	 * @return motion vector that depends on version state.
	 */
	public float[] getPrecomputedMotion(Document.Version vstart, Document.Version vend) {
		// Equal versions share the single null_motion array, which is all zeros and is never
		// written by this class. Pairs other than the three supported transitions return null.
		if (vstart == vend)
			return this.null_motion;
		if (vstart == Document.Version.V1 && vend == Document.Version.V2)
			return this.motion_v1_v2;
		else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2)
			return this.motion_v1_v1v2;
		else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2)
			return this.motion_v1v2_v2;
		else return null;
	}
	
	/**
	 * Set motion vector to precomputed vector based on specified version state.
	 * @param vstart start vector
	 * @param vend end vector
	 */
	public void setMotion(Document.Version vstart, Document.Version vend) {
		// For a pair that is not supported and not equal, motion keeps its previous value.
		if (vstart == vend)
			this.motion = this.null_motion;
		else if (vstart == Document.Version.V1 && vend == Document.Version.V2)
			this.motion = this.motion_v1_v2;
		else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2)
			this.motion = this.motion_v1_v1v2;
		else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2)
			this.motion = this.motion_v1v2_v2;
	}
	
	/**
	 * @return the motion vector parameters for current version state, with initial coords and motion coords.
	 */
	public float[] getMotion() {
		return this.motion;
	}
	
	/**
	 * @return the current scale factor for horizontal scaling of line
	 */
	public float getScalex() {
		return this.scalex;
	}
	
	/**
	 * @return the current scale factor for vertical scaling of line.
	 */
	public float getScaleY() {
		return this.scaley;
	}
	
	/**
	 * Sets both x- and y- scale factors to the specified values.
	 * @param scalex new x scale factor
	 * @param scaley new y scale factor
	 */
	public void setScales(float scalex, float scaley) {
		this.scalex = scalex;
		this.scaley = scaley;
	}
	/**
	 * Computes scaling for current version state and motion index. Stable lines don't scale, nor do 
	 * deleted lines when going to V1_V2 or inserted lines when starting from V1_V2.
	 * @param motion_t on-going motion index
	 * @param vstart start vector
	 * @param vend end vector
	 */
	public void computeScales(float motion_t, Document.Version vstart, Document.Version vend) {	
		// Scales are reset first so that the early returns leave an unscaled block.
		this.scalex  = 1.0f;
		this.scaley  = 1.0f;
		
		if (vend == vstart)
			return;
		
		// Records which non-stable type does not change size in this transition: deleted blocks
		// when going to V1_V2, inserted blocks when starting from V1_V2.
		Type stable = null;
		
		if (vend == Document.Version.V1_V2) 
			stable = Type.DELETE;
		else if (vstart == Document.Version.V1_V2)
			stable = Type.INSERT;
	
		if (this.type == Type.STABLE || this.type == stable) 
			return;
		
		// Deleted blocks shrink and inserted blocks grow with motion_t. For example, motion_t 0.25
		// gives scale 0.75 for a deleted block and 0.25 for an inserted one. MOVE blocks stay at
		// 1.
		if (this.type == Type.DELETE) {
			this.scalex = 1.0f-motion_t;
			this.scaley = 1.0f-motion_t;
		}
			
		else if (this.type == Type.INSERT) {
			this.scalex = motion_t;
			this.scaley = motion_t;
		}
		
		// Scales are kept strictly positive, so a block at motion_t 0 (inserted) or 1 (deleted)
		// gets MIN_SCALE instead of zero.
		if (this.scalex == 0)
			this.scalex = MIN_SCALE;
		if (this.scaley == 0)
			this.scaley = MIN_SCALE;
		
	}
	
	/**
	 * Returns if the text block ends the line.
	 * @return if the text block ends the line.
	 */
	public boolean endsLine() {
		return this.endsLine;
	}
	
	/**
	 * Sets the position of the block in the document.
	 * @param index block position
	 */
	public void setIndexDocument(Document.Version version, int index) {
		// Any version other than V1 writes the V2 index, so V1_V2 updates the V2 position.
		if (version == Document.Version.V1)
			this.indexDoc_v1 = index;
		else
			this.indexDoc_v2 = index;
	}
	
	/**
	 * Sets the position of the block in its paragraph.
	 * @param index
	 */
	public void setIndexParagraph(Document.Version version, int index) {
		if (version == Document.Version.V1)
			this.indexParagraph_v1 = index;
		else
			this.indexParagraph_v2 = index;	
	}
	
	/**
	 * Sets the type of the text block.
	 * @param type the new text block type.
	 */
	public void setType(Type type) {
		this.type = type;
	}
	
	/**
	 * Returns the block text.
	 * @return the block text.
	 */
	public String getText() {
		return this.blocktext;
	}
	/**
	 * Returns the words in the text block.
	 * @return the words in the text block.
	 */
	public ArrayList<TextWord> getWords() {
		return this.words;
	}
	
	/**
	 * Comparison function between two text blocks. Extracts the one with a lower 
	 * document position. Positional values can change between versions!
	 * TODO: add an argument to choose to compare document positions
	 * or paragraph positions?
	 * @param tb another text block to be compared to
	 * @return -1 if this block has a lower position than 'tb', or 1 else.
	 */
	public int compareTo(TextBlock tb) {
		
		// Only V1 document indices are compared, and the result is never 0. When indices are
		// equal, this block sorts first only if the other block is a deletion, so the order is not
		// symmetric for equal positions.
		if (this.indexDoc_v1 == tb.getIndexDocument(Document.Version.V1)) {
			return tb.getType() == Type.DELETE ? -1 : 1;
		}
		else
			return this.indexDoc_v1 < tb.getIndexDocument(Document.Version.V1) ? -1 : 1;
	}
	
	/**
	 * Split the block into words.
	 */
	public void splitIntoWords() {
		
		// Words are rebuilt from blocktext, so calling this again after a text change discards
		// earlier words and their geometry.
		this.words.clear();
		
		String remainingtext = this.blocktext;
		int nextIndex = this.getNextSeparatorIndex(remainingtext);
		int wordIndex = 0;
		// A separator that is the last character of the block does not start a new word, so it
		// stays attached to the final word. The check uses wordIndex + nextIndex, the separator's
		// position in the whole block text. For "ab cd" this yields "ab " at index 0 and "cd" at
		// index 3; for "ab " it yields a single word "ab ".
		while (nextIndex!=-1 && wordIndex+nextIndex < this.blocktext.length()-1) {	
			// Each word keeps its trailing separator, so word lengths add up to the block text
			// length and wordIndex stays a character offset into blocktext.
			String word = remainingtext.substring(0,nextIndex+1);
			TextWord tw = new TextWord(word, wordIndex);
			this.words.add(tw);
			wordIndex += word.length();
			remainingtext = remainingtext.substring(nextIndex+1);
			nextIndex = this.getNextSeparatorIndex(remainingtext);
		}	
		// The remainder is always added, so a block has at least one word even when its text is
		// empty; in that case the single word is the empty string.
		TextWord tw = new TextWord(remainingtext,wordIndex);
		this.words.add(tw);	
	}
	
	/**
	 * Returns the smallest index of a space, tab or newline in text, or -1 when none occurs. Each
	 * candidate is kept only when it is not -1, so a missing separator never wins the minimum.
	 */
	private int getNextSeparatorIndex(String text) {

		int nextSpace = text.indexOf(' ');
		int nextTab = text.indexOf('\t');
		int nextEnter = text.indexOf('\n');
		if (nextSpace == -1 && nextEnter == -1 && nextTab == -1)
			return -1;
		else {
			if (nextSpace !=-1) {
				int index = nextSpace;
				if (nextTab != -1)
					index = (nextSpace < nextTab) ? nextSpace : nextTab;
				if (nextEnter != -1)
					index = (index < nextEnter) ? index : nextEnter;
				return index;
			}
			else if (nextTab != -1) {
				if (nextEnter != -1) 
					return (nextTab < nextEnter) ? nextTab : nextEnter;
				else return nextTab;
			}
			else return nextEnter;
		}
	}
	
	
	/**
	 * Lays out words for V1 only, starting at the V1 top-left of the block and moving to the next
	 * line when the next advance does not fit in the remaining line width. Every word is advanced
	 * by the nominal layout's advance, not by its own text width.
	 */
	public void computeWordBounds(Settings settings) {
		
		// Offset from the line top to the baseline.
		float ascent = settings.nominalTextLayout.getAscent()+settings.nominalTextLayout.getLeading();
		// Currently drawn advance, starting from the left of the block.
		float currentAdvance = this.geometry_v1[0];
		// Current baseline position of word to display.
		float currentBaseLine = this.geometry_v1[1]+ascent;
		
		for (TextWord tw: this.words) {
			
			String word = tw.getText();
			// Empty words get no geometry and take no space.
			if (word.length() == 0)
				continue;
			
			float wrappingWidth = settings.lineWidth-currentAdvance;
			// After wrapping, the word starts at x = 0 on the next line, one lineHeight lower.
			if (settings.nominalTextLayout.getAdvance() > wrappingWidth) {
				currentBaseLine += settings.lineHeight;
				currentAdvance = 0;
			}
			
			tw.setPrecomputedGeometry(currentAdvance, currentBaseLine, currentAdvance+settings.nominalTextLayout.getAdvance(), 
					currentBaseLine+settings.lineHeight, Document.Version.V1);
			currentAdvance += settings.nominalTextLayout.getAdvance();
		}
	}
	
	/**
	 * Inner class for a word of this block. It has its own per-version geometry and motion, which
	 * follow the same aliasing rules as the block. geometry_start, geometry_end and motion stay
	 * null until set.
	 */
	public class TextWord {
		
		private String text;
		private int index;
		private float[] 
		geometry,
		geometry_v1,
		geometry_v2,
		geometry_v1v2,
		geometry_start,
		geometry_end,
		motion_v1_v2,
		motion_v1_v1v2,
		motion_v1v2_v2,
		motion;
		
		private float advance;
		private float visibleadvance;
		private float full_word_advance_v1;
		private float full_word_advance_v2;
		private float full_word_advance_v1v2;
		
		
		/**
		 * index is the word's character offset in the block text, as given by splitIntoWords.
		 */
		public TextWord(String text, int index) {
			this.text = text;
			this.index = index;
			this.geometry = new float[]{0,0,0,0};
			this.geometry_v1 = new float[]{0,0,0,0};
			this.geometry_v2 = new float[]{0,0,0,0};
			this.geometry_v1v2 = new float[]{0,0,0,0};
			this.motion_v1_v2 = new float[]{0,0,0,0};
			this.motion_v1_v1v2 = new float[]{0,0,0,0};
			this.motion_v1v2_v2 = new float[]{0,0,0,0};
			
		}
		
		public String getText() {
			return this.text;
		}
		
		public int getTrailingSpaces() {
			// Counts at most one trailing space, even when the word ends with several spaces.
			return this.text.endsWith(" ") ? 1 : 0; // TO IMPROVE: add an optional boolean instead, and only use one space.
		}
		
		/**
		 * Returns the index of the word in the text block.
		 * @return the index of the word in the text block.
		 */
		public int getIndex() {
			return this.index;
		}
		
		public int getSize() {
			return this.text.length();
		}
		
		/**
		 * Return the advance of a word as the sum of the widths of its glyphs.
		 * Excludes trailing spaces.
		 * Biased by italic slant.
		 * @return the advance of a word as the sum of the widths of its glyphs.
		 * Excludes trailing spaces.
		 * Biased by italic slant.
		 */
		public float getAdvance() {
			return this.advance;
		}
		
		/**
		 * Return the advance of a word as the sum of the widths of its non blank glyphs.
		 * Excludes trailing spaces.
		 * Biased by italic slant.
		 * @return the advance of a word as the sum of the widths of its non blank glyphs.
		 * Excludes trailing spaces.
		 * Biased by italic slant.
		 */
		public float getVisibleAdvance() {
			return this.visibleadvance;
		}
		
		/**
		 * Returns the width of the whole word, including trailing white.
		 * This is the maximal value obtained by summing the widths of all image elements. 
		 * @return the width of the whole word, including trailing white space.
		 */
		public float getFullWordAdvance(Document.Version version) {
			if (version == Document.Version.V1)
				return this.full_word_advance_v1;
			else if (version == Document.Version.V2)
				return this.full_word_advance_v2;
			else 
				return this.full_word_advance_v1v2;
		}
		
		/**
		 * Sets the advance of the word. Better use {@link #setVisibleAdvance(float)}.
		 * @param advance the advance of the word.
		 */
		public void setAdvance(float advance) {
			this.advance = advance;
		}
		
		/**
		 * Sets the visible advance of the word.
		 * @param advance the visible advance of the word.
		 */
		public void setVisibleAdvance(float advance) {
			this.visibleadvance = advance;
		}
		
		/**
		 * Sets the full advance of the word.
		 * @param advance the full advance of the word.
		 */
		public void setFullWordAdvance(float advance, Document.Version version) {
			if (version == Document.Version.V1)
				this.full_word_advance_v1 = advance;
			else if (version == Document.Version.V2)
				this.full_word_advance_v2 = advance;
			else
				this.full_word_advance_v1v2 = advance;
		}
		
		/**
		 * Only x-coordinates move. Any version other than V1 and V2 shifts the V1_V2 geometry.
		 */
		public void translatex(float dx, Document.Version version) {
			if (version == Document.Version.V1) {
				this.geometry_v1[0] += dx;
				this.geometry_v1[2] += dx;
			}
			else if (version == Document.Version.V2) {
				this.geometry_v2[0] += dx;
				this.geometry_v2[2] += dx;
			}
			else {
				this.geometry_v1v2[0] += dx;
				this.geometry_v1v2[2] += dx;
			}
		}
		
		/**
		 * Sets the geometry bounds of the text block rectangle, i.e. the bounding rectangle of the word.
		 * Be careful because this geometry can change depending on displayed version, so the right version 
		 * needs to be called.
		 * @param x1 x-coord of top left corner of Rectangle2D representing geometry of text block.
		 * @param y1 y-coord of top left corner of Rectangle2D representing geometry of text block.
		 * @param x2 x-coord of bottom right corner of Rectangle2D representing geometry of text block.
		 * @param y2 y-coord of bottom right corner of Rectangle2D representing geometry of text block.
		 */
		public void setGeometry(float x1, float y1, float x2, float y2) {
			this.geometry[0] = x1;
			this.geometry[1] = y1;
			this.geometry[2] = x2;
			this.geometry[3] = y2;
		}
		
		/**
		 * @return geometry bounds array of text block rectangle, i.e. the bounding rectangle of the word.
		 * Be careful because this geometry can change depending on displayed version, so the right version 
		 * needs to be called.
		 */
		public float[] getGeometry() {
			return this.geometry;
		}
		
		/**
		 * Sets precomputed start geometry that depends on in-motion state. Rectangle start coords.
		 * Version can be V1, V2, V1_V2.
		 * @param version V1, V2 or V1_V2
		 */
		public void setStartGeometry(Document.Version version) {
			if (version == Document.Version.V1)
				this.geometry_start = this.geometry_v1;
			else if (version == Document.Version.V2)
				this.geometry_start = this.geometry_v2;
			else if (version == Document.Version.V1_V2)
				this.geometry_start = this.geometry_v1v2;
		}
		
		/**
		 * @return start geometry parameters with top left and bottom right coords of rectangle.
		 */
		public float[] getStartGeometry() {
			return this.geometry_start;
		}
		
		/**
		 * Sets precomputed end geometry that depends on in-motion state. Rectangle end coords.
		 * Version can be V1, V2, V1_V2.
		 * @param version V1, V2 or V1_V2
		 */
		public void setEndGeometry(Document.Version version) {
			if (version == Document.Version.V1)
				this.geometry_end = this.geometry_v1;
			else if (version == Document.Version.V2)
				this.geometry_end = this.geometry_v2;
			else if (version == Document.Version.V1_V2)
				this.geometry_end = this.geometry_v1v2;
		}
		
		/**
		 * @return end geometry parameters with top left and bottom right coords of rectangle.
		 */
		public float[] getEndGeometry() {
			return this.geometry_end;
		}
		
		/**
		 * Precomputes specified geometry bounds of the text block rectangle, i.e. the bounding rectangle of the word.
		 * Rectangle can change geometrical properties between two versions depending on displayed line.
		 * @param x1 x-coord of top left corner of Rectangle2D representing geometry of text block.
		 * @param y1 y-coord of top left corner of Rectangle2D representing geometry of text block.
		 * @param x2 x-coord of bottom right corner of Rectangle2D representing geometry of text block.
		 * @param y2 y-coord of bottom right corner of Rectangle2D representing geometry of text block.
		 * @param version V1, V2 or V1_V2
		 */
		public void setPrecomputedGeometry(float x1, float y1, float x2, float y2, Document.Version version) {
			if (version == Document.Version.V1) {
				this.geometry_v1[0] = x1;
				this.geometry_v1[1] = y1;
				this.geometry_v1[2] = x2;
				this.geometry_v1[3] = y2;
			}
			else if (version == Document.Version.V2) {
				this.geometry_v2[0] = x1;
				this.geometry_v2[1] = y1;
				this.geometry_v2[2] = x2;
				this.geometry_v2[3] = y2;
			}
			else {
				this.geometry_v1v2[0] = x1;
				this.geometry_v1v2[1] = y1;
				this.geometry_v1v2[2] = x2;
				this.geometry_v1v2[3] = y2;
			}
		
		}
		
		/**
		 * Returns precomputed geometry bounds array of word rectangle, depending on version 
		 * state.
		 * @param version V1, V2 or V1_V2
		 * @return precomputed geometry bounds array of word rectangle.
		 */
		public float[] getPrecomputedGeometry(Document.Version version) {
			if (version == Document.Version.V1)
				return this.geometry_v1;
			else if (version == Document.Version.V2)
				return this.geometry_v2;
			else
				return this.geometry_v1v2;
		}
		
		/**
		 * Precomputes specified motion vector parameters. Three possible motion states:
		 * from V1 to V2, V1 to V1+V2, and V1+V2 to V2.
		 * @param vstart start vector
		 * @param vend end vector
		 */
		public void setPrecomputedMotion(Document.Version vstart, Document.Version vend, float m_x1, float m_y1, float m_x2, float m_y2) {
			if (vstart == Document.Version.V1 && vend == Document.Version.V2) {
				this.motion_v1_v2[0] = m_x1;
				this.motion_v1_v2[1] = m_y1;
				this.motion_v1_v2[2] = m_x2;
				this.motion_v1_v2[3] = m_y2;
			}
			else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2) {
				this.motion_v1_v1v2[0] = m_x1;
				this.motion_v1_v1v2[1] = m_y1;
				this.motion_v1_v1v2[2] = m_x2;
				this.motion_v1_v1v2[3] = m_y2;
			}
			else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2) {
				this.motion_v1v2_v2[0] = m_x1;
				this.motion_v1v2_v2[1] = m_y1;
				this.motion_v1v2_v2[2] = m_x2;
				this.motion_v1v2_v2[3] = m_y2;
			}
		}
		
		
		/**
		 * Get motion vector depending on specified version state. Three possible motion states:
		 * from V1 to V2, V1 to V1+V2, and V1+V2 to V2.
		 * @param vstart start vector
		 * @param vend end vector
		 * @return motion vector that depends on version state.
		 */
		public float[] getPrecomputedMotion(Document.Version vstart, Document.Version vend) {
			// Unlike the block version, equal versions also return null here, because there is no
			// null motion for words.
			if (vstart == Document.Version.V1 && vend == Document.Version.V2)
				return this.motion_v1_v2;
			else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2)
				return this.motion_v1_v1v2;
			else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2)
				return this.motion_v1v2_v2;
			else return null;
		}
		
		/**
		 * Set motion vector to precomputed vector based on specified version state.
		 * @param vstart start vector
		 * @param vend end vector
		 */
		public void setMotion(Document.Version vstart, Document.Version vend) {
			// For any other pair, motion keeps its previous value, or stays null if it was never
			// set.
			if (vstart == Document.Version.V1 && vend == Document.Version.V2)
				this.motion = this.motion_v1_v2;
			else if (vstart == Document.Version.V1 && vend == Document.Version.V1_V2)
				this.motion = this.motion_v1_v1v2;
			else if (vstart == Document.Version.V1_V2 && vend == Document.Version.V2)
				this.motion = this.motion_v1v2_v2;
		}
		
		/**
		 * @return the motion vector parameters for current version state, with initial coords and motion coords.
		 */
		public float[] getMotion() {
			return this.motion;
		}
		
	}
	
	
}
