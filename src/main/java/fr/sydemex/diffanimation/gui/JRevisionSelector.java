package fr.sydemex.diffanimation.gui;

import fr.sydemex.diffanimation.DiffAnimator;

import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Non-modal dialog to choose the document history: a folder under the data folder, or an
 * article's history downloaded from Wikipedia.
 */
public class JRevisionSelector extends JDialog {

	final DiffAnimator detail;
	final JLoadDirectory loadDirectory;
	final JWikipediaPanel wikipediaPanel;

	/**
	 * A non-empty defaultFile names a folder under dataDir that is loaded at once.
	 */
	public JRevisionSelector(DiffAnimator detail, String dataDir, String defaultFile, JFrame owner) {
		super(owner);
		this.detail = detail;
		setTitle("Revisions");
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		loadDirectory = new JLoadDirectory(detail, dataDir);
		getContentPane().add(loadDirectory);
		wikipediaPanel = new JWikipediaPanel();
		getContentPane().add(wikipediaPanel);
		pack();
		if (!defaultFile.isEmpty())
			loadDirectory.loadFiles(new File(dataDir, defaultFile));
	}
}
