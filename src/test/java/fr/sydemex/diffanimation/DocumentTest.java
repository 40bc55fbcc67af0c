/*
 * Checks how Document and DocumentAnimator turn two revision files into paragraphs of typed
 * blocks, and how those blocks become words on wrapped lines. Each test writes its revisions to
 * temporary files through file, builds a document from the two paths, and reads back blocks, word
 * geometry or the block at a height. The layout tests call getCurrentHeight before reading
 * geometry, because the text is laid out at that call.
 */
package fr.sydemex.diffanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The blocks built from a diff, and the layout of a document */
public class DocumentTest {

	/**
	 * Each call makes a new temporary directory, so two revisions never share a path. The writer
	 * is closed before the path is returned, so the whole text is on disk when the document reads
	 * it.
	 */
	static String file(String text) throws Exception {
		File f = File.createTempFile("rev", ".txt", Files.createTempDirectory("doc").toFile());
		FileWriter out = new FileWriter(f);
		out.write(text);
		out.close();
		return f.getPath();
	}

	@Test
	public void aReplacementAcrossALineEndSplitsItsBlocksIntoParagraphs() throws Exception {
		// Against "ab XY gh", the words "cd" and "ef" are deleted on both sides of a line end and
		// "XY" is inserted. The expected result keeps the deletion split at the newline:
		// DELETE[cd] ends the first paragraph and DELETE[ef] starts the second.
		Document doc = new Document(file("ab cd\nef gh\n"), file("ab XY gh\n"), new Settings());
		List<String> paragraphs = new ArrayList<String>();
		for (TextParagraph tp : doc.getParagraphs()) {
			String blocks = "";
			// Each block prints as TYPE[text], with a slash after a block that ends its line.
			for (TextBlock tb : tp.getBlocks())
				blocks += tb.getType() + "[" + tb.getText() + "]" + (tb.endsLine() ? "/ " : " ");
			paragraphs.add(blocks.trim());
		}
		assertEquals(List.of("STABLE[ab ] DELETE[cd]/", "DELETE[ef] INSERT[XY] STABLE[ gh]/"), paragraphs);
	}

	/** Settings that lay text out in lines 150 wide */
	static Settings narrowLines() {
		Settings settings = new Settings();
		// A Graphics from a small off-screen image gives Settings a graphics context, so these
		// tests need no window.
		settings.defaultGraphics = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
		settings.lineWidth = 150;
		return settings;
	}

	@Test
	public void linesWrapAtTheLineWidth() throws Exception {
		Settings settings = narrowLines();
		String text = "one two three four five six seven eight nine ten eleven twelve\n";
		DocumentAnimator doc = new DocumentAnimator(file(text), file(text), settings);
		float height = doc.getCurrentHeight();
		// The line count is (height - bottom margin) / lineHeight, rounded. Twelve words in a
		// width of 150 must take at least three lines.
		int lines = Math.round((height - DocumentAnimator.BOTTOM_DOCUMENT_MARGIN) / settings.lineHeight);
		assertTrue(lines >= 3);

		float previousRight = 0, previousTop = 0;
		// Throughout these tests, geometry index 0 is a word's left, 1 its top, 2 its right and 3
		// its bottom.
		for (TextBlock.TextWord word : doc.getAllWords(-1, height, true)) {
			float[] geom = word.getGeometry();
			// Every word must end within lineWidth; 0.01 absorbs float rounding.
			assertTrue(geom[0] + word.getVisibleAdvance() <= settings.lineWidth + 0.01f);
			if (geom[1] > previousTop)    // a new line: the word did not fit after the previous one
				assertTrue(previousRight + word.getVisibleAdvance() > settings.lineWidth);
			previousRight = geom[2];
			previousTop = geom[1];
		}
		// The last word's top must be exactly (lines - 1) line heights down, which ties the line
		// count from the height to the word positions.
		assertEquals((lines - 1) * settings.lineHeight, previousTop, 0.01f);
	}

	@Test
	public void theBlockAtAHeightIsTheOneWhoseLinesReachIt() throws Exception {
		Settings settings = narrowLines();
		String text = "one two three four five six seven eight nine ten eleven twelve\nthe end\n";
		DocumentAnimator doc = new DocumentAnimator(file(text), file(text), settings);
		doc.getCurrentHeight();    // lays the text out
		TextBlock first = doc.getParagraphs().get(0).getBlocks().get(0);
		// A height of 1.5 line heights falls in the middle of the second line. Because the first
		// paragraph wraps over several lines, the lookup must return its block and not the block
		// of "the end".
		assertSame(first, doc.getTextBlockAt(1.5f * settings.lineHeight));    // its second line
	}

	@Test
	public void justifiedLinesOfWordsWithoutSpacesStayFinite() throws Exception {
		Settings settings = narrowLines();
		settings.textFontIndex = 1;    // justified
		// A justified line that holds one word has no gaps to share extra width among. Every
		// coordinate of every word must still be finite.
		DocumentAnimator doc = new DocumentAnimator(file("alpha-beta supercalifragilisticexpialidocious\n"),
				file("alpha-omega supercalifragilisticexpialidocious\n"), settings);
		for (TextBlock.TextWord word : doc.getAllWords(-1, doc.getCurrentHeight(), false))
			for (float v : word.getGeometry())
				assertTrue(word.getText() + " at " + v, Float.isFinite(v));
	}

	@Test
	public void wordBoundsSpanTheAdvanceAndTheLineHeight() {
		Settings settings = new Settings();
		settings.lineWidth = 1000;
		settings.lineHeight = 18;
		// The advance of "m" sets the nominal width. The second word of "ab cd" is expected to
		// start one advance in, end two advances in, and be lineHeight (18) tall.
		settings.nominalTextLayout = new TextLayout("m", Settings.TEXT_FONTS[0], new FontRenderContext(null, true, true));
		float advance = settings.nominalTextLayout.getAdvance();
		TextBlock block = new TextBlock(0, 5, "ab cd", TextBlock.Type.STABLE, false);
		block.computeWordBounds(settings);
		float[] second = block.getWords().get(1).getPrecomputedGeometry(Document.Version.V1);
		assertEquals(advance, second[0], 0.01f);
		assertEquals(2 * advance, second[2], 0.01f);
		assertEquals(second[1] + 18, second[3], 0.01f);
	}
}
