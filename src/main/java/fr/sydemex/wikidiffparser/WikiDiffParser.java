/*
 * Entry point that runs ContentHandler over one XML file with a SAX reader and then writes its
 * results to thirteen text files. The handler gathers all counts while the parse runs, so none of
 * the getters are called until parse returns. Each output file receives one string: the overall
 * totals, or the statistics or distribution for one of six measures.
 */
package fr.sydemex.wikidiffparser;

import java.io.BufferedWriter;
import java.io.FileWriter;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class WikiDiffParser {
    /**
     * Parses the XML file that the single argument names and writes thirteen result files under
     * data/wikistats/; any other argument count does nothing.
     */
    public static void main (String args[]) throws Exception {
	ContentHandler handler = new ContentHandler ();
	XMLReader xr = XMLReaderFactory.createXMLReader();
	// Turning off external general and parameter entities stops the reader from fetching or
	// including content that entity declarations point to outside the document.
	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	xr.setContentHandler(handler);
	
	if (args.length == 1) {
	    // The parse is synchronous; once it returns, every page has been folded into the handler's
	    // totals and calculators.
	    xr.parse (args[0]);
	    String overall;

	    overall = handler.overallEditions ();
	    writeResult("data/wikistats/overallStats.txt", overall);

	    overall = handler.getInsertionStats ();
	    writeResult("data/wikistats/insertionStats.txt", overall);

	    overall = handler.getInsertionDistribution ();
	    writeResult("data/wikistats/insertionDistrib.txt", overall);

	    overall = handler.getDeletionStats ();
	    writeResult("data/wikistats/deletionStats.txt", overall);

	    overall = handler.getDeletionDistribution ();
	    writeResult("data/wikistats/deletionDistrib.txt", overall);

	    overall = handler.getMoveStats ();
	    writeResult("data/wikistats/moveStats.txt", overall);

	    overall = handler.getMoveDistribution ();
	    writeResult("data/wikistats/moveDistrib.txt", overall);

	    overall = handler.getSizeInsertionStats ();
	    writeResult("data/wikistats/insertionSizeStats.txt", overall);

	    overall = handler.getSizeInsertionDistribution ();
	    writeResult("data/wikistats/insertionSizeDistrib.txt", overall);

	    overall = handler.getSizeDeletionStats ();
	    writeResult("data/wikistats/deletionSizeStats.txt", overall);

	    overall = handler.getSizeDeletionDistribution ();
	    writeResult("data/wikistats/deletionSizeDistrib.txt", overall);

	    overall = handler.getSizeMoveStats ();
	    writeResult("data/wikistats/moveSizeStats.txt", overall);

	    overall = handler.getSizeMoveDistribution ();
	    writeResult("data/wikistats/moveSizeDistrib.txt", overall);
	}
    }

    /**
     * FileWriter replaces any existing file, uses the platform default charset and throws an
     * IOException if the data/wikistats directory does not exist relative to the working
     * directory.
     */
    private static void writeResult (String file, String str) throws Exception {
	BufferedWriter outfile = new BufferedWriter(new FileWriter(file));
	outfile.write(str);
	outfile.close();
    }
}
