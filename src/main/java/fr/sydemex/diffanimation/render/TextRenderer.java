/*
 * Animates and paints diff text between a start and an end document version at a given motion
 * time. The updateGeometry method interpolates each paragraph, block and word from its precomputed
 * start geometry plus motion times t, and wraps any coordinate that leaves the line back into [0,
 * lineWidth) by moving it one line up or down. The paint method then reads those stored geometries
 * in up to three passes: gray backgrounds, colored change highlights, and (in detail mode only)
 * the words themselves. Paint should follow an updateGeometry call for the same versions, and both
 * share the docAnimator's paragraph list and settings.
 */
package fr.sydemex.diffanimation.render;

import fr.sydemex.diffanimation.Document.Version;
import fr.sydemex.diffanimation.DocumentAnimator;
import fr.sydemex.diffanimation.DocumentAnimator.PaintMode;
import fr.sydemex.diffanimation.Settings;
import fr.sydemex.diffanimation.TextBlock;
import fr.sydemex.diffanimation.TextBlock.TextWord;
import fr.sydemex.diffanimation.TextBlock.Type;
import fr.sydemex.diffanimation.TextParagraph;
import fr.sydemex.diffanimation.gui.GUIUtils;
import fr.sydemex.utils.ExecTime;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Helper class for the painting of text (highlight, text, anchor)
 * within the page text area.
 *
 */
public class TextRenderer {


  ////////// fields
  
  // global palette
  public final static Color STABLE_HIGHLIGHT_COLOR = null; // no background
  /**
   * Highlight backgrounds for detail mode; text colors below are darker variants used for the
   * words of inserted or deleted blocks.
   */
  public final static Color INSERT_HIGHLIGHT_COLOR = new Color(0.65f, 0.95f, 0.65f, 1f);
  public final static Color DELETE_HIGHLIGHT_COLOR = new Color(1f, 0.7f, 0.7f, 1f);
  public final static Color INSERT_TEXT_COLOR = new Color(0f, 0.6f, 0f);
  public final static Color DELETE_TEXT_COLOR = new Color(0.7f, 0f, 0f);
  
    // palette for overview mode
  public final static Color STABLE_HIGHLIGHT_COLOR_OVERVIEW = new Color(0.85f, 0.85f, 0.85f, 1f);
  public final static Color INSERT_HIGHLIGHT_COLOR_OVERVIEW = new Color(0.27f, 0.85f, 0.27f, 1f);
  public final static Color DELETE_HIGHLIGHT_COLOR_OVERVIEW = new Color(1f, 0.3f, 0.3f, 1f);

  
  // anchor
  public final static Color ANCHOR_COLOR = new Color(0f, 0f, 1f, 0.15f);
  
  /**
   * Threshold on the block's x scale times the Graphics x scale; below it, each word is drawn as a
   * faint bar instead of a glyph string.
   */
  public final static float DISPLAY_TEXT_RECTANGLE_BELOW_SCALE = 0.4f;

  // references
  protected DocumentAnimator docAnimator;
  /**
   * Taken once from the animator in the constructor, so line width, line height, baseline and the
   * display flags are read from that same object on every call.
   */
  protected Settings settings;
  
  // interactive anchor
  public TextBlock visibleAnchor;
  
  
  ////////// constructor
 
  public TextRenderer(DocumentAnimator docAnimator) {
    // Holds the paragraph list and the start/end versions that every geometry and paint method
    // reads.
    this.docAnimator = docAnimator;
    this.settings = docAnimator.settings;
  }
  
  
  //////////////// update geometry
  
  // helper fields
  float max_y = 0;
  /**
   * Scratch array reused by the paragraph, block and word updates in turn; each one fills it,
   * wraps it and passes the four values to setGeometry before the next level overwrites it. max_y
   * is reset per update and raised by blocks only.
   */
  float[] geom_t = new float[] {0, 0, 0, 0};

