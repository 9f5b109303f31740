/*
 * Shows a month grid made of weekday headers, blank leading cells and day numbers, with the day of
 * _calendar highlighted. Tapping a day or stepping the month edits _calendar and then rebuilds
 * both the date-time label and the grid, so the two agree. Set-time, OK and Cancel are passed to
 * the host through DatePickerCommunicator, and OK and Cancel first pop the back stack. The host
 * may assign _calendar before onActivityCreated runs; otherwise it starts at the current time.
 */
package com.calleria.tasks;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Month grid for picking a date; _calendar is changed in place and handed back to the host
 * activity, which must implement DatePickerCommunicator. The time is set through the host.
 */
public class DatePickerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	public Calendar _calendar;

	TextView dateTime, month;
	Button prevMonth, nextMonth, setTime, ok, cancel;
	GridView days;
	DatePickerCommunicator comm;

	/**
	 * Grid position of the month's first day: seven weekday names, then a blank cell for each
	 * weekday before it.
	 */
	int firstDayPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.date_picker, container, false);
		dateTime = (TextView) view.findViewById(R.id.dp_tvDateTime);
		month = (TextView) view.findViewById(R.id.dp_tvMonth);
		prevMonth = (Button) view.findViewById(R.id.dp_bPrevMonth);
		nextMonth = (Button) view.findViewById(R.id.dp_bNextMonth);
		setTime = (Button) view.findViewById(R.id.dp_bSetTime);
		ok = (Button) view.findViewById(R.id.dp_bOk);
		cancel = (Button) view.findViewById(R.id.dp_bCancel);
		days = (GridView) view.findViewById(R.id.dp_gvDays);

		prevMonth.setOnClickListener(this);
		nextMonth.setOnClickListener(this);
		setTime.setOnClickListener(this);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		days.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException if the host activity does not implement
		// DatePickerCommunicator.
		comm = (DatePickerCommunicator) getActivity();
		// AlarmScreen hands over its alarm fragment's calendar, which is never assigned.
		if (_calendar == null)
			_calendar = Calendar.getInstance();
		setupTimeView();
		setGridCellAdapterToDate();
	}

	public void setupTimeView() {
		dateTime.setText(CalleRiaActions.getFullDateFormat(getActivity()).format(_calendar.getTimeInMillis()));
	}

	/**
	 * Fills the grid with the month of _calendar and marks its day.
	 */
	public void setGridCellAdapterToDate() {
		// The month name comes from the default locale.
		month.setText(new SimpleDateFormat("MMMM yyyy").format(_calendar.getTime()));

		Calendar first = (Calendar) _calendar.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so the grid always starts its weeks on
		// Sunday. A month whose first day is Wednesday (4) gives 7 + 4 - 1 = 10: cells 0-6 are
		// names, 7-9 are blank, and day 1 is cell 10.
		firstDayPosition = 7 + first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;

		List<String> cells = new ArrayList<String>();
		// getShortWeekdays is indexed by the Calendar day constants and leaves index 0 empty, so
		// the loop starts at SUNDAY.
		String[] weekDays = new DateFormatSymbols().getShortWeekdays();
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++)
			cells.add(weekDays[i]);
		while (cells.size() < firstDayPosition)
			cells.add("");
		// getActualMaximum gives this month's real length, for example 29 for a leap-year
		// February.
		for (int i = 1; i <= _calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++)
			cells.add(String.valueOf(i));

		// Continuing the example, day 15 is highlighted at cell 10 + 15 - 1 = 24.
		final int selected = firstDayPosition + _calendar.get(Calendar.DAY_OF_MONTH) - 1;
		days.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dp_grid_cell, cells) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View cell = super.getView(position, convertView, parent);
				// Every cell gets a background, so a recycled view never keeps an old highlight.
				cell.setBackgroundColor(position == selected ? Color.rgb(144, 202, 249) : Color.TRANSPARENT);
				return cell;
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Headers and blanks lie below firstDayPosition and are ignored. Cell 24 with
		// firstDayPosition 10 sets day 24 - 10 + 1 = 15.
		if (position >= firstDayPosition) {
			_calendar.set(Calendar.DAY_OF_MONTH, position - firstDayPosition + 1);
			setupTimeView();
			setGridCellAdapterToDate();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == prevMonth || v == nextMonth) {
			// Calendar.add rolls the year over and clamps the day, so 31 January plus one month
			// gives the last day of February.
			_calendar.add(Calendar.MONTH, v == prevMonth ? -1 : 1);
			setupTimeView();
			setGridCellAdapterToDate();
		} else if (v == setTime) {
			comm.responedTimeFragment(_calendar);
		} else if (v == ok) {
			// popBackStack only queues the pop, so this fragment is still attached while the host
			// handles OK.
			getFragmentManager().popBackStack();
			comm.responedClickedOk(_calendar, this);
		} else if (v == cancel) {
			getFragmentManager().popBackStack();
			comm.responedClickedCancel();
		}
	}

	public interface DatePickerCommunicator {
		void responedTimeFragment(Calendar calendar);

		void responedClickedOk(Calendar calendar, Fragment fragment);

		void responedClickedCancel();
	}
}
