/*
 * Shows the alarm that has just fired, using a task fragment or a packing-list fragment picked by
 * the intent's alarm type. It also routes the callbacks that come back from those fragments and
 * from the pickers. The date picker is stacked on top with a dim image fading in behind it. The
 * time dialog writes its result into that open date picker. The picked time then goes to whichever
 * alarm fragment is found by its tag.
 */
package com.calleria.tasks.alarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calleria.tasks.DatePickerFragment;
import com.calleria.tasks.TaskItem;
import com.calleria.tasks.TimePickerFragment;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmScreen extends FragmentActivity implements AlarmScreenFragment.alarmCommunicator,
		TimePickerFragment.TimePickerCommunicator, DatePickerFragment.DatePickerCommunicator,
		AlarmScreenPackFragment.PackAlarmCommunicator {

	public final String TAG = this.getClass().getSimpleName();

	/**
	 * Tags used when onCreate adds the alarm fragment; responedClickedOk finds the fragments again
	 * by these same strings.
	 */
	final String PACK_FRAGMENT = "pack_alarm";
	final String TASK_FRAGMENT = "task_alarm";
	Calendar calendar;

	ImageButton delayHour, delay3Hours, delayDay, delayOther;
	AlarmDBHelper helper;

	/**
	 * Holds the picker from the latest responedDatePicker call so the layout listener can pass it
	 * to the resize helper.
	 */
	DatePickerFragment dpf;

	/*
	 * 0-task alarm
	 * 1-pack alarm
	 * */
	int alarmType = AlarmManagerBroadcast.TYPE_TASKITEM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alarm_main);

		// The launching intent must carry extras, since getExtras() is dereferenced. A missing
		// "alarm_type" means a task alarm, and any value other than TYPE_TASKITEM shows the
		// packing-list fragment.
		alarmType = getIntent().getExtras().getInt("alarm_type", AlarmManagerBroadcast.TYPE_TASKITEM);
		// A recreated screen gets its alarm fragment back from the saved state.
		if (savedInstanceState != null)
			return;
		if (alarmType == AlarmManagerBroadcast.TYPE_TASKITEM) {
			AlarmScreenFragment alarmFragment = new AlarmScreenFragment();
			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_right,
							R.animator.slide_in_from_right, R.animator.slide_out_to_right)
					.add(R.id.alarm_fragment_container, alarmFragment, TASK_FRAGMENT).commit();
		} else {
			AlarmScreenPackFragment alarmFragment = new AlarmScreenPackFragment();
			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_right,
							R.animator.slide_in_from_right, R.animator.slide_out_to_right)
					.add(R.id.alarm_fragment_container, alarmFragment, PACK_FRAGMENT).commit();
		}
	}

	@Override
	public void responedDatePicker(Calendar calendar) {
		Fragment f = getSupportFragmentManager().findFragmentByTag(TASK_FRAGMENT);
		// Pops a date picker that is already open, the only entry on the back stack.
		if (f != null) getSupportFragmentManager().popBackStack();

		dpf = new DatePickerFragment();
		// The picker goes into its own container with a back-stack entry, so Back removes it and
		// leaves the alarm fragment showing.
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_right,
						R.animator.slide_in_from_right, R.animator.slide_out_to_right)
				.add(R.id.alarmTime_fragment_container, dpf, "date picker")
				.addToBackStack(null)
				.commit();
		// commit() only schedules the transaction, so the calendar is set on the new instance
		// before the fragment manager runs it.
		dpf._calendar = calendar;
		final View layout = findViewById(R.id.alarmTime_fragment_container);
		final ViewTreeObserver observer = layout.getViewTreeObserver();
		// The container's top is known only after layout, so the work waits for a global layout
		// pass. The listener removes itself first so it runs once per picker.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				observer.removeOnGlobalLayoutListener(this);
				Log.v("ALARM", "layout top " + layout.getTop() + " height " + layout.getHeight());
				final ImageView iv = (ImageView) findViewById(R.id.ivBllackContainer);
				iv.setVisibility(View.VISIBLE);
				iv.animate().setDuration(400).alpha(1);
				// The image is made visible before its alpha animates to 1, and the picker is
				// sized from the container's top offset.
				CalleRiaActions.resizeFragment(layout.getTop(), dpf);
			}
		});
	}

	@Override
	public void responedTimeFragment(Calendar calendar) {
		Fragment f = getSupportFragmentManager().findFragmentByTag("alarm");
		if (f != null) getSupportFragmentManager().popBackStack();
		TimePickerFragment tpf = new TimePickerFragment();
		tpf.show(this.getSupportFragmentManager(), "time");
		tpf.calendar = calendar;
	}

	@Override
	public void responedTimeSet(Calendar calendar) {
		// A fragment tagged "date picker" must be showing. The picked time is copied into it, and
		// its time text and day grid are rebuilt from that time.
		Fragment f = getSupportFragmentManager().findFragmentByTag("date picker");
		DatePickerFragment dpf = (DatePickerFragment) f;
		dpf._calendar = calendar;
		dpf.setupTimeView();
		dpf.setGridCellAdapterToDate();
	}

	@Override
	public void responedFinish(TaskItem item) {
		// A true result is logged as a repeat and only clears the in-memory finished flag. A false
		// result marks the task finished and writes that to the alarm database. Either way the
		// screen closes.
		if (!AlarmManagerHelper.setAlarm(item.id, this)) {
			item.setFinished(true);
			AlarmDBHelper helper = new AlarmDBHelper(this);
			helper.updateAlarm(item);
			helper.close();
		} else {
			Log.i("ALARM", "alarm set to repeat");
			item.setFinished(false);
		}
		finish();
	}

	@Override
	public void responedPaclAlarmFinish(TaskItem item) {

	}

	@Override
	public void responedClickedOk(Calendar calendar, Fragment fragment) {
		SimpleDateFormat format = CalleRiaActions.getFullDateFormat(this);
		String newTime = format.format(calendar.getTimeInMillis());
		Log.i("ALARM", "new alarm set to : " + newTime);
		// Only the fragment matching alarmType gets the time, and its setAlarm stores it and
		// closes the screen. Other types do nothing.
		switch (alarmType) {
			case AlarmManagerBroadcast.TYPE_TASKITEM:
				Fragment f = getSupportFragmentManager().findFragmentByTag(TASK_FRAGMENT);
				if (f != null) {
					AlarmScreenFragment alarmF = (AlarmScreenFragment) f;
					alarmF.setAlarm(calendar);
				}
				break;
			case AlarmManagerBroadcast.TYPE_PACKLIST:
				f = getSupportFragmentManager().findFragmentByTag(PACK_FRAGMENT);
				if (f != null) {
					AlarmScreenPackFragment packF = (AlarmScreenPackFragment) f;
					packF.setAlarm(calendar);
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void responedClickedCancel() {
		hideBlackHoverView();
		finish();
	}

	private void hideBlackHoverView() {
		final ImageView iv = (ImageView) findViewById(R.id.ivBllackContainer);
		iv.animate().setDuration(400).alpha(0);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back while the date picker is open hides the dim image at once instead of fading it;
			// super still handles Back as usual.
			Fragment f = getSupportFragmentManager().findFragmentByTag("date picker");
			if (f != null) {
				final ImageView iv = (ImageView) findViewById(R.id.ivBllackContainer);
				iv.setVisibility(View.GONE);
			}

		}
		return super.onKeyDown(keyCode, event);
	}

}
