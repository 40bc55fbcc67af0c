package fr.sydemex.diffanimation;

import fr.sydemex.diff.DiffUtils;
import fr.sydemex.diffanimation.render.TextRenderer;
import fr.sydemex.utils.WordAdvanceCache;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.util.ArrayList;

/**
 * Extends Document with geometry update functions and animation data.
 */
public class DocumentAnimator extends Document {
  public static float BOTTOM_DOCUMENT_MARGIN = 8;
  public static boolean STDOUT_DEBUG = false;
  private TextRenderer textRenderer; 
  
  @Override
  protected void maybeUpdateGeometry() {
    v_start = settings.vstart;
    v_end = settings.vend;
    boolean startEndGeometryChanged = maybeUpdateStartEndGeometry();
    float t = getMotionAnimationState();
    // Recomputes only when start and end layouts were rebuilt or the motion state moved. The cache
    // starts at -1, which no state reaches, so the first call always lays out.
    if (startEndGeometryChanged || (currentMotionAnimationState != t)) {
      updateGeometry(t);
      currentMotionAnimationState = t;
    }
  }
  
  public static enum PaintMode {
    DETAIL, OVERVIEW, HISTORYFLOW
  };

  float motionPause;

	private boolean startEndGeometryDirty = true;
	private boolean wordSizesDirty = true;
	
	/** internal cache of the motion animation state */
	private float currentMotionAnimationState = -1;
	
  private float currentDocumentHeight = 0;

	private float changeMagnitude;
  private Version v_start;
  private Version v_end;

  boolean turbo;


	public DocumentAnimator(String filename1, String filename2, Settings config) {
		super(filename1, filename2, config);
		computeChangeMagnitude();
    setStartEndVersion(config.vstart, config.vend);
    textRenderer = new TextRenderer(this);
    // The diff is only needed to compute the change magnitude above, and is released afterwards.
    diff = null;
	}

	public void setTurbo(boolean b) {
		turbo = b;
	}

	public boolean getTurbo() {
		return turbo;
	}

	/**
	 * Sets animation_coeff to value.
	 */
	public void setAnimationState(double value) {

		animation_coeff().directSet(value);
	}

	/** Mark words sizes dirty */
	public void markWordSizesDirty() {
		wordSizesDirty = true;
	}

	/** Mark words start and end geometry dirty */
	public void markStartEndGeometryDirty() {
		startEndGeometryDirty = true;
	}

  /**
   * Sets animation source and target geometry versions.
   * They must be consistent: versions values must not be same values,
   * V1 must not be target, V2 must not be source
   */
  public void setStartEndVersion(Version v_start, Version v_end) {
    // Rejects the pair and keeps the previous versions, so V1 can only be a start, V2 can only be
    // an end, and a motion never goes from a version to itself.
    if (v_start == v_end || v_start == Version.V2 || v_end == Version.V1) {
      System.err.println("DocumentAnimator:setStartEndVersion error, invalid versions");
      return;
    }
    this.v_start = v_start;
    this.v_end = v_end;
      for (TextParagraph tp : paragraphs) {
        tp.setStartGeometry(v_start);
        tp.setEndGeometry(v_end);
        tp.setMotion(v_start, v_end);
        for (TextBlock tb : tp.getBlocks()) {
          tb.setStartGeometry(v_start);
          tb.setEndGeometry(v_end);
          tb.setMotion(v_start, v_end);
          tb.setWrap(v_start, v_end);
          for (TextBlock.TextWord tw : tb.getWords()) {
            tw.setStartGeometry(v_start);
            tw.setEndGeometry(v_end);
            tw.setMotion(v_start, v_end);
          }
        }
      }
  }
  
  
  public Version getStartVersion() {
    return v_start;
  }

  public Version getEndVersion() {
    return v_end;
  }
  
  
	public float getMotionAnimationState() {
		float t = (float) animation_coeff().get();
		// Keeps the layout still for motionPause/2 at each end of the animation and rescales the
		// middle to 0..1. For example, with pause 0.2, t = 0.5 gives 0.5 and t = 0.1 gives 0.
		if (t <= motionPause / 2)
			return 0.0f;
		else if (t >= 1.0f - motionPause / 2)
			return 1.0f;
		else
			return (t - motionPause / 2) / (1.0f - motionPause);
	}

