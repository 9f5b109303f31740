/*
 * Drives the MyProducts store opened from MainActivity's premium button. A new user takes the free
 * trial, which makes them premium, uploads the locally pinned sample list and is not offered
 * again. A purchase fails because IabHelper's launchPurchaseFlow always calls back failure with
 * "Billing unavailable in this build.". openStore keeps the MainActivity controller static so a
 * test can return to the running main screen. tearDown clears the static premium flag along with
 * Parse, since both outlive each test.
 */
package com.norlavex.calleria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calleria.packing.PackList;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyProductsTest {

	@After
	public void tearDown() {
		StaticData.isPremium = false;
		TestSupport.resetParse();
	}

	/**
	 * Reassigned by each openStore call, so it always holds the latest main screen.
	 */
	static ActivityController<MainActivity> main;

	/** Starts the main screen (which gives a new user its InAppPurchases object) and opens the store from it. */
	static MyProducts openStore() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits until the user's INAPPPURCHASES object has an objectId, meaning it is saved,
		// before the store is opened.
		TestSupport.waitFor(() -> ParseUser.getCurrentUser().getParseObject(StaticData.INAPPPURCHASES).getObjectId() != null);
		main.get().findViewById(R.id.bMainPremium).performClick();
		// Builds MyProducts from the Intent the premium button started.
		return Robolectric.buildActivity(MyProducts.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	@Test
	public void freeTrialIsTakenOnceAndMakesTheUserPremium() throws Exception {
		ParseUser user = TestSupport.signUpNewUser("Trial");
		final MyProducts store = openStore();
		// Counts server PackLists named after the sample list. Zero before the trial shows the
		// sample exists only locally.
		final ParseQuery<PackList> cloud = ParseQuery.getQuery(PackList.class).whereEqualTo(PackList.LISTNAME, store.getString(R.string.pack_sapmles));
		assertEquals(0, cloud.count());

		// The free-trial button appears only after the store's background checks finish.
		TestSupport.waitFor(() -> store.freeTrial.getVisibility() == View.VISIBLE);
		store.freeTrial.performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(store.getString(R.string.premium_trial_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirm click, which shows the trial toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(store.getString(R.string.toast_premium_trial), ShadowToast.getTextOfLatestToast());
		// the hidden button keeps no blinking animation, which would still draw it
		assertNull(store.freeTrial.getAnimation());
		final String inApp = user.getParseObject(StaticData.INAPPPURCHASES).getObjectId();
		// Re-reads the INAPPPURCHASES object from the server until its trial-used flag is true.
		TestSupport.waitFor(() -> ParseQuery.getQuery(StaticData.INAPPPURCHASES).get(inApp).getBoolean(StaticData.PARSE_PREMIUM_TRIAL_USED));
		// Back on the running main screen the trial is in effect at once: the alarm is offered.
		main.pause().resume();
		TestSupport.waitFor(() -> StaticData.isPremium);
		((ListView) main.get().findViewById(R.id.lvPackingLists)).getChildAt(0).findViewById(R.id.ibPackMainAlarm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(main.get().findViewById(R.id.dp_bOk));
		// The list pinned before the trial goes up to the server.
		TestSupport.waitFor(() -> cloud.count() > 0);

		// On the next start the user is premium until the trial date, and no trial is offered.
		final MyProducts again = openStore();
		TestSupport.waitFor(() -> StaticData.isPremium && again.trialDue.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, again.freeTrial.getVisibility());
	}

	@Test
	public void buyingThroughTheStandInLeavesTheUserUnpaid() throws Exception {
		TestSupport.signUpNewUser("Buyer");
		MyProducts store = openStore();
		// The store lists five premium entries.
		assertEquals(5, ((ListView) store.findViewById(R.id.lvPremium)).getAdapter().getCount());

		// launchPurchaseFlow calls its listener at once, so the error dialog is already showing
		// without running the looper. Its message is the billing text after "Error: Error
		// purchasing: ".
		store.findViewById(R.id.ivPremium).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Error: Error purchasing: Billing unavailable in this build.", shadowOf(alert).getMessage().toString());
		assertFalse(StaticData.isPremium);
	}
}
