/*
 * Shows a fired task alarm. It loads the task by the intent's id from the alarm database, fills in
 * the title, contact and location rows, plays the notification tone once and vibrates. Each button
 * stops the tone and then records an outcome, dials, opens a map, reschedules, or asks the host
 * for a date picker. Every click except the date-picker one ends in the host's responedFinish. A
 * time picked later arrives through setAlarm, which saves it, schedules it and closes the screen.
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

import com.calleria.tasks.TaskItem;
import com.calleria.tasks.TasksLists;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;

import java.util.Calendar;
import java.util.Locale;

public class AlarmScreenFragment extends Fragment implements View.OnClickListener {

	public final String TAG = this.getClass().getSimpleName();

	Button confirmButton, dismissButton;
	TextView tvTitle;
	RelativeLayout callLayout, LocationLayout;
	ImageButton callButton;
	TextView contactName;
	TextView LocationName;
	ImageButton delayHour, delay3Hours, delayDay, delayOther, navigateToLocation;
	AlarmDBHelper helper;

	/**
	 * Taken from the task: index 0 is latitude, 1 is longitude and 2 is the place name used in the
	 * row and the map query. A null value hides the row.
	 */
	String[] location;

	private MediaPlayer mPlayer;
	private PowerManager.WakeLock mWakeLock;
	TaskItem item;
	Calendar calendar;
	alarmCommunicator comm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_alarm_screen, container, false);
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initialize();
		// The host activity must implement alarmCommunicator, or this cast throws
		// ClassCastException.
		comm = (alarmCommunicator) getActivity();

		String name = getActivity().getIntent().getStringExtra("name");

		long alarmId = getActivity().getIntent().getLongExtra("id", 0);
		Log.e("ALARM", "alarm is in AlarmScreenFragment " + alarmId);
		AlarmDBHelper helper = new AlarmDBHelper(getActivity());
		// timerOn is cleared and written back at once, so the stored task is not pending while
		// this screen is open. Choosing a delay or a date turns it on again.
		item = helper.getAlarm(alarmId);
		item.timerOn = false;
		location = item.getLocation();
		helper.updateAlarm(item);
		helper.close();

		tvTitle.setText(name);
		if (item.hasContact) {
			callLayout.setVisibility(View.VISIBLE);
			// The call and map listeners are attached only when their rows are shown, unlike the
			// buttons wired in initialize.
			callButton.setOnClickListener(this);
			contactName.setText(item.contactName);

		} else {
			callLayout.setVisibility(View.GONE);
		}
		if (location != null) {
			LocationLayout.setVisibility(View.VISIBLE);
			navigateToLocation.setOnClickListener(this);
			LocationName.setText(location[2]);
		} else {
			LocationLayout.setVisibility(View.GONE);
		}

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
			// Times in milliseconds alternate between off and on: wait 20, vibrate 220, pause 150,
			// vibrate 220. A repeat index of -1 plays the pattern once.
			long[] pattern = { 20, 220, 150, 220 };
			v.vibrate(pattern, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initialize() {
		// Views are found through the activity, so this needs the inflated layout already
		// attached; that holds once onActivityCreated runs.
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
	}


	@Override
	public void onResume() {
		super.onResume();
		// These window flags let the alarm show over the lock screen and turn the display on.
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
		// The tone is stopped before any branch runs, so every button silences it.
		mPlayer.stop();
		if (v == confirmButton) {
			item.setFinished(true);
			Log.e("ALARM", "confirmed alarm " + item.isFinished());

		} else if (v.getId() == R.id.ibAlarmCallContact) {
			String url = "tel:" + item.getPhoneNum();
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			startActivity(intent);
		} else if (v == delayHour) {
			delayAlarm(0);
		} else if (v == delay3Hours) {
			delayAlarm(1);
		} else if (v == delayDay) {
			delayAlarm(2);
		} else if (v == delayOther) {
			// Returns early so the screen stays up behind the picker; the chosen time comes back
			// through setAlarm.
			comm.responedDatePicker(calendar);
			return;
		} else if (v.getId() == R.id.bDialog_cancel) {
			item.timerOn = false;
		} else if (v == navigateToLocation) {
			double longitude = 0, latitude = 0;
			try {
				latitude = Double.parseDouble(location[0]);
				longitude = Double.parseDouble(location[1]);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}

			// Locale.ENGLISH keeps a dot as the decimal separator. Latitude 32.5 and longitude
			// 34.8 give "geo:32.500000,34.800000?q=32.500000,34.800000 (name)". If latitude fails
			// to parse, longitude is never read and both stay 0.
			String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f (%s)", latitude, longitude, latitude, longitude, location[2]);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(uri));
			startActivity(intent);

		}
		Log.e("ALARM", "item is finished ? " + item.isFinished());
		// The delay branches also reach this call, so responedFinish runs after delayAlarm has
		// already saved and scheduled the new time.
		comm.responedFinish(item);
		getFragmentManager().popBackStack();
	}

	private void delayAlarm(int delayTime) {
		AlarmDBHelper helper = new AlarmDBHelper(getActivity());
		// Delays count from now. At 14:37:12, option 0 adds an hour and zeroes the seconds, giving
		// 15:37:00, and option 1 gives 17:37:00. Option 2 gives 09:00:00 the next day, and any
		// other value keeps the current time.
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
		item.taskTime = calendar;
		item.timerOn = true;

		helper.updateAlarm(item);

		AlarmManagerBroadcast broadcast = new AlarmManagerBroadcast();
		broadcast.setAlarm(getActivity(), item);
		// The in-memory lists are updated only when they are loaded. The list is found by the name
		// the database holds for this task, and a missing list ends in a caught
		// NullPointerException.
		if(StaticData.tLists!= null) {
			String listName = helper.getAlarmListName(item.id);
			TasksLists list = StaticData.tLists.get(listName);
			try {
				list.setTimers(item.id, item.taskTime);
			}catch (NullPointerException e){
				e.printStackTrace();
			}
		}
		helper.close();
		getFragmentManager().popBackStack();
	}

	public void setAlarm(Calendar calendar) {
		item.setTaskTime(calendar);
		// timerOn ends false only when the time is not after now and the task is already finished.
		// An unfinished task stays on even when the time is in the past.
		if (item.getTaskTime().compareTo(Calendar.getInstance()) == 1) {
			item.timerOn = true;
		} else {
			item.timerOn = false;
		}
		if (!item.isFinished()) {
			item.timerOn = true;
		}
		AlarmDBHelper helper = new AlarmDBHelper(getActivity());
		helper.updateAlarm(item);
		helper.close();
		AlarmManagerBroadcast manager = new AlarmManagerBroadcast();
		manager.setAlarm(getActivity().getBaseContext(), item);
		getActivity().finish();

	}

	/**
	 * Callbacks the host must supply: opening the date picker and closing the screen once the
	 * task's outcome is set.
	 */
	public interface alarmCommunicator {
		void responedDatePicker(Calendar calendar);

		void responedFinish(TaskItem item);
	}

}
