package fr.sydemex.diffanimation;

import fr.sydemex.diffanimation.gui.GUIUtils;
import fr.sydemex.diffanimation.overview.DiffOverview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/** Computes the visible word motion of a document and adjusts its animation speed accordingly */ 
public class SpeedNormalizer 
{
	/**
	 * Base per-step increments of the animation coefficient. They are scaled by pause, user speed
	 * and speed factor.
	 */
	public static final float NOMINAL_LINEAR_ANIMATION_INCREMENT = 0.007f;
	public static final float NOMINAL_QUADRATIC_ANIMATION_INCREMENT = 0.05f;

	// motion pause introduced in transient highlights mode
	public static final float NOMINAL_MOTION_PAUSE = .6f; 
	
	/**
	 * Bounds of the automatic speed factor.
	 */
	public static final float MAX_SPEED_FACTOR = 3.0f; 
	public static final float MIN_SPEED_FACTOR = .2f; 
	/**
	 * Turbo doubles the speed factor and sets the motion pause to 0.
	 */
	public static final float TURBO_FACTOR = 2.0f; // duration of turbo = 1/TURBO_FACTOR
	
	protected DiffOverview overview; // handle for scroll position
	protected DiffAnimator detailview; // handle for detail view size
	
	/**
	 * Entries are pooled and overwritten, not reallocated.
	 */
	static class WordMotion { 
		Point2D.Float p1 = new Point2D.Float(); // v1 start
		Point2D.Float p2 = new Point2D.Float(); // v2 end
		float area = 0.f;
		void set(Point2D.Float _p1, Point2D.Float _p2, float a){
			p1.setLocation(_p1); p2.setLocation(_p2); area = a;
		}
	}

	// Our managed document
	protected DocumentAnimator document = null;
	
	/**
	 * Only the first wordMotionCount entries are valid; later ones are stale.
	 */
	ArrayList<WordMotion> wordMotions = new ArrayList<WordMotion>();
	int wordMotionCount = 0;

	public SpeedNormalizer(DiffOverview _overview, DiffAnimator _detailview) { 
		overview = _overview; 
		detailview = _detailview;
	}
	
	public void documentChanged(DocumentAnimator doc){
		// Set our document reference, and compute visible motion:
		// ( this is what we need to normalize )
		document = doc;
		computeVisibleWordMotion();
		computeMotionMagnitude();
		updateDocumentSpeed();
	}
	
	public void setViewOfInterest(boolean valid){
		if(valid){
			computeVisibleWordMotion();
			computeMotionMagnitude();
			updateDocumentSpeed();
		}
	}

	// Reset the collected motions (entries are reused)
	private void clearWordMotions()
	{
		wordMotionCount = 0;
	}
	/**
	 * Grows the pool only when it is full. Points are copied with setLocation, so callers may
	 * reuse mid1 and mid2.
	 */
	private void addWordMotion(Point2D.Float p1, Point2D.Float p2, float area)
	{
		wordMotionCount++;
		WordMotion wm;
		if( wordMotions.size() < wordMotionCount ){
			wm = new WordMotion();
			wordMotions.add(wm);
		}
		else
			wm = wordMotions.get(wordMotionCount-1);
		wm.set(p1,p2,area);
	}

