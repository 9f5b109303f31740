/*
 * Drives the app through one Robolectric test method, starting from the launcher intent and going
 * through sign-in to the main screen. The launch activity's button starts the sign-in activity for
 * a result. That activity's tagged fields are filled, then its "login" and "signup" buttons are
 * tried in turn until it finishes. The launch activity is then restarted and its button clicked
 * again, which starts the main activity. Once the packing list view has rows, the decor view is
 * drawn into a bitmap and saved. Helpers resolve activity classes from intents, find tagged fields
 * and print what is visible.
 */
package com.norlavex.calleria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README, "Start the app"), not part of the normal test run: starts the app in
 * Robolectric from the manifest's launcher activity, signs in through the real screens and the
 * sign-in stand-in (log in, or sign up when that fails) with -Demail= and -Dpassword= (by default a
 * new user), moves on to the main screen, prints the visible texts of each screen and writes a PNG
 * of the main screen to target/app-screen.png. Needs the Parse server (server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

	@Test
	public void startApp() throws Exception {
		// The millisecond timestamp makes the default address new on each run, so with no -Demail
		// the login attempt fails and signup creates the account.
		String email = System.getProperty("email", "user-" + System.currentTimeMillis() + "@example.com");
		String password = System.getProperty("password", "secret");
		// the device's contacts: none
		Robolectric.setupContentProvider(LoginActivityTest.Contacts.class, ContactsContract.AUTHORITY);

		Context app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so the activity started is whichever
		// one the manifest marks as launcher rather than one named here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start, resume and visible, so the views exist and can be clicked.
		ActivityController<? extends Activity> start = Robolectric.buildActivity(activityClass(launch), launch).setup();
		Activity login = start.get();
		print(login);

		login.findViewById(R.id.login_or_logout_button).performClick();
		// The click must start an activity for a result; if it does not,
		// getNextStartedActivityForResult returns null and reading .intent throws.
		Intent signInIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		// The launch activity is paused and stopped while the sign-in activity is in front, and
		// restart() later brings it back.
		start.pause().stop();
		final Activity signIn = Robolectric.buildActivity(activityClass(signInIntent), signInIntent).setup().get();
		field(signIn, "email").setText(email);
		field(signIn, "password").setText(password);
		field(signIn, "name").setText(email.substring(0, email.indexOf('@')));
		print(signIn);
		// Login is tried first so an existing account is reused; only when it leaves an error does
		// the loop go on to signup.
		for (String button : new String[] { "login", "signup" }) {
			final TextView error = (TextView) signIn.getWindow().getDecorView().findViewWithTag("error");
			// Clearing the error before each click lets the wait tell a new error apart from the
			// one the previous button left.
			error.setText("");
			signIn.getWindow().getDecorView().findViewWithTag(button).performClick();
			// Polls until the activity is finishing, meaning success, or the error view has text,
			// meaning failure.
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return signIn.isFinishing() || error.length() > 0;
				}
			});
			System.out.println(button + ": " + (signIn.isFinishing() ? "done" : error.getText()));
			if (signIn.isFinishing())
				break;
		}
		if (!signIn.isFinishing())
			throw new AssertionError("could not log in or sign up as " + email);

		// Returns the launch activity to the front as coming back from the sign-in screen would;
		// the second click below is expected to start the main activity.
		start.restart().start().resume();
		print(login);
		login.findViewById(R.id.login_or_logout_button).performClick();
		Intent mainIntent = shadowOf(login).getNextStartedActivity();
		final Activity main = Robolectric.buildActivity(activityClass(mainIntent), mainIntent).setup().get();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A first child row in the packing list view shows that the lists have loaded.
				return ((ViewGroup) main.findViewById(R.id.lvPackingLists)).getChildCount() > 0;
			}
		});
		// Runs the main looper two more seconds of posted work so the screen has settled before it
		// is printed and drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		print(main);

		View screen = main.getWindow().getDecorView();
		screen.getViewTreeObserver().dispatchOnPreDraw(); // as a frame does before drawing
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		FileOutputStream out = new FileOutputStream("target/app-screen.png");
		// PNG is lossless, so the quality value of 100 is ignored.
		png.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to target/app-screen.png (" + png.getWidth() + "x" + png.getHeight() + ")");
	}

	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		// Loads the intent's component class by name; an intent with no explicit component gives a
		// NullPointerException, and a class that is not an Activity gives a ClassCastException.
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static EditText field(Activity a, String tag) {
		// Searches the whole window by view tag; a tag that is not found returns null, and setText
		// on the result then throws.
		return (EditText) a.getWindow().getDecorView().findViewWithTag(tag);
	}

	private static void print(Activity a) {
		System.out.println("--- " + a.getClass().getSimpleName() + " ---");
		printTexts(a.getWindow().getDecorView());
	}

	private static void printTexts(View v) {
		// Skips, together with all their children, views that are hidden or have no on-screen
		// area.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			if (tv.length() > 0)
				System.out.println(tv instanceof EditText ? "[" + tv.getText() + "]" : tv.getText());
			else if (tv.getHint() != null)
				System.out.println("[" + tv.getHint() + "]");
		}
		// Depth-first: children are printed in layout order after their parent.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
