/*
 * Runs the revision download end to end against a local HTTP server launched from stubs/, and
 * checks the query URLs the Wikipedia panel builds from its range options. start picks a free port
 * and launches the server script with this JVM's java on that port. It waits until the server
 * accepts connections, then routes HTTP through it with the proxy system properties before the
 * viewer starts. stop destroys the server process after all tests.
 */
package fr.sydemex.diffanimation.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.sydemex.diffanimation.Viewer;

import java.awt.event.ItemEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Downloading an article's history through the stand-in Wikipedia of stubs/ */
public class DownloadTest {
	static Process standIn;
	static Viewer viewer;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// A ServerSocket on port 0 gets a free port from the system. Closing it frees the port for
		// the child process.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File root = new File(System.getProperty("basedir", "../.."));
		// java runs a single .java source file directly. The server's output is discarded.
		standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				new File(root, "stubs/WikipediaStandIn.java").getPath(), "" + port,
				new File(root, "stubs/wikipedia").getPath()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Retries every 100 ms for up to 30 seconds. A successful connect ends the loop, and after
		// the deadline the last connection error is thrown.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
		// Set before the viewer starts, so the viewer's HTTP requests go to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		viewer = Viewer.start();
	}

	@AfterClass
	public static void stop() {
		standIn.destroy();
	}

	@Test
	public void downloadsCleansWritesAndLoadsTheRevisions() throws Exception {
		final JRevisionSelector selector = viewer.selector;
		Viewer.onEdt(() -> {
			// The test class shares the package of the panel and selector, so it reaches their
			// fields directly.
			selector.wikipediaPanel.ta_title.setText("Lighthouse");
			selector.download.doClick();
			return null;
		});
		final File dir = new File(JRevisionSelector.DOWNLOAD_DIR);
		final String first = new File(dir, "Lighthouse01.txt").getPath();
		// The wait ends when the first downloaded file is the one shown.
		Viewer.waitFor("the download", () -> first.equals(viewer.detail.getCurrentFilename()));

		// six revisions, one the same as the one before it
		String[] files = dir.list();
		Arrays.sort(files);
		// Numbering keeps its gap: the revision that matched the one before it has no file, so 02
		// is missing.
		assertEquals(Arrays.asList("Lighthouse01.txt", "Lighthouse03.txt", "Lighthouse04.txt", "Lighthouse05.txt", "Lighthouse06.txt"), Arrays.asList(files));
		String oldest = new String(Files.readAllBytes(new File(dir, files[0]).toPath()));
		assertTrue(oldest.contains("A lighthouse is a tower built to emit light"));
		assertTrue(oldest.contains("History"));
		// Each of these strings must have been removed from the text when it was cleaned.
		for (String hidden : new String[] { "Navigational aid", "nautical", "Contents", "edit]", "Beacon" })
			assertFalse(hidden, oldest.contains(hidden));
		String newest = new String(Files.readAllBytes(new File(dir, files[4]).toPath()));
		assertTrue(newest.contains("most lighthouses were automated"));
		// The timeline shows one mark per written file.
		assertEquals(5, ((List<?>) Viewer.field(viewer.timeline(1), "marks")).size());
	}

	/**
	 * Calls the panel's listener directly because setState sends no event. It returns the panel so
	 * a text field can be set in the same expression.
	 */
	static JWikipediaPanel choose(JWikipediaPanel panel, java.awt.Checkbox... boxes) {
		for (java.awt.Checkbox box : boxes) {
			box.setState(true);
			panel.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
		}
		return panel;
	}

	@Test
	public void theQueryUrlFollowsTheRangeOptions() throws Exception {
		Viewer.onEdt(() -> {
			JWikipediaPanel panel = new JWikipediaPanel();
			panel.ta_title.setText("Lighthouse");
			// With only a title, the query asks for revision ids as XML with a limit of 10.
			assertEquals("http://en.wikipedia.org/w/api.php?action=query&prop=revisions&titles=Lighthouse&rvprop=ids&format=xml&rvlimit=10", panel.getUrl());

			choose(panel, panel.from_id).tf_from_id.setText("1002");
			// A from id adds rvendid ahead of the limit.
			assertTrue(panel.getUrl().endsWith("&rvendid=1002&rvlimit=10"));

			// both ends bounded: the max no longer applies
			choose(panel, panel.to_ts).tf_to_ts.setText("2010-01-31");
			// The date is written as its digits followed by six zeros, and the limit becomes 50.
			assertTrue(panel.getUrl().endsWith("&rvendid=1002&rvstart=20100131000000&rvlimit=50"));

			choose(panel, panel.from_ts, panel.to_default).tf_from_ts.setText("2009-06-01");
			// With the end set back to default, the from date becomes rvend and the limit returns
			// to 10.
			assertTrue(panel.getUrl().endsWith("&rvend=20090601000000&rvlimit=10"));

			choose(panel, panel.frwiki, panel.cb_id).ta_id.setText("77");
			// The French wiki changes the host, and choosing by id queries pageids; getWikiApi and
			// getArticle follow the same choices.
			assertTrue(panel.getUrl().startsWith("http://fr.wikipedia.org/w/api.php?action=query&prop=revisions&pageids=77&"));
			assertEquals("http://fr.wikipedia.org", panel.getWikiApi());
			assertEquals("77", panel.getArticle());

			panel.ta_title.setText("Rock & Roll");
			choose(panel, panel.cb_title);
			// The title is form-encoded, with spaces as + and & as %26, so the ampersand cannot
			// split the query.
			assertTrue(panel.getUrl().contains("&titles=Rock+%26+Roll&rvprop="));
			// both ends bounded: a max that is not a number no longer counts
			panel.max.setText("many");
			choose(panel, panel.from_id, panel.to_id).tf_from_id.setText("1002");
			panel.tf_to_id.setText("1005");
			// With both ids bounded, validateEntries accepts the entries even though the max is
			// not a number.
			assertTrue(panel.validateEntries());
			return null;
		});
	}
}
