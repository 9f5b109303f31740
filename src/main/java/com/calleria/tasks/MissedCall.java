/*
 * Activity shown for a missed call that hosts MissedCallFragment, sliding it in from the right. It
 * closes when the fragment reports through responedFinish or when the user taps the root layout.
 * The fragment reads the contact extras from this activity's launching intent.
 */
package com.calleria.tasks;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.norlavex.calleria.R;

public class MissedCall extends FragmentActivity implements MissedCallFragment.MissedCallCommunicator, View.OnClickListener{
	
	public final String TAG = "CALLS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.missed_call_main);

		View view = findViewById(R.id.rLMissedCall);
		// Taps on the root layout close the screen.
		view.setOnClickListener(this);
		
		MissedCallFragment missedCallFragment = new MissedCallFragment();
		// The fragment is added under the tag "call", with slide-in and slide-out animations for
		// entering and popping.
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_right,
					R.animator.slide_in_from_right, R.animator.slide_out_to_right)
			.add(R.id.call_fragment_container, missedCallFragment, "call")
			.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void responedFinish(TaskItem taskItem) {
		// The fragment reports a finished action, so the screen closes.
		finish();
	}

	@Override
	public void responedCancel() {
		
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.rLMissedCall)
			finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}
}
