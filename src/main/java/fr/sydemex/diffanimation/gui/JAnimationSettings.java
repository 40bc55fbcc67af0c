/*
 * Builds a settings dialog that edits the DiffAnimator's shared Settings object and pushes each
 * change to the current document or to the renderer. Changing the diff method rebuilds every
 * document later on the event thread. The three version boxes set the start and end versions, and
 * the speed slider works on a log scale. The animation-state slider works both ways: a timer
 * listener copies the document's state into it on each tick, and while the mouse is held on it,
 * its changes drive the animation instead. The manualAnimationControl flag switches between these
 * two roles.
 */
package fr.sydemex.diffanimation.gui;

import fr.sydemex.animation.AnimationListener;
import fr.sydemex.animation.AnimationTimer;
import fr.sydemex.diff.Diff;
import fr.sydemex.diffanimation.DiffAnimator;
import fr.sydemex.diffanimation.Document.Version;
import fr.sydemex.diffanimation.Settings;
import fr.sydemex.utils.DocumentFactory;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to item events from the three AWT version checkboxes, and tells them apart by reference
 * in itemStateChanged.
 */
public class JAnimationSettings extends JDialog implements ItemListener {

	DiffAnimator diffAnimator;
	/**
	 * These three are assigned in animatedVersionsComponent, so itemStateChanged only matches them
	 * once that panel has been built.
	 */
	Checkbox v1_v2;
	Checkbox v1_v1v2;
	Checkbox v1v2_v2;
	/**
	 * The same object as diffAnimator.settings, so every handler here writes straight into the
	 * animator's settings.
	 */
	Settings settings;

	// When the user manually controls the document animation, don't disturb them
	boolean manualAnimationControl = false;

	/**
	 * Components must be added before pack() so the dialog is sized to its content; the dialog
	 * shows as soon as it is built.
	 */
	public JAnimationSettings(DiffAnimator diffAnimator, JFrame frame) {
		super(frame);
		this.diffAnimator = diffAnimator;
		settings = diffAnimator.settings;
		addComponents();
		pack();
		setTitle("Settings");
		setVisible(true);
	}

	protected void addComponents() {
		Container c = getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
		c.add(diffMethodComponent());
		c.add(animationEnabledComponent());
		c.add(rendererSettingsComponent());
	}

