package fr.sydemex.diffanimation.overview;

import fr.sydemex.animation.AnimatedFloat;
import fr.sydemex.animation.AnimationListener;
import fr.sydemex.animation.AnimationTimer;
import fr.sydemex.diffanimation.DiffAnimator;
import fr.sydemex.diffanimation.Document;
import fr.sydemex.diffanimation.DocumentAnimator;
import fr.sydemex.utils.DocumentFactory;
import fr.sydemex.utils.ExecTime;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * 
 * Vertical scrollbar that shows the overview of the document 
 * and lets user scroll through the document vertically
 * 
 * @see DiffAnimator
 *
 */
public class DiffOverview
    extends JComponent
    implements AnimationListener, MouseListener, MouseMotionListener,
    MouseWheelListener
{
    /** Width (in pixels) of the scrollbar */
    public static final int WIDTH = 24;
    
    public static final int PADDING = 2;
    public static final int TIMELINE_DRAG_THRESHOLD = 24;
    
    public static final Color BORDER_COLOR = new Color(0.85f, 0.85f, 0.85f, 1);
    public static final Color THUMB_COLOR = new Color(0.2f, 0.2f, 1.0f, 0.85f);
    public static final Color THUMB_FILL_COLOR = new Color(0.75f, 0.75f, 1.0f, 0.3f);
    public static Stroke THIN_STROKE = new BasicStroke(1);

    public final boolean allowThumbToBeOutside = false;


    
    DiffAnimator detailView;            // container that has our overview
    ScrollingStabilizer stabilizer;     // controls translation of the overview when the document changes
    float thumbY = 0;                   // vertical position of the thumb within the bar
    int lastmousex, lastmousey;         // when dragging this is the last position of the mouse
    boolean dragging_ = false;          // when dragging the overview or the thumb
    boolean draggingX = false; 
    boolean draggingY = false;
    Robot robot;                        // used for re-centering the mouse when dragging the time cursor
    int constrainedY;                   // used for re-centering the mouse when dragging the time cursor
    
    float maxDocumentHeight = 0;        // stores the maximum document length of the time range selected by the time cursor
    AnimatedFloat opacity = new AnimatedFloat(0, 0.1f, 0.0005f);




    public DiffOverview(DiffAnimator detailView)
    {
        this.detailView = detailView;
        this.stabilizer = new ScrollingStabilizer(this, detailView);
        stabilizer.setTopBottomAnchorEnabled(true);
    
        AnimationTimer.addListener(this); 
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        setPreferredSize(new Dimension(WIDTH, 800));
 
        setFocusable(true);
        
        
        try
        {
            robot = new Robot();
        }
        catch (AWTException e)
        {
            System.err.println("DiffOverview failed to init Robot");
        }
        
    }



    // called when the animation state is updated
    public void animateEvent()
    {
        stabilize();
    }
    
    // translate the document to keep the previous scrolling vector
    // when the document changes
    public void stabilize()
    {
        stabilizer.stabilize();
        repaint();
    }
    
    

    /** The vertical position of the top of the bar */
    public float barYmin()
    {
        return 1;
    }
    


    /** The vertical position of the bottom of the bar */
    public float barYmax()
    {
        return getHeight() - 1;
    }



    /** The height of the bar */
    public float barHeight()
    {
        return barYmax() - barYmin();
    }

    
    /** The vertical position of the top tip of the thumb */
    public float thumbY()
    {
        return thumbY;
    }
    
    
    /** The height of the thumb */
    public float thumbHeight()
    {
        // The detail view height is the visible window in view pixels, so the thumb's share of the
        // bar is window height over scaled document height. For example, a 600 px window over a
        // 2400 px scaled document on a 798 px bar gives a thumb of 199.5 px.
        return viewH2barH(detailView.getHeight());
    }
    
    
    
    public float docYmin()
    {
        return 0;
    }
    
    
    public float docYmax()
    {
        return maxDocumentHeight;
    }
    

    public float docHeight()
    {
        return docYmax() - docYmin();
    }


    /** The vertical position of the visible top tip of the document */
    public float viewYmin()
    {
        // Scrolling is reversed: a thumb further down gives a more negative translation, so the
        // document moves up inside the detail view.
        return -bar2doc(thumbY()) * detailView.getScale();
    }
    
    
    /** The vertical position of the visible bottom tip of the document */
    public float viewYmax()
    {
        return viewYmin() + viewHeight();
    }
    
    
    /** The height of the whole document in the detail view, at the current scale */
    public float viewHeight()
    {        
        // The bar maps the full scaled document, and the overview counts as active only when that
        // exceeds the bar.
        return docHeight() * detailView.getScale();
    }
    

    
    
    // transforms y-position in bar to y-position in document
    public float bar2doc(float barY)
    {
        // This maps linearly from [barYmin, barYmax] to [docYmin, docYmax]. For example, with
        // docHeight 1000 on a 798 px bar, barY 400 maps to (400-1)/798*1000, which is about 500.
        // It divides by docHeight, so a maxDocumentHeight of 0 yields NaN or infinity here and in
        // doc2bar.
        return (barY - barYmin()) / barHeight() * docHeight() + docYmin();
    }
    

    // translate bar height to doc height
    public float barH2docH(float barH)
    {
        return barH / barHeight() * docHeight();
    }
    
    
    // transforms y-position in document to y-position in bar
    public float doc2bar(float docY)
    {
        return (docY - docYmin()) / docHeight() * barHeight() + barYmin();
    }
    
      
    public float docH2barH(float docH)
    {
        return docH / docHeight() * barHeight();
    }
    
    
    // translate y-position in DetailView to y-position in bar
    public float view2bar(float viewY)
    {
        // This is the inverse of bar2view. It depends on viewYmin, which is itself derived from
        // thumbY, so the mapping moves with the thumb.
        return (viewY - viewYmin()) / viewHeight() * barHeight() + barYmin();
    }
    
    
    public float bar2view(float barY)
    {

        return (barY - barYmin()) / barHeight() * viewHeight() + viewYmin();
    }

    
    public float viewH2barH(float viewH)
    {
        return viewH / viewHeight() * barHeight();
    }
    

    
    public boolean isActive()
    {
        // The overview is active only when a document exists and the scaled document overflows the
        // bar.
        if ((detailView.getDocument() != null) && (viewHeight() > barHeight()))
            return true;
        return false;
    }
    
    

    // updates the opacity so the overview show/hide immediately
    public void directUpdateOpacity()
    {
        // Both tests call isActive again, so exactly one branch applies unless isActive changes
        // between the calls. directSet skips the fade animation.
        if (isActive())
            if (opacity.get() != 1)
                opacity.directSet(1);

        if (!isActive())
            if (opacity.get() != 0)
                opacity.directSet(0);

        repaint();
    }
    
    
    // updates the opacity so the overview show/hide smoothly
    public void updateOpacity()
    {
        // Here directGet, the animation target, is compared, not get. This avoids restarting the
        // same fade on every call.
        if (isActive())
            if (opacity.directGet() != 1)
                opacity.set(1);
        
        if (!isActive())
            if (opacity.directGet() != 0)
                opacity.set(0);
    }
    
    

    
    public float getThumbLocationWithinBounds(float y, float t)
    {
        // The fallback when no document exists is the detail view height, so the thumb can still
        // be bounded.
        float documentHeight = detailView.getHeight();
        if (detailView.getDocument() != null)
            documentHeight = detailView.getDocument().getHeight(t);
        
        return getThumbLocationWithinBounds_(y, documentHeight);
    }
    
    
    public float getThumbLocationWithinBounds(float y)
    {
        float documentHeight = detailView.getHeight();
        if (detailView.getDocument() != null)
            documentHeight = detailView.getDocument().getCurrentHeight();

        return getThumbLocationWithinBounds_(y, documentHeight);
    }
    

    // constraint the thumb to never go outside the bar
    private float getThumbLocationWithinBounds_(float y, float documentHeight)
    {
        // The document end at time t clamps the thumb first, so it cannot scroll past the current
        // content. The top and bottom of the bar are then applied last and take priority. On a
        // short document the thumb therefore lands at barYmin.
        if (y + thumbHeight() > doc2bar(documentHeight))
        {
            y = doc2bar(documentHeight) - thumbHeight();
        }
        
        // keep the thumb below the top of the bar
        if (y < barYmin())
        {
            y = barYmin();
        }
        
        // prevent scrolling downward if too far
        if (y + thumbHeight() > barYmax())
        {
            y = barYmax() - thumbHeight();
        }
        
        
        return y;
    }
    
    
    public void moveThumbManually(float y)
    {
        // The position is clamped before moveThumb, and afterwards the stabilizers are told that
        // this new view is one the user chose.
        y = getThumbLocationWithinBounds(y);
        
        
        // here we manually set the thumb
        // so we manually enable feedback sync to account for the newly set thumb position
        moveThumb(y);
        stabilizer.setViewOfInterest(true);
        detailView.getSpeedNormalizer().setViewOfInterest(true);
        
        repaint();
        detailView.repaint();
    }
    
    
    
    public void translateThumb(float pixels)
    {       
        // The argument is in detail-view pixels and is converted to bar pixels using the
        // thumb-to-window ratio.
        moveThumbManually(thumbY() + viewH2barH(pixels));
    }
    
    
    public void pageTranslateThumb(int direction)
    {
        // The direction is the sign of the step, so +1 scrolls down one thumb height and -1
        // scrolls up one.
        moveThumbManually(thumbY() + direction * thumbHeight());
    }
    
    
    public void moveThumbToTop()
    {
        // Zero lies below barYmin, so the clamp in moveThumbManually raises it to barYmin.
        moveThumbManually(0);
    }
    
    
    public void moveThumbToBottom()
    {
        moveThumbManually(barHeight() - thumbHeight());
    }
    
    
    public void moveThumb(float y)
    {
        // When inactive, the thumb and translation reset to 0 whatever value was requested.
        if (isActive())
        {
            thumbY = y;
            
            // move the DetailView
            detailView.setTranslateY(-bar2doc(thumbY) * detailView.getScale());
        }
        else
        {
            thumbY = 0;
            detailView.setTranslateY(0);
        }
        
        updateOpacity();
        repaint();
    }
    
    

    /**
     * Walks through all the subpages of a list of successive files in order to find the height of the tallest one.
     * This allows to always fully see the last diff, no matter what pages we are in.
     */
    public void fitToFiles(String[] files)
    {
        // At least two files are needed, because each document is built from a consecutive pair.
        // With fewer, the height falls back to the view height.
        if ((files == null) || (files.length < 2))
        {
            maxDocumentHeight = detailView.getHeight();
            return;
        }
        
        
        float max_y = 0;    // maximum documentHeight we encountered in this page
        DocumentAnimator doc = null;
        // The ALT coefficient is set before sampling heights, and only state 0 is sampled for each
        // pair. State 1 is read only for the last pair, since state 1 of pair i matches state 0 of
        // pair i+1.
        for (int i = 0; i < files.length - 1; i++)
        {
            doc = DocumentFactory.createDocument(files[i], files[i+1]); 
            doc.setAnimationCoeff(Document.Coeff.ALT);
            
            // be sure height of first subpages is seen
            
            doc.setAnimationState(0);
            float y = doc.getCurrentHeight();
            if (y > max_y)
                max_y = y;
        }
        
        // be sure height of last subpage is seen
        doc.setAnimationState(1);
        float y = doc.getCurrentHeight();
        if (y > max_y)
            max_y = y;
        
        
        // reinit the Documents
        for (int i = 0; i < files.length - 1; i++)
        {
            doc = DocumentFactory.createDocument(files[i], files[i+1]); 
            doc.setAnimationCoeff(Document.Coeff.DEFAULT);
        }
        
        
        maxDocumentHeight = max_y;
        updateOpacity();
        repaint();
    }
    
    

    /** 
     * same as fitToFiles, but no need to specify the current files again
     */
    public void refitToFiles()
    {
        String[] currentFiles = detailView.getCurrentFiles();
        if (currentFiles != null)
            fitToFiles(currentFiles);
    }
    
    
    
    
    public void paint(Graphics g)
    {        
        ExecTime.start("overview paint"); 
        Graphics2D g2 = (Graphics2D)g;
        
        
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(THIN_STROKE);
        
        
        // The hints are set before this early return. When fully faded out, nothing is drawn, not
        // even the background.
        if (opacity.get() <= 0)
            return;
        
        
        Composite oldcomposite = null;
        // change composite to opacity composite in case we are fading
        if (opacity.get() < 1)
        {
            oldcomposite = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)opacity.get()));
        }
        
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        
        
        // background
        g2.setColor(Color.white);
        g2.fillRect(0,0,getWidth(),getHeight());
        
        
        // border
        g2.setColor(BORDER_COLOR);
        g2.drawRect(PADDING, PADDING,
                getWidth() - 2 * PADDING - 1, getHeight() - 2 * PADDING - 1);

        
        AffineTransform oldtransform = g2.getTransform(); 
        g2.translate(PADDING, PADDING);
        // The vertical scale maps one document unit to bar pixels. The horizontal scale fits the
        // detail view width into the bar width minus padding.
        float scaley = docH2barH(1);
        float scalex = (float)(getWidth() - 2 * PADDING - 1) / detailView.getWidth(); // document width is constant
        g2.scale(scalex, scaley);
        
        if (detailView.getDocument() != null)
        {
            // The last two arguments are 3 bar pixels expressed in document units, so features
            // drawn in the overview stay about 3 px wide whatever the zoom.
            detailView.getDocument().paint(g2, DocumentAnimator.PaintMode.OVERVIEW, 3 / scalex, 3 / scaley);
        }
        
        g2.setTransform(oldtransform);
        
        
        // scroll thumb
        g2.setColor(THUMB_FILL_COLOR);
        // The thumb is drawn outside the scaled transform, in bar pixels, and widened by 1 px on
        // each side.
        g2.fillRect(0, (int)thumbY() - 1, getWidth(), (int)thumbHeight() + 2);
        
        g2.setColor(THUMB_COLOR);
        g2.drawRect(0, (int)thumbY() - 1, getWidth() - 1, (int)thumbHeight() + 1);
        g2.drawRect(1, (int)thumbY(), getWidth() - 3, (int)thumbHeight() - 1);
        
        // restore composite in case we are fading
        if (oldcomposite != null)
        {
            g2.setComposite(oldcomposite);
        }
        
        
        ExecTime.end("overview paint");
        // These end timers whose start calls are made elsewhere. Paint closes them so that each
        // frame's measurement ends here.
        ExecTime.end("  highlight paint");
        ExecTime.end("  text paint");
        ExecTime.end("     drawString");
    }
    
    
    public void mouseClicked(MouseEvent e) { }
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }
    
    
    public void mousePressed(MouseEvent e)
    {
        // if user interacts directly with overview we disable stabilization
        stabilizer.setEnabled(false);
        
        // The hit test has a 1 px tolerance, matching the drawn thumb outline.
        boolean inThumb = (e.getY() >= thumbY() - 1) && (e.getY() <= thumbY() + thumbHeight() + 1);
        // A left click outside the thumb pages one thumb height toward the click. Any other press
        // inside the thumb or with another button starts a vertical drag.
        if (!inThumb && SwingUtilities.isLeftMouseButton(e))
        {
            if (e.getY() > thumbY())
                moveThumbManually(thumbY() + thumbHeight());
            else
                moveThumbManually(thumbY() - thumbHeight());
        }
        else
        {
            lastmousex = e.getX();
            lastmousey = e.getY();
            draggingX = false;
            draggingY = true;
            
            // dragging shows the panning cursor
            detailView.getTimeline().hoverCursor(true);
        }
    }
    
    

    
    public void mouseDragged(MouseEvent e)
    {
        if (draggingX || draggingY)
        {
            int x = e.getX();
            
            // are we dragging the overview and the mouse leaves the overview
            if (draggingY)
            {
                // Leaving the bar horizontally by more than the threshold switches from scrolling
                // to dragging the timeline cursor. Stabilization is re-enabled because the
                // document now changes over time.
                if (x > getWidth() + TIMELINE_DRAG_THRESHOLD || x < -TIMELINE_DRAG_THRESHOLD)
                {
                    detailView.getTimeline().grabCursor();
                    draggingY = false;
                    draggingX = true;
                    
                    // The screen y captured here is where the Robot pins the pointer, so the
                    // horizontal drag cannot drift vertically. If the Robot failed to initialise
                    // in the constructor, robot is null and the pointer is not pinned.
                    constrainedY = e.getLocationOnScreen().y;
                    lastmousex = e.getX();
                    
                    stabilizer.setEnabled(true);
                    stabilizer.setViewOfInterest(true);
                    detailView.getSpeedNormalizer().setViewOfInterest(true);
                }
            }
            else if (draggingX)
            {
                // Coming back within the threshold of the bar's left edge resumes vertical
                // dragging. The thumb first jumps by the vertical motion made since the drag left.
                if (x <= TIMELINE_DRAG_THRESHOLD && x >= 0)
                {
                    detailView.getTimeline().releaseCursor();
                    moveThumbManually(thumbY + (e.getY() - lastmousey));
                    draggingX = false;
                    draggingY = true;
                    lastmousey = e.getY();
                    stabilizer.setEnabled(false);
                }
            }
            
            
            // dragging the overview
            if (draggingY)
            {
                float dy = e.getY() - lastmousey;
                
                if (SwingUtilities.isLeftMouseButton(e))
                {
                    moveThumbManually(thumbY() + dy);   // this happens with the "big hand" cursor
                    lastmousey = e.getY();
                }
                else                                    // this happens with the "zoom in out" cursor
                {       
                    // zoom in or out exponentially with the vertical mouse motion
                    float newscale = detailView.getScale() * (float) Math.pow(1.01, -dy);

                    detailView.setScale(newscale);
                    // Re-applying the same thumbY recomputes the translation and clamp under the
                    // new scale.
                    moveThumbManually(thumbY()); // so that thumb always stays at the same y position in the overview when zooming in or out
                    
                    lastmousey = e.getY();
                }
                
                // While dragging, positions are not validated as views of interest. Validation
                // happens on release.
                stabilizer.setViewOfInterest(false);
                detailView.getSpeedNormalizer().setViewOfInterest(false);
                
                repaint();
                detailView.repaint();
                
            }
            else if (draggingX)
            {
                if (x < 0)
                {
                    detailView.getTimeline().dragCursor(e.getX() - lastmousex);
                    // The pointer is warped back to the pinned y, which produces another drag
                    // event. lastmousex is then updated from the current event.
                    if (robot != null) robot.mouseMove(e.getLocationOnScreen().x, constrainedY);
                }
                else
                {
                    detailView.getTimeline().dragCursor(e.getX() - lastmousex);
                    if (robot != null) robot.mouseMove(e.getLocationOnScreen().x, constrainedY);
                }
                lastmousex = e.getX();
            }
        }        
    }
    
    

    public void mouseReleased(MouseEvent e)
    {
        if (draggingX)
        {
            detailView.getTimeline().releaseCursor();
        }
        
        detailView.getTimeline().hoverCursor(false);
        
        draggingX = false;
        draggingY = false;
        stabilizer.setViewOfInterest(true);
        detailView.getSpeedNormalizer().setViewOfInterest(true);
        stabilizer.setEnabled(true);
        repaint();
        detailView.repaint();
    }


    public void mouseMoved(MouseEvent e) { }


    public void mouseWheelMoved(MouseWheelEvent e)
    {
        // this method only handles integer wheel rotation 
        
        pageTranslateThumb(e.getWheelRotation());
    }
    
    
    // called to notify us of change of content
    public void documentChanged(DocumentAnimator doc)
    {
        stabilizer.documentChanged(doc);
        updateOpacity();
        repaint();
    }
    
    
    public float[] getStartEndScrollingVector()
    { 
        return stabilizer.getStartEndScrollingVector();
    }


    public float getMaxDocumentHeight()
    {
        return maxDocumentHeight;
    }
    
    public void setStabilizationEnabled(boolean enable)
    {
        stabilizer.setEnabled(enable);
    }
}
