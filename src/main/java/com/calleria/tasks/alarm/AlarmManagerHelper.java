/*
 * Re-creates reminders when its broadcast arrives: it may start CallService, then cancels each
 * stored task alarm and schedules again those whose timer is on. Past repeating tasks are first
 * moved to their next occurrence. Pack-list alarms are set from a Parse query, with the local pin
 * as fallback. PendingIntents are built as in AlarmManagerBroadcast, so an alarm set by one class
 * can be replaced or cancelled by the other. All scheduling goes through one private setAlarm,
 * which uses exact alarms where the platform has them.
 */
package com.calleria.tasks.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calleria.packing.PackList;
import com.calleria.tasks.CallService;
import com.calleria.tasks.TaskItem;
import com.norlavex.calleria.CalleRiaActions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.List;

public class AlarmManagerHelper extends BroadcastReceiver {
    /**
     * Same string values as the like-named keys in AlarmManagerBroadcast, so intents from both
     * classes carry identical extras.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String MESSAGE = "message";
    public static final String TIME_HOUR = "timeHour";
    public static final String TIME_MINUTE = "timeMinute";
    public static final String TONE = "alarmTone";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The "missed_call" preference defaults to true, so CallService starts unless that setting
        // was turned off.
        boolean showMissedCalls = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("missed_call", true);
        if (showMissedCalls) {
            // Declare Call Intent
            Intent call_intent = new Intent(context, CallService.class);

            // Start Intent
            context.startService(call_intent);
        }
        // Runs whether or not CallService was started.
        setAlarms(context);
    }

    /**
     * Cancels first, so a reminder whose timer is now off keeps no old pending alarm, then
     * schedules the rest. The times and timer states that setAlarmWithRepeat changes are not
     * written back here, unlike in setAlarm(long, Context).
     */
    public static void setAlarms(Context context) {
        cancelAlarms(context);
        AlarmDBHelper dbHelper = new AlarmDBHelper(context);
        List<TaskItem> alarms = dbHelper.getAlarms();

        for (TaskItem item : alarms) {
            if (item.timerOn) {
                Log.e("ALARM", "alarm name " + item.taskName);
                setAlarmWithRepeat(context, item);
            }
        }
        dbHelper.close();

        // Returns before the Parse query finishes; pack alarms are set later, in its callback.
        setPackListsAlarms(context);

    }

