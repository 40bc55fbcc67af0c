/*
 * A background task that reads revision ids from an XML query URL, downloads each revision's
 * rendered HTML, removes infobox, navbox and toc tables and edit-section links, converts the rest
 * to text and writes numbered files into outputDir. If at least two files were written, it asks
 * the loader to load them. setSettings must run before the task executes. Progress goes to 5, then
 * 10 once the ids are parsed, then rises in steps during the downloads, and ends at 100.
 */
package fr.sydemex.utils;

import fr.sydemex.diff.methods.PonsDiff;
import fr.sydemex.diffanimation.gui.JLoadDirectory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.clapper.util.html.HTMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class QueryAPITask extends SwingWorker<Void, Void> {
    private String outputDir;
    private String wikiversion;
    private String article;
    private String url;
    private JLoadDirectory loader;
	/**
	 * Mirrors the last value passed to setProgress so that downloadHistoryFromUrl can add its
	 * increments to it.
	 */
	private int progress;

    public void setSettings(String dir, String wikiversion, String article, String url, JLoadDirectory loader) {
    	this.outputDir = dir;
    	this.wikiversion = wikiversion;
    	this.article = article;
    	this.url = url;
    	this.loader = loader;
    }
    
    @Override
    public Void doInBackground() {
    	progress = 0;
    	setProgress(0);
        // When the query fails, this is an empty array, so nothing is written and the warning is
        // shown.
        int[] revisions = getRevisionIDs(url);
        System.out.println("Got revisions: " + revisions.length);
        int nbrevs = downloadHistoryFromUrl(revisions);
        // Counts the revision files written: two make one comparison.
        if (nbrevs >= 2) {
            // The path has no number or extension and is the common prefix of the revision files.
            File file = new File(outputDir + "/" + article);
            loader.loadFiles(file);
        } else {
        	JOptionPane.showMessageDialog(null, "Not enough revisions to show", "Wikipedia API result", JOptionPane.WARNING_MESSAGE);
        }
        setProgress(100);
        return null;
    }
    @Override
    public void done() {
    }

	protected int[] getRevisionIDs(String url) {
		try {
	    	setProgress(5);
	    	progress = 5;
			// Parses the URL directly as XML with the shared static builder. A missing revid
			// attribute or a non-numeric id ends in the catch below.
			Document doc = docBuilder.parse(url);
			NodeList revList = doc.getElementsByTagName("rev");
			int[] revs = new int[revList.getLength()];
			for (int i=0; i<revList.getLength(); i++) {
				String rev = revList.item(i).getAttributes().getNamedItem("revid").getNodeValue();
				revs[i] = Integer.parseInt(rev);
			}
	    	setProgress(10);
	    	progress = 10;
			return revs;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Wikipedia API Error\n" + url, "Wikipedia API query", JOptionPane.ERROR_MESSAGE);
			return new int[0];
		}
	}

    static final boolean INCLUDE_LINKS_IN_TEXT = false;
	/**
	 * Pads to at least two digits: 7 becomes "07", and 123 stays "123".
	 */
	static final DecimalFormat REVISION_FORMAT = new DecimalFormat("00");
    private static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    private static DocumentBuilder docBuilder;
    static {
	    try {
	    	// do not resolve external entities in downloaded XML
	    	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	docBuilderFactory.setExpandEntityReferences(false);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	private int downloadHistoryFromUrl(int[] revs) {
		if (revs.length == 0) return 0;
		String previous_s = null;
		int written = 0;
		// Splits 90 percent over three steps per revision with integer division. Ten revisions
		// give 9/3 = 3 per step, and more than 90 revisions give 0, so the bar stays at 10.
		int increment = (90 / revs.length) / 3;
		for (int i=0; i<revs.length; i++) {
			// Numbers files in reverse order of the list: with 12 ids, the first is saved as
			// article12.txt and the last as article01.txt.
			String filename = outputDir + "/" + article + REVISION_FORMAT.format(revs.length - i) + ".txt";
			System.out.print("Retrieving " + filename + " ");
			String s = getPlainTextArticleFromID(wikiversion, revs[i]);
			progress += increment; setProgress(progress);
			// only write revisions that were fetched and differ from the last written one
			PonsDiff diff;
			// The assignment inside the condition relies on short-circuit evaluation: diff is only
			// created when a previous text exists.
			if (s != null && (previous_s == null || (diff = new PonsDiff(s, previous_s)).getInsertCount() + diff.getDeleteCount() != 0)) {
				progress += increment; setProgress(progress);
				try (BufferedWriter out = new BufferedWriter(new FileWriter(filename))) {
                    out.write(s);
                    written++;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Updated even when writing failed, so the next revision is compared with this
				// text.
				previous_s = s;
				progress += increment; setProgress(progress);
			}
		}
		return written;
	}

	protected static String getPlainTextArticleFromID(String wikiversion, int articleId) {
		// action=render asks the wiki for the page body as HTML.
		String url = wikiversion + "/w/index.php?oldid=" + articleId + "&action=render";
		return getPlainTextArticleFromURL(url);
	}
    
	private static String getPlainTextArticleFromURL(String url) {
		try {
			String html = getContent(url);
			if (html == null) return null;
			html = removeElement(html, "table", null, "infobox");
			html = removeElement(html, "table", null, "navbox");
			html = removeElement(html, "table", "toc", null);
			// Drops edit-section spans together with the space that follows each one.
			html = html.replaceAll("<span class=\\\"editsection\\\">.*?<\\/span> ", "");
			String text = HTMLUtil.textFromHTML(html);
			// Each pass removes one level of blank-line runs. Ten passes collapse runs of up to
			// about a thousand lines, and the last replace then turns every single break into a
			// paragraph break.
			for (int i=0; i<10; i++) text = text.replace("\n  \n", "\n");
			for (int i=0; i<10; i++) text = text.replace("\n \n", "\n");
			for (int i=0; i<10; i++) text = text.replace("\n\n", "\n");
			// After the collapsing, each remaining line break is doubled, so every line becomes
			// its own paragraph.
			text = text.replace("\n", "\n\n");
			
			return text;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
    
	private static String getContent(String url) {
		System.out.print("\t.");
		try (BufferedReader in = new BufferedReader(
                                    new InputStreamReader(
                                    new URL(url).openConnection().getInputStream()))) {
            String html = "";
            String inputLine;
            for (int nlines=0; (inputLine = in.readLine()) != null;) {
            	if (++nlines % 50 == 0) System.out.print(".");
            	// readLine strips line ends, so each one is put back as "\n". A dot is printed
            	// every 50 lines.
            	html += inputLine + "\n";
            }
            System.out.println();
            return html;
        } catch (Exception e) {
        	e.printStackTrace();
            // null on failure: no revision is written from it
            return null;
        }
	}
    
	/* Remove elements from html. 
	 * element is the type of element (ex: div, table, ...). 
	 * id can be null or the id of the element you want to remove.
	 * cclass can be null or the start of the class of the element you want to remove.*/
	public static String removeElement(String html, String element, String id, String cclass) {
		String open = "<" + element;
		if (id != null) open += " id=\"" + id + "\"";
		// The closing quote is left off, so cclass only has to match the start of the class:
		// "infobox" also matches class="infobox vcard". The id and class must appear in this exact
		// order and quoting.
		if (cclass != null) open += " class=\"" + cclass;
		String close = "</" + element + ">";
		while (html.indexOf(open) != -1) {
			int o_start = html.indexOf(open), o_end = 0;
			// depth counts open elements of this type. from moves past each tag found so that tag
			// is not matched again.
			int depth = 1, from = o_start + open.length();
			while (depth != 0) {
				// Nested openings are matched as "<table " or "<table>", so a longer tag name such
				// as "<tablex" is not counted. The nearer of the two is used.
				int o = bestSearch(html.indexOf("<" + element + " ", from), html.indexOf("<" + element + ">", from));
				int c = html.indexOf(close, from);
				int best = bestSearch(o, c);
				// An opening with no matching close makes the whole result null.
				if (c == -1) return null;
				else if (best == o) {
					depth++;
					// Moves the search start element.length()+2 characters past the tag start,
					// beyond the matched text, so the same tag is not found again.
					from = o + element.length() + 2;
				} else if (best == c) {
					depth--;
					from = c + element.length() + 2;
				} else return null;
				if (depth == 0) {
					o_end = c + close.length();
				}
			}
			// Cuts from the start of the opening tag to the end of its matching close. The loop
			// then searches again from the start of the document.
			html = html.substring(0, o_start) + html.substring(o_end);
		}
		return html;
	}
    
	private static int bestSearch(int first, int second) {
		// -1 means not found, so the earliest position that was found wins, or -1 when neither was
		// found.
		if (first == -1) return second;
		if (second == -1) return first;
		return Math.min(first, second);
	}

}