	public float getColorAnimationState() {
		return getAnimationState();
	}

	public float getAnimationState() {
		float t = (float) animation_coeff().get();
		if (t < 0)
			t = 0;
		if (t > 1)
			t = 1;
		return t;
	}

	public boolean animating() {
		if (animation_coeff().get() != animation_coeff().directGet())
			return true;
		else
			return false;
	}

	/** Returns whether the animation coefficient changed */
	public boolean changed() {
		return animation_coeff().changed();
	}

	/** Set graphics object rendering hints */
	public void setFontContext(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setFont(Settings.TEXT_FONTS[settings.textFontIndex]);
	}

	/**
	 * Prepares rendering context and call TextRenderer.paint
	 */
	public void paint(Graphics2D g, PaintMode paintMode,
			float minHighlightWidth, float minHighlightHeight) {
		maybeUpdateGeometry();
		setFontContext(g);
		textRenderer.paint(g, getMotionAnimationState(), getColorAnimationState(),
		    paintMode, minHighlightWidth, minHighlightHeight);
	}

 boolean painting = false;


	/**
	 * Updates geometry for the given motion state and caches the document height.
	 */
	public void updateGeometry(float motion_t) {
	  currentDocumentHeight = textRenderer.updateGeometry(motion_t);
	}

	/**
	 * call updateStartEndGeometry(g) if defaultGraphics exists and start/end
	 * geometry is dirty.
	 */
	private boolean maybeUpdateStartEndGeometry() {
	  // Without a default Graphics2D no fonts can be measured, so the dirty flag stays set and the
	  // rebuild is retried on a later call.
	  if (settings.defaultGraphics == null)
	    return false;
		if (startEndGeometryDirty) {
			updateStartEndGeometry(settings.defaultGraphics);
			startEndGeometryDirty = false;
			return true;
		}
		return false;
	}

	/**
	 * call maybeUpdateWordSizes(g) and then call precomputeGeometry and
	 * precomputeMotions
	 */
	private void updateStartEndGeometry(Graphics2D g) {
		// Word sizes must be known before layout. All three layouts must exist before any motion,
		// because a motion reads two precomputed geometries.
		maybeUpdateWordSizes(g);
		precomputeGeometry(Version.V1);
		precomputeGeometry(Version.V2);
    precomputeGeometry(Version.V1_V2);
		precomputeMotions(Version.V1, Version.V2);
    precomputeMotions(Version.V1, Version.V1_V2);
    precomputeMotions(Version.V1_V2, Version.V2);
	}

	/**
	 * calls computeWordSizes(g) if word sizes are dirty
	 */
	private void maybeUpdateWordSizes(Graphics2D g) {
		if (wordSizesDirty) {
			computeWordSizes(g);
			wordSizesDirty = false;
		}
	}

	public TextBlock getTextBlockAt(float y) {
		maybeUpdateGeometry();
		for (TextParagraph tp : this.getParagraphs()) {
			for (TextBlock tb : tp.getBlocks()) {
				// Skips blocks whose bottom lies more than 2 above y. Among the rest, only blocks
				// with non-blank text and a horizontal scale above MIN_SCALE count.
				if (tb.getGeometry()[3] < y - 2)
					continue;
				if (tb.getText().trim().length() > 0 && tb.getScalex() > TextBlock.MIN_SCALE)
					return tb;
			}
		}
		// Falls back to the last block of the last paragraph. This expects at least one paragraph
		// with at least one block.
		TextParagraph lastpar = this.getParagraphs().get(
				this.getParagraphs().size() - 1);
		return lastpar.getBlocks().get(lastpar.getBlocks().size() - 1);
	}

	/** returns the top of the block geometry **/
	public float getTextBlockTop(TextBlock tb) {
		maybeUpdateGeometry();
		return tb.getGeometry()[1];
	}

    public boolean containsTextBlock(TextBlock tb_) {
        for (TextParagraph tp : this.getParagraphs()) {
            for (TextBlock tb : tp.getBlocks()) {
                if (tb == tb_) {
                    return true;
                }
            }
        }
        return false;
    }
	
