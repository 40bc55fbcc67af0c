package fr.sydemex.diffanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The blocks built from a diff, and the layout of a document */
public class DocumentTest {

	static String file(String text) throws Exception {
		File f = File.createTempFile("rev", ".txt", Files.createTempDirectory("doc").toFile());
		FileWriter out = new FileWriter(f);
		out.write(text);
		out.close();
		return f.getPath();
	}

	@Test
	public void aReplacementAcrossALineEndSplitsItsBlocksIntoParagraphs() throws Exception {
		Document doc = new Document(file("ab cd\nef gh\n"), file("ab XY gh\n"), new Settings());
		List<String> paragraphs = new ArrayList<String>();
		for (TextParagraph tp : doc.getParagraphs()) {
			String blocks = "";
			for (TextBlock tb : tp.getBlocks())
				blocks += tb.getType() + "[" + tb.getText() + "]" + (tb.endsLine() ? "/ " : " ");
			paragraphs.add(blocks.trim());
		}
		assertEquals(List.of("STABLE[ab ] DELETE[cd]/", "DELETE[ef] INSERT[XY] STABLE[ gh]/"), paragraphs);
	}

	@Test
	public void linesWrapAtTheLineWidth() throws Exception {
		Settings settings = new Settings();
		settings.defaultGraphics = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
		settings.lineWidth = 150;
		String text = "one two three four five six seven eight nine ten eleven twelve\n";
		DocumentAnimator doc = new DocumentAnimator(file(text), file(text), settings);
		float height = doc.getCurrentHeight();
		int lines = Math.round((height - DocumentAnimator.BOTTOM_DOCUMENT_MARGIN) / settings.lineHeight);
		assertTrue(lines >= 3);

		float previousRight = 0, previousTop = 0;
		for (TextBlock.TextWord word : doc.getAllWords(-1, height, true)) {
			float[] geom = word.getGeometry();
			assertTrue(geom[0] + word.getVisibleAdvance() <= settings.lineWidth + 0.01f);
			if (geom[1] > previousTop)    // a new line: the word did not fit after the previous one
				assertTrue(previousRight + word.getVisibleAdvance() > settings.lineWidth);
			previousRight = geom[2];
			previousTop = geom[1];
		}
		assertEquals((lines - 1) * settings.lineHeight, previousTop, 0.01f);
	}
}
