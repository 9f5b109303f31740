package com.parse;

import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: Robolectric makes a new Application (which initializes Parse) for every test in
 * the same JVM, so Parse is torn down after each test; signs up fresh users on the local server;
 * waits for Parse's background work while running the main looper.
 */
public class TestSupport {

	public static void resetParse() {
		Parse.destroy();
	}

	public static ParseUser signUpNewUser(String name) throws ParseException {
		ParseUser user = new ParseUser();
		String email = name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword("secret");
		user.put("name", name);
		user.signUp();
		return user;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