	public float getTextBlockBottom(TextBlock tb) {
		maybeUpdateGeometry();
		return tb.getGeometry()[3];
	}

	/**
	 * retrieves all the words in the document, in a given range.
	 */
	public ArrayList<TextBlock.TextWord> getAllWords(float y0, float y1, boolean skipInvisible) {

		ArrayList<TextBlock.TextWord> words = new ArrayList<TextBlock.TextWord>();
		float[] geom;

		for (TextParagraph tp : this.getParagraphs()) {
			geom = tp.getGeometry();
			if (geom[3] < y0 || geom[1] > y1) continue;

			for (TextBlock tb : tp.getBlocks()) {
				geom = tb.getGeometry();
				if (geom[3] < y0 || geom[1] > y1)
					continue;

				for (TextBlock.TextWord tw : tb.getWords()) {
					geom = tw.getGeometry();

					// A word is kept when its vertical centre lies strictly inside (y0, y1).
					// Skipping drops empty or zero-width words.
					float ymid = (geom[1] + geom[3]) / 2;

					if (ymid > y0 && ymid < y1)
						if (!skipInvisible || (tw.getText().length() > 0 && geom[2] > geom[0]))
							words.add(tw);

				}
			}
		}

		return words;
	}

	public float getCurrentHeight() {
		maybeUpdateGeometry();
		return currentDocumentHeight + BOTTOM_DOCUMENT_MARGIN;
	}

	/**
	 * Returns the document height at the given animation state. If the state differs
	 * from the current one, the alternate animation coefficient is used for the
	 * computation and the default coefficient is restored afterwards.
	 */
	public float getHeight(float t) {
		if (t == getAnimationState()) {
			maybeUpdateGeometry();
			return getCurrentHeight();
		}

		setAnimationCoeff(Coeff.ALT);
		setAnimationState(t);
		maybeUpdateGeometry();
		float height = getCurrentHeight();
		setAnimationCoeff(Coeff.DEFAULT);
		return height;

	}

	private void computeChangeMagnitude() {
		changeMagnitude = DiffUtils.getEditDistance(diff.getDiffs());
		// Log scale, so 0 edits gives 0 and large edit counts grow slowly.
		changeMagnitude = (float)Math.log(1+changeMagnitude);
	}

	public float getChangeMagnitude() {
		return changeMagnitude;
	}

  private void maybeUpdateFontData(Graphics2D g) {
    if (this.settings.nominalTextLayout != null) return;
      setFontContext(g);
      this.settings.fontRenderContext = g.getFontRenderContext();
      // Measures a sample with a tall accent and a descender to derive line metrics once; later
      // calls return early. The line height is the text height plus leading, times LINE_SPACING
      // and floored, and half the extra leading goes above the baseline.
      this.settings.nominalTextLayout = new TextLayout("Âj",
              Settings.TEXT_FONTS[this.settings.textFontIndex], this.settings.fontRenderContext);
      
      this.settings.lineHeight = (int) Math.floor(
        (this.settings.nominalTextLayout.getAscent() + this.settings.nominalTextLayout.getDescent()
              + this.settings.nominalTextLayout.getLeading()) * this.settings.LINE_SPACING);

      this.settings.leading = this.settings.lineHeight
              - (this.settings.nominalTextLayout.getAscent() + this.settings.nominalTextLayout.getDescent());
      this.settings.baseline = this.settings.nominalTextLayout.getAscent() + settings.leading / 2;
      this.settings.ascent = this.settings.nominalTextLayout.getAscent();      
  }
  
  /**
   * Updates word advances for all components, using the local graphics.
   */
  private void computeWordSizes(Graphics2D g) {
    maybeUpdateFontData(g);
    computePartialWordLengths(); // computed also for words to be inserted/deleted
    computeFullWordLengths(Version.V1); // TextWord.fullword defined only for surviving words
    computeFullWordLengths(Version.V2);
    computeFullWordLengths(Version.V1_V2);
    
  }

