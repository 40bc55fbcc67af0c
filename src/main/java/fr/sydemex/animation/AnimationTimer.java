package fr.sydemex.animation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

/**
 * One Swing timer, on the event thread, that steps every AnimatedFloat about 50 times per second
 * and notifies the listeners after each tick in which a value moved.
 */
public class AnimationTimer {

	public static final int FRAME_DELAY = 20; // milliseconds

	private static final ArrayList<AnimationListener> listeners = new ArrayList<AnimationListener>();
	private static Timer timer = null;

	public static synchronized void addListener(AnimationListener listener) {
		listeners.add(listener);
		// Only the first listener creates the timer, and nothing here stops it, so it runs for the
		// rest of the program.
		if (timer == null) {
			timer = new Timer(FRAME_DELAY, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					tick();
				}
			});
			timer.start();
		}
	}

	private static void tick() {
		// Idle ticks notify no listener, so nothing is redrawn while no value moves.
		if (!AnimatedFloat.animateAll())
			return;
		AnimationListener[] current;
		// Same lock as addListener. A listener added during the notifications is first called on
		// the next tick.
		synchronized (AnimationTimer.class) {
			current = listeners.toArray(new AnimationListener[listeners.size()]);
		}
		for (AnimationListener listener : current)
			listener.animateEvent();
	}
}
