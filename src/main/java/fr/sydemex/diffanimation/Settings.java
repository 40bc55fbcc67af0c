package fr.sydemex.diffanimation;

import fr.sydemex.diff.methods.PonsDiff;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

/**
 * Shared, mutable display and animation settings. The document and the speed normalizer read these
 * fields directly.
 */
public class Settings {
	
	/**
	 * Parallel arrays: textFontIndex selects an entry in both.
	 */
	public static final String[] TEXT_FONT_NAMES = {"Proportional", "Monospaced"};
	public static final Font[] TEXT_FONTS = { new Font("Helvetica", Font.PLAIN, 14), new Font("Courier New", Font.PLAIN, 14) };

	// == Settings variables ===================================================

	public final float LINE_SPACING = 1.3f;

	/**
	 * Diff class that Document passes to DiffUtils.createDiff.
	 */
	public Class diffMethod = PonsDiff.class;

	public int textFontIndex = 0;	
	
	public FontRenderContext fontRenderContext = null;

	// Pre-computed text layout
	public TextLayout nominalTextLayout = null;
	public float lineWidth, lineHeight, leading;
	public float baseline, ascent;
	
	
	public boolean animationEnabled = true; // = play
	/**
	 * Multiplies both animation increments in SpeedNormalizer.updateDocumentSpeed.
	 */
	public double speed = 1.0; 
	public boolean autoSpeed = true;
	// [ motion/highlighting settings ]
	public boolean colors = true; 
	public boolean transparency = false; 
	public boolean highlights = true; // Default BG and FG highlights

	public boolean overviewHighlights = true; // Overview highlights
	/**
	 * When set, the document gets a motion pause of NOMINAL_MOTION_PAUSE scaled by the speed
	 * factor.
	 */
	public boolean transientHighlights = false; // "Transient", or "post-motion" highlights
	public int overviewStyle = 0;

	// [ file settings ]
	public Document.Version vstart = Document.Version.V1;
	public Document.Version vend = Document.Version.V2;

	// Graphics object currently available for painting
	public Graphics2D defaultGraphics;

	// Object that manages speed normalization
	public SpeedNormalizer speedNormalizer;

}