  /** Computes words and trailing spaces advances **/
  private void computePartialWordLengths() {
    for (TextParagraph tp : paragraphs) {
      for (TextBlock tb : tp.getBlocks()) {
        for (TextBlock.TextWord tw : tb.getWords()) {
          String word = tw.getText();
          // Empty words get a zero advance and keep their previous visible advance.
          if (word.length() == 0) {
            tw.setAdvance(0);
          } else {
            tw.setAdvance(WordAdvanceCache.getAdvance(settings, word));
            tw.setVisibleAdvance(WordAdvanceCache.getVisibleAdvance(settings,
              word));
          }
        }
      }
    }
  }

  /** Computes full word length **/
  private void computeFullWordLengths(Version version) {
    TextBlock.Type ignored = null;
    if (version == Version.V1) {
      ignored = TextBlock.Type.INSERT;
    } else if (version == Version.V2) {
      ignored = TextBlock.Type.DELETE;
    }

    // the maximal set of words which preceeds trailing space /or/ carriage return
    // it has to end by a space because otherwise we can't guarantee that multiple blocks/words
    // can form a word that 1) will fit (visible) on line on its own 2) is large enough to be highlighted (visible) 
    String fullword = null;
    TextBlock.TextWord fullwordstart = null; // only the first word needs to be reset
    TextBlock.TextWord tw = null;
    boolean ignore;
    for (TextParagraph tp : paragraphs) {
      int tb_count, tw_count;
      tb_count = tp.getBlocks().size();
      for (int tbi = 0; tbi < tb_count; ++tbi) {
        TextBlock tb = tp.getBlocks().get(tbi);
        ignore = tb.getType() == ignored;
        tw_count = tb.getWords().size();
        for (int twi = 0; twi < tw_count; ++twi) {
          if (!ignore) {
            tw = tb.getWords().get(twi);
            String word = tw.getText();
            if (fullword == null) {
              fullword = word;
              fullwordstart = tw;
            } else {
              fullword += word;
            }
            // Every word starts at 0, and only the run's first word is given the real advance once
            // the run closes.
            tw.setFullWordAdvance(0, version); // unused yet for all words
          }
          // A run ends at a visible word with trailing spaces or at the paragraph's last word.
          // Words of ignored blocks are skipped but never close a run. At such a point, tw may
          // still hold the last word that was not ignored.
          boolean endOfWord = !ignore && tw.getTrailingSpaces() > 0;
          boolean lastWordInParagraph = tbi == tb_count - 1 && twi == tw_count - 1;
          if (fullword != null && (endOfWord || lastWordInParagraph)) {
            if (fullword.length() == 0) {
              fullwordstart.setFullWordAdvance(0, version);
            } else {
               fullwordstart.setFullWordAdvance(WordAdvanceCache.getVisibleAdvance(settings,
                fullword), version);
            }
            fullword = null; // because we've finished this full word
          }
        } // words
      } // blocks
    } // paragraps
    
  }

  // /////////////////
  // VECTOR CALCULUS //
  // /////////////////

  float[] origin = { 0, 0 };
  float[] pupleft_vstart = { 0, 0 };
  float[] pdownright_vstart = { 0, 0 };
  float[] pupleft_vend = { 0, 0 };
  float[] pdownright_vend = { 0, 0 };
  float[] pupleft_motion = { 0, 0 };
  float[] pdownright_motion = { 0, 0 };
  float[] bupleft_vstart = { 0, 0 };
  float[] bdownright_vstart = { 0, 0 };
  float[] bupleft_vend = { 0, 0 };
  float[] bdownright_vend = { 0, 0 };
  float[] bupleft_motion = { 0, 0 };
  float[] bdownright_motion = { 0, 0 };
  float[] bupleft_directmotion = { 0, 0 };
  float[] bdownright_directmotion = { 0, 0 };
  float[] bupleft_modulomotion = { 0, 0 };
  float[] bdownright_modulomotion = { 0, 0 };
  float[] wupleft_vstart = { 0, 0 };
  float[] wdownright_vstart = { 0, 0 };
  float[] wupleft_vend = { 0, 0 };
  float[] wdownright_vend = { 0, 0 };
  float[] wupleft_motion = { 0, 0 };
  float[] wdownright_motion = { 0, 0 };
  float[] loc_v1 = { 0, 0 };
  float[] loc_v2 = { 0, 0 };