	// Collects the on-screen motion of the visible words
	protected void computeVisibleWordMotion()
	{
		clearWordMotions();
		// The count is cleared before the null check, so without a document the magnitude becomes
		// log(1+0) = 0.
		if(document==null) return;
		// local vars for *view of interest*
		float[] scroll = overview.getStartEndScrollingVector(); 
		final float top1 = scroll[0];
		final float top2 = scroll[1];
		// Height of the view of interest in document units. top1 and top2 are its top in the start
		// and end versions.
		final float vheight =  overview.barH2docH(overview.thumbHeight());
		// scaling factor : from page coordinates to device pixels
		float scale = detailview.getScale();
		// temp. point coordinates
		Point2D.Float mid1 = new Point2D.Float();
		Point2D.Float mid2 = new Point2D.Float();
		for( TextParagraph tp : document.getParagraphs() )
		{
			// Paragraphs, then blocks, then words are culled, so blocks of a hidden paragraph are
			// never visited.
			if( !isVisible(top1,top2,vheight,tp.getPrecomputedGeometry(document.getStartVersion()),tp.getPrecomputedGeometry(document.getEndVersion())) ) 
				continue;
			for( TextBlock tb : tp.getBlocks() )
			{
				if( !isVisible(top1,top2,vheight,tb.getPrecomputedGeometry(document.getStartVersion()),tb.getPrecomputedGeometry(document.getEndVersion())) ) 
					continue;
				// stable blocks use the word middle, other blocks both word ends
				float hloc1, hloc2;
				if( tb.getType() == TextBlock.Type.STABLE ){
					hloc1 = hloc2 = .5f;
				}
				else{
					hloc1 = 0.f;
					hloc2 = 1.f;
				}
				for( TextBlock.TextWord tw : tb.getWords() ) {
					if( isVisible(top1,top2,vheight,tw.getPrecomputedGeometry(document.getStartVersion()),tw.getPrecomputedGeometry(document.getEndVersion())) 
							&& tw.getText().trim().length() > 0 ) 
					{
						// Runs once for stable blocks (hloc .5, then 1.5 stops the loop) and twice
						// for other blocks (0 and 1).
						for(float hloc=hloc1; hloc <= hloc2; hloc += 1.) {
					   		 // page coordinates 
							float[] geom = tw.getPrecomputedGeometry(document.getStartVersion());
				             mid1.x = geom[0]*(1.0f-hloc)+geom[2]*hloc; 
				             mid1.y = geom[1]*(1.0f-hloc)+geom[3]*hloc;
				             float w1 = geom[2] - geom[0];
				             float h1 = geom[3] - geom[1];
				             geom = tw.getPrecomputedMotion(document.getStartVersion(),document.getEndVersion());
				             mid2.x = mid1.x + (geom[0]*(1.0f-hloc)+geom[2]*hloc); 
				             mid2.y = mid1.y + (geom[1]*(1.0f-hloc)+geom[3]*hloc);
				             float w2 = w1 + geom[2] - geom[0];
				             float h2 = h1 + geom[3] - geom[1];
				             // device coordinates
				             mid1.x = detailview.getPageX() + mid1.x*scale;
				             // Each y is measured from the view top of its own version, so start
				             // and end points share one screen frame.
				             mid1.y = ( mid1.y - top1 ) * scale; // ! top-relative coord.
				             w1 *= scale; h1 *= scale;
				             mid2.x = detailview.getPageX() + mid2.x*scale;
				             mid2.y = ( mid2.y - top2 ) * scale; // ! top-relative coord.
				             w2 *= scale; h2 *= scale;
				             // cut clips the segment to the band 0..vheight*scale, changing mid1
				             // and mid2 in place. A segment wholly above or wholly below the band
				             // is dropped.
				             if( cut(mid1,mid2,0.f,true) && cut(mid1,mid2,vheight*scale,false) ) 
				             {
				             	// larger of the two areas
				             	float area = Math.max(
				             			w1*h1,w2*h2
				             			);
				            	// add word to the pile
								 addWordMotion(mid1,mid2,area);
				             }
						 }
					 }
				 }
			 }
		 }
	}
	
	
	// returns false if both are out-of-view
	private static boolean isVisible(float y1, float y2, float h, float[] geom0, float[] geom1)
	{
		// above
		if( geom0[3] < y1 && geom1[3] < y2 ) return false;
		// below
		if( geom0[1] > y1 + h && geom1[1] > y2 + h ) return false;
		return true; // let cut() handle the rest of edge cases
	}
	/**
	 * Changes p1 and p2. Returns false when the segment lies entirely on the excluded side of y.
	 */
	private boolean cut(Point2D.Float p1, Point2D.Float p2, float y, boolean after)
	{
		if( cutone(p1,p2,y,after) && cutone(p2,p1,y,after) )
			return true;
		else return false;
	}
	/**
	 * Moves p1 along the segment onto line y when p1 is on the excluded side. Example: p1 (0,-10),
	 * p2 (20,10), y 0, after true gives p1 (10,0).
	 */
	private boolean cutone(Point2D.Float p1, Point2D.Float p2, float y, boolean after)
	{
		// linear intersection
		if( after )
		{
			if( p1.y < y && p2.y < y) return false;
			if( p1.y < y ) // p1y -> y
			{
				if( p1.y == p2.y ) p1.x = p2.x;
				else p1.x += (y - p1.y)/(p2.y - p1.y)*(p2.x - p1.x);
				p1.y = y;
			}
		}
		else // before
		{
			if( p1.y > y && p2.y > y) return false;
			if( p1.y > y ) // y <- p1y
			{
				if( p1.y == p2.y ) p1.x = p2.x;
				else p1.x += (y - p1.y)/(p2.y - p1.y)*(p2.x - p1.x);
				p1.y = y;
			}
		}
		return true;
	}
	// Debug painting of the collected motions
	protected void paintVisibleWordMotion(Graphics2D g)
	{
		Color oldcol = g.getColor();
		Color debugColor = GUIUtils.multiplyAlpha(Color.red,.3f);
		g.setColor(debugColor);
		for(int i=0;i<wordMotionCount;i++) {
			WordMotion wm = wordMotions.get(i);
			Point2D.Float mid1 = wm.p1;
			Point2D.Float mid2 = wm.p2;
			g.fillRect(((int)mid1.x)-1,((int)mid1.y)-1,3,3);
			g.fillRect(((int)mid2.x)-1,((int)mid2.y)-1,3,3);
			g.draw(new Line2D.Float(mid1,mid2));
		}
		g.setColor(Color.white);
		g.fillRect(10,0,150,15);
		g.setColor(Color.black);
		g.drawString(""+getMotionMagnitude(),10,14);
		g.setColor(oldcol);
    }
	