  /**
  * Updates the current geometry of all paragraphs, blocks and words at the given time,
  * wrapping them down to the next line where needed, and recomputes the block shapes.
  * Returns the lowest y reached by a block.
  */
  public float updateGeometry(float motion_t) {
    
    // update each block
    max_y = 0;
    // Paragraphs are processed in list order, and each paragraph updates its blocks and their
    // words before the next paragraph starts.
    for (TextParagraph tp: docAnimator.getParagraphs()) {
      updateParagraphGeometry(tp, motion_t);
    }
    return max_y;
  }
  
  private void updateParagraphGeometry(TextParagraph tp, float motion_t) {
    float[] geom_vstart = tp.getPrecomputedGeometry(docAnimator.getStartVersion());
    // The geometry arrays hold the start corner (x, y) at indices 0 and 1 and the end corner at 2
    // and 3; motion is the per-coordinate change from start to end version, scaled linearly by
    // motion_t.
    float[] motion = tp.getPrecomputedMotion(docAnimator.getStartVersion(), docAnimator.getEndVersion());
    
    // current 
    geom_t[0] = geom_vstart[0] + motion[0]*motion_t;
    geom_t[1] = geom_vstart[1] + motion[1]*motion_t;
    geom_t[2] = geom_vstart[2] + motion[2]*motion_t;
    geom_t[3] = geom_vstart[3] + motion[3]*motion_t;
    
    float h = settings.lineHeight;
    float w = settings.lineWidth;
    
    // wrap down the par when necessary
    while (geom_t[0] < 0) {
      // A start x that overflows moves one line: with w = 500 and h = 20, x = -10 becomes 490 and
      // y drops by 20; x = 510 becomes 10 and y grows by 20. The loops repeat until x lies in [0,
      // w).
      geom_t[0] += w;
      geom_t[1] -= h;
    }
    while (geom_t[0] >= w) {
      geom_t[0] -= w;
      geom_t[1] += h;
    }
    // wrap down the par when signs are reversed
    while (geom_t[2] < 0) {
      // The end corner is wrapped independently of the start corner, since a paragraph's end may
      // sit on a different line than its start.
      geom_t[2] += w;
      geom_t[3] -= h;
    }
    while (geom_t[2] >= w) {
      geom_t[2] -= w;
      geom_t[3] += h;
    }

    tp.setGeometry(geom_t[0], geom_t[1], geom_t[2], geom_t[3]);
    
    // update blocks
    for (TextBlock tb: tp.getBlocks()) {
      updateBlockGeometry(tb, tp, motion_t);
    }
  }
  
  
  private void updateBlockGeometry(TextBlock tb, TextParagraph tp, float motion_t) {
    
    // Scales must be computed first, because getScaleY below sets the wrap step height for this
    // block and its words.
    tb.computeScales(motion_t, docAnimator.getStartVersion(), docAnimator.getEndVersion());
    
    Version vstart = docAnimator.getStartVersion();
    Version vend = docAnimator.getEndVersion();
    
    float[] geom_vstart = tb.getPrecomputedGeometry(vstart);
    float[] motion = tb.getPrecomputedMotion(vstart, vend);
    
    // current 
    geom_t[0] = geom_vstart[0] + motion[0]*motion_t;
    geom_t[1] = geom_vstart[1] + motion[1]*motion_t;
    geom_t[2] = geom_vstart[2] + motion[2]*motion_t;
    geom_t[3] = geom_vstart[3] + motion[3]*motion_t;

    float h; 
    // When the precomputed flag is set the block wraps by a full line height; otherwise the step
    // is shrunk by the block's current y scale, so a block scaling to zero height wraps by almost
    // nothing.
    if (tb.getPrecomputedWrapDownRight(vstart, vend)) h = settings.lineHeight;
    else h = settings.lineHeight*tb.getScaleY();
    
    float w = settings.lineWidth;
    
    // wrap down the block when necessary
    while (geom_t[0] < 0) {
      // Wrapping the start corner shifts both corners by the same amount, keeping the block's
      // width and height unchanged.
      geom_t[0] += w;
      geom_t[1] -= h;
      geom_t[2] += w;
      geom_t[3] -= h;
    }
    while (geom_t[0] >= w) {
      geom_t[0] -= w;
      geom_t[1] += h;
      geom_t[2] -= w;
      geom_t[3] += h;
    }
    // wrap down the block when signs are reversed
    while (geom_t[2] < 0) {
      // Only a negative end x is wrapped here; an end x at or beyond w is left as is, so the end
      // corner may lie past the right edge.
      geom_t[2] += w;
      geom_t[3] -= h;
    }
    // no change when they simply cross (upwards)

    tb.setGeometry(geom_t[0], geom_t[1], geom_t[2], geom_t[3]);
    
    // Only the block end y contributes to the value returned by updateGeometry.
    if (geom_t[3] > max_y) max_y = geom_t[3];
    
    // update words
    for (TextWord tw: tb.getWords()) {
      updateWordGeometry(tw, tb, tp, motion_t);
    }
    
    // Runs after all words are placed, building the highlight rectangles that paintHighlights,
    // paintAnchor and the debug painters read.
    tb.computeShape(settings, vstart, vend);
  }
  
  
  private void updateWordGeometry(TextWord tw, TextBlock tb, TextParagraph tp, float motion_t) {
    
    Version vstart = docAnimator.getStartVersion();
    Version vend = docAnimator.getEndVersion();
    float[] geom_vstart = tw.getPrecomputedGeometry(vstart);
    float[] motion = tw.getPrecomputedMotion(vstart, vend);
    
    // current 
    geom_t[0] = geom_vstart[0] + motion[0]*motion_t;
    geom_t[1] = geom_vstart[1] + motion[1]*motion_t;
    geom_t[2] = geom_vstart[2] + motion[2]*motion_t;
    geom_t[3] = geom_vstart[3] + motion[3]*motion_t;

    float h; 
    // Words reuse their block's wrap step height, so a word stays on the same line grid as its
    // block.
    if (tb.getPrecomputedWrapDownRight(vstart, vend)) h = settings.lineHeight;
    else h = settings.lineHeight*tb.getScaleY();
    
    float w = settings.lineWidth;
    
    // wrap down the word when necessary
    while (geom_t[0] < 0) {
      // Like blocks, both corners move together so the word keeps its size; only the start x is
      // forced into [0, w).
      geom_t[0] += w;
      geom_t[1] -= h;
      geom_t[2] += w;
      geom_t[3] -= h;
    }
    while (geom_t[0] >= w) {
      geom_t[0] -= w;
      geom_t[1] += h;
      geom_t[2] -= w;
      geom_t[3] += h;
    }
    // no further wrap down for the higher point of the word; that means the block should wrap

    tw.setGeometry(geom_t[0], geom_t[1], geom_t[2], geom_t[3]);
  }




