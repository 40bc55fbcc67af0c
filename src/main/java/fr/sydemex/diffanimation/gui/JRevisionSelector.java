package fr.sydemex.diffanimation.gui;

import fr.sydemex.diffanimation.DiffAnimator;
import fr.sydemex.utils.QueryAPITask;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Non-modal dialog to choose the document history: a folder under the data folder, or an
 * article's history downloaded from Wikipedia.
 */
public class JRevisionSelector extends JDialog {

	/** Where downloaded revisions are written; DiffAnimator.main deletes it at each start */
	public static final String DOWNLOAD_DIR = "data/wikidownloads";

	final DiffAnimator detail;
	final JLoadDirectory loadDirectory;
	final JWikipediaPanel wikipediaPanel;
	final JButton download = new JButton("Download");
	final JProgressBar progress = new JProgressBar(0, 100);

	/**
	 * A non-empty defaultFile names a folder under dataDir that is loaded at once.
	 */
	public JRevisionSelector(DiffAnimator detail, String dataDir, String defaultFile, JFrame owner) {
		// A JDialog is modeless by default, so the main window stays usable.
		super(owner);
		this.detail = detail;
		setTitle("Revisions");
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		loadDirectory = new JLoadDirectory(detail, dataDir);
		getContentPane().add(loadDirectory);
		wikipediaPanel = new JWikipediaPanel();
		getContentPane().add(wikipediaPanel);

		JPanel downloadPanel = new JPanel(new BorderLayout(10, 0));
		downloadPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		downloadPanel.add(download, BorderLayout.WEST);
		downloadPanel.add(progress, BorderLayout.CENTER);
		download.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				download();
			}
		});
		getContentPane().add(downloadPanel);
		pack();
		// defaultFile must not be null, and an empty one loads nothing. A name that is not a
		// folder is taken as the prefix of revision files.
		if (!defaultFile.isEmpty())
			loadDirectory.loadFiles(new File(dataDir, defaultFile));
	}

	/**
	 * Checks the Wikipedia entries, then downloads the revisions in the background; the task
	 * loads them in the viewer when it is done.
	 */
	protected void download() {
		// With invalid entries, nothing is deleted or started.
		if (!wikipediaPanel.validateEntries())
			return;
		// revisions of an earlier download would be loaded with the new ones
		DiffAnimator.deleteDirectory(new File(DOWNLOAD_DIR));
		// Created empty before the task writes into it.
		new File(DOWNLOAD_DIR).mkdirs();
		QueryAPITask task = new QueryAPITask();
		// loadDirectory is passed on so that the task can load the files it wrote.
		task.setSettings(DOWNLOAD_DIR, wikipediaPanel.getWikiApi(), wikipediaPanel.getArticle(), wikipediaPanel.getUrl(), loadDirectory);
		task.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Only "progress" events are shown, on the 0..100 bar.
				if ("progress".equals(e.getPropertyName()))
					progress.setValue((Integer) e.getNewValue());
			}
		});
		// Reset so that the bar does not start from the last download's value.
		progress.setValue(0);
		task.execute();
	}
}