  private float vectorLength(float[] v) {
    return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
  }

  private void computeLocalGeometry(float[] v, float[] vref, float[] vloc) {
    vloc[0] = v[0] - vref[0];
    vloc[1] = v[1] - vref[1];
  }

  private void directInterpolation(float[] v1, float[] v2, float[] v_ref_v1,
          float[] v_ref_v2, float[] motion_ref, float[] motion) {
    // compute local geometries
    computeLocalGeometry(v1, v_ref_v1, loc_v1);
    computeLocalGeometry(v2, v_ref_v2, loc_v2);
    // sum motion reference with local difference
    motion[0] = motion_ref[0] + (loc_v2[0] - loc_v1[0]);
    motion[1] = motion_ref[1] + (loc_v2[1] - loc_v1[1]);
  }

  private void moduloInterpolation(float[] v1, float[] v2, float[] v_ref_v1,
          float[] v_ref_v2, float[] motion_ref, float yOffset_v1,
          float yOffset_v2, float[] motion) {
    float w = settings.lineWidth;
    float h = settings.lineHeight;
    // compute local geometries
    computeLocalGeometry(v1, v_ref_v1, loc_v1);
    computeLocalGeometry(v2, v_ref_v2, loc_v2);
    // modulo on v1 and v2 wrt v_ref_v1 and _v2
    while (loc_v1[1] - yOffset_v1 > 0) {
      loc_v1[0] += w;
      loc_v1[1] -= h;
    }
    while (loc_v2[1] - yOffset_v2 > 0) {
      loc_v2[0] += w;
      loc_v2[1] -= h;
    }
    // sum with motion reference
    motion[0] = motion_ref[0] + (loc_v2[0] - loc_v1[0]);
    motion[1] = motion_ref[1] + (loc_v2[1] - loc_v1[1]);
  }

  // ///////////////////////
  // PRECOMPUTE MOTIONS //
  // ///////////////////////