    /**
     * Tries the Parse "PackList" query first and falls back to the local "PackingList" pin if that
     * fails. Both paths re-pin the results.
     */
    private static void setPackListsAlarms(final Context context) {
        // Make the listQuery
        ParseQuery<PackList> query = ParseQuery.getQuery("PackList");

        query.findInBackground(new FindCallback<PackList>() {
            @Override
            public void done(List<PackList> packLists, ParseException e) {
                if (e == null) {
                    for (PackList list : packLists) {
                        if (list.isAlarmEnabled()) {
                            setPackListAlarm(context, list);
                        }
                    }
                    // setPackListAlarm has already turned off alarmEnabled on lists whose time has
                    // passed, so that change is in the lists passed on here.
                    CalleRiaActions.savePackListToParse("PackingList", packLists, null, "ALARMMANAGER 1");
                } else {
                    // Fall back to the locally pinned lists
                    ParseQuery<PackList> query = ParseQuery.getQuery("PackList");

                    // Reached only when the first query fails; if this one fails too, no pack
                    // alarm is set.
                    query.fromPin("PackingList");
                    query.findInBackground(new FindCallback<PackList>() {
                        @Override
                        public void done(List<PackList> packLists, ParseException e) {
                            if (e == null) {
                                for (PackList list : packLists) {
                                    if (list.isAlarmEnabled()) {
                                        setPackListAlarm(context, list);
                                    }
                                }
                                CalleRiaActions.savePackListToParse("PackingList", packLists, null, "ALARMMANAGER 2");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the row, moves its time forward if it repeats, schedules it, and saves the moved time
     * and timer state back. The id must exist in the database. Returns whether an alarm was
     * scheduled.
     */
    public static boolean setAlarm(long id, Context context) {
        AlarmDBHelper helper = new AlarmDBHelper(context);
        TaskItem alarm = helper.getAlarm(id);

        boolean alarmSet = setAlarmWithRepeat(context, alarm);

        helper.updateAlarm(alarm);
        helper.close();
        return alarmSet;
    }

    public static boolean setPackListAlarm(Context context, PackList list) {

        // Get Pending intent
        PendingIntent pIntent = createPackPendingIntent(context, list);

        // Get calendar time to start alarm
        long alarmTime = list.getListAlarmTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);

        if (list.isAlarmEnabled()) {
            // Calendar.compareTo gives 1 when the list time is later than now. A past time turns
            // the list's alarm flag off in memory instead of scheduling.
            if (calendar.compareTo(Calendar.getInstance()) == 1) {
                setAlarm(context, calendar, pIntent);
            } else {
                list.setAlarmEnabled(false);
            }
        }

        return false;
    }

    /**
     * Works on alarm.taskTime in place, so the caller's item ends up holding the chosen trigger
     * time. A future time is used as it is, a past one is moved forward by the repeat mode, and a
     * past non-repeating task has its timer turned off.
     */
    public static boolean setAlarmWithRepeat(Context context, TaskItem alarm) {
        // Get Pending intent
        PendingIntent pIntent = createPendingIntent(context, alarm);
        boolean alarmSet = false;

        // Get calendar time to start alarm
        Calendar taskCalendar = alarm.taskTime;
        Calendar calendar = Calendar.getInstance();

        if (taskCalendar.compareTo(calendar) == 1) {
            alarmSet = true;
        } else if (alarm.repeatMode == TaskItem.REPEAT_WEEKLY) {
            // weekly repeat
            Log.e("ALARM", "alarm set 1 ");
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). currentDay is tomorrow's number,
            // which is 8 on a Saturday and so skips the first loop.
            int nowDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK) + 1;
            // Moves the task to today, keeping its time of day, so the days below are set in the
            // current week rather than in the week the task last rang.
            taskCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Reading the time recomputes the week fields from that date before a day is set.
            taskCalendar.getTimeInMillis();

            for (int i = currentDay; i <= 7; i++) {
                // Repeating day i-1 is the 0-based index for DAY_OF_WEEK i. For example, on a
                // Wednesday (4) with Monday and Friday chosen, this loop checks 5..7 and picks
                // Friday (6) of this week.
                if (alarm.getRepeatingDay(i - 1)) {
                    // Setting DAY_OF_WEEK stays within the calendar's current week.
                    taskCalendar.set(Calendar.DAY_OF_WEEK, i);
                    Log.e("ALARM", "alarm set 2 ");
                    alarmSet = true;
                    break;
                }
            }

            if (!alarmSet) {
                // With no chosen day later this week, this takes the first chosen day up to today
                // and moves it a week on. With only Monday chosen on a Wednesday, i=2 matches and
                // the alarm lands on next week's Monday. A chosen day equal to today is found only
                // here, so it also goes a week ahead.
                for (int i = 1; i <= 7; i++) {
                    if (alarm.getRepeatingDay(i - 1) && i <= nowDay) {
                        Log.e("ALARM", "alarm set 3 ");
                        taskCalendar.set(Calendar.DAY_OF_WEEK, i);
                        taskCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                        alarmSet = true;
                        break;
                    }
                }
            }

        } else if (alarm.repeatMode == TaskItem.REPEAT_MONTHLY) {
            // monthly repeat
            Log.e("ALARM", "alarm set 4 ");
            // Adds one month to the past time once; the result is not compared with now again.
            taskCalendar.add(Calendar.MONTH, 1);
            alarmSet = true;
        } else if (alarm.repeatMode == TaskItem.REPEAT_YEARLY) {
            // yearly repeat
            Log.e("ALARM", "alarm set 5 ");
            taskCalendar.add(Calendar.YEAR, 1);
            alarmSet = true;
        }

        // For a past non-repeating task, whose time is still not later than now, this turns the
        // timer off. For a weekly task with no day chosen, its time has been moved to today and is
        // kept if that time of day is still ahead.
        if (!alarmSet) {
            if (taskCalendar.compareTo(Calendar.getInstance()) == 1) {
                alarmSet = true;
            } else {
                alarm.timerOn = false;
            }
        }

        if (alarmSet) {
            alarm.timerOn = true;
            // Clears the finished flag along with turning the timer on, since the task now has a
            // new trigger time.
            alarm.setFinished(false);
            setAlarm(context, taskCalendar, pIntent);
        }

        return alarmSet;
    }

    @SuppressLint("NewApi")
    private static void setAlarm(Context context, Calendar calendar, PendingIntent pIntent) {
        //get the AlarmManager instance
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From API 19, set() may be delayed and batched by the system; setExact keeps the chosen
        // trigger time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // AlarmMAnager.RTC_WAKEUP 눈 지명 된 시간에 장치를 깨우십시오. 기기가 절전 모드 인 경우, 이 의도는 장치를 깨워야합니다.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
        }
    }

    /**
     * Cancels only task-item alarms; pack-list alarms are not touched. The helper can be closed
     * before the loop because the list is already loaded.
     */
    public static void cancelAlarms(Context context) {

        AlarmDBHelper dbHelper = new AlarmDBHelper(context);
        List<TaskItem> alarms = dbHelper.getAlarms();
        dbHelper.close();

        if (alarms != null) {
            for (TaskItem item : alarms) {
                // Get pending intent
                PendingIntent pIntent = createPendingIntent(context, item);
                // Get the Alarm Manager
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                //cancel the alarm manager of the pending intent
                alarmManager.cancel(pIntent);
            }
        }
    }

    public static void cancelAlarm(Context context, long alarmId) {
        AlarmDBHelper dbHelper = new AlarmDBHelper(context);
        TaskItem alarm = dbHelper.getAlarm(alarmId);

        // An id with no row is skipped.
        if (alarm != null) {
            // Get pending intent
            PendingIntent pIntent = createPendingIntent(context, alarm);
            // Get the Alarm Manager
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            //cancel the alarm manager of the pending intent
            alarmManager.cancel(pIntent);
        }

        dbHelper.close();
    }

    /**
     * Must stay in step with AlarmManagerBroadcast's TaskItem version: the same component and
     * request code let either class cancel the other's alarm. alarmTone must be non-null.
     */
    private static PendingIntent createPendingIntent(Context context, TaskItem model) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(ID, model.id);
        intent.putExtra(NAME, model.taskName);
        intent.putExtra(MESSAGE, model.taskDescription);
        intent.putExtra(AlarmManagerBroadcast.KEY_ALARMTYPE, AlarmManagerBroadcast.TYPE_TASKITEM);
        intent.putExtra(TONE, model.alarmTone.toString());

        return PendingIntent.getService(context, (int) model.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent createPackPendingIntent(Context context, PackList list) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(AlarmManagerBroadcast.KEY_ALARMTYPE, AlarmManagerBroadcast.TYPE_PACKLIST);
        intent.putExtra(NAME, list.getListName());
        intent.putExtra(AlarmManagerBroadcast.OBJECT_ID, list.getObjectId());

        // Same request code as AlarmManagerBroadcast, so both classes overwrite and cancel the
        // same alarm of this list.
        return PendingIntent.getService(context, list.getListName().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
