/*
 * Reads two text files, diffs them, and splits the first text into paragraphs of stable, deleted
 * and inserted blocks so a view can animate between the two versions. The constructor reads both
 * files with fileReader, builds a diff with the class in settings.diffMethod, checks it with
 * DiffChecker, and then calls computeParagraphs. The paragraphs are produced by computeBlocks,
 * then computeLength, then computeBlockPositions. Two AnimatedFloat coefficients hold animation
 * state, and setAnimationCoeff chooses which one startAnimation, changeAnimation and endAnimation
 * drive.
 */
package fr.sydemex.diffanimation;

import fr.sydemex.animation.AnimatedFloat;
import fr.sydemex.diff.Diff;
import fr.sydemex.diff.DiffChecker;
import fr.sydemex.diff.DiffUtils;
import fr.sydemex.utils.ExecTime;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Document {
	
	public static enum Coeff { DEFAULT, ALT }
	
	public static enum Version { V1, V2, V1_V2 }
	/**
	 * fileReader appends this after every line, including the last, so a file with lines "ab" and
	 * "c" becomes "ab\rc\r".
	 */
	public static char newline = '\r'; // line separator used to split text into paragraphs
	
	private String filename1;
	private String filename2;
	
	private String textv1;
	private String textv2;
	
	/**
	 * Filled from diff.getDiffs() at the start of computeBlocks.
	 */
	private Diff.Operation[] diffs;
	protected Diff diff;	

	protected ArrayList<TextParagraph> paragraphs;
	
	// Two animated floats that correspond to coefficient values (between 0 and 1) for each document
	private AnimatedFloat animation_coeff1 = new AnimatedFloat(0.0);
	private AnimatedFloat animation_coeff2 = new AnimatedFloat(0.0);
	
	
	// Two possible coefficients are available
	protected Coeff current_animation_coeff;

	
	public Settings settings;
	
	public Document(String filename1, String filename2, Settings settings) {
		this.filename1 = filename1;
		this.filename2 = filename2;
		this.settings = settings;
		textv1 = fileReader(filename1);
		textv2 = fileReader(filename2);
		ExecTime.start("diff");
		// Create diff
		diff = DiffUtils.createDiff(settings.diffMethod, textv1, textv2);
		ExecTime.end("diff");
		ExecTime.enable(false);
		// A mismatch is always printed, but it is logged only when the first path does not contain
		// "differrors".
		if(!DiffChecker.check(textv1, textv2, diff.getDiffs())){
			System.err.println(diff.getClass().getSimpleName() + " is incorrect on " + toString());
			if(!this.filename1.contains("differrors")){
				DiffChecker.logDiffError(diff.getClass().getSimpleName() + " on " + toString(), textv1, textv2, diff.getDiffs());
			}
		}
		paragraphs = new ArrayList<TextParagraph>();
		computeParagraphs();
	}
	
	/**
	 * readLine strips the line terminators, and each line is then rejoined with newline; any
	 * exception is printed and yields null instead of text.
	 */
	public static String fileReader(String filename) {
		String text = "";
		try{
		      InputStream ips=new FileInputStream(filename); 
		      InputStreamReader ipsr=new InputStreamReader(ips);
		      BufferedReader br=new BufferedReader(ipsr);
		      String ligne;
		      while ((ligne=br.readLine())!=null){
		    	  text = text+ligne+newline;
		      }
		      br.close(); 
		      return text;
		    }		
		    catch (Exception e){
		      System.out.println(e.toString());
		      return null;
		    }
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is Document; both filenames must match in the same order.
	 */
	public boolean equals(Document doc2) {
		return equals(doc2.filename1, doc2.filename2);
	}
	
	public boolean equals(String filename1, String filename2) {
		if( this.filename1.equals(filename1) && this.filename2.equals(filename2)) {
			return true;
		}
		return false;
	}
	
	//==== ANIMATION assistance ============================================
    
	public ArrayList<TextParagraph> getParagraphs(){
		return paragraphs;
	}
	
	/**
	 * The order matters: blocks must exist before lengths are computed, and positions are summed
	 * from block lengths.
	 */
	private void computeParagraphs(){
		// Clean everything
		paragraphs.clear();
		computeBlocks();
		computeLength();
		computeBlockPositions();
	}
	

	/**
	 * Each block's offset in a version is the sum of the lengths of the blocks before it in that
	 * version; for example, blocks with V1 lengths 3 and 5 get V1 offsets 0 and 3.
	 */
	private void computeBlockPositions() {
		for(TextParagraph tp : paragraphs){
			int pos_v1 = 0;
			int pos_v2 = 0;
			for(TextBlock tb : tp.getBlocks()) {
				tb.setIndexParagraph(Version.V1, pos_v1);
				tb.setIndexParagraph(Version.V2, pos_v2);
				pos_v1 += tb.length(Version.V1);
				pos_v2 += tb.length(Version.V2);
			}
		}
	}
	
	/**
	 * currentIdx counts how many characters of textv1 have been consumed. Each piece of text is
	 * cut at newline: the part before a newline becomes a block flagged true and closes the
	 * paragraph, and a new paragraph then starts just past the newline.
	 */
	public void computeBlocks(){
		diffs = diff.getDiffs();
		
		// Our current index tracker
		int currentIdx = 0;
		int currentIdxInParagraph = 0;
		
		// Current paragraph
		TextParagraph paragraph = new TextParagraph(currentIdx);
		
		for (int i = 0; i< diffs.length; i++) {
			Diff.Operation op = diffs[i];
			if(op.type == Diff.Type.MOVE) {
				System.err.println("ComputeBlocks: move operation not supported, skipped");
				continue;
			}
			
			// Add a stable block to the paragraphs
			if(op.from != 0) {
				// If op.from is behind currentIdx, the end is clamped to currentIdx, which gives
				// an empty string and no block; for example, currentIdx 10 and op.from 4 give
				// substring(10,10).
				String stableTextBefore = textv1.substring(currentIdx, op.from<currentIdx ? currentIdx : op.from);
				// Handle paragraphs/line split
				while(!stableTextBefore.isEmpty()) {
					int idxNewLine = stableTextBefore.indexOf(newline);
					if(idxNewLine != -1) {
						String text = stableTextBefore.substring(0, idxNewLine);
						paragraph.addTextBlock(new TextBlock(currentIdx, text.length(), text, TextBlock.Type.STABLE, true));
						// The +1 steps over the newline character itself, which no block contains.
						currentIdx+=text.length()+1;
						
						paragraphs.add(paragraph);
						// Reset paragraph index.
						currentIdxInParagraph=0;
						paragraph = new TextParagraph(currentIdx);
						stableTextBefore = stableTextBefore.substring(idxNewLine+1);
					}
					else {
						paragraph.addTextBlock(new TextBlock(currentIdx, stableTextBefore.length(), stableTextBefore, TextBlock.Type.STABLE, false));
						currentIdx+=stableTextBefore.length();
						currentIdxInParagraph+=stableTextBefore.length();
						stableTextBefore = "";
					}
				}
				
			}
			// Find delete blocks
			if(op.type == Diff.Type.DELETE && currentIdx+op.length <= textv1.length()) {
				String deletedText = textv1.substring(currentIdx, currentIdx+op.length);
				while(!deletedText.isEmpty()) {
					
					int idxNewLine = deletedText.indexOf(newline);
					if(idxNewLine != -1) {
						String text = deletedText.substring(0, idxNewLine);
						paragraph.addTextBlock(new TextBlock(currentIdx, text.length(), text, TextBlock.Type.DELETE, true));
						currentIdx+=text.length()+1;
						
						paragraphs.add(paragraph);
						// Reset paragraph index.
						currentIdxInParagraph=0;
						paragraph = new TextParagraph(currentIdx);
						deletedText = deletedText.substring(idxNewLine+1);
					}
					else {
						paragraph.addTextBlock(new TextBlock(currentIdx, deletedText.length(), deletedText, TextBlock.Type.DELETE, false));
						currentIdx+=deletedText.length();
						currentIdxInParagraph +=deletedText.length();
						deletedText = "";
					}
				}
			}
			// Find insert blocks
			if(op.type == Diff.Type.INSERT) {
				String insertedText = op.contents;
				// Inserted text does not occupy textv1, so currentIdx never advances here; blocks
				// and any paragraphs opened after an inserted newline all start at the same textv1
				// index.
				int currentIdxInsertion = currentIdx;
				while(!insertedText.isEmpty()) {
					int idxNewLine = insertedText.indexOf(newline);
					if(idxNewLine != -1) {
						String text = insertedText.substring(0, idxNewLine);
						
						paragraph.addTextBlock(new TextBlock(currentIdxInsertion, text.length(), text, TextBlock.Type.INSERT, true));
						paragraphs.add(paragraph);
						
						paragraph = new TextParagraph(currentIdxInsertion);
						
						insertedText = insertedText.substring(idxNewLine+1);
					}
					else {
						paragraph.addTextBlock(new TextBlock(currentIdxInsertion, insertedText.length(), insertedText, TextBlock.Type.INSERT, false));
						insertedText = "";
					}
				}
			}
		}
		// The rest of textv1 after the last operation is stable. Because fileReader ends the text
		// with newline, the final piece normally closes a paragraph.
		String remainingText = textv1.substring(currentIdx);
		while(remainingText.length()!=0){
			int idxNewLine = remainingText.indexOf(newline);
			if(idxNewLine != -1) {
				String text = remainingText.substring(0, idxNewLine);
		
				paragraph.addTextBlock(new TextBlock(currentIdx, text.length(), text, TextBlock.Type.STABLE, true));
				currentIdx+=text.length()+1;
				paragraphs.add(paragraph);
				// Reset paragraph index.
				currentIdxInParagraph=0;
				paragraph = new TextParagraph(currentIdx);
				remainingText = remainingText.substring(idxNewLine+1);
			}
			else {
				paragraph.addTextBlock(new TextBlock(currentIdx, remainingText.length(), remainingText, TextBlock.Type.STABLE, false));
				remainingText = "";
			}
		}
	}
	
	private void computeLength(){
		for(TextParagraph tp : paragraphs){
			tp.computeLength_v2();
		}
	}
	
	
	// Hook for subclasses to refresh their geometry when the coefficient changes
	protected void maybeUpdateGeometry(){
	}

	// Return one of our two internal coefficients that correspond to the currently activated document.
	protected AnimatedFloat animation_coeff()
	{
		// While current_animation_coeff is still null, this comparison fails and the second
		// coefficient is returned.
		return current_animation_coeff == Coeff.DEFAULT ? animation_coeff1 : animation_coeff2;
	}


	// Called each time we want to activate one of the coefficent of the document
	public void setAnimationCoeff(Coeff coeff){
		current_animation_coeff = coeff;
	}
	
	public void startAnimation(float t0, float t1)
	{	
		// When the two filenames are equal or animation is disabled, the coefficient jumps
		// straight to t1 instead of animating from t0.
		boolean animate = settings.animationEnabled && !filename1.equals(filename2); 
		// If animation enabled: immediately set coefficient to the start value, and then animate to the end value...
		if(animate){
			animation_coeff().directSet(t0); 
			animation_coeff().set(t1);
		}
		else{
			maybeUpdateGeometry();
			animation_coeff().directSet(t1); 
		}
		maybeUpdateGeometry();
	}

	public void changeAnimation(float t1){
		animation_coeff().set(t1);
	}
	
	public void endAnimation(){	
		// Sets the coefficient directly to its own directGet value, then advances every
		// AnimatedFloat through animateAll.
		animation_coeff().directSet(animation_coeff().directGet());
		AnimatedFloat.animateAll();
	}

	// Default string representation
	@Override
	public String toString() {
		// Also used to identify the document in the diff error messages printed and logged by the
		// constructor.
		return filename1+" <-> "+filename2;
	}

	public String getFilename1(){
		return filename1;
	}
	public String getFilename2(){
		return filename2;
	}
}