  /** precomputes upleft and downright motions for paragraphs, block and words **/
  private void precomputeMotions(Version vstart, Version vend) {
    for (TextParagraph tp : paragraphs) {
      // get paragraph start and end geometry
      float[] pgeom_vstart = tp.getPrecomputedGeometry(vstart);
      float[] pgeom_vend = tp.getPrecomputedGeometry(vend);

      // init local variables
      pupleft_vstart[0] = pgeom_vstart[0];
      pupleft_vstart[1] = pgeom_vstart[1];
      pdownright_vstart[0] = pgeom_vstart[2];
      pdownright_vstart[1] = pgeom_vstart[3];
      pupleft_vend[0] = pgeom_vend[0];
      pupleft_vend[1] = pgeom_vend[1];
      pdownright_vend[0] = pgeom_vend[2];
      pdownright_vend[1] = pgeom_vend[3];
      float yOffset_vstart = 0, yOffset_vend = 0;
      // NOTE: if only one geometry of a paragraph exists, we want to display it
      // halfway through its other end geometry - useful for inserted/removed
      // paragraphs
      float pheight_vstart = pdownright_vstart[1] - pupleft_vstart[1];
      float pheight_vend = pdownright_vend[1] - pupleft_vend[1];
      // A paragraph that is empty in one version and not in the other gets its collapsed corner
      // pushed one lineHeight down. The fold then puts its motion on the same line as the
      // non-empty layout.
      if (pheight_vstart == 0 && pheight_vend != 0)
        yOffset_vend = settings.lineHeight;
      if (pheight_vstart != 0 && pheight_vend == 0)
        yOffset_vstart = settings.lineHeight;

      //
      // compute motions
      //

      // pup: reference on origin
      directInterpolation(pupleft_vstart, pupleft_vend, origin, origin, origin,
              pupleft_motion);
      // pdwn: modulo on vstart and vend, wrt to pup motion reference
      moduloInterpolation(pdownright_vstart, pdownright_vend, pupleft_vstart,
              pupleft_vend, pupleft_motion, yOffset_vstart, yOffset_vend,
              pdownright_motion);

      // register computed motions
      tp.setPrecomputedMotion(vstart, vend, pupleft_motion[0],
              pupleft_motion[1], pdownright_motion[0], pdownright_motion[1]);

      // set block geometry
      for (TextBlock tb : tp.getBlocks()) {
        // get block start and end geometry
        float[] bgeom_vstart = tb.getPrecomputedGeometry(vstart);
        float[] bgeom_vend = tb.getPrecomputedGeometry(vend);

        // init local variables
        bupleft_vstart[0] = bgeom_vstart[0];
        bupleft_vstart[1] = bgeom_vstart[1];
        bdownright_vstart[0] = bgeom_vstart[2];
        bdownright_vstart[1] = bgeom_vstart[3];
        bupleft_vend[0] = bgeom_vend[0];
        bupleft_vend[1] = bgeom_vend[1];
        bdownright_vend[0] = bgeom_vend[2];
        bdownright_vend[1] = bgeom_vend[3];

        float bup_yOffset_vstart = 0, bup_yOffset_vend = 0, bdown_yOffset_vstart = 0, bdown_yOffset_vend = 0;
        // NOTE: if only one geometry of a block exists, we want to display it
        // halfway through its other end geometry - useful for inserted/removed
        // blocks
        float bheight_vstart = bdownright_vstart[1] - bupleft_vstart[1];
        float bheight_vend = bdownright_vend[1] - bupleft_vend[1];
        // For an inserted or removed block, the empty side's up-left is placed at half a
        // lineHeight, matching the centred position set in precomputeGeometry. The non-empty
        // side's down-right gets a full lineHeight so folding stops at its own line.
        if (bheight_vstart == 0 && bheight_vend != 0) {
          bup_yOffset_vstart = settings.lineHeight / 2.0f;
          bdown_yOffset_vend = settings.lineHeight;
        }
        if (bheight_vstart != 0 && bheight_vend == 0) {
          bup_yOffset_vend = settings.lineHeight / 2.0f;
          bdown_yOffset_vstart = settings.lineHeight;
        }

        // compute motions
        directInterpolation(bupleft_vstart, bupleft_vend, pupleft_vstart,
                pupleft_vend, pupleft_motion, bupleft_directmotion);
        moduloInterpolation(bupleft_vstart, bupleft_vend, pupleft_vstart,
                pupleft_vend, pupleft_motion, bup_yOffset_vstart,
                bup_yOffset_vend, bupleft_modulomotion);
        // Picks whichever path is shorter for the block's up-left corner. A straight offset from
        // the paragraph corner suits blocks that stay on the same relative line, while the modulo
        // path treats the text as one long line folded at lineWidth, which suits blocks that move
        // across a line break.
        if (vectorLength(bupleft_directmotion) > vectorLength(bupleft_modulomotion)) {
          tb.setPrecomputedWrapUpLeft(vstart, vend, true);
          tb.setPrecomputedWrapDownRight(vstart, vend, true);
          bupleft_motion = bupleft_modulomotion;
          // Wrapped case: the block's up-left follows the shorter, line-folded path, so its
          // down-right is always folded against the same reference, and both corners are marked as
          // wrapped.
          moduloInterpolation(bdownright_vstart, bdownright_vend, bupleft_vstart,
                  bupleft_vend, bupleft_motion, bdown_yOffset_vstart,
                  bdown_yOffset_vend, bdownright_motion);
        } else {
          tb.setPrecomputedWrapUpLeft(vstart, vend, false);
          bupleft_motion = bupleft_directmotion;
          moduloInterpolation(bdownright_vstart, bdownright_vend, bupleft_vstart,
                  bupleft_vend, bupleft_motion, bdown_yOffset_vstart,
                  bdown_yOffset_vend, bdownright_modulomotion);
          directInterpolation(bdownright_vstart, bdownright_vend, bupleft_vstart,
                  bupleft_vend, bupleft_motion, bdownright_directmotion);
          // block is: stable
          // OR (delete and end==V12)
          // OR (insert and start==V12)
          // OR modulo is smaller
          if (tb.type == TextBlock.Type.STABLE
                  || (tb.type == TextBlock.Type.DELETE && vend == Version.V1_V2)
                  || (tb.type == TextBlock.Type.INSERT && vstart == Version.V1_V2)
                  || vectorLength(bdownright_modulomotion) < vectorLength(bdownright_directmotion)) {
            tb.setPrecomputedWrapDownRight(vstart, vend, true);
            bdownright_motion = bdownright_modulomotion;
          } else {
            tb.setPrecomputedWrapDownRight(vstart, vend, false);
            bdownright_motion = bdownright_directmotion;
          }
        }

        // register computed motions
        tb.setPrecomputedMotion(vstart, vend, bupleft_motion[0],
                bupleft_motion[1], bdownright_motion[0], bdownright_motion[1]);

        // set word geometry
        for (TextBlock.TextWord tw : tb.getWords()) {
          // get word start and end geometry
          float[] wgeom_vstart = tw.getPrecomputedGeometry(vstart);
          float[] wgeom_vend = tw.getPrecomputedGeometry(vend);
          // init local variables
          wupleft_vstart[0] = wgeom_vstart[0];
          wupleft_vstart[1] = wgeom_vstart[1];
          wdownright_vstart[0] = wgeom_vstart[2];
          wdownright_vstart[1] = wgeom_vstart[3];
          wupleft_vend[0] = wgeom_vend[0];
          wupleft_vend[1] = wgeom_vend[1];
          wdownright_vend[0] = wgeom_vend[2];
          wdownright_vend[1] = wgeom_vend[3];

          float wdown_yOffset_vstart = 0, wdown_yOffset_vend = 0;
          // NOTE: if only one geometry of a word exists, we want to display it
          // halfway
          // through its other end geometry - useful for inserted/removed words
          float wheight_vstart = wdownright_vstart[1] - wupleft_vstart[1];
          float wheight_vend = wdownright_vend[1] - wupleft_vend[1];
          if (wheight_vstart == 0 && wheight_vend != 0)
            wdown_yOffset_vend = settings.lineHeight;
          if (wheight_vstart != 0 && wheight_vend == 0)
            wdown_yOffset_vstart = settings.lineHeight;

          // compute motions
          if (tb.getPrecomputedWrapDownRight(vstart, vend)) {
            moduloInterpolation(wupleft_vstart, wupleft_vend, bupleft_vstart,
                    bupleft_vend, bupleft_motion, 0, 0, wupleft_motion);
            moduloInterpolation(wdownright_vstart, wdownright_vend, wupleft_vstart,
                    wupleft_vend, wupleft_motion, wdown_yOffset_vstart,
                    wdown_yOffset_vend, wdownright_motion);
          } else {
            directInterpolation(wupleft_vstart, wupleft_vend, bupleft_vstart,
                    bupleft_vend, bupleft_motion, wupleft_motion);
            directInterpolation(wdownright_vstart, wdownright_vend, wupleft_vstart,
                    wupleft_vend, wupleft_motion, wdownright_motion);
          }

          // register computed motions
          tw.setPrecomputedMotion(vstart, vend, wupleft_motion[0],
                  wupleft_motion[1], wdownright_motion[0], wdownright_motion[1]);
        }
      }
    }
  }

