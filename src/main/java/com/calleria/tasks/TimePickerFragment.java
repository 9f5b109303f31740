/*
 * Shows a dialog for choosing the hour and minute of a Calendar handed to newInstance, and on OK
 * writes the choice into that same Calendar and passes it to the host activity through
 * TimePickerCommunicator. The fragment must be created with newInstance, since it keeps the
 * Calendar only in a field. The host activity must implement the interface, because it is cast to
 * it once the activity exists. While the user scrolls, a listener watches the minute for wraps
 * between 59 and 0 and steps the hour spinner by reflection so the hour follows.
 */
package com.calleria.tasks;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements
		View.OnClickListener {

	Button ok, cancel;
	TimePicker timePick;

	/**
	 * Minute shown before the latest change, used to tell a wrap from 59 to 0 apart from an
	 * ordinary step.
	 */
	int oldMinute;

	SimpleDateFormat sdf = CalleRiaActions.getDateFormat(getActivity());

	// calendar passed to newInstance, contains the selected date (and
	// old time)
	public Calendar calendar;

	View view;
	TimePickerCommunicator comm;

	public static TimePickerFragment newInstance(Calendar calendar) {
		TimePickerFragment fragment = new TimePickerFragment();
		fragment.calendar = calendar;
		return fragment;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.MyCustomTheme);
		dialog.setContentView(R.layout.set_time);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.set_time, null, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A recreated dialog has lost its calendar, so it closes.
		if (calendar == null) {
			dismiss();
			return;
		}

		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		// Throws ClassCastException if the host activity does not implement
		// TimePickerCommunicator.
		comm = (TimePickerCommunicator) getActivity();

		initialize();

		getDialog().setTitle(sdf.format(calendar.getTimeInMillis()));
	}

	private void initialize() {

		ok = (Button) getDialog().findViewById(R.id.bTimeSet_ok);
		cancel = (Button) getDialog().findViewById(R.id.bTimeSet_cancel);

		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		timePick = (TimePicker) getDialog().findViewById(R.id.tpSetTime);
		timePick.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		// The starting values are set before the listener is attached, so they never trigger a
		// wrap.
		timePick.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePick.setCurrentMinute(calendar.get(Calendar.MINUTE));

		timePick.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				// For example, scrolling from 10:59 to minute 0 moves the hour to 11, and
				// scrolling from 10:00 to minute 59 moves it to 9.
				if (oldMinute == 59 && minute == 0)
					changeValueByOne(timePick, true);

				else if (oldMinute == 0 && minute == 59)
					changeValueByOne(timePick, false);

				oldMinute = minute;
			}

		});

		oldMinute = timePick.getCurrentMinute();
	}

	// Steps the picker's private hour spinner by one via reflection,
	// so the hour follows when the minutes wrap around
	private void changeValueByOne(TimePicker higherPicker, boolean incrementFlag) {
		NumberPicker hourSpinner = null;
		try {
			// getDeclaredField looks only at the picker's own runtime class; if that class has no
			// such field, the error is printed and the hour stays unchanged.
			Field mHourSpinner = higherPicker.getClass().getDeclaredField(
					"mHourSpinner");
			mHourSpinner.setAccessible(true);
			hourSpinner = (NumberPicker) mHourSpinner.get(higherPicker);
			Log.e("ALARM", "mHourSpinner is " + hourSpinner.getValue());
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		if (hourSpinner == null)
			return;

		try {
			// The step method is looked up on the spinner's runtime class and called with the
			// direction; failures are printed, not thrown.
			Method changeValueByOne = hourSpinner.getClass()
					.getDeclaredMethod("changeValueByOne", boolean.class);
			changeValueByOne.setAccessible(true);
			changeValueByOne.invoke(hourSpinner, incrementFlag);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		if (v == ok) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Focus is cleared before the values are read, so a number still being typed into the
			// picker is taken into account.
			imm.hideSoftInputFromWindow(timePick.getWindowToken(), 0);
			timePick.clearFocus();

			int hours = timePick.getCurrentHour();
			int minutes = timePick.getCurrentMinute();
			Log.d("ALARM", "time get - minute " + minutes);

			// Only hour and minute change; the date, seconds and milliseconds of the passed
			// Calendar are kept, and the same object is handed to the callback.
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);

			getDialog().dismiss();

			comm.responedTimeSet(calendar);
		} else if (v == cancel) {
			getDialog().dismiss();
		}
	}

	public interface TimePickerCommunicator {
		public void responedTimeSet(Calendar time);
	}
}
