package fr.sydemex.diffanimation;

import java.util.ArrayList;
import java.util.Iterator;

import fr.sydemex.diffanimation.Document.Version;
import fr.sydemex.diffanimation.TextBlock.Type;

/**
 * Represents a paragraph, made of an ordered list of text blocks,
 * together with its geometry and its motion in each version.
 */
public class TextParagraph {

	/**
	 * Blocks are kept in text order; addTextBlock only appends, so the last element is always the
	 * paragraph's last block.
	 */
	private ArrayList< TextBlock > blocks;
	private int index_v1;					// At which position in the first version
	private int index_v2;					// At which position in the last version
	/**
	 * Counts every block except insertions, so V1 length plus inserted characters equals the V1V2
	 * length.
	 */
	private int length_v1;					// Length (occuppied character count) in version 1
	/**
	 * Counts every block except deletions.
	 */
	private int length_v2;					// Length (occuppied character count) in version 2
	/**
	 * Counts every block whatever its type, so it is never smaller than length_v1 or length_v2.
	 */
	private int length_v1_v2;				// Length (occuppied character count) in the V1V2 version

	private float[] geometry;				// Current geometry
	private float[] geometry_v1;			// The geometry in V1
	private float[] geometry_v2;			// The geometry in V2

	private float[] geometry_v1v2;			// The geometry in the V1V2 version

	private float[] geometry_start;			// The geometry in the first animation state
	private float[] geometry_end;			// The geometry in the last animation state

	private float[] motion_v1_v2;			// Precomputed morphing between V1 and V2
	private float[] motion_v1_v1v2;			// Precomputed morphing between V1 and V1V2
	private float[] motion_v1v2_v2;			// Precomputed morphing between V1V2 and V2
	private float[] motion;					// Current motion

	/**
	 * Shared all-zero array returned whenever start and end versions match; writing into it would
	 * give every such query a nonzero motion.
	 */
	private float[] null_motion;			// Motion is null (start and end versions are the same)

	/**
	 * Create a paragraph at the given index in the first version
	 * @param index	Index in the first version
	 */
	public TextParagraph(int index) {
		this.geometry = new float[]{0f, 0f, 0f, 0f};
		this.geometry_v1 = new float[]{0f, 0f, 0f, 0f};
		this.geometry_v2 = new float[]{0f, 0f, 0f, 0f};
		
		this.geometry_v1v2 = new float[]{0f, 0f, 0f, 0f};

		this.geometry_start = new float[]{0f, 0f, 0f, 0f};
		this.geometry_end = new float[]{0f, 0f, 0f, 0f};

		this.motion_v1_v2 = new float[]{0f, 0f, 0f, 0f};
		this.motion_v1_v1v2 = new float[]{0f, 0f, 0f, 0f};
		this.motion_v1v2_v2 = new float[]{0f, 0f, 0f, 0f};
		this.motion = new float[]{0f, 0f, 0f, 0f};

		this.null_motion = new float[]{0f, 0f, 0f, 0f};

		// Only the V1 index is set here; index_v2 stays 0 until assigned elsewhere.
		this.index_v1 = index;
		this.blocks = new ArrayList< TextBlock >();
	}

	public void setGeometry(float x1, float y1, float x2, float y2) {
		this.geometry[0] = x1;
		this.geometry[1] = y1;
		this.geometry[2] = x2;
		this.geometry[3] = y2;
	}

	public float[] getGeometry() {
		return this.geometry;
	}

	/**
	 * Any version other than V1 or V2, including null, is written into the V1V2 geometry.
	 */
	public void setPrecomputedGeometry(float x1, float y1, float x2, float y2, Version v) {

		if (v == Version.V1) {
			this.geometry_v1[0] = x1;
			this.geometry_v1[1] = y1;
			this.geometry_v1[2] = x2;
			this.geometry_v1[3] = y2;
		} else if (v == Version.V2) {
			this.geometry_v2[0] = x1;
			this.geometry_v2[1] = y1;
			this.geometry_v2[2] = x2;
			this.geometry_v2[3] = y2;
		} else {
			this.geometry_v1v2[0] = x1;
			this.geometry_v1v2[1] = y1;
			this.geometry_v1v2[2] = x2;
			this.geometry_v1v2[3] = y2;
		}

	}

	public float[] getPrecomputedGeometry(Version v) {
		if (v == Version.V1) {
			return this.geometry_v1;
		} else if (v == Version.V2){
			return this.geometry_v2;
		} else {
			return this.geometry_v1v2;
		}
	}

	/**
	 * Stores a reference to the precomputed array, not a copy, so later setPrecomputedGeometry
	 * calls for that version show up in the start geometry. Any other version value leaves the
	 * previous start unchanged.
	 */
	public void setStartGeometry(Version v) {
		if (v == Version.V1) {
			this.geometry_start = this.geometry_v1;
		} else if (v == Version.V2) {
			this.geometry_start = this.geometry_v2;
		} else if (v == Version.V1_V2) {
			this.geometry_start = this.geometry_v1v2;
		}
	}

	public float[] getStartGeometry() {
		return this.geometry_start;
	}

	/**
	 * Same aliasing as setStartGeometry: the end geometry shares its array with the chosen
	 * precomputed version.
	 */
	public void setEndGeometry(Version v) {
		if (v == Version.V1) {
			this.geometry_end = this.geometry_v1;
		} else if (v == Version.V2) {
			this.geometry_end = this.geometry_v2;
		} else if (v == Version.V1_V2) {
			this.geometry_end = this.geometry_v1v2;
		}
	}

