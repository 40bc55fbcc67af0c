package fr.sydemex.diffanimation.overview;

import fr.sydemex.diffanimation.DiffAnimator;
import fr.sydemex.diffanimation.DocumentAnimator;
import fr.sydemex.diffanimation.overview.stabilization.GlobalMotionStabilizer;
import fr.sydemex.diffanimation.overview.stabilization.ScrollingMemorizer;
import fr.sydemex.diffanimation.overview.stabilization.StabilizationMethod;
import fr.sydemex.diffanimation.overview.stabilization.TextAnchorStabilizer;
import fr.sydemex.diffanimation.overview.stabilization.TopBottomStabilizer;

public class ScrollingStabilizer
    {
        public enum methods
        {
            NONE,
            TEXT_ANCHOR,
            GLOBAL_MOTION
        }
        
        
        
        
    /**
     * TEXT_ANCHOR and GLOBAL_MOTION are each wrapped in a ScrollingMemorizer, so setMethod toggles
     * feedback on those wrappers.
     */
    methods method = methods.GLOBAL_MOTION;
    TopBottomStabilizer topBottomMethod;
    StabilizationMethod textAnchorMethod;
    StabilizationMethod globalMotionMethod;

    boolean enabled = true;
    
    // stabilize on top/bottom of the document whenever it is on the top/bottom of the overview, 
    // instead of the algorithm chosen to stabilize within the visible portion
    boolean top_bottom_anchor_enabled = true;  
    boolean use_top_bottom_anchor = false;
    
    float[] scrollingVector = {0,0};
    DiffOverview overview;
    DocumentAnimator document;





    
    public ScrollingStabilizer(DiffOverview overview, DiffAnimator detailview)
    {
        this.overview = overview;
        topBottomMethod = new TopBottomStabilizer(overview, detailview);
        textAnchorMethod = new ScrollingMemorizer(new TextAnchorStabilizer(overview, detailview));
        globalMotionMethod = new ScrollingMemorizer(new GlobalMotionStabilizer(overview, detailview));
        
        setMethod(methods.GLOBAL_MOTION);
    }



    public void setMethod(methods method)
    {
        // Feedback is cleared on both before one is enabled, so at most one memorizer feeds back
        // at a time.
        textAnchorMethod.setFeedbackEnabled(false);
        globalMotionMethod.setFeedbackEnabled(false);
        
        this.method = method;

        // set up feedback when these methods are used
        // ScrollingMemorizer stores the stabilization vector so the same one is returned by the next animation, and so on...
        if (method == methods.TEXT_ANCHOR)
            textAnchorMethod.setFeedbackEnabled(true);
        else if  (method == methods.GLOBAL_MOTION)
            globalMotionMethod.setFeedbackEnabled(true);
        // the newly chosen stabilizer gets the current document
        documentChanged(document);
    }


    public void setTopBottomAnchorEnabled(boolean enabled)
    {
        this.top_bottom_anchor_enabled = enabled;
        if (enabled)
            topBottomMethod.documentChanged(document);
    }
    

    private StabilizationMethod getStabilizer()
    {
        if (use_top_bottom_anchor)
        {
            return topBottomMethod;
        }
        
        if (method == methods.TEXT_ANCHOR)
            return textAnchorMethod; 
        if (method == methods.GLOBAL_MOTION)
            return globalMotionMethod; 
        
        // NONE has no stabilizer: the view stays where the user leaves it.
        return null;
    }



    // notify all the stabilizers that the current document has changed
    public void documentChanged(DocumentAnimator doc)
    {
        document = doc;
        // The top/bottom stabilizer is kept up to date whenever the anchor is enabled, so it can
        // take over at any later setViewOfInterest.
        if (top_bottom_anchor_enabled)
            topBottomMethod.documentChanged(doc);
        
        if (method == methods.TEXT_ANCHOR)
            textAnchorMethod.documentChanged(doc);
        else if  (method == methods.GLOBAL_MOTION)
            globalMotionMethod.documentChanged(doc);
    }


    // notify the current stabilizer that a new thumb position is to be validated
    public void setViewOfInterest(boolean validate)
    {
        // The top/bottom anchor takes over only when the thumb touches an end of the bar. This
        // choice is re-evaluated on each setViewOfInterest, and getStabilizer follows it.
        use_top_bottom_anchor = top_bottom_anchor_enabled && (topBottomMethod.thumbOnBottom() || topBottomMethod.thumbOnTop());
        
        // unless we are stabilizing according to the top/bottom, if the feedback is enabled
        // then the last calls to the ScrollingMemorizer must count as a user validation
        textAnchorMethod.setFeedbackEnabled(method == methods.TEXT_ANCHOR && !use_top_bottom_anchor);
        
        if (getStabilizer() != null)
            getStabilizer().setViewOfInterest(validate);
    }
    
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }



    public void stabilize()
    {
        // When disabled, or with NONE, no stabilizer runs, so the translation stays exactly where
        // the user drags it.
        if (!enabled || getStabilizer() == null)
            return;
        getStabilizer().stabilize();
    }
    
    
    public float[] getStartEndScrollingVector()
    {
        if (getStabilizer() == null)
        {
            // without a stabilizer the view keeps its place at both ends
            scrollingVector[0] = scrollingVector[1] = overview.bar2doc(overview.thumbY());
            return scrollingVector;
        }
        return getStabilizer().getStartEndScrollingVector();
    }  
    
}
