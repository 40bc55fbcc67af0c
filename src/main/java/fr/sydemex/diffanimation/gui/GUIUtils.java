package fr.sydemex.diffanimation.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;

import javax.swing.Timer;
import javax.swing.text.JTextComponent;

public class GUIUtils {

	/** Interval of keyRepeated calls while a key stays down, in milliseconds */
	public static final int KEY_REPEAT_DELAY = 25;
	/**
	 * A release followed within this delay by a press of the same key is an auto-repeat (X11
	 * sends release/press pairs), not a real release.
	 */
	public static final int KEY_RELEASE_DELAY = 40;

	/** The colour with its alpha multiplied by alpha; null stays null */
	public static Color multiplyAlpha(Color color, float alpha) {
		if (color == null)
			return null;
		// alpha must keep the result within 0..255, or Color's constructor throws. Example: alpha
		// 200 * 0.5 = 100.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(color.getAlpha() * alpha));
	}

	/** t=0 gives a, t=1 gives b */
	public static Color mix(Color a, Color b, float t) {
		// t outside 0..1 can leave the range and throw. Halfway between 0 and 255, 127.5 rounds to
		// 128.
		return new Color(
				Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
				Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
				Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t),
				Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
	}

	public static interface AdvancedKeyListener extends KeyListener {
		/** The first press of a key */
		public void keyPressedOnce(KeyEvent e);

		/** Right after the first press, then regularly while the key stays down */
		public void keyRepeated(KeyEvent e);
	}

	/**
	 * keyPressedOnce on the first press of a key, keyPressed on every press (auto-repeats
	 * included), keyRepeated right after the first press and then while the key stays down, and
	 * keyReleased once when the key really comes up. With global set, the keys of every window of
	 * the program are heard, except while a text field has the focus; otherwise only those of
	 * component.
	 */
	public static void addAdvancedKeyListener(final Component component, AdvancedKeyListener listener, final boolean global) {
		// Key dispatch and Swing timers both run on the event thread, so the tracker's maps need
		// no lock.
		final KeyTracker tracker = new KeyTracker(listener);
		// Every call adds one more dispatcher, and it is never removed.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Typing in text components does not reach the listener. Returning false lets
				// every event go on to its own target.
				if (!(e.getComponent() instanceof JTextComponent) && (global || e.getComponent() == component))
					tracker.handle(e);
				return false;
			}
		});
	}

	/** Turns raw key events into the calls of an AdvancedKeyListener */
	private static class KeyTracker {
		final AdvancedKeyListener listener;
		/** The keys down, with the timer that repeats them */
		final HashMap<Integer, Timer> repeaters = new HashMap<Integer, Timer>();
		/** Releases waiting to see whether a press follows */
		final HashMap<Integer, Timer> releases = new HashMap<Integer, Timer>();

		KeyTracker(AdvancedKeyListener listener) {
			this.listener = listener;
		}

		void handle(final KeyEvent e) {
			final int code = e.getKeyCode();
			switch (e.getID()) {
				case KeyEvent.KEY_PRESSED:
					// A press right after a release of the same key is an auto-repeat, so the
					// pending release is dropped.
					Timer release = releases.remove(code);
					if (release != null)
						release.stop();
					// A key stays in repeaters from its first press until its real release.
					if (!repeaters.containsKey(code)) {
						listener.keyPressedOnce(e);
						// Every repeat passes on the event of the first press.
						Timer repeater = new Timer(KEY_REPEAT_DELAY, new ActionListener() {
							public void actionPerformed(ActionEvent a) {
								listener.keyRepeated(e);
							}
						});
						repeaters.put(code, repeater);
						listener.keyPressed(e);
						// The order is keyPressedOnce, keyPressed and keyRepeated, then a repeat
						// every 25 ms.
						listener.keyRepeated(e);
						repeater.start();
					} else {
						listener.keyPressed(e);
					}
					break;
				case KeyEvent.KEY_RELEASED:
					// Skips a release of a key never seen pressed here, and a second release while
					// one is pending.
					if (!repeaters.containsKey(code) || releases.containsKey(code))
						break;
					Timer pending = new Timer(KEY_RELEASE_DELAY, new ActionListener() {
						public void actionPerformed(ActionEvent a) {
							// No press came within 40 ms, so this release is real.
							releases.remove(code);
							Timer repeater = repeaters.remove(code);
							if (repeater != null)
								repeater.stop();
							listener.keyReleased(e);
						}
					});
					// Fires only once.
					pending.setRepeats(false);
					releases.put(code, pending);
					pending.start();
					break;
				case KeyEvent.KEY_TYPED:
					listener.keyTyped(e);
					break;
			}
		}
	}
}