  //////////////// paint
  
  /**
  *@param paintMode detail, overview or HistoryFlow mode
  */
  public void paint(Graphics2D g, float motion_t, double color_t, DocumentAnimator.PaintMode paintMode, float minHighlightWidth, float minHighlightHeight) {
  
    // Nothing is painted until a nominal text layout exists in the settings.
    if (settings.nominalTextLayout == null) return; // no text layout yet
    
    // compute current clip for culling (y clip necessary here)
    float ymin = -Float.MAX_VALUE;
    float ymax = Float.MAX_VALUE;
    if (g.getClip() != null) {
      // The vertical clip range culls paragraphs whose stored geometry lies wholly above or below
      // it; with no clip every paragraph is drawn.
      ymin = g.getClip().getBounds().y;
      ymax = ymin+g.getClip().getBounds().height;
    }
    
    // Current zoom factor, used with each block's x scale to pick between glyphs and placeholder
    // bars.
    double base_scale = g.getTransform().getScaleX();
    
    // draw color backgrounds first
    ExecTime.start("  highlight paint");
    // if stable blocks should be painted (HistoryFlow or overview mode), paint the complete paragraph at once first
    if (paintMode == PaintMode.OVERVIEW || paintMode == PaintMode.HISTORYFLOW) {
      // every paragraph
      for (TextParagraph tp: docAnimator.getParagraphs()) {
        float[] geom = tp.getGeometry();
        if (geom[3] < ymin
          || geom[1] > ymax) continue;
        for (TextBlock tb: tp.getBlocks()) {
          // Gray pass: every block of visible paragraphs is painted with gray set, so changed
          // blocks get the gray overview color here and are recolored in the next pass; minimum
          // sizes are zero.
          paintHighlights(g, tb, color_t, paintMode, true, 0, 0);
        }
      }
    }
    // then the changed blocks on top
    if (paintMode == PaintMode.OVERVIEW && settings.overviewHighlights
      || paintMode == PaintMode.DETAIL && settings.highlights
      || paintMode == PaintMode.HISTORYFLOW) {
      // every paragraph
      for (TextParagraph tp: docAnimator.getParagraphs()) {
        float[] geom = tp.getGeometry();
        if (geom[3] < ymin
          || geom[1] > ymax) continue;
        for (TextBlock tb: tp.getBlocks()) {
          // Stable blocks are skipped, so only inserts and deletes receive colored highlights,
          // enlarged to the given minimum width and height.
          if (tb.getType() == Type.STABLE) continue;
          paintHighlights(g, tb, color_t, paintMode, false, minHighlightWidth, minHighlightHeight);
        }
      }
    }
    
    ExecTime.pause("  highlight paint");

    ExecTime.start("  text paint");
    // then draw text on top of it
    if (paintMode == PaintMode.DETAIL) {
      // every paragraph
      for (TextParagraph tp: docAnimator.getParagraphs()) {
        float[] geom = tp.getGeometry();
        if (geom[3] < ymin
          || geom[1] > ymax) continue;
          
        // block by block
        for (TextBlock tb: tp.getBlocks()) {
         // precompute text color
         Color textColor = getTextColor(g, tb, color_t);
          
          // display a rectangle instead of text if zoom is too far away
          boolean displayRectangle = 
            tb.getScalex()*base_scale < DISPLAY_TEXT_RECTANGLE_BELOW_SCALE;
          // Example: block scale 0.5 at zoom 0.5 gives 0.25, below 0.4, so bars are drawn and the
          // text color's alpha is multiplied by 0.3.
          if (displayRectangle) 
            textColor = GUIUtils.multiplyAlpha(textColor, 0.3f);
 
          g.setColor(textColor);
            
          // draw a rectangle as anchor for the block
          if (tb == visibleAnchor) paintAnchor(g, tb);
          
          // word by word
          for (TextWord tw: tb.getWords()) {
        
            String wordText = tw.getText();
            // Words are wrapped again with the unscaled line height, independent of the block's
            // wrap step used in updateGeometry.
            float[] twcoord = tw.getGeometry();
            
            // wrap down the word when necessary
            while (twcoord[0] < 0) {
              twcoord[0] += settings.lineWidth;
              twcoord[1] -= settings.lineHeight;
              twcoord[2] += settings.lineWidth;
              twcoord[3] -= settings.lineHeight;
            }
            while (twcoord[0] >= settings.lineWidth) {
              twcoord[0] -= settings.lineWidth;
              twcoord[1] += settings.lineHeight;
              twcoord[2] -= settings.lineWidth;
              twcoord[3] += settings.lineHeight;
            }

            // Each word changes the Graphics transform, so it is saved and restored around every
            // draw.
            AffineTransform at = g.getTransform(); // backup
            
            // the text is written in its nominal initial font, and then transformed to match its geometrical height
            g.translate(twcoord[0], twcoord[1] + settings.baseline*tb.getScaleY());
            g.scale(tb.getScalex(), tb.getScaleY());
            ExecTime.start("     drawString");
            
            if (displayRectangle) {
              // The placeholder bar spans the word's visible advance and two thirds of the ascent
              // above the baseline.
              fillRect(g, 0, -settings.ascent*2f/3f, tw.getVisibleAdvance(), settings.ascent*2f/3f);
            } else {
              g.drawString(wordText, 0, 0);
            }
            ExecTime.pause("     drawString");
            g.setTransform(at);
            
            // check if a second copy is needed
            if (twcoord[2] > settings.lineWidth && twcoord[2] - twcoord[0] < settings.lineWidth) {
              // draw it again for a smoother motion over the lower boundary
              at = g.getTransform(); // backup
              // A word whose right edge passes the line end, yet is narrower than one line, is
              // drawn a second time one line lower and shifted left by the line width; e.g. x from
              // 480 to 530 with width 500 repeats the word at x = -20 on the next line.
              g.translate(twcoord[0]-settings.lineWidth, twcoord[1] + settings.baseline*tb.getScaleY() + settings.lineHeight);
              g.scale(tb.getScalex(), tb.getScaleY());
              ExecTime.start("     drawString");
              
              if (displayRectangle) {
                fillRect(g, 0, -settings.ascent*2f/3f, tw.getVisibleAdvance(), settings.ascent*2f/3f);
              } else {
                g.drawString(wordText, 0, 0);
              }
              ExecTime.pause("     drawString");
              g.setTransform(at);
            }
          }
        }
      }
    }
    ExecTime.pause("  text paint");
  }


