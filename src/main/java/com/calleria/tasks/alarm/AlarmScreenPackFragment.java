/*
 * Shows a fired packing-list alarm for the list named in the intent. That list is looked up in
 * StaticData, and the screen closes at once if it is not loaded. Otherwise it sets the title,
 * hides the contact and location rows, plays the notification tone once and vibrates. Buttons open
 * the list for managing, turn its alarm off, push it back by a fixed delay, or ask the host for a
 * date picker. Every path except the picker closes the screen, and a picked time returns through
 * setAlarm.
 */
package com.calleria.tasks.alarm;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calleria.packing.ListShow;
import com.calleria.packing.PackList;
import com.calleria.tasks.TaskItem;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.List;

public class AlarmScreenPackFragment extends Fragment implements View.OnClickListener {

	public final String TAG = this.getClass().getSimpleName();
	/**
	 * Set in onActivityCreated; false makes the fragment close the activity without playing the
	 * tone.
	 */
	boolean listExists = false;

	String listName;
	Button confirmButton, dismissButton;
	TextView tvTitle;
	RelativeLayout callLayout, LocationLayout;
	ImageButton callButton;
	TextView contactName;
	TextView LocationName;
	ImageButton delayHour, delay3Hours, delayDay, delayOther, navigateToLocation;

	String[] location;

	private MediaPlayer mPlayer;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Starts as the StaticData list and may be replaced by the first match of the background
	 * datastore query.
	 */
	public PackList packList;
	Calendar calendar;
	PackAlarmCommunicator comm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_alarm_screen,
				container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initialize();
		comm = (PackAlarmCommunicator) getActivity();
		listName = getActivity().getIntent().getStringExtra("name");
		listExists = isListExist(listName);
		packList = StaticData.getLists(listName);


		LocationLayout.setVisibility(View.GONE);
		callLayout.setVisibility(View.GONE);

