/*
 * Dialog that lets the user set the hour and minute of a task's time. It reads item's task time
 * into the TimePicker and shows that time, formatted by sdf, as the title. On OK it writes the
 * picked hour and minute into that Calendar, stores it back in item, dismisses, and passes item to
 * the hosting activity through TimePickerCommunicator. The host must implement that interface, and
 * item must be set before onActivityCreated runs. When the minute wheel wraps past 59 or 0, the
 * hour is stepped through the picker's internal hour spinner, reached by reflection.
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

public class LocationPickerFragment extends DialogFragment implements View.OnClickListener{
	
	Button ok, cancel;
	Calendar calendar;
	TaskItem item;
	TimePicker timePick;
	TimePickerCommunicator comm;
	/**
	 * The minute seen at the previous change, compared with the new minute to spot a wrap.
	 */
	int oldMinute;
	SimpleDateFormat sdf = CalleRiaActions.getDateFormat(getActivity());
	View view;
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = new Dialog(getActivity(), R.style.MyCustomTheme);
		dialog.setContentView(R.layout.set_time);
		dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.set_time, null, false);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		comm = (TimePickerCommunicator) getActivity();
		initialize();
		// The title needs calendar, so initialize() must run first.
		String stamp = sdf.format(calendar.getTimeInMillis());
		getDialog().setTitle(stamp);
	}
	
	private void initialize(){
		ok = (Button) getDialog().findViewById(R.id.bTimeSet_ok);
		cancel = (Button) getDialog().findViewById(R.id.bTimeSet_cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// onClick later writes the picked time into this Calendar and stores it back through
		// setTaskTime.
		calendar = item.getTaskTime();
		
		timePick = (TimePicker) getDialog().findViewById(R.id.tpSetTime);
		timePick.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		// setCurrentHour takes 0–23 in both 12- and 24-hour views, so HOUR_OF_DAY is passed as it
		// is.
		timePick.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePick.setCurrentMinute(calendar.get(Calendar.MINUTE));

		timePick.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				
				// carry the hour along when the minute wraps around
				if(oldMinute == 59 && minute == 0)
					changeValueByOne(timePick, true);
				else if(oldMinute == 0 && minute == 59)
					changeValueByOne(timePick, false);
				
				oldMinute = minute;
							
			}
		});
		// Read after the listener is set, so the first change is compared with the starting
		// minute.
		oldMinute = timePick.getCurrentMinute();
	}
	
	/**
	 * Reads TimePicker's private field mHourSpinner and calls NumberPicker's private
	 * changeValueByOne(boolean) on it by reflection. Any reflection failure is logged and the hour
	 * is left as it was.
	 */
	private void changeValueByOne(TimePicker timePicker, boolean increment){
		
		NumberPicker hourSpinner = null;
		
		try {
			Field hourSpinnerField = timePicker.getClass().getDeclaredField("mHourSpinner");
			hourSpinnerField.setAccessible(true);
			hourSpinner = (NumberPicker) hourSpinnerField.get(timePicker);
			Log.e("ALARM", "mHourSpinner is " + hourSpinner.getValue());
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		// No hour spinner was found, so there is nothing to step.
		if (hourSpinner == null)
			return;
		
		try {
			// true steps the hour up and false steps it down.
			Method changeValueMethod = hourSpinner.getClass().getDeclaredMethod("changeValueByOne", Boolean.TYPE);
			changeValueMethod.setAccessible(true);
			changeValueMethod.invoke(hourSpinner, increment);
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
		
		if(v == ok){
			
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard that may be open for typing into the picker.
			imm.hideSoftInputFromWindow(timePick.getWindowToken(), 0);
			// Clearing focus ends any text edit in the picker before its values are read.
			timePick.clearFocus();
			int hour = timePick.getCurrentHour();
			int minute = timePick.getCurrentMinute();
			Log.d("ALARM","time get - minute " + minute);
			// Only hour and minute change; the date and the other fields of the Calendar stay as
			// they were.
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			
			item.setTaskTime(calendar);
			getDialog().dismiss();
			// The dialog is dismissed first, then the host gets the updated item.
			comm.responedTimeSet(item);
			
		} else if(v == cancel)
			getDialog().dismiss();
	}

	/**
	 * Implemented by the hosting activity, which is cast to it in onActivityCreated.
	 */
	public interface TimePickerCommunicator{
		void responedTimeSet(TaskItem taskItem);
	}
}
