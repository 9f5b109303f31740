/*
 * Dialog for choosing how a task repeats: weekly on chosen days, monthly or yearly. It copies
 * item's repeat mode and seven day flags into repeatMode and repeatDays, and the radio buttons and
 * checkboxes edit only those copies. OK writes both back to item and passes it to the host's
 * RepeatCommunicator; cancel drops them. Day checkboxes are enabled only in weekly mode, and the
 * days row is dimmed otherwise. item is set only through newInstance.
 */
package com.calleria.tasks;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.norlavex.calleria.R;

public class RepeatFragment extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	Button ok, cancel;
	View view;
	int oldMinute;
	TaskItem item;
	RepeatCommunicator comm;
	LinearLayout daysLayout;

	/**
	 * Index 0 is Sunday and 6 is Saturday, matching the order of the checkboxes in setRepeatDays.
	 */
	boolean[] repeatDays;
	int repeatMode;//1=weekly, 2=monthly, 3=annually

	RadioButton setWeekly, setMonthly, setYearly;
	CheckBox[] setRepeatDays = new CheckBox[7];
	String TAG = "repeat";


	public static RepeatFragment newInstance(TaskItem taskItem) {

		RepeatFragment fragment = new RepeatFragment();
		// A field set this way is not saved in the arguments, so it is null after the fragment is
		// recreated, and the dialog then closes.
		fragment.item = taskItem;
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.MyCustomTheme);
		dialog.setContentView(R.layout.set_repeat);
		dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.set_repeat, null, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A recreated dialog has lost its item, so it closes.
		if (item == null) {
			dismiss();
			return;
		}
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		comm = (RepeatCommunicator) getActivity();
		getDialog().setTitle(R.string.set_repeat);
		initialize();
	}

	private void initialize() {
		daysLayout = (LinearLayout) getDialog().findViewById(R.id.lLSetRepeatDays);
		ok = (Button) getDialog().findViewById(R.id.bTimeSet_ok);
		cancel = (Button) getDialog().findViewById(R.id.bTimeSet_cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		setWeekly = (RadioButton) getDialog().findViewById(R.id.rWeekly);
		setMonthly = (RadioButton) getDialog().findViewById(R.id.rMonthly);
		setYearly = (RadioButton) getDialog().findViewById(R.id.rYearly);

		setWeekly.setOnCheckedChangeListener(this);
		setMonthly.setOnCheckedChangeListener(this);
		setYearly.setOnCheckedChangeListener(this);

		setRepeatDays[0] = (CheckBox) getDialog().findViewById(R.id.cbSunday);
		setRepeatDays[1] = (CheckBox) getDialog().findViewById(R.id.cbMonday);
		setRepeatDays[2] = (CheckBox) getDialog().findViewById(R.id.cbTusday);
		setRepeatDays[3] = (CheckBox) getDialog().findViewById(R.id.cbWednesday);
		setRepeatDays[4] = (CheckBox) getDialog().findViewById(R.id.cbThursday);
		setRepeatDays[5] = (CheckBox) getDialog().findViewById(R.id.cbFriday);
		setRepeatDays[6] = (CheckBox) getDialog().findViewById(R.id.cbSutarday);

		// Filled before the checkboxes are set, since the loop below reads repeatDays.
		populateRepeatingDays();

		repeatMode = item.repeatMode;//1=weekly, 2=monthly, 3=annually
		// A task with the default mode is shown as weekly.
		if(repeatMode == TaskItem.REPEAT_DEFAULT)
			repeatMode = TaskItem.REPEAT_WEEKLY;

		// Sets the checkboxes' enabled state for the starting mode; checking the radio button
		// below also runs onCheckedChanged, which updates the mode and the layout.
		disableDaysSelection();
		switch(repeatMode){
		case TaskItem.REPEAT_WEEKLY: setWeekly.setChecked(true);break;
		case TaskItem.REPEAT_MONTHLY: setMonthly.setChecked(true);break;
		case TaskItem.REPEAT_YEARLY: setYearly.setChecked(true);break;
		}

		// The listener is attached before setChecked, so each call writes the same value back into
		// repeatDays.
		for (int i = 0; i < setRepeatDays.length; i++) {
			setRepeatDays[i].setOnCheckedChangeListener(this);
			setRepeatDays[i].setChecked(repeatDays[i]);
		}
		// Dimming goes by item's stored mode: weekly and default stay fully visible, monthly and
		// yearly are dimmed.
		if(item.repeatMode != TaskItem.REPEAT_WEEKLY && item.repeatMode != TaskItem.REPEAT_DEFAULT)
			daysLayout.setAlpha(0.35f);
	}

	private void populateRepeatingDays() {
		repeatDays = new boolean[7];
		for(int i = 0; i < 7; i++){
			repeatDays[i] = item.getRepeatingDay(i);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == ok){
			getDialog().dismiss();
			item.repeatMode = repeatMode;
			// Day flags are written even for monthly or yearly, so the earlier weekly choices are
			// kept.
			item.setRepeatingDay(repeatDays);
			comm.responedRepeatSet(item);
		} else if(v == cancel)
			getDialog().dismiss();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Day checkboxes are matched first and return early, so the mode code below runs only for
		// the radio buttons.
		for (int i = 0; i < setRepeatDays.length; i++) {
			if(setRepeatDays[i] == buttonView){
				repeatDays[i] = isChecked;
				Log.d(TAG, "repeat day " + i);
				return;
			}
		}
		// An unchecked radio button is ignored; only the newly checked one sets the mode.
		if(isChecked){
			if(buttonView == setWeekly){
				repeatMode = TaskItem.REPEAT_WEEKLY;
				daysLayout.setEnabled(true);
				daysLayout.setAlpha(1);
			} else if(buttonView == setMonthly){
				repeatMode = TaskItem.REPEAT_MONTHLY;
				daysLayout.setEnabled(false);
				daysLayout.setAlpha(0.35f);
			}
			else if(buttonView == setYearly){
				repeatMode = TaskItem.REPEAT_YEARLY;
				daysLayout.setEnabled(false);
				daysLayout.setAlpha(0.35f);
			}
			disableDaysSelection();
		}
	}

	/**
	 * Checked states are kept while disabled, so switching back to weekly restores the earlier day
	 * choices.
	 */
	private void disableDaysSelection(){
		Log.e(TAG, "setRepeatDays " + (repeatMode == TaskItem.REPEAT_WEEKLY));
		for (int i = 0; i < setRepeatDays.length; i++) {
			setRepeatDays[i].setEnabled(repeatMode == TaskItem.REPEAT_WEEKLY);
		}
	}

	public interface RepeatCommunicator{
		void responedRepeatSet(TaskItem taskItem);
	}
}
