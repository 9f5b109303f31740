/*
 * Watches the phone's call state and outgoing-call broadcasts while started, and opens the
 * MissedCall screen when a ringing call ends without being answered. The listener and receiver are
 * built once in the constructor and reused, so start() must run before stop(): stop() uses the
 * TelephonyManager fetched in start() and unregisters the receiver registered there. The number of
 * the ringing call is kept in the outer field calliingNum, which the listener writes on RINGING
 * and reads on IDLE. On a missed call the number is looked up in contacts, and the name and number
 * go to MissedCall as intent extras.
 */
package com.calleria.tasks;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class CallHelper {

	private Context ctx;

	private TelephonyManager tm;
	/**
	 * Written on each RINGING and read on the next IDLE; it is not cleared, so it keeps the last
	 * caller's number between calls.
	 */
	private String calliingNum = null;
	private OutgoingReceiver outgoingReceiver;
	private MissedCallsListener callStateListener;

	public CallHelper(Context ctx) {
		this.ctx = ctx;
		callStateListener = new MissedCallsListener(ctx);
		outgoingReceiver = new OutgoingReceiver();
	}

	public void start() {
		tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// With LISTEN_CALL_STATE, onCallStateChanged is called on each change between IDLE,
		// RINGING and OFFHOOK.
		tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.NEW_OUTGOING_CALL");
		ctx.registerReceiver(outgoingReceiver, intentFilter);
	}

	public void stop() {
		// Needs a prior start(), since tm is only assigned there.
		tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		ctx.unregisterReceiver(outgoingReceiver);
	}

	public class MissedCallsListener extends PhoneStateListener {

		Context context;
		/**
		 * 1 once the phone has rung and not been answered; an answered call, or the missed-call
		 * screen it opens, resets it to 0.
		 */
		int checkIt = 0;

		public MissedCallsListener(Context context) {
			this.context = context;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.d("CALLS", "state " + state + " number " + incomingNumber	+ " checkIt " + checkIt);
			switch (state) {
			// Example: RINGING sets checkIt to 1, then IDLE sees 1 and shows the screen; RINGING,
			// OFFHOOK, IDLE resets checkIt at OFFHOOK, so an answered call shows nothing.
			case TelephonyManager.CALL_STATE_IDLE:
			{
				if (checkIt == 1) {
					checkIt = 0;
					String num = calliingNum;
					Log.d("CALLS", "saved number is " + calliingNum);
					// A null number becomes "0" so that the contact lookup and the extras get a
					// string.
					if (num == null)
						num = "0";
					String contactDisplayName = getContactDisplayNameByNumber(num);
					if (contactDisplayName != "?") {
						Intent intent = new Intent(context, MissedCall.class);
						Bundle bundle = new Bundle();
						bundle.putString("call_contact", contactDisplayName);
						bundle.putString("call_number", num);
						// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
						// that is not an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				}
				break;
			}
			case TelephonyManager.CALL_STATE_RINGING: {
				calliingNum = incomingNumber;
				checkIt = 1;
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK:
				checkIt = 0;
				break;
			default:
				break;
			}
		}

		/**
		 * Queries the PhoneLookup filter URI and returns the first match's display name; with no
		 * match, a failed query or a null cursor it returns the number itself, and "?" only when
		 * the number is null.
		 */
		public String getContactDisplayNameByNumber(String number) {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			String name = "?";

			Cursor contactLookup = null;
			try {
				ContentResolver cr = context.getContentResolver();
				contactLookup = cr.query(uri, new String[] {BaseColumns._ID,
						ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			try {
				if (contactLookup != null && contactLookup.getCount() > 0) {
					// Moves the cursor from before the first row onto the first match.
					contactLookup.moveToNext();
					name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
					Log.i("CALLS", "name is " + name);
				} else {
					if(number != null)
						name = number;
				}
			} finally {
				// The cursor is closed in finally, so it is released even if reading the name
				// throws.
				if (contactLookup != null) {
					contactLookup.close();
				}
			}

			return name;
		}
	}

	public class OutgoingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the dialled number from the broadcast's extra and shows it in a long toast on
			// the outer ctx.
			String number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
			Toast.makeText(ctx, "Outgoing: " + number, Toast.LENGTH_LONG).show();
		}
	}
}