  /**
   * The alpha argument is the color time passed to paint; stable blocks always come back black.
   */
  protected Color getTextColor(Graphics2D g, TextBlock tb, double alpha) {
    
    Color color = Color.black;
    if (tb.getType() == Type.INSERT) {
      if (settings.colors) {
        color = INSERT_TEXT_COLOR;
        if (settings.transientHighlights) {
          // Insert text is mixed between black and the insert color by the weight sqrt(1 - t), so
          // the blend shifts as t goes from 0 to 1; with transparency it fades in, its alpha
          // multiplied by t.
          float opacity = (float) Math.pow(1-alpha, 0.5);
          color = GUIUtils.mix(Color.black, color, opacity);
        } 
      }
      if (settings.transparency) {
        color = GUIUtils.multiplyAlpha(color, (float)alpha);
      }
    } else if (tb.getType() == Type.DELETE) {
      if (settings.colors) {
        color = DELETE_TEXT_COLOR;
        if (settings.transientHighlights) {
          // Delete text uses the weight sqrt(t) and, with transparency, alpha 1 - t, so it fades
          // out as t reaches 1.
          float opacity = (float) Math.pow(alpha, 0.5);
          color = GUIUtils.mix(Color.black, color, opacity);
        }
      }
      if (settings.transparency) {
        color = GUIUtils.multiplyAlpha(color, 1-(float)alpha);
      }
    }
    return color;
  }
  
