/*
 * Measures words with TextLayout in the text font chosen by the settings, and keeps each result in
 * a map from font to word, so a word is measured again only after clearCache.
 */
package fr.sydemex.utils;

import fr.sydemex.diffanimation.Settings;

import java.awt.Font;
import java.awt.font.TextLayout;
import java.util.HashMap;

/**
 * Word widths, with and without trailing white space, as TextLayout measures them in the current
 * text font. Cached per font and word.
 */
public class WordAdvanceCache {

	private static final HashMap<Font, HashMap<String, float[]>> cache = new HashMap<Font, HashMap<String, float[]>>();

	public static float getAdvance(Settings settings, String word) {
		return measure(settings, word)[0];
	}

	public static float getVisibleAdvance(Settings settings, String word) {
		return measure(settings, word)[1];
	}

	public static synchronized void clearCache() {
		cache.clear();
	}

	private static synchronized float[] measure(Settings settings, String word) {
		Font font = Settings.TEXT_FONTS[settings.textFontIndex];
		HashMap<String, float[]> words = cache.get(font);
		if (words == null) {
			words = new HashMap<String, float[]>();
			cache.put(font, words);
		}
		float[] advances = words.get(word);
		if (advances == null) {
			TextLayout layout = new TextLayout(word, font, settings.fontRenderContext);
			// Index 0 is the advance including trailing white space and index 1 the visible
			// advance without it, so "ab " is wider at 0 than at 1.
			advances = new float[] { layout.getAdvance(), layout.getVisibleAdvance() };
			words.put(word, advances);
		}
		return advances;
	}
}