	protected Component animationEnabledComponent() {
		final JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 30, 10));
		panel.setLayout(new BorderLayout());
		// The box starts from the stored setting; copying isSelected() on every change event
		// writes the same value again on rollover or press, which does no harm.
		final JCheckBox animationEnabled = new JCheckBox("Enable animations", settings.animationEnabled);
		animationEnabled.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				settings.animationEnabled = animationEnabled.isSelected();
			}
		 });
		panel.add(animationEnabled, BorderLayout.CENTER);
		return panel;
	}

	protected Component animatedVersionsComponent() {
		final JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 3));
		// The shared group makes the boxes exclusive, and V1 -> V2 starts checked.
		CheckboxGroup cbg = new CheckboxGroup();
		v1_v2 = new Checkbox("V1 -> V2", cbg, true);
		v1_v2.addItemListener(this);
		v1_v1v2 = new Checkbox("V1 -> V1V2", cbg, false);
		v1_v1v2.addItemListener(this);
		v1v2_v2 = new Checkbox("V1V2 -> V2", cbg, false);
		v1v2_v2.addItemListener(this);
		panel.add(v1_v2);
		panel.add(v1_v1v2);
		panel.add(v1v2_v2);
		return panel;
	}

	protected Component diffMethodComponent() {
		final JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(30, 10, 5, 10));
		panel.setLayout(new BorderLayout());
		final JComboBox diffMethod = new JComboBox(Diff.METHOD_NAMES);
		// Relies on METHOD_NAMES[i] labelling METHODS[i]; if no class matches the current setting,
		// the combo keeps its default selection.
		for (int i = 0; i < Diff.METHODS.length; i++) {
			if (settings.diffMethod == Diff.METHODS[i]) {
				diffMethod.setSelectedIndex(i);
			}
		}
		diffMethod.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An index of -1 means nothing is selected, and indexing METHODS with it would
				// throw.
				if (diffMethod.getSelectedIndex() == -1) return;
				Class oldmethod = settings.diffMethod;
				settings.diffMethod = Diff.METHODS[diffMethod.getSelectedIndex()];
				// Rebuilds only on a real change; the rebuild is posted after the repaint request,
				// so the dialog can redraw before the blocking rebuild runs under the wait cursor.
				if (settings.diffMethod != oldmethod) {
					repaint();
					SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								diffAnimator.rebuildAllDocuments();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
						}
					);
				}
			}
		});
		panel.add(new JLabel("Diff method"), BorderLayout.WEST);
		panel.add(diffMethod, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Each branch sets the same start and end pair on the current document and in settings, so the
	 * two stay in step.
	 */
	public void itemStateChanged(ItemEvent event) {
		if (event.getItemSelectable() == v1_v2) {
			diffAnimator.getDocument().setStartEndVersion(Version.V1, Version.V2);
			settings.vstart = Version.V1; settings.vend = Version.V2;
		} else if (event.getItemSelectable() == v1_v1v2) {
			diffAnimator.getDocument().setStartEndVersion(Version.V1, Version.V1_V2);
			settings.vstart = Version.V1; settings.vend = Version.V1_V2;
		} else if (event.getItemSelectable() == v1v2_v2) {
			diffAnimator.getDocument().setStartEndVersion(Version.V1_V2, Version.V2);
			settings.vstart = Version.V1_V2; settings.vend = Version.V2;
		}
	}

	protected JPanel rendererSettingsComponent() {
		final JPanel panel = new JPanel();
		// Three rows: animation controls, text options, version choice.
		panel.setLayout(new GridLayout(3, 1));
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Render settings"),
				BorderFactory.createEmptyBorder(5,5,5,5))
		);
		panel.add(animationSettingsPanel());
		panel.add(textSettingsPanel());
		panel.add(animatedVersionsComponent());
		return panel;
	}

	protected JPanel animationSettingsPanel() {
		final JPanel panimation = new JPanel();
		panimation.setLayout(new GridBagLayout());
		panimation.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Animation"),
				BorderFactory.createEmptyBorder(5,5,5,5)));
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;

		JLabel speedLabel = new JLabel("Speed", SwingConstants.CENTER);
		speedLabel.setAlignmentX(0.5f);
		// The slider is logarithmic: values -1.0 to 0.7 map through 10^x to speed ratios about 0.1
		// to 5.0; the value 0 gives 1.0.
		final JRealSlider speed = new JRealSlider(-1.0, 0.7);
		final JCheckBox autoSpeed = new JCheckBox("Adaptive", settings.autoSpeed);
		speed.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Turns the log-scale value into a ratio, for example 0.7 gives about 5.01 and
				// -1.0 gives 0.1.
				double speedRatio = Math.pow(10, speed.getDoubleValue());
				updateSpeed(speedRatio, autoSpeed.isSelected());
			}
		 });
		autoSpeed.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				double speedRatio = Math.pow(10, speed.getDoubleValue());
				updateSpeed(speedRatio, autoSpeed.isSelected());
			}
		 });
		 // Called after both listeners exist, so it fires once and overwrites settings.speed. The
		 // slider moves from its default of 500 to int 588, which reads back as about -0.0004,
		 // giving a ratio of about 0.999.
		 speed.setDoubleValue(0.);
		 c.gridx = 0; c.gridy = 1;
		panimation.add(speedLabel, c);
		c.gridx = 1;
		panimation.add(speed, c);
		c.gridx = 2;
		 panimation.add(autoSpeed, c);

		 // Set to 0 before its listener is attached, so building the dialog changes no animation
		 // state.
		 final JRealSlider animstate = new JRealSlider(0, 1);
		 animstate.setDoubleValue(0.);
		 animstate.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateAnimationState(animstate.getDoubleValue());
			}
		 });
		 // The flag is true only while the mouse is pressed. During that time the change listener
		 // scrubs the animation and the timer listener stops writing to the slider.
		 animstate.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				manualAnimationControl = true;
			}
			public void mouseReleased(MouseEvent e) {
				manualAnimationControl = false;
			}
		 });

		 // Registered on the static AnimationTimer for as long as it keeps listeners. Its
		 // setDoubleValue calls also fire updateAnimationState, which does nothing unless the user
		 // is dragging.
		 AnimationTimer.addListener(new AnimationListener() {
			public void animateEvent() {
				if (!manualAnimationControl && diffAnimator.getDocument() != null) {
					animstate.setDoubleValue(diffAnimator.getDocument().getAnimationState());
				}
			}
		 });

		// The state slider takes row 0 across two columns, above the speed row.
		c.gridx = 0; c.gridy = 0; c.gridwidth = 2;
		 panimation.add(animstate, c);
		 return panimation;
	}

	/**
	 * Maps the slow flag to a ratio of 0.2, or 1 when false.
	 */
	protected void updateSpeed(boolean slow, boolean autoadapt) {
		settings.speed = slow ? 0.2 : 1;
		settings.autoSpeed = autoadapt;
		if (diffAnimator.getDocument() != null) {
			diffAnimator.getDocument().updateSpeed();
		}
	}

	/**
	 * The document may be null when none is loaded; otherwise it re-reads the speed from settings.
	 */
	protected void updateSpeed(double value, boolean autoadapt) {
		settings.speed = value;
		settings.autoSpeed = autoadapt;
		if (diffAnimator.getDocument() != null) {
			diffAnimator.getDocument().updateSpeed();
		}
	}

	/**
	 * Empties the animation queue before setting the state, then refreshes the overview panel to
	 * show it.
	 */
	protected void updateAnimationState(double value) {
		if (manualAnimationControl) {
			diffAnimator.emptyAnimationQueue();
			diffAnimator.setAnimationState(value, true);
			diffAnimator.getOverview().animateEvent();
		}
	}

	protected JPanel textSettingsPanel() {
		JPanel ptextsettings = new JPanel();
		ptextsettings.setLayout(new BorderLayout());
		ptextsettings.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Text rendering"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// The font index selects from TEXT_FONT_NAMES. Clearing nominalTextLayout forces the
		// layout to be recomputed, and the font update runs synchronously on the event thread
		// under the wait cursor.
		final JComboBox textFont = new JComboBox(Settings.TEXT_FONT_NAMES);
		textFont.setSelectedIndex(settings.textFontIndex);
		textFont.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				settings.textFontIndex = textFont.getSelectedIndex();
				settings.nominalTextLayout = null;	// Recompute text layout
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				DocumentFactory.documentsFontChanged();
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				diffAnimator.repaint();
				diffAnimator.getOverview().repaint();
			}
		});

		JPanel pcheckboxes = new JPanel();
		// GridLayout ignores the BorderLayout constraints passed below, so the five boxes fill the
		// 3x2 grid row by row in the order they are added.
		pcheckboxes.setLayout(new GridLayout(3, 2));
		final JCheckBox highlights = new JCheckBox("Text highlight", settings.highlights);
		pcheckboxes.add(highlights, BorderLayout.SOUTH);
		highlights.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateTextHighlights(highlights.isSelected());
				diffAnimator.repaint();
			}
		});

		final JCheckBox overviewHighlights = new JCheckBox("Sidebar highlight", settings.overviewHighlights);
		pcheckboxes.add(overviewHighlights, BorderLayout.SOUTH);
		overviewHighlights.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				settings.overviewHighlights = overviewHighlights.isSelected();
				diffAnimator.repaint();
			}
		});

		final JCheckBox colors = new JCheckBox("Text color", settings.colors);
		pcheckboxes.add(colors, BorderLayout.SOUTH);
		colors.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateTextColors(colors.isSelected());
				diffAnimator.repaint();
			}
		});
		final JCheckBox ctransient = new JCheckBox("Transient", settings.transientHighlights);
		pcheckboxes.add(ctransient, BorderLayout.CENTER);
		ctransient.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateTextTransient(ctransient.isSelected());
				diffAnimator.repaint();
			}
		});
		final JCheckBox transparency = new JCheckBox("Transparency", settings.transparency);
		pcheckboxes.add(transparency, BorderLayout.CENTER);
		transparency.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateTextTransparency(transparency.isSelected());
				diffAnimator.repaint();
			}
		});

		ptextsettings.add(textFont, BorderLayout.NORTH);
		ptextsettings.add(pcheckboxes, BorderLayout.CENTER);
		return ptextsettings;
	}

	/**
	 * Only stores the flag; the caller triggers the repaint.
	 */
	protected void updateTextColors(boolean colors) {
		settings.colors = colors;
	}

	protected void updateTextTransparency(boolean transparency) {
		settings.transparency = transparency;
	}

	protected void updateTextHighlights(boolean highlights) {
		settings.highlights = highlights;
	}

	protected void updateTextTransient(boolean ctransient) {
		settings.transientHighlights = ctransient;
	}

	/**
	 * A JSlider over the ints 0 to 1000, read and written as a double mapped linearly onto [min,
	 * max].
	 */
	public static class JRealSlider extends JSlider {
		double min;
		double max;

		public JRealSlider(double min, double max) {
			super(0, 1000);
			this.min = min;
			this.max = max;
			this.setPreferredSize(new Dimension(100, this.getPreferredSize().height));
		}

		public double getDoubleValue() {
			// For example, with min -1.0 and max 0.7, an int value of 500 gives -1 + 0.5 * 1.7 =
			// -0.15.
			return min + (getValue() / 1000.) * (max - min);
		}

		public void setDoubleValue(double value) {
			// The cast truncates, so a round trip can lose up to a thousandth of the range;
			// JSlider's model clamps results outside 0 to 1000.
			this.setValue((int) ((value - min) / (max - min) * 1000.));
		}
	}
}
