/*
 * Missed-call prompt that reads the contact name and number from the activity's intent extras and
 * shows them with the name in bold. It fills a spinner with task list names. Dial back opens the
 * dialer with the number. Each delay button builds a timed task carrying the contact (15 minutes,
 * 1 hour, 3 hours, or 09:00 the next day), passes it to AlarmManagerBroadcast.creatAlarm with the
 * chosen list name, records the timer in StaticData.tLists if loaded, and refreshes the widgets.
 * Every click ends by telling the host activity to finish through MissedCallCommunicator.
 * initialize() must run before setSpinner(), because it finds the spinner view.
 */
package com.calleria.tasks;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calleria.tasks.alarm.AlarmDBHelper;
import com.calleria.tasks.alarm.AlarmManagerBroadcast;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.MyWidget;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;

import java.util.Calendar;
import java.util.List;

public class MissedCallFragment extends Fragment implements View.OnClickListener {

	public final String TAG = getClass().getSimpleName();

	Spinner spinner;
	Button dialBack, dismissButton;
	ImageButton callButton, delayHour, delay3Hours, delay15Min, delayDay;
	/**
	 * listName holds the spinner's current choice; contactMessage is both the on-screen text and
	 * the new task's name.
	 */
	String getContactName, getContactNumber, listName, contactMessage;
	TextView contactName;
	TaskItem item;
	AlarmDBHelper helper;
	Calendar calendar;
	MissedCallCommunicator comm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.missed_call_screen, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initialize();
		setSpinner();
		comm = (MissedCallCommunicator) getActivity();
		item = new TaskItem();
	}

	private void initialize() {
		spinner = (Spinner) getActivity().findViewById(R.id.sTasksNames);
		dialBack = (Button) getActivity().findViewById(R.id.bDialog_Confirm);
		dismissButton = (Button) getActivity().findViewById(R.id.bDialog_cancel);
		callButton = (ImageButton) getActivity().findViewById(R.id.ibAlarmCallContact);
		contactName = (TextView) getActivity().findViewById(R.id.tvAlarmContact);
		delayHour = (ImageButton) getActivity().findViewById(R.id.ibDelayHour);
		delay3Hours = (ImageButton) getActivity().findViewById(R.id.ibDelay3Hour);
		delay15Min = (ImageButton) getActivity().findViewById(R.id.ibDelay15Min);
		delayDay = (ImageButton) getActivity().findViewById(R.id.ibDelayOther);

		dialBack.setOnClickListener(this);
		dismissButton.setOnClickListener(this);
		delayHour.setOnClickListener(this);
		delay3Hours.setOnClickListener(this);
		delay15Min.setOnClickListener(this);
		delayDay.setOnClickListener(this);

		Intent intent = getActivity().getIntent();
		Bundle bundle = intent.getExtras();

		// Both keys are set by CallHelper when it starts MissedCall; the extras bundle must be
		// present.
		getContactName = bundle.getString("call_contact");
		getContactNumber = bundle.getString("call_number");

		String taskMessage = getString(R.string.missed_call);
		contactMessage = taskMessage + ": " + getContactName;
		SpannableString s = new SpannableString(contactMessage);
		// The bold span starts after the message and its ": " separator. For example, with an
		// 11-character message, bold runs from index 13 to the end, covering just the name.
		s.setSpan(new StyleSpan(Typeface.BOLD), taskMessage.length() + 2, contactMessage.length(), 0);
		contactName.setText(s);

		calendar = Calendar.getInstance();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void setSpinner() {
		final java.util.List<String> list = CalleRiaActions.loadTasksNames(getActivity());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list);
		adapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(adapter);
		// listName stays null until the listener first reports a selection.
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is built from this same list, so position indexes it directly.
				listName = list.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onClick(View v) {

		if (v == dialBack){
			// ACTION_DIAL with a tel: URI opens the dialer with the number filled in, without
			// placing the call.
			String url = "tel:" + getContactNumber ;
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Log.i("CALLS", "starting action_dial with num " + url);
			startActivity(intent);
		} else if(v == delay15Min)
			setDelayedAlarm(calendar, 0);
		else if(v == delayHour)
			setDelayedAlarm(calendar, 1);
		else if(v == delay3Hours)
			setDelayedAlarm(calendar, 2);
		else if(v == delayDay)
			setDelayedAlarm(calendar, 3);
		else if(v.getId() == R.id.bDialog_cancel){

		}
		// Reached after every click, including dial back and dismiss, so the host finishes the
		// screen each time.
		comm.responedFinish(item);
	}

	/**
	 * Builds the reminder time from now, not from the calendar argument, with seconds set to 0.
	 * For example, at 14:37:42 code 0 gives 14:52:00, 1 gives 15:37:00, 2 gives 17:37:00, and 3
	 * gives 09:00:00 the next day.
	 */
	private void setDelayedAlarm(Calendar calendar, int delayTime){
		AlarmDBHelper helper = new AlarmDBHelper(getActivity());
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.set(Calendar.SECOND, 0);
		switch(delayTime){
		case 0: alarmTime.add(Calendar.MINUTE, 15); break;
		case 1: alarmTime.add(Calendar.HOUR_OF_DAY, 1); break;
		case 2: alarmTime.add(Calendar.HOUR_OF_DAY, 3); break;
		case 3: alarmTime.add(Calendar.DAY_OF_MONTH, 1);
		alarmTime.set(Calendar.HOUR_OF_DAY, 9);
		alarmTime.set(Calendar.MINUTE, 00);
		default:
		}

		// The same item created in onActivityCreated is filled in as a timed task that carries the
		// contact.
		item.taskTime = alarmTime;
		item.timerOn = true;
		item.setTaskName(contactMessage);
		item.hasContact = true;
		item.contactName = getContactName;
		item.phoneNum = getContactNumber;

		AlarmManagerBroadcast broadcast = new AlarmManagerBroadcast();
		broadcast.creatAlarm(getActivity(), item, listName);

		// The in-memory lists are touched only when loaded; if listName has no entry, the null
		// list's exception is caught and logged.
		if(StaticData.tLists != null){
			TasksLists list = StaticData.tLists.get(listName);
			try{
			list.setTimers(item.id, item.taskTime);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
		helper.close();
		updateWidget();
		getFragmentManager().popBackStack();
		comm.responedFinish(item);
	}
	/**
	 * Sends APPWIDGET_UPDATE to MyWidget with the ids of all its placed widgets, so each one can
	 * redraw.
	 */
	private void updateWidget(){
		Intent updateWidget = new Intent(getActivity(), MyWidget.class);
		updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = AppWidgetManager.getInstance(getActivity().getApplication())
				.getAppWidgetIds(new ComponentName(getActivity().getApplication(), MyWidget.class));
		updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		getActivity().sendBroadcast(updateWidget);
	}

	/**
	 * Implemented by the hosting activity, which is cast to it in onActivityCreated.
	 */
	public interface MissedCallCommunicator {
		void responedFinish(TaskItem item);
		void responedCancel();
	}
}
