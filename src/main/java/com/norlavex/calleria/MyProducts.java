/*
 * Shows a screen of premium features and drives the purchase and free-trial flows for them.
 * onCreate fills the feature list, wires the buttons, fetches the user's purchase record from the
 * Parse backend and starts the billing helper. Once setup succeeds, the inventory listener sets
 * the shared premium and ad flags in StaticData from owned purchases and may fetch the record
 * again. A click either launches a purchase flow, whose result goes through onActivityResult to
 * the helper and then to the purchase and consume listeners, or starts a one-month trial stored on
 * the record. The fetched record is kept in inAppPurchase so the consume listener can write
 * expiration data to it.
 */
package com.norlavex.calleria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener; onClick tells the buttons apart by view id or, for the trial
 * button, by reference.
 */
public class MyProducts extends Activity implements View.OnClickListener  {

	static final String TAG = "myProducts";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	/**
	 * Product id of the monthly premium; compared with purchase SKUs in both the purchase and
	 * consume listeners.
	 */
	private final String PREMIUM_MONTHLY 		= "monthly_gopro";
	/**
	 * Product id for ad removal; it is only checked in inventory and purchase results, and no
	 * button here launches it.
	 */
	private final String ADS_REMOVE 		= "remove_ads";  
	
	// The helper object
	IabHelper mHelper;

	// Public key used to verify purchase signatures
	final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAj77XLp4gJTRJvHYIAu1a+SoLkfxpTO9tmrbrJS5C7H7ViRfZ2ne1M8GwgZhSfxeA70uFRqNfcsbSeqeCOSgDOR3HJzebMEQP5G9SJuf42fPhZUia5ViygHnHfifWX/rFirw2qQB1tx2JybNeNTM+8y09BCV6QdT4i45t+sZgnNjaj0C0AmW7IHuvmSWex6xRvPpuJ83TAhPwxtuLYQ+X0X0Q54ikc5wnHDzrspq3wWqBVFCMtUXlFsmdmPDZt36KyFPSDyti+gzAJChhP3OylpD85tyJSUJEGmqkGC+2OutglueqfDqHMh76QCI4SEI4tyvGP8NakXjbI2wfRlmgFQIDAQAB";
	
	// Does the user have the premium upgrade?
	boolean mIsPremium = false;

	// Has the user bought the ads removal?
	boolean mNoAds = false;

