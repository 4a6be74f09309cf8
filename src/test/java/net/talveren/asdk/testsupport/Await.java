/*
 * Lets a test wait for work that finishes on the main looper by draining the looper, checking the
 * condition and sleeping briefly, for at most 10 seconds.
 */
package net.talveren.asdk.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: background work posts its results there. */
public final class Await {
	private Await() {
	}

	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is tested after idling and before the deadline in each pass, so
			// results posted by background threads are applied and a condition met on the last
			// pass still succeeds.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in 10 s");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
