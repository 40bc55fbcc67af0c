/*
 * Counts edit elements in a SAX-parsed XML stream, grouped by page, and turns those counts into
 * statistics. Inside a page, each insert, delete or move element adds one to its counter and adds
 * its "length" attribute to a size counter. When a page closes, the six per-page values are added
 * to running totals and each is passed to its own StatCalculator. After parsing, the result
 * methods format the totals, the per-calculator statistics and the value distributions as text.
 * Edit elements that come before a page opens, or between a page close and the next page open, are
 * lost, because the next page start resets them.
 */
package fr.sydemex.wikidiffparser;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContentHandler extends DefaultHandler {
    private StringBuffer data;
    private int currentElement;

    private long nbFiles=0;
    /**
     * Per-page counters, cleared when a page opens and folded into the totals and calculators when
     * it closes.
     */
    private long insertionInFile=0;
    private long deletionInFile=0;
    private long moveInFile=0;
    private long sizeInsertionInFile=0;
    private long sizeDeletionInFile=0;
    private long sizeMoveInFile=0;

    /**
     * One calculator per measure; each receives exactly one value per closed page.
     */
    private StatCalculator calculatorInsertions;
    private StatCalculator calculatorDeletions;
    private StatCalculator calculatorMoves;
    private StatCalculator calculatorSizeInsertions;
    private StatCalculator calculatorSizeDeletions;
    private StatCalculator calculatorSizeMoves;

    /**
     * Running totals over all closed pages.
     */
    private long nbInsertions = 0;
    private long nbDeletions = 0;
    private long nbMove = 0;
    private long sizeInsertions = 0;
    private long sizeDeletions = 0;
    private long sizeMove = 0;

    public ContentHandler () {
	calculatorInsertions = new StatCalculator ();
	calculatorDeletions = new StatCalculator ();
	calculatorMoves = new StatCalculator ();
	calculatorSizeInsertions = new StatCalculator ();
	calculatorSizeDeletions = new StatCalculator ();
	calculatorSizeMoves = new StatCalculator ();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	this.currentElement = 0;
	data = new StringBuffer();
	// Holds the "length" attribute, or 0 when the element has none; Long.parseLong throws
	// NumberFormatException on a non-numeric value, which ends the parse.
	long value = 0;

	if (attributes.getLength() != 0) {
	    for (int index = 0; index < attributes.getLength(); index++) {
		if ("length".equals(attributes.getLocalName(index))) {
		    value = Long.parseLong(attributes.getValue(index));
		}
	    }
	}

	// Example: within one page, insert with length 12 and insert with length 5 leave
	// insertionInFile at 2 and sizeInsertionInFile at 17.
	if (localName.equals("insert")) {
	    insertionInFile++;
	    sizeInsertionInFile+=value;
	}
	else if (localName.equals("delete")) {
	    deletionInFile++;
	    sizeDeletionInFile+=value;
	}
	else if (localName.equals("move")) {
	    moveInFile++;
	    sizeMoveInFile+=value;
	}
	else if(localName.equals("page")) {
	    // a new page starts: reset the per-page counters
	    this.currentElement = 1;

	    // This reset also throws away any edits counted since the previous page closed.
	    insertionInFile=0;
	    deletionInFile=0;
	    moveInFile=0;

	    sizeInsertionInFile=0;
	    sizeDeletionInFile=0;
	    sizeMoveInFile=0;
	}
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
	// Example: a page with 2 inserts of total length 17 adds 2 to nbInsertions and 17 to
	// sizeInsertions, and passes 2 and 17 to their calculators.
	if ("page".equals(localName)) {
	    nbInsertions += insertionInFile;
	    nbDeletions += deletionInFile;
	    nbMove += moveInFile;
	    sizeInsertions += sizeInsertionInFile;
	    sizeDeletions += sizeDeletionInFile;
	    sizeMove += sizeMoveInFile;

	    calculatorInsertions.addValue(insertionInFile);
	    calculatorDeletions.addValue(deletionInFile);
	    calculatorMoves.addValue(moveInFile);
	    calculatorSizeInsertions.addValue(sizeInsertionInFile);
	    calculatorSizeDeletions.addValue(sizeDeletionInFile);
	    calculatorSizeMoves.addValue(sizeMoveInFile);
	}
    }

    /* RESULT */
    public String overallEditions () {
	// Each line shows an element count followed by the summed lengths in parentheses.
	return "Insertions: "+nbInsertions+" ("+sizeInsertions+")\n"+
				"Deletions: "+nbDeletions+" ("+sizeDeletions+")\n"+
				"Moves:"+nbMove+" ("+sizeMove+")";
    }

    public String getInsertionStats () { return getStats (calculatorInsertions); }
    public String getDeletionStats () { return getStats (calculatorDeletions); }
    public String getMoveStats () { return getStats (calculatorMoves); }
    public String getSizeInsertionStats () { return getStats (calculatorSizeInsertions); }
    public String getSizeDeletionStats () { return getStats (calculatorSizeDeletions); }
    public String getSizeMoveStats () { return getStats (calculatorSizeMoves); }
    
    public String getInsertionDistribution () { return getDistribution (calculatorInsertions); }
    public String getDeletionDistribution () { return getDistribution (calculatorDeletions); }
    public String getMoveDistribution () { return getDistribution (calculatorMoves); }
    public String getSizeInsertionDistribution () { return getDistribution (calculatorSizeInsertions); }
    public String getSizeDeletionDistribution () { return getDistribution (calculatorSizeDeletions); }
    public String getSizeMoveDistribution () { return getDistribution (calculatorSizeMoves); }

    /**
     * Writes one "key value" line for each map entry; lines come in HashMap iteration order, which
     * is unsorted, and an empty map gives "".
     */
    private String getDistribution (StatCalculator calc) {
	String str = "";
	HashMap<Long, Integer> map = calc.getDistribution ();
	for(Map.Entry<Long, Integer> entry : map.entrySet()) {
	    str += entry.getKey()+" "+entry.getValue()+'\n';
	}

	return str;
    }

    private String getStats (StatCalculator calc) {
	// Returns five newline-terminated lines, in the order min, max, mean, standard deviation,
	// median.
	return "Min: "+calc.getMin()+'\n'+
				 "Max: "+calc.getMax()+'\n'+
				 "Mean: "+calc.getMean()+'\n'+
				 "Dev: "+calc.getStandardDeviation()+'\n'+
				 "Med: "+calc.getMedian()+'\n';
    }

}
