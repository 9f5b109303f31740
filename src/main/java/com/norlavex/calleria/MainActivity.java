/*
 * Hosts the three tab fragments in a ViewPager whose adapter is created only once the in-app
 * purchase lookup started in onResume answers. It relays the tab buttons, the edit-mode toggle and
 * the callbacks from the fragments and pickers, and both the toggle and page changes go through
 * setTabEditMode. Setting a packing list's alarm is a call sequence. responedGetAlertTime stores
 * the list and adds the date picker, and responedTimeSet feeds the chosen time back into that
 * picker. responedClickedOk then saves the time on the stored list, pins it and schedules the
 * alarm.
 */
package com.norlavex.calleria;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.calleria.packing.PackList;
import com.calleria.tasks.DatePickerFragment;
import com.calleria.tasks.TimePickerFragment;
import com.calleria.tasks.alarm.AlarmManagerBroadcast;
import com.norlavex.adapters.TabPagerAdapter;

import java.util.Calendar;

/**
 * The main screen: the packing, shopping and tasks tabs in a pager, a button per tab, the edit
 * mode toggle and the date and time pickers for a packing list's alarm.
 */
public class MainActivity extends FragmentActivity implements MainCommunicator, View.OnClickListener,
		DatePickerFragment.DatePickerCommunicator, TimePickerFragment.TimePickerCommunicator {

	ViewPager pager;
	TabPagerAdapter tabAdapter;
	ToggleButton editMode;
	DatePickerFragment dpf;
	PackList alarmList;
	/**
	 * The page the edit toggle applies to; it is reassigned only in onPageSelected.
	 */
	int currentTab = StaticData.PACKING_LIST;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		CalleRiaActions.setupApp(getCacheDir(), this);
		CalleRiaActions.setupTaskLists(this);

		pager = (ViewPager) findViewById(R.id.vpMainPager);
		editMode = (ToggleButton) findViewById(R.id.tbMainEditMode);
		findViewById(R.id.bMainTabPacking).setOnClickListener(this);
		findViewById(R.id.bMainTabShopping).setOnClickListener(this);
		findViewById(R.id.bMainTabTasks).setOnClickListener(this);
		findViewById(R.id.bMainPremium).setOnClickListener(this);
		editMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setTabEditMode(currentTab, isChecked);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Edit mode is cancelled on the page being left while currentTab still names it.
				// The setChecked(false) that follows fires the toggle listener only when the state
				// actually changes, and that call then reaches the new page.
				if (editMode.isChecked()) setTabEditMode(currentTab, false);
				currentTab = position;
				editMode.setChecked(false);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tabs read the premium state when they resume, so they are set up once it is known.
		CalleRiaActions.getInAppPurchasesFromParse(new CalleRiaActions.ParsePurchaseListener() {
			@Override
			public void responedFinishedGettingPurchases() {
				// The adapter is made once per activity, so a later resume that gets another
				// purchases answer does nothing. No adapter is attached once the activity is
				// finishing.
				if (tabAdapter != null || isFinishing()) return;
				tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
				pager.setAdapter(tabAdapter);
				// The packing tutorial flag defaults to true, so a first run with no stored
				// preference shows the tutorial.
				if (getSharedPreferences(StaticData.TOTURIAL_DATA, MODE_PRIVATE).getBoolean(StaticData.TOTURIAL_PACK_MAIN, true))
					showPackTutorialOnceListed();
			}
		});
	}

	// The packing tab's first-run tutorial points at its first row, so it starts once a row is laid out.
	private void showPackTutorialOnceListed() {
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ListView packLists = (ListView) findViewById(R.id.lvPackingLists);
				// The listener stays registered, and runs on every layout pass, until the packing
				// list has at least one child row.
				if (packLists == null || packLists.getChildCount() == 0) return;
				pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				((PackingListFragmant) tabAdapter.getItem(StaticData.PACKING_LIST)).setShowcaseView();
			}
		});
	}

	private void setTabEditMode(int tab, boolean edit) {
		// tabAdapter is null until the purchases callback has run, so this depends on the pager
		// having been set up first.
		Fragment f = tabAdapter.getItem(tab);
		if (f instanceof PackingListFragmant) {
			if (edit) ((PackingListFragmant) f).setEditMode(true);
			else ((PackingListFragmant) f).cancelEditMode();
		} else if (f instanceof ShoppingFragmant) {
			if (edit) ((ShoppingFragmant) f).setEditMode(true);
			else ((ShoppingFragmant) f).cancelEditMode();
		} else {
			((TasksFragmant) f).setEditMode(edit);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bMainTabPacking) pager.setCurrentItem(StaticData.PACKING_LIST);
		else if (id == R.id.bMainTabShopping) pager.setCurrentItem(StaticData.SHOPPING_LIST);
		else if (id == R.id.bMainTabTasks) pager.setCurrentItem(StaticData.TASKS_LIST);
		else if (id == R.id.bMainPremium) startActivity(new Intent(this, MyProducts.class));
	}

	@Override
	public void responedEditMode(boolean b) {
		editMode.setChecked(b);
	}

	@Override
	public void responedGetAlertTime(Calendar cal, PackList packList) {
		// The list is kept for responedClickedOk, which runs once the user confirms the date
		// picker, and dpf is kept for responedTimeSet.
		alarmList = packList;
		dpf = new DatePickerFragment();
		dpf._calendar = cal;
		getSupportFragmentManager().beginTransaction()
				.add(R.id.flMainDatePicker, dpf, "date picker").addToBackStack(null).commit();
	}

	@Override
	public void responedTimeFragment(Calendar calendar) {
		TimePickerFragment tpf = TimePickerFragment.newInstance(calendar);
		tpf.show(getSupportFragmentManager(), "time");
	}

	@Override
	public void responedTimeSet(Calendar time) {
		dpf._calendar = time;
		dpf.setupTimeView();
		dpf.setGridCellAdapterToDate();
	}

	@Override
	public void responedClickedOk(Calendar calendar, Fragment fragment) {
		// Zeroing seconds and milliseconds makes the stored time a whole minute; for example,
		// 14:30:27.512 becomes 14:30:00.000.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		alarmList.setListAlarmTime(calendar.getTimeInMillis());
		CalleRiaActions.pinPacklist(StaticData.PACK_LIST, alarmList, null);
		// The list is pinned with its new time before the alarm is scheduled from it, and then the
		// packing tab is refreshed to show the change.
		new AlarmManagerBroadcast().setAlarm(this, alarmList);
		((PackingListFragmant) tabAdapter.getItem(StaticData.PACKING_LIST)).setFragment();
	}

	@Override
	public void responedClickedCancel() {
	}

	@Override
	public void SharePackList(PackList pl) {
		FriendsFragment ff = new FriendsFragment();
		ff.packList = pl;
		getSupportFragmentManager().beginTransaction()
				.add(R.id.flMainDatePicker, ff, "friends").addToBackStack(null).commit();
	}
}
