/*
 * Test helpers that start the app's first activity under Robolectric and poll for effects that
 * background threads post to the main looper.
 */
package com.valletro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valletro.fist.WelcomePage;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Runs the app as the launcher does, and waits for work that its threads hand to the main looper. */
public class TestBook {

	/** Starts WelcomePage and returns the intent it opens ReadPage with, once its worker is done. */
	public static Intent launch() throws Exception {
		final WelcomePage welcome = Robolectric.buildActivity(WelcomePage.class).setup().get();
		return waitFor(new Callable<Intent>() {
			public Intent call() {
				// getNextStartedActivity removes the intent it returns, so polling gives null
				// until WelcomePage starts its next activity.
				return shadowOf(welcome).getNextStartedActivity();
			}
		});
	}

	/** Runs the main looper until the condition gives a value that is not null. */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			// Background threads only post messages here; idling the main looper runs them so the
			// condition can see their effects.
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null) {
				return value;
			}
			// 200 rounds of 50 ms allow about ten seconds before the test fails.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