  ////////// anchor
  
  public void setVisibleAnchor(TextBlock anchor) {
    this.visibleAnchor = anchor;
  }
  
  
  public void paintAnchor(Graphics2D g, TextBlock tb) {
    // Only the first rectangle of the block's shape is marked, with a strip two units tall along
    // its top edge.
    if (tb != null && tb.getShape().size() != 0) {
      Color oldcol = g.getColor();
      g.setColor(ANCHOR_COLOR);
      Rectangle2D.Float toprec = tb.getShape().get(0);
      float height = 2;
      fillRect(g, toprec.x, toprec.y, toprec.width, height);
      g.setColor(oldcol);
    }
  }


  public void paintHighlights(Graphics2D g, TextBlock tb, double color_t, 
            PaintMode paintMode, boolean gray, float minHighlightWidth, float minHighlightHeight) {

    Type type = tb.getType();
    // Stable blocks of whitespace only are never highlighted.
    if (tb.getType() == Type.STABLE && tb.getText().trim().length() == 0) return; // whitespace -> no highlights
    
    // in HistoryFlow mode (and overview style 1), highlights are drawn as complete lines from left to right
    boolean fullLine = paintMode == PaintMode.HISTORYFLOW
               || (paintMode == PaintMode.OVERVIEW && settings.overviewStyle == 1);
    // in overview and HistoryFlow mode, gray and colored highlights are mixed
    boolean mixGrayAndColor = (paintMode == PaintMode.HISTORYFLOW || paintMode == PaintMode.OVERVIEW);
    
    // pick proper color
    Color color = null;
        
    // compute background highlight transparency
    float opacity = 1f;
    float opacityStrength = 1.3f;
    if (type == Type.DELETE) {
      if (mixGrayAndColor && gray) {
        color = STABLE_HIGHLIGHT_COLOR_OVERVIEW;  
      } else {
        color = mixGrayAndColor ? DELETE_HIGHLIGHT_COLOR_OVERVIEW : DELETE_HIGHLIGHT_COLOR;
        if (settings.transientHighlights) {
          // Transient delete opacity is (t^0.4 - t^10) * 1.3: zero at t = 0 and t = 1, about 0.98
          // at t = 0.5, so the highlight appears only during the transition. Inserts use the same
          // curve on 1 - t.
          opacity = (float)(Math.pow(color_t, 0.4f) - Math.pow(color_t, 10))*opacityStrength;
        }
      }
      
    } else if (type == Type.INSERT) {
      if (mixGrayAndColor && gray) {
        color = STABLE_HIGHLIGHT_COLOR_OVERVIEW;        
      } else {
        color = mixGrayAndColor ? INSERT_HIGHLIGHT_COLOR_OVERVIEW : INSERT_HIGHLIGHT_COLOR;
        if (settings.transientHighlights) {
          opacity = (float)(Math.pow((1-color_t), 0.4f) - Math.pow((1-color_t), 10))*opacityStrength;
        }
      }
    } else if (type == Type.STABLE) {
      color = mixGrayAndColor ? STABLE_HIGHLIGHT_COLOR_OVERVIEW : STABLE_HIGHLIGHT_COLOR;
    }    
    
    color = GUIUtils.multiplyAlpha(color, opacity);
    // A zero opacity skips all drawing, which covers the transient highlights at both ends of the
    // animation.
    if (opacity == 0) return;
      
      // paint every single shape independently
      ArrayList<Rectangle2D.Float> shape = tb.getShape();
      for (Rectangle2D.Float r: shape) {
        // Each shape rectangle is painted on its own, so a block spanning several lines gets one
        // highlight per line.
        paintHighlightRectangle(g, r.x, r.y, r.width, r.height, color, fullLine, minHighlightWidth, minHighlightHeight);
      }
    
  }
  
