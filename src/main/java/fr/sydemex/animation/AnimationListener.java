package fr.sydemex.animation;

/**
 * Notified by AnimationTimer after a tick in which at least one AnimatedFloat moved.
 */
public interface AnimationListener {
	/**
	 * Called on the Swing event thread, after every value has taken its step for the tick.
	 */
	public void animateEvent();
}
