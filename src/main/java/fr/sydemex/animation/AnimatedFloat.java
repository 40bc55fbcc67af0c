package fr.sydemex.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A number that moves towards a target by one step at each animation tick. Each step covers
 * quad * |target - current| + linear, and lands exactly on the target when it would pass it.
 */
public class AnimatedFloat {

	/**
	 * Every live value, held weakly so that dropped documents can be collected. Documents may be
	 * built on other threads (shortest path), hence the synchronized set.
	 */
	private static final Set<AnimatedFloat> all = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<AnimatedFloat, Boolean>()));

	private double value;
	private double target;
	private double quadIncrement;
	private double linearIncrement;
	/**
	 * Stays false until a step moves the value.
	 */
	private boolean changed = false;

	public AnimatedFloat(double value) {
		this(value, 0.05, 0.007);
	}

	public AnimatedFloat(double value, double quadIncrement, double linearIncrement) {
		this.value = value;
		this.target = value;
		this.quadIncrement = quadIncrement;
		this.linearIncrement = linearIncrement;
		// Registered for its whole life; animateAll steps it until it is collected.
		all.add(this);
	}

	/** The current value */
	public double get() {
		return value;
	}

	/** The target value */
	public double directGet() {
		return target;
	}

	/** A new target, reached by animation */
	public void set(double target) {
		// Only the target moves here; the value follows on the following ticks.
		this.target = target;
	}

	/** Current value and target are both set at once */
	public void directSet(double value) {
		this.value = value;
		this.target = value;
	}

	public void setIncrement(double quadIncrement, double linearIncrement) {
		this.quadIncrement = quadIncrement;
		this.linearIncrement = linearIncrement;
	}

	/** Whether the last step moved the value */
	public boolean changed() {
		return changed;
	}

	/**
	 * Moves the value one step towards the target. Returns whether it moved.
	 */
	private boolean animate() {
		double distance = Math.abs(target - value);
		// With the defaults and a distance of 1, the step is 0.05 * 1 + 0.007 = 0.057. The linear
		// part keeps steps from shrinking towards zero, so the target is reached in a finite
		// number of ticks.
		double step = quadIncrement * distance + linearIncrement;
		if (distance == 0) {
			changed = false;
		} else {
			// Landing exactly on the target stops the value from overshooting and swinging back.
			if (step >= distance)
				value = target;
			else
				value += (target > value) ? step : -step;
			changed = true;
		}
		return changed;
	}

	/**
	 * Steps every live value once. Returns whether any of them moved.
	 */
	public static boolean animateAll() {
		ArrayList<AnimatedFloat> values;
		// Iterating a synchronized set requires its lock. Copying first lets the steps run outside
		// the lock while other threads create values, and the copy keeps every value reachable
		// during the loop.
		synchronized (all) {
			values = new ArrayList<AnimatedFloat>(all);
		}
		boolean anyChanged = false;
		for (AnimatedFloat f : values) {
			if (f.animate())
				anyChanged = true;
		}
		return anyChanged;
	}
}