	public float[] getEndGeometry() {
		return this.geometry_end;
	}

	/**
	 * Only the three forward transitions are stored; any other pair, such as V2 to V1, is ignored.
	 */
	public void setPrecomputedMotion(Version vstart, Version vend, float m_x1, float m_y1, float m_x2, float m_y2) {
		if (vstart == Version.V1 && vend == Version.V2) {
			this.motion_v1_v2[0] = m_x1;
			this.motion_v1_v2[1] = m_y1;
			this.motion_v1_v2[2] = m_x2;
			this.motion_v1_v2[3] = m_y2;
		} else if (vstart == Version.V1 && vend == Version.V1_V2) {
			this.motion_v1_v1v2[0] = m_x1;
			this.motion_v1_v1v2[1] = m_y1;
			this.motion_v1_v1v2[2] = m_x2;
			this.motion_v1_v1v2[3] = m_y2;
		} else if (vstart == Version.V1_V2 && vend == Version.V2) {
			this.motion_v1v2_v2[0] = m_x1;
			this.motion_v1v2_v2[1] = m_y1;
			this.motion_v1v2_v2[2] = m_x2;
			this.motion_v1v2_v2[3] = m_y2;
		}
	}

	public float[] getPrecomputedMotion(Version vstart, Version vend) {
		// Checked first so that identical versions yield zero motion even for pairs with no stored
		// array.
		if (vstart == vend) {
			return this.null_motion;
		} else if (vstart == Version.V1 && vend == Version.V2) {
			return this.motion_v1_v2;
		} else if (vstart == Version.V1 && vend == Version.V1_V2) {
			return this.motion_v1_v1v2;
		} else if (vstart == Version.V1_V2 && vend == Version.V2) {
			return this.motion_v1v2_v2;
		} else {
			// Reversed or otherwise unsupported pairs return null, so callers must handle it.
			return null;
		}
	}

	/**
	 * Aliases the current motion to a precomputed array; for equal or unsupported pairs the
	 * previous motion is kept rather than null_motion.
	 */
	public void setMotion(Version vstart, Version vend) {
		if (vstart == Version.V1 && vend == Version.V2) {
			this.motion = this.motion_v1_v2;
		} else if (vstart == Version.V1 && vend == Version.V1_V2) {
			this.motion = this.motion_v1_v1v2;
		} else if (vstart == Version.V1_V2 && vend == Version.V2) {
			this.motion = this.motion_v1v2_v2;
		}
	}

	public float[] getMotion() {
		return this.motion;
	}

	/**
	 * Return the length of this paragraph, i.e the number of characters it contains
	 * @param	v	Version in which the paragraph exists
	 * @return The length of this paragraph in this version
	 */
	public int length(Version v) {
		if (v == Version.V1) {
			return this.length_v1;
		} else if (v == Version.V2) { 
			return this.length_v2;
		} else {
			return this.length_v1_v2;
		}
	}

	/**
	 * Return the index in the given version
	 * @param	version	Given version
	 */
	public int getIndex(Version version) {
		// Any version other than V1, including V1_V2, returns the V2 index.
		return (version == Version.V1) ? this.index_v1 : this.index_v2;
	}

	/**
	 * Return the list of component text blocks of this paragraph
	 * @return The list of component text blocks of this paragraph
	 */
	public ArrayList< TextBlock > getBlocks() {
		return this.blocks;
	}

	/**
	 * Add a new text block at the end of this paragraph
	 * The underlying block might be inserted inside the paragraph
	 * text representation, or deleted, or appended.
	 */
	public void addTextBlock(TextBlock tb) {
		this.blocks.add(tb);
		// Example: a 5-char unchanged block then a 3-char INSERT gives length_v1 = 5, length_v2 =
		// 8, length_v1_v2 = 8.
		if (tb.getType() != Type.INSERT) { this.length_v1 += tb.length(); }    // Not an insertion, so character exist in V1 (they are appended)
		if (tb.getType() != Type.DELETE) { this.length_v2 += tb.length(); }    // Not a deletion, so character exist in V2 (they are appended)

		this.length_v1_v2 += tb.length();
	}

	/**
	 * Return whether the last text block of this paragraph ends a line.
	 * Return false if that last block is of the given type.
	 */
	public boolean endsLine(Type notsplittable) {
		// Precondition: at least one block; an empty paragraph throws IndexOutOfBoundsException.
		TextBlock last = this.blocks.get(this.blocks.size() - 1);
		if (last.type == notsplittable) return false;
		else return last.endsLine();
	}

	/**
	 * True only when every block is an insertion; an empty paragraph also returns true.
	 */
	public boolean isInsertion() {
		Iterator< TextBlock > i = this.blocks.iterator();
		while (i.hasNext()) {
			TextBlock tb = i.next();
			if (tb.type != Type.INSERT) return false;
		}
		return true;
	}

	/**
	 * True only when every block is a deletion; an empty paragraph also returns true.
	 */
	public boolean isDeletion() {
		Iterator< TextBlock > i = this.blocks.iterator();
		while (i.hasNext()) {
			TextBlock tb = i.next();
			if (tb.type != Type.DELETE) return false;
		}
		return true;
	}

	/**
	 * Rebuilds length_v2 from scratch with the same rule as addTextBlock, for use after block
	 * types change.
	 */
	public void computeLength_v2() {
		this.length_v2 = 0;
		Iterator< TextBlock > i = this.blocks.iterator();
		while (i.hasNext()) {
			TextBlock tb = i.next();
			this.length_v2 += tb.getType() != Type.DELETE ? tb.length() : 0;
		}
	}

}
