/*
 * Lists the data folder's subfolders and, on a selection, passes that folder's files to the
 * DiffAnimator as revisions. loadFiles lists the files on the calling thread, then sorts them and
 * updates the viewer on the Swing event thread; given a path that is not a folder, it takes the
 * numbered .txt files beside it.
 */
package fr.sydemex.diffanimation.gui;

import fr.sydemex.diffanimation.DiffAnimator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the folders under the data folder and loads the one the user picks: one plain-text file
 * per revision, taken in name order.
 */
public class JLoadDirectory extends JPanel {

	final DiffAnimator detail;
	final File dataDir;
	final JList folders;

	public JLoadDirectory(DiffAnimator detail, String dataDir) {
		this.detail = detail;
		this.dataDir = new File(dataDir);
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Documents in " + dataDir));

		// File.list gives null when the path is not a readable folder; the list is then simply
		// empty.
		String[] names = this.dataDir.list();
		ArrayList<String> dirs = new ArrayList<String>();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names)
				if (new File(this.dataDir, name).isDirectory())
					dirs.add(name);
		}
		folders = new JList(dirs.toArray());
		folders.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		folders.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate drag events and the event for a cleared selection load nothing.
				if (!e.getValueIsAdjusting() && folders.getSelectedValue() != null)
					loadFiles(new File(JLoadDirectory.this.dataDir, (String) folders.getSelectedValue()));
			}
		});
		JScrollPane scroll = new JScrollPane(folders);
		scroll.setPreferredSize(new Dimension(250, 150));
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * Loads a folder (its files), or the revision files named after a path: those in its folder
	 * named by the path's name, a number and .txt. Can be called from any thread.
	 */
	public void loadFiles(File file) {
		final File[] files;
		if (file.isDirectory()) {
			// Every plain file in the folder is a revision, whatever its extension; subfolders are
			// left out.
			files = file.listFiles(new FileFilter() {
				public boolean accept(File f) {
					return f.isFile();
				}
			});
		} else {
			// Quoted so that dots in the name match literally: for data/wiki/rev, rev1.txt and
			// rev12.txt match, rev.txt does not.
			final String pattern = Pattern.quote(file.getName()) + "\\d+\\.txt";
			File parent = file.getParentFile() == null ? new File(".") : file.getParentFile();
			files = parent.listFiles(new FileFilter() {
				public boolean accept(File f) {
					return f.isFile() && f.getName().matches(pattern);
				}
			});
		}
		final String name = file.getPath();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// listFiles gives null for an unreadable folder, and that case shows the same
				// warning.
				if (files == null || files.length == 0) {
					JOptionPane.showMessageDialog(JLoadDirectory.this, "No revision files in " + name, "Load", JOptionPane.WARNING_MESSAGE);
					return;
				}
				// File sorts by path string, so rev10.txt comes before rev2.txt.
				Arrays.sort(files);
				String[] paths = new String[files.length];
				for (int i = 0; i < files.length; i++)
					paths[i] = files[i].getPath();
				// The viewer is cleared and given the new list, along with its timeline, before
				// the first revision is queued.
				detail.clear();
				detail.newFiles(paths);
				detail.getTimeline().newFiles();
				detail.queueAnimation(paths[0]);
			}
		});
	}
}