  // //////////////////
  // PRECOMPUTE STUFF
  // //////////////////

  /** precomputes geometry for text, block, and words, for the given version **/
  private void precomputeGeometry(Version version) {
    float wrappingWidth; // expressed in relative coordinates of wrapping box
    // Justification depends only on the font index; index 0 is always laid out ragged.
    boolean justify = settings.textFontIndex != 0;
    TextBlock.Type ignored = null;
    if (version == Version.V1) {
      ignored = TextBlock.Type.INSERT;
    } else if (version == Version.V2) {
      ignored = TextBlock.Type.DELETE;
    }

    float currentBaseLine = 0, currentAdvance = 0;
    float currentParBaseLine, currentParAdvance;
    float currentBlockBaseLine, currentBlockAdvance;
    ArrayList<TextBlock.TextWord> current_line = new ArrayList<TextBlock.TextWord>();
    int total_spaces;

    // init geometry
    for (TextParagraph tp : paragraphs) {
      currentParBaseLine = currentBaseLine;
      currentParAdvance = currentAdvance;
      current_line.clear();
      total_spaces = 0;
      // for all blocks
      for (TextBlock tb : tp.getBlocks()) {
        currentBlockBaseLine = currentBaseLine;
        currentBlockAdvance = currentAdvance;
        float yOffset = 0;
        // if block can not be present
        if (tb.getType() == ignored || tb.length() == 0) { // length==0 -> empty block
          yOffset = settings.lineHeight / 2.0f;
          // precompute geometries IN BLOCK, as one big word on the block center
          for (TextBlock.TextWord tw : tb.getWords()) {
            tw.setPrecomputedGeometry(currentAdvance, currentBaseLine + yOffset,
                    currentAdvance, currentBaseLine + yOffset, version);
          }
          // if block can be present
        } else {
          wrappingWidth = settings.lineWidth - currentAdvance;
          // for each word of block
          for (TextBlock.TextWord tw : tb.getWords()) {
            // get word advance
            float advance = tw.getAdvance();
            float fullword_advance = tw.getFullWordAdvance(version);

            // check if full word length is greater than available space on line
            if (fullword_advance > 0 && fullword_advance > wrappingWidth) { // fullword_advance>width (so full word
                                                    // doesn't fit on line)
              if (justify && current_line.size() > 1) {
                TextBlock.TextWord lastword = current_line
                        .get(current_line.size() - 1);
                int inbetween_spaces = total_spaces - lastword.getTrailingSpaces();
                // a line whose words are joined without spaces is left as it is
                float extraspace = inbetween_spaces > 0 ? wrappingWidth / inbetween_spaces : 0;
                int spaces_before = 0;
                for (int j = 0; j < current_line.size(); ++j) {
                  (current_line.get(j)).translatex(extraspace * spaces_before, version);
                  spaces_before += (current_line.get(j)).getTrailingSpaces();
                }
              }
              currentBaseLine += settings.lineHeight;
              currentAdvance = 0;
              wrappingWidth = settings.lineWidth;
              current_line.clear(); // this marks the beginning of a new line
              total_spaces = 0;
            }

            if (justify) {
              current_line.add(tw);
              total_spaces += tw.getTrailingSpaces();
            }

            // if advance exceeds maximal line width, set to visible advance
            if (currentAdvance + advance > settings.lineWidth) {
              advance = tw.getVisibleAdvance();
            }

            // update available width on the wrapping box
            wrappingWidth -= advance;
            // add advance to local current advance
            currentAdvance += advance;
            // set word up-left and down-right precomputed geometry
            tw.setPrecomputedGeometry(currentAdvance - advance, currentBaseLine,
                    currentAdvance, currentBaseLine + settings.lineHeight, version);
          }
        }
        // set block geometry
        tb.setPrecomputedGeometry(currentBlockAdvance, currentBlockBaseLine
                + yOffset, currentAdvance, currentBaseLine + settings.lineHeight
                - yOffset, version);
      }
      float p_yOffset = 0;
      // if looking at a deleted/inserted paragraph, offset y position
      if (tp.length(version) == 0)
        p_yOffset = settings.lineHeight / 2.0f;
      // set paragraph geometry
      tp.setPrecomputedGeometry(currentParAdvance, currentParBaseLine + p_yOffset,
              currentAdvance, currentBaseLine + settings.lineHeight - p_yOffset,
              version);
      // move to next line if paragraph ends
      if (tp.endsLine(ignored)) {
        currentBaseLine += settings.lineHeight;
        currentAdvance = 0;
      }
    }
  }

  public void setVisibleAnchor(TextBlock anchor) {
    textRenderer.setVisibleAnchor(anchor);
  }

  public float getMotionPause() {
    return motionPause;
  }

  public void setMotionPause(float motionPause) {
    this.motionPause = motionPause;
  }


  public void updateSpeed() {
    settings.speedNormalizer.updateDocumentSpeed();
  }

  public float getDocumentWidth() {
    return this.settings.lineWidth;
  }



}