	private static float distSq(float x1, float y1, float x2, float y2) {
		return (x2-x1)*(x2-x1)+(y2-y1)*(y2-y1);
	}
	/**
	 * Takes the largest of each motion's length and of the difference between any two motions,
	 * then log(1+x). Two words moving 100 px down together still give 100, because single lengths
	 * count. A word moving 30 px beside a still one gives 30, so log(31) ≈ 3.43. The pairwise loop
	 * is quadratic in the visible word count.
	 */
	protected void computeMotionMagnitude(){
		float maxDeltaMotionSq = 0.f;
		// length of a single motion
		for(int i=0;i<wordMotionCount;i++) {
			WordMotion wm1 = wordMotions.get(i);
			float deltaMotionSq = distSq(wm1.p2.x-wm1.p1.x,wm1.p2.y-wm1.p1.y,0.f,0.f);
			if( deltaMotionSq > maxDeltaMotionSq ) maxDeltaMotionSq = deltaMotionSq;
		}
		// largest difference between two motions
		for(int i=0;i<wordMotionCount;i++) {
			WordMotion wm1 = wordMotions.get(i);
			for(int j=i+1;j<wordMotionCount;j++)
			{
				WordMotion wm2 = wordMotions.get(j);
				float deltaMotionSq = distSq(wm1.p2.x-wm1.p1.x,wm1.p2.y-wm1.p1.y,wm2.p2.x-wm2.p1.x,wm2.p2.y-wm2.p1.y);
				if( deltaMotionSq > maxDeltaMotionSq ) maxDeltaMotionSq = deltaMotionSq;
			}
		}
		motionMagnitude = (float) Math.sqrt(maxDeltaMotionSq);
		motionMagnitude = (float)Math.log(1.f+motionMagnitude);
	}
	public float getMotionMagnitude(){
		return motionMagnitude;
	}