  private void paintHighlightRectangle(Graphics2D g, double x, double y, double width, double height, Color color, 
                      boolean fullLine, float minwidth, float minheight) {
    Color oldcol = g.getColor();
    
    if (fullLine) {
      // we want the highlights to fill the complete line horizontally
      float minOpacity = 0.5f;
      float opacityStrength = 1.5f;
      // less opacity whenever the block is short
      float opacity = Math.max(minOpacity, (float)width/settings.lineWidth);
      opacity = Math.min(1, opacity*opacityStrength);
      
      g.setColor(GUIUtils.multiplyAlpha(color, opacity));
      
      // increase height if needed for overview mode
      if (height < minheight) {
        // Too-thin highlights grow to the minimum height, centered on the original rectangle.
        y -= (minheight-height)/2;
        height = minheight;
      }
      fillRect(g, 0, y, settings.lineWidth, height);
     
    } else {
    
      // increase width and height if needed for overview mode
      if (width < minwidth) {
        width = minwidth;
        // A widened highlight is pushed back inside the line: first past the left edge, then left
        // of the right edge if it now overflows.
        if (x < 0) x = 0;
        if (x+width > settings.lineWidth) x = settings.lineWidth - minwidth;
      }
      if (height < minheight) {
        y -= (minheight-height)/2;
        height = minheight;
      }
      
      g.setColor(color);
      fillRect(g, x, y, width, height);
      
    }
    
    g.setColor(oldcol);
  } 
  
  /**
   * One rectangle instance is reused by every fillRect call rather than allocating one per fill.
   */
  Rectangle2D.Double tmpRect = new Rectangle2D.Double();
  private void fillRect(Graphics2D g, double x, double y, double w, double h) {
    tmpRect.setRect(x, y, w, h);
    g.fill(tmpRect);
  }