		// The query is asynchronous and runs only when online; until it finishes, the buttons act on
		// the loaded list above.
		getPackList(listName);
		if(!listExists){
			Log.e("TESTING", "list is not avilable - exiting AlarmScreenPackFragment");
			getActivity().finish();
		} else {
			// The title is the list-alarm resource string, then a space, then the list name.
			tvTitle.setText(getString(R.string.list_alarm_message)+" "+listName);


			// Set up the media player
			mPlayer = new MediaPlayer();

			try {
				Uri toneUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				if (toneUri != null) {
					mPlayer.setDataSource(getActivity(), toneUri);
					mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
					mPlayer.setLooping(false);
					mPlayer.prepare();
					mPlayer.start();
				}
				// Vibrate once with a short pattern
				Vibrator v = (Vibrator) getActivity().getSystemService(
						Context.VIBRATOR_SERVICE);
				long[] pattern = {20, 220, 150, 220};
				// Same timing as the task alarm: off 20 ms, on 220, off 150, on 220. A repeat
				// index of -1 plays it once.
				v.vibrate(pattern, -1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initialize() {
		LocationName = (TextView) getActivity().findViewById(R.id.tvAlarmLocation);
		tvTitle = (TextView) getActivity().findViewById(R.id.alarm_screen_title);

		confirmButton = (Button) getActivity().findViewById(R.id.bDialog_Confirm);
		dismissButton = (Button) getActivity().findViewById(R.id.bDialog_cancel);

		callLayout = (RelativeLayout) getActivity().findViewById(R.id.rLCallLayout);
		LocationLayout = (RelativeLayout) getActivity().findViewById(R.id.rLLocationLayout);
		callButton = (ImageButton) getActivity().findViewById(R.id.ibAlarmCallContact);
		contactName = (TextView) getActivity().findViewById(R.id.tvAlarmContact);

		delayHour = (ImageButton) getActivity().findViewById(R.id.ibDelayHour);
		delay3Hours = (ImageButton) getActivity().findViewById(R.id.ibDelay3Hour);
		delayDay = (ImageButton) getActivity().findViewById(R.id.ibDelayDay);
		delayOther = (ImageButton) getActivity().findViewById(R.id.ibDelayOther);
		navigateToLocation = (ImageButton) getActivity().findViewById(R.id.ibAlarmShowLocation);

		confirmButton.setOnClickListener(this);
		dismissButton.setOnClickListener(this);

		delayHour.setOnClickListener(this);
		delay3Hours.setOnClickListener(this);
		delayDay.setOnClickListener(this);
		delayOther.setOnClickListener(this);

		// The confirm button shows the manage-list text, because confirming here opens the list in
		// ListShow.
		confirmButton.setText(R.string.hint_manage_list);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPlayer != null)
			mPlayer.release();
	}

	@Override
	public void onClick(View v) {
		mPlayer.stop();
		if (v == confirmButton) {
			// Confirm turns the list's alarm off and pins the list, then opens ListShow with the
			// name under "listName".
			packList.setAlarmEnabled(false);
			CalleRiaActions.pinPacklist("PackingList", packList, null);
			Intent i = new Intent(getActivity(), ListShow.class);
			Bundle extras = new Bundle();
			extras.putString("listName", listName);
			i.putExtras(extras);
			startActivity(i);
		} else if (v == delayHour) {
			delayAlarm(0);
		} else if (v == delay3Hours) {
			delayAlarm(1);
		} else if (v == delayDay) {
			delayAlarm(2);
		} else if (v == delayOther) {
			// The picker starts from the list's stored alarm time in milliseconds rather than from
			// now. Returning skips finish(), so the screen stays up.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(packList.getListAlarmTime());

			comm.responedDatePicker(calendar);
			return;
		} else if (v.getId() == R.id.bDialog_cancel) {
			// Cancel also turns the alarm off and pins the list, but opens nothing.
			packList.setAlarmEnabled(false);
			CalleRiaActions.pinPacklist("PackingList", packList, null);
		}
		getActivity().finish();
	}

	private boolean isListExist(String listName) {
		// A list counts as existing only when StaticData returns a non-null list for this name.
		return (StaticData.getLists(listName) != null);
	}

	private void getPackList(String listName) {
		if (CalleRiaActions.isOnline(getActivity())) {
			ParseQuery<PackList> query = ParseQuery.getQuery("PackList");
			query.fromLocalDatastore();
			query.whereEqualTo("listName", listName);
			Log.i("PARSE", "listName " + listName);
			query.findInBackground(new FindCallback<PackList>() {
				@Override
				public void done(List<PackList> packLists, ParseException e) {
					if (e == null) {
						if (packLists.size() > 0) {
							// Only the first match is kept; an error or an empty result leaves the
							// current list in place.
							packList = packLists.get(0);
						}
					}
				}
			});
		}

	}

	private void delayAlarm(int delayTime) {

		// Times count from now: at 14:37:12, option 0 gives 15:37:00, option 1 gives 17:37:00, and
		// option 2 gives 09:00:00 the next day.
		Calendar calendar = Calendar.getInstance();
		switch (delayTime) {
			case 0:
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				calendar.set(Calendar.SECOND, 0);
				break;
			case 1:
				calendar.add(Calendar.HOUR_OF_DAY, 3);
				calendar.set(Calendar.SECOND, 0);
				break;
			case 2:
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.HOUR_OF_DAY, 9);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				break;
		}

		// The new time is stored on the list and saved through CalleRiaActions, then scheduled
		// before the screen closes.
		packList.setListAlarmTime(calendar.getTimeInMillis());
		CalleRiaActions.savePackListToParse("PackingList", packList, null);
		AlarmManagerBroadcast alarmBroadcast = new AlarmManagerBroadcast();
		alarmBroadcast.setAlarm(getActivity(), packList);
		getActivity().finish();
	}

	public void setAlarm(Calendar calendar) {
		// Only a time after now is stored, scheduled, saved with saveEventually and pinned
		// locally. A past or current time closes the screen and leaves the list unchanged.
		if (calendar.compareTo(Calendar.getInstance()) == 1) {
			packList.setListAlarmTime(calendar.getTimeInMillis());
			AlarmManagerBroadcast broadcast = new AlarmManagerBroadcast();
			broadcast.creatAlarm(getActivity(), packList);
			packList.saveEventually();
			packList.pinInBackground();
		}
		getActivity().finish();
	}

	/**
	 * The host activity implements this and is cast to it in onActivityCreated; this fragment
	 * calls only the date-picker request.
	 */
	public interface PackAlarmCommunicator {
		void responedDatePicker(Calendar calendar);

		void responedPaclAlarmFinish(TaskItem item);
	}

}