	/**
	 * donate launches the yearly purchase and removeAd the monthly one, through their ids in
	 * onClick; freeTrial gets a listener only once the fetched record shows no trial used and no
	 * premium.
	 */
	Button donate, removeAd, freeTrial;
	TextView trialDue;
	/**
	 * Kept so onClick can cancel the blink when the trial starts; stays null if the button was
	 * never animated.
	 */
	AlphaAnimation blinkanimation;
	myListAdapter listAdapter;
	ListView myList;
	/**
	 * Filled once in onCreate before the adapter is built; getView reads this list directly by
	 * position.
	 */
	List<PremiumObjects> objects = new ArrayList<PremiumObjects>(); 
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
	/**
	 * Null until the first successful fetch in getParseInAppPurchases; the consume listener skips
	 * writing expiration data while it is null.
	 */
	ParseObject inAppPurchase;
	Inventory inventory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_products);
		
		
		// The list must be filled before populateListView builds the adapter over it.
		initializeListViewObjects();
		populateListView();
		
		donate 		= (Button) findViewById(R.id.ivPremium);
		removeAd	= (Button) findViewById(R.id.ivMonthlyPremium);
		freeTrial	= (Button) findViewById(R.id.bFreeTrial);
		trialDue	= (TextView) findViewById(R.id.tvTrialEndingDate);
		
		donate.setOnClickListener(this);
		removeAd.setOnClickListener(this);	
		// The record fetch and billing setup both run asynchronously, so their callbacks can
		// finish in either order.
		getParseInAppPurchases();
		
		// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		// A NullPointerException while starting setup is only printed; the screen stays open
		// without any inventory result.
		try {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");

					// On failure it returns silently, so the StaticData flags keep whatever values
					// they had before.
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null) return;

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					mHelper.queryInventoryAsync(mGotInventoryListener);
					
				}
			});
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the user's linked purchase record in the background and updates the trial UI from
	 * its PremiumTrialUsed, Premium and PremiumDate fields.
	 */
	private void getParseInAppPurchases() {
		
		//Gets in app purchases row reference
		ParseObject parseInApp = ParseUser.getCurrentUser().getParseObject("InAppPurchases");
		
		// On a fetch error the exception text is shown in a dialog and inAppPurchase is left
		// unchanged.
		parseInApp.fetchInBackground(new GetCallback<ParseObject>(){

		@Override
		public void done(final ParseObject inApp, ParseException e) {
			if (e==null){

				Date premiumDate = inApp.getDate("PremiumDate");	
				boolean isTrialUsged = inApp.getBoolean("PremiumTrialUsed");
				boolean isPremium = inApp.getBoolean("Premium");
				
				Log.v("TESTING", "user trial? "+isTrialUsged + " isPremium? "+StaticData.isPremium);
				// Trial unused and not premium: the trial button is shown, made clickable and
				// animated. Trial used: a future PremiumDate is shown as the due date, while a
				// past one is removed and Premium is set false.
				if (!isTrialUsged){
					//Free trial

					if (!isPremium ) {
						freeTrial.setVisibility(View.VISIBLE);
						freeTrial.setOnClickListener(MyProducts.this);
						
						//Animate the trial button
						ViewTreeObserver vto = freeTrial.getViewTreeObserver(); 
						// The blink waits for the first layout pass, and the listener removes
						// itself so the animation starts once rather than on every relayout.
						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
							@Override 
						     public void onGlobalLayout() { 
						        freeTrial.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
						        animateFreeTrialButton();
						     } 
						}); 
					}
				} else {
					//Premium items - show premium date
						if (premiumDate!=null){
							Date now = new Date(System.currentTimeMillis());
							// compareTo above zero means the date is strictly later than now; a
							// date equal to now counts as expired.
							if (premiumDate.compareTo(now) > 0){
								setTrialDueText(premiumDate);
							} else {  	//free trial is no longer active
								inApp.remove("PremiumDate");
								inApp.put("Premium", false);
								inApp.saveInBackground();
							}
						}	
					}
					// Stored in both branches, so the consume listener can later write expiration
					// fields to this same object.
					MyProducts.this.inAppPurchase = inApp;
				} else {
					alert(e.toString());
				}
			}
		});
	}
	
	/**
	 * Shows the trial expering date
	 * @param premiumDate
	 */
	protected void setTrialDueText(Date premiumDate) {
		// Makes the due label visible and joins a localized prefix with the date in the app's
		// shared format.
		trialDue.setVisibility(View.VISIBLE);

		SimpleDateFormat format = CalleRiaActions.getDateFormat(this);
		String date = format.format(premiumDate);

		String text = getString(R.string.premium_trial_trial_due) + " " + date;
		
		trialDue.setText(text);
	}
	
	/**
	 * Builds the five fixed feature rows from string and drawable resources, in display order.
	 */
	private void initializeListViewObjects(){
		PremiumObjects object1 = new PremiumObjects(getString(R.string.premium_title_5),
				getString(R.string.premium_5), R.drawable.cloud_beckup);
		PremiumObjects object2 = new PremiumObjects(getString(R.string.premium_title_10),
				getString(R.string.premium_10), R.drawable.contacts);
		PremiumObjects object3 = new PremiumObjects(getString(R.string.premium_title_20),
				getString(R.string.premium_20), R.drawable.alarm_icon);
		PremiumObjects object4 = new PremiumObjects(getString(R.string.premium_title_30),
				getString(R.string.premium_30), R.drawable.repeat);
		PremiumObjects object5 = new PremiumObjects(getString(R.string.premium_title_40),
				getString(R.string.premium_40), R.drawable.location);
		
		objects.add(object1);
		objects.add(object2);
		objects.add(object3);
		objects.add(object4);
		objects.add(object5);
		
	}
	/**
	 * Populates the premium features list view
	 */
	private void populateListView() {
		listAdapter = new myListAdapter(objects);
		myList = (ListView) findViewById(R.id.lvPremium);
		myList.setAdapter(listAdapter);
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Results that arrive after onDestroy has cleared mHelper are ignored.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				// On failure the StaticData flags are left untouched and no Parse reload happens.
				complain("Failed to query inventory: " + result);
				
				
				
				
				
				
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase(StaticData.YEARLY_PREMIUM_TEXT);
			// A purchase counts only when present and carrying the expected payload; a yearly
			// purchase with any other payload leaves the user non-premium.
			mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
			Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
			if (mIsPremium){
				// The shared flag is overwritten on every query, so an inventory without the
				// yearly purchase clears any earlier true value.
				StaticData.isPremium = true;

			} else {
				StaticData.isPremium = false;
			}

			Purchase removeAdsPurchase = inventory.getPurchase(ADS_REMOVE);
			mNoAds = (removeAdsPurchase != null && verifyDeveloperPayload(removeAdsPurchase));

			if (mNoAds){
				StaticData.setRemoveAds(true, "MyProducts 1");
			} else {
				StaticData.setRemoveAds(false, "MyProducts 2");
			}


			// Purchases are then reloaded from Parse; only if the shared premium flag is true when
			// that finishes is the record fetched again, which refreshes the trial text.
			CalleRiaActions.getInAppPurchasesFromParse(new CalleRiaActions.ParsePurchaseListener() {
				@Override
				public void responedFinishedGettingPurchases() {
					//If premium
					if (StaticData.isPremium){
						getParseInAppPurchases();
					}
				}
			});
		}
	};

	
	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		if (mHelper != null) mHelper.dispose();
		// Clearing mHelper after dispose is what the callbacks' null checks rely on to drop late
		// results.
		mHelper = null;
	}


	/**
	 * Verifies the developer payload of a purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		// Accepts only the fixed payload string that onClick sends with each purchase launch.
		String payload = p.getDeveloperPayload();

		return payload.equals("norlavex");
	}


	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Runs after the helper handles the billing result forwarded from onActivityResult.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			Log.w(MyProducts.this.toString(), "Purchase finished:");


			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			// Failures and payload mismatches show an error dialog and stop before any SKU
			// handling.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);

				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");


			// Yearly and ad-removal purchases are consumed and their effects applied in
			// mConsumeFinishedListener; the monthly purchase is not consumed and only sets the
			// local flag and thanks the user here.
			if (purchase.getSku().equals(StaticData.YEARLY_PREMIUM_TEXT)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);

			} else if (purchase.getSku().equals(ADS_REMOVE)) {
				// bought the ads removal, so consume it.
				Log.d(TAG, "Purchase is gas. Starting gas consumption.");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);


			} else if (purchase.getSku().equals(PREMIUM_MONTHLY)) {
				// bought the premium upgrade!
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
				alert("Thank you for upgrading to premium!");
				mIsPremium = true;
			}

			// Reached for every successful, verified purchase whatever its SKU.
			CalleRiaActions.getInAppPurchasesFromParse();
		}
	};


	// Called when consumption is complete
	 {
		// Assigned in an instance initializer, which runs during construction, so the listener
		// exists before any purchase can complete.
		mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			// If mHelper was cleared only a warning is logged; otherwise the SKU-specific effects
			// below apply only when the consumption succeeded.
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				Log.d("TESTING", "Consumption finished. Purchase: " + purchase.getSku() + ", result: " + result);

				// if we were disposed of in the meantime, quit.
				if (mHelper == null) Log.w(MyProducts.this.toString(), "fff mHelper == null ");
					else if (result.isSuccess()) {
					if (purchase.getSku().equals(StaticData.YEARLY_PREMIUM_TEXT)) {

						StaticData.isPremium = true;
						CalleRiaActions.saveAllPinnedPackItemsToCloud();

						if (inAppPurchase != null){
							//Update the parse in app purchase
							Calendar c = Calendar.getInstance();
							// PremiumExpiration becomes one calendar year after the moment of
							// consumption, by the device clock.
							c.add(Calendar.YEAR, 1);
							Date d = c.getTime();
							
							inAppPurchase.put("PremiumYearly", true); 
							inAppPurchase.put("PremiumExpiration", d);
							inAppPurchase.saveInBackground();
						}
						

					} else if (purchase.getSku().equals(ADS_REMOVE)) {
						Log.d(TAG, "Purchase is gas. Starting gas consumption.");
						StaticData.setRemoveAds(true, "MyProducts 3");
						
					} else if (purchase.getSku().equals(PREMIUM_MONTHLY)) {

						CalleRiaActions.saveAllPinnedPackItemsToCloud();
						// bought the premium upgrade!
						Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
						alert("Thank you for upgrading to premium!");
						mIsPremium = true;
						StaticData.isPremium = true;
						

						
						
						if (inAppPurchase != null){
							//Update the parse in app purchase
							Calendar c = Calendar.getInstance();
							// Same record update as the yearly case but with PremiumMonthly and a
							// one-month expiry; Calendar clamps the day, so the 31st plus one
							// month lands on the last day of a shorter month.
							c.add(Calendar.MONTH, 1);
							Date d = c.getTime();
							
							inAppPurchase.put("PremiumMonthly", true); 
							inAppPurchase.put("PremiumExpiration", d);
							inAppPurchase.saveInBackground();
						}
						
					}
						Log.w(MyProducts.this.toString(), "fff Consumption successful. Provisioning. ");
				}

			}
		};
	}
	/**
	 * Logs the message as an error and repeats it in a dialog with an Error prefix.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * Builds a dialog whose single OK button only dismisses it; showing it needs this activity's
	 * window to still exist.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (mHelper != null){

		// Results the helper does not claim go to the default handling; if mHelper is null nothing
		// is forwarded at all.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
		}
	}
	

			/**
			 * Holder for one feature row: title, description text and drawable id.
			 */
			public class PremiumObjects {
				public String desctiption, title;
				public int imageResource;

				public PremiumObjects (String title, String des, int img) {
					this.desctiption = des;
					this.title = title;
					this.imageResource = img;
				}

				}

	/**
	 * Adapter over the feature rows; getView reuses the recycled row view when one is passed in
	 * and inflates a new one otherwise.
	 */
	public class myListAdapter extends ArrayAdapter<PremiumObjects> {

			public myListAdapter(List<PremiumObjects> objects) {
				super(MyProducts.this, R.layout.premium_item, objects);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View itemView = convertView;
				if (itemView == null){
					itemView = getLayoutInflater().inflate(R.layout.premium_item,
						parent, false);
				}
			
				// Reads the activity's list, which is the same list instance populateListView
				// passed to this adapter.
				PremiumObjects currentObject = MyProducts.this.objects.get(position); 
				TextView title 		= (TextView ) 	itemView.findViewById(R.id.tvPremiumTitle);
				TextView description 	= (TextView ) 	itemView.findViewById(R.id.tvPremiumMessage);
				ImageView image 	= (ImageView )  itemView.findViewById(R.id.ivPremiumImage);

				title.setText(currentObject.title);
				description.setText(currentObject.desctiption);

				image.setImageResource(currentObject.imageResource);
				
				return itemView;
			}
		}

	@Override
	public void onClick(View view) {
		// Sent as the developer payload; verifyDeveloperPayload rejects any purchase whose payload
		// differs.
		String payload = "norlavex";
		
		if (view.getId() == R.id.ivPremium){

			// A user already flagged premium gets an alert instead of a second purchase flow.
			if (StaticData.isPremium){
				CalleRiaActions.hasPremiumAccoundAlert(this);
			} else {
				mHelper.launchPurchaseFlow(this, StaticData.YEARLY_PREMIUM_TEXT,
							RC_REQUEST, mPurchaseFinishedListener, payload);
			}

			
		} else if (view.getId() == R.id.ivMonthlyPremium){

			if (StaticData.isPremium){
				CalleRiaActions.hasPremiumAccoundAlert(this);
			} else {
				mHelper.launchPurchaseFlow(this, PREMIUM_MONTHLY,
						RC_REQUEST, mPurchaseFinishedListener, payload);
			}
			
			
		} else if (view == freeTrial){
			// The record is fetched only if not yet loaded; on success the trial dialog opens and
			// the button stops blinking and hides, even if the dialog is later cancelled.
			ParseObject inAppObject = ParseUser.getCurrentUser().getParseObject("InAppPurchases");
			inAppObject.fetchIfNeededInBackground(new GetCallback<ParseObject>(){
				
				@Override
				public void done(ParseObject po, ParseException error) {
					if (error == null){
						startPremiumTrial(po);
						if (blinkanimation != null){
							blinkanimation.cancel();
							freeTrial.clearAnimation();
						}
						freeTrial.setVisibility(View.GONE);
					} else {
						alert(MyProducts.this.getString(R.string.connection_error));
					}
				}
			});
			
		}
	}
	
	/**
	 * Fades the trial button between full and 35% opacity over 700 ms each way, reversing without
	 * end until onClick cancels it.
	 */
	private void animateFreeTrialButton() {

		blinkanimation = new AlphaAnimation(1, 0.35f);
		blinkanimation.setInterpolator(new LinearInterpolator());
		blinkanimation.setRepeatCount(Animation.INFINITE);
		blinkanimation.setDuration(700);
		blinkanimation.setRepeatMode(Animation.REVERSE);
		freeTrial.startAnimation(blinkanimation);
	}

	/**
	 * Starts 1 month long trial for all premium features
	 * @param inAppObject
	 */
	private void startPremiumTrial(final ParseObject inAppObject) {

		String message = getString(R.string.premium_trial_1) + "\n" + getString(R.string.premium_trial_2);

		// Asks for confirmation; only the positive button writes to the record, and cancel changes
		// nothing.
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setTitle(R.string.premium_trial_title);
		b.setMessage(message);
		b.setPositiveButton(R.string.premium_trial_start, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Premium, a PremiumDate one month ahead and PremiumTrialUsed are set together and
				// saved, which is what getParseInAppPurchases later reads to show or expire the
				// trial.
				CalleRiaActions.saveAllPinnedPackItemsToCloud();
				inAppObject.put("Premium", true);
				
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MONTH, 1);
				Date d = new Date(c.getTimeInMillis());

				inAppObject.put("PremiumDate", d);
				inAppObject.put("PremiumTrialUsed", true);
				inAppObject.saveInBackground();
				
				freeTrial.setVisibility(View.GONE);
				freeTrial.setEnabled(false);
				
				setTrialDueText(d);
				
				Toast.makeText(MyProducts.this, R.string.toast_premium_trial, Toast.LENGTH_LONG).show();
			}
		});

		b.setNegativeButton(android.R.string.cancel, null);

		b.show();
	}
}