  //////////////// debug paint

  public void paintWordBoundaries(Graphics2D g, TextBlock tb, float motion_t) {
    Color oldcol = g.getColor();
    for (TextWord tw: tb.getWords()) {
      float[] geom = tw.getGeometry();
      // Debug view: each word box is filled faintly and outlined in blue.
      g.setColor(GUIUtils.multiplyAlpha(Color.blue, 0.1f));
      fillRect(g, geom[0], geom[1], geom[2]-geom[0], geom[3]-geom[1]);
      g.setColor(GUIUtils.multiplyAlpha(Color.blue, 0.6f));
      g.draw(new Rectangle2D.Float(geom[0], geom[1], geom[2]-geom[0], geom[3]-geom[1]));
    }
    g.setColor(oldcol);
  }
  
  public void paintBlockBoundaries(Graphics2D g, TextParagraph tp, float motion_t) {
    Color oldcol = g.getColor();
    for (TextBlock tb: tp.getBlocks()) {
      float[] geom = tb.getGeometry();
      float alpha1 = 0.1f; float alpha2 = 0.6f;
      // Stable blocks get fainter fill and outline so changed blocks stand out.
      if (tb.getType() == Type.STABLE) {
        alpha1 = 0.05f; alpha2 = 0.12f; 
      }
      // An end x left of the start x means the block spans lines; the box is then drawn between
      // the two x values swapped, in magenta rather than pink.
      if (geom[2] < geom[0]) {
        g.setColor(GUIUtils.multiplyAlpha(Color.magenta, alpha1));
        g.fill(new Rectangle2D.Float(geom[2], geom[1], geom[0]-geom[2], geom[3]-geom[1]));
        g.setColor(GUIUtils.multiplyAlpha(Color.magenta, alpha2));
        g.draw(new Rectangle2D.Float(geom[2], geom[1], geom[0]-geom[2], geom[3]-geom[1]));
      } else {
        g.setColor(GUIUtils.multiplyAlpha(Color.pink, alpha1));
        g.fill(new Rectangle2D.Float(geom[0], geom[1], geom[2]-geom[0], geom[3]-geom[1]));
        g.setColor(GUIUtils.multiplyAlpha(Color.pink, alpha2));
        g.draw(new Rectangle2D.Float(geom[0], geom[1], geom[2]-geom[0], geom[3]-geom[1]));
      }
    }
    g.setColor(oldcol);
  }
  
  public void paintParBoundaries(Graphics2D g, float motion_t) {
    Color oldcol = g.getColor();
    for (TextParagraph tp: docAnimator.getParagraphs()) {
      
      float[] geom = tp.getGeometry();
      
      g.setColor(GUIUtils.multiplyAlpha(Color.green, 0.1f));
      // Debug view: one green box per paragraph from its start to end corner, using the stored
      // geometry of the last update.
      g.fill(new Rectangle2D.Float(geom[0], geom[1], geom[2]-geom[0], geom[3]-geom[1]));
      g.setColor(GUIUtils.multiplyAlpha(Color.green, 0.6f));
      g.draw(new Rectangle2D.Float(geom[0], geom[1], geom[2]-geom[0], geom[3]-geom[1]));
    }
    g.setColor(oldcol);
    
  }
  
  public void paintHighlightsBoundaries(Graphics2D g, TextParagraph tp, float motion_t) {
   
    Color oldcol = g.getColor();
    
    for (TextBlock tb: tp.getBlocks()) {
      
      ArrayList<Rectangle2D.Float> shape = tb.getShape();
      for (Rectangle2D.Float r: shape) {
      
        // Debug view: each highlight rectangle of every block in the paragraph, filled faintly and
        // outlined in orange.
        g.setColor(GUIUtils.multiplyAlpha(Color.orange, 0.1f));
        g.fill(r);
        g.setColor(GUIUtils.multiplyAlpha(Color.orange, 0.6f));
        g.draw(r);
      }
    }
    g.setColor(oldcol);
    
  }

}
