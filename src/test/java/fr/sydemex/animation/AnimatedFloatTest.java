/*
 * Traces one AnimatedFloat through animateAll ticks with quad 0.5 and linear 0.1, upwards,
 * downwards and after a direct set.
 */
package fr.sydemex.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimatedFloatTest {

	@Test
	public void movesTowardsItsTargetAndLandsOnIt() {
		AnimatedFloat f = new AnimatedFloat(0, 0.5, 0.1);
		f.set(1);
		assertEquals(0, f.get(), 0);
		assertEquals(1, f.directGet(), 0);
		AnimatedFloat.animateAll();
		assertEquals(0.6, f.get(), 1e-9);    // 0.5 * 1 + 0.1
		assertTrue(f.changed());
		AnimatedFloat.animateAll();
		assertEquals(0.9, f.get(), 1e-9);    // 0.5 * 0.4 + 0.1
		AnimatedFloat.animateAll();
		assertEquals(1, f.get(), 0);          // the step would pass the target
		// animateAll also steps any other live value, so only f's own change flag is tested.
		assertFalse(AnimatedFloat.animateAll() && f.changed());
		assertFalse(f.changed());

		f.set(0.5);
		AnimatedFloat.animateAll();
		// From 1 towards 0.5: the step is 0.5 * 0.5 + 0.1 = 0.35, giving 0.65.
		assertEquals(0.65, f.get(), 1e-9);    // downwards too
		f.directSet(0.2);
		assertEquals(0.2, f.get(), 0);
		AnimatedFloat.animateAll();
		assertFalse(f.changed());
	}
}