	// log-scaled magnitude of the visible motion
	float motionMagnitude=0;

	/**
	 * Speed factor = 3.9 - 0.46 * magnitude, clamped to [0.2, 3]. Magnitude 0 gives 3.9, clamped
	 * to 3. Magnitude log(101) ≈ 4.62 gives about 1.77. Above about 8.04 the factor stays at 0.2.
	 */
	public void updateDocumentSpeed()
	{
		if(document == null) return;
        float speed_factor = 1.f;
        if(document.settings.autoSpeed){
        	speed_factor = 
        			-0.46f*motionMagnitude + 
        			3.9f
        			;
        	// Normalize: never outside our min/max
            if( speed_factor < MIN_SPEED_FACTOR ) speed_factor = MIN_SPEED_FACTOR;
            else if( speed_factor > MAX_SPEED_FACTOR ) speed_factor = MAX_SPEED_FACTOR;
        }
       
       
        // non-turbo automatic motion pause correction
        if( document.settings.transientHighlights ) {
        	// Pause = 0.6 * factor, clamped to [0.05, 0.8]: factor 1 gives 0.6, factor 3 gives
        	// 1.8, clamped to 0.8. Without transient highlights the pause becomes 0.05.
        	document.motionPause = NOMINAL_MOTION_PAUSE;
        } 
        else document.motionPause = 0.f;	
		document.motionPause *= speed_factor;
		// Normalize: clamp the pause
        if( document.motionPause < 0.05f ) 
        	document.motionPause = 0.05f; 
        if( document.motionPause > 0.8f ) 
        	document.motionPause = 0.8f; 
        
    	float linear_speed_correction = 1.f;
    	// Turbo is applied after the pause was scaled, so the pause uses the non-turbo factor; it
    	// is then set to 0 anyway.
    	if( document.turbo ){
    		speed_factor *= TURBO_FACTOR;
    		// restart the remaining motion from its current state when in the middle of an animation
    		if( document.animation_coeff().get() != 0. && document.animation_coeff().get() != 1. ) {
    	    	{
    		        double cur = document.animation_coeff().get();
    		        double dest = document.animation_coeff().directGet();
    		        if( cur != dest )
    		        {
    		            // Restarts from getMotionAnimationState towards the same target. The
    		            // linear rate is multiplied by 1/|dest - mt|, for example 4 when 0.25
    		            // remains.
    		            float mt = document.getMotionAnimationState();
    		            if( cur != mt )
    		        	{
    		                document.animation_coeff().directSet(mt); 
    		    	        document.animation_coeff().set(dest);
    		    	        if( dest != mt ) 
    		    	        	linear_speed_correction = 1.f / (float)Math.abs(dest - mt);
    		        	}
    		            
    		        }
    	    	}
    		}
    		document.motionPause = 0.f;
    	}
    	
		// Example with pause 0.05, speed 1 and factor 3: quadratic 0.05*0.95*3 = 0.1425, linear
		// 0.007*0.95*3 ≈ 0.02.
		double final_quad_speed = NOMINAL_QUADRATIC_ANIMATION_INCREMENT* 
		        (1.f-document.motionPause)*
		        document.settings.speed*
        		speed_factor;
		double final_linear_speed = NOMINAL_LINEAR_ANIMATION_INCREMENT*(1.f-document.motionPause)*document.settings.speed*speed_factor*linear_speed_correction;
    	
		// no change: use a constant linear speed so the animation does not freeze
		if( document.getChangeMagnitude() == 0. ) {
			final_quad_speed = 0.f;
			final_linear_speed = 0.5f;
		}
		document.animation_coeff().setIncrement(final_quad_speed, final_linear_speed);
    }
}
