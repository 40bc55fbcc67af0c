/*
 * Builds DocumentAnimator objects for pairs of files and caches each one under its ordered pair of
 * names. setSettings has to be called first, because each new document receives the settings
 * current at its creation. When the font or width changes, the documents already cached are marked
 * so their sizes and geometry are computed again.
 */
package fr.sydemex.utils;

import fr.sydemex.diffanimation.DocumentAnimator;
import fr.sydemex.diffanimation.Settings;

import java.util.Hashtable;

/** Create a document from a pair of files */
public class DocumentFactory {

	static Hashtable<String, DocumentAnimator> cache = new Hashtable<String, DocumentAnimator>();
	static Settings settings;
	
	public static void setSettings(Settings settings) {
		DocumentFactory.settings = settings;
	}

	/** Create a {@link DocumentAnimator} from a pair of files */
	public static DocumentAnimator createDocument(String firstFilename, String secondFilename) {
		// The order of the names matters: "a -> b" and "b -> a" are separate entries.
		String key = firstFilename + " -> " + secondFilename;
		if (cache.containsKey(key)) return cache.get(key);
		DocumentAnimator newdoc = new DocumentAnimator(firstFilename, secondFilename, settings);
        cache.put(key, newdoc);
		return newdoc;
	}
	
	public static void createDocuments(String[] filenames) {
        // Builds consecutive pairs only. Files a, b, c give a→b and b→c, and fewer than two files
        // give none.
        for (int i=0; i<filenames.length-1; i++) {
            createDocument(filenames[i], filenames[i+1]);
        }
	}
	
	/** free all documents in memory */
	public static void clearCache() {
		cache.clear();
	}

	public static void documentsFontChanged() {
		for (DocumentAnimator doc : cache.values()) {
            // A font change invalidates word sizes too. A width change only affects the start and
            // end geometry.
            doc.markWordSizesDirty();
            doc.markStartEndGeometryDirty();
		}
	}
	
	public static void documentsWidthChanged() {
		for (DocumentAnimator doc : cache.values()) {
            doc.markStartEndGeometryDirty();
		}
	}

}
