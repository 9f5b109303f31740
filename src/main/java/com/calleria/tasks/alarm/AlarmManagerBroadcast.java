/*
 * Schedules and cancels AlarmManager alarms of three kinds: task-item reminders and pack-list
 * reminders that start AlarmService, and list broadcasts that come back to this receiver's
 * onReceive and post a status-bar notification. Task alarms are stored through AlarmDBHelper
 * first, because the row id must exist before the PendingIntent is built from it. List broadcasts
 * keep one request code per list name in the default SharedPreferences, and scheduling, cancelling
 * and the notification id for a list all use that number. A PendingIntent matches an earlier one
 * when its Intent, extras aside, and its request code agree. For that reason each cancel method
 * rebuilds its PendingIntent the same way the matching schedule method did.
 */
package com.calleria.tasks.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.calleria.packing.ListShow;
import com.calleria.packing.PackList;
import com.calleria.shopping.ShoppingListShow;
import com.calleria.tasks.TaskItem;
import com.calleria.tasks.TasksLists;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Schedules reminders for task items and pack lists, and shows the status-bar notification when a
 * list alarm broadcast arrives. Task alarms target AlarmService with request code (int) item id.
 * Each pack list has the request code of its name's hash, so setting a pack alarm replaces only
 * that list's previous one.
 */
public class AlarmManagerBroadcast extends BroadcastReceiver {
    public static final String NAME = "name";
    public static final String MESSAGE = "message";
    public static final String ID = "id";
    public static final String TONE = "alarmTone";
    public static final String TIME_HOUR = "timeHour";
    public static final String TIME_MINUTE = "timeMinute";
    public static final String KEY_MESSAGE = "get_time";
    public static final String KEY_NAME = "get_name";
    /**
     * Extra key that carries TYPE_TASKITEM or TYPE_PACKLIST in the AlarmService intents built by
     * the two createPendingIntent methods.
     */
    public static final String KEY_ALARMTYPE = "alarm_type";
    /**
     * Its value is the same as the literal "list_type" that setNotificationAlarm and
     * setStatusBarNotification write, which is how onReceive finds the list type.
     */
    public static final String KEY_LISTTYPE = "list_type";
    public static final String OBJECT_ID = "object_id";
    public static final int TYPE_TASKITEM = 0;
    public static final int TYPE_PACKLIST = 1;
    public static final int PACK_CODE = 132;

    List<Integer> unicID = new ArrayList<>();
    /**
     * Reassigned from the default SharedPreferences at the start of each method that uses it; it
     * maps each list name to the request code of that list's broadcast.
     */
    SharedPreferences myData;

    @SuppressLint("Wakelock")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Get intent extras
        Bundle extras = intent.getExtras();

        int listType = 0;
        int broadcastID = 0;
        StringBuilder msgStr = new StringBuilder();
        String listName = null;

        if (extras != null) {
            msgStr.append(extras.getString(KEY_MESSAGE));
            listName = extras.getString(KEY_NAME);
            // The request code was stored under the list name itself as key (see
            // setNotificationAlarm), so it is looked up by that name; with no extras, both it and
            // listType stay 0.
            broadcastID = extras.getInt(listName);
            listType = extras.getInt(KEY_LISTTYPE);
        }

        setStatusNorification(context, listName, broadcastID, listType);
    }

    /**
     * Schedules a wake-up broadcast back to this receiver for listName at the epoch-millisecond
     * time date. The random value in 0..31999 is used only the first time a name is seen, and it
     * is then saved. For example, a first call for "Trip" may draw 417, and every later call for
     * "Trip" reads 417 back, so FLAG_UPDATE_CURRENT refreshes the extras and am.set replaces the
     * earlier time.
     */
    public void setNotificationAlarm(Context context, long date, String listName, int listType) {
        myData = PreferenceManager.getDefaultSharedPreferences(context);
        int newRandNum = (new Random()).nextInt(32000);
        int listID = myData.getInt(listName, newRandNum);

        //Get the alarm manager service
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmManagerBroadcast.class);
        SharedPreferences.Editor editor = myData.edit();
        editor.putInt(listName, listID);
        // commit() writes synchronously, so the code is stored before the alarm is set and
        // CancelAlarm(Context, String) can find it right away.
        editor.commit();


        Bundle extras = new Bundle();
        // onReceive reads the code back with getInt(listName), so this key has to be the name and
        // not a constant.
        extras.putInt(listName, listID);
        extras.putString(KEY_MESSAGE, "");
        extras.putString(KEY_NAME, listName);
        extras.putInt("list_type", listType);
        intent.putExtras(extras);

        PendingIntent pi = PendingIntent.getBroadcast(context, listID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Set the alarm
        am.set(AlarmManager.RTC_WAKEUP, date, pi);
    }

    /**
     * Saves the item's time to its existing database row with seconds set to zero, then schedules
     * its AlarmService reminder, or cancels it when the timer is off. The row is updated first, so
     * CancelAlarm(Context, long) rebuilds its PendingIntent from the current data.
     */
    public void setAlarm(Context context, TaskItem item) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = item.getTaskTime();
        calendar.set(Calendar.SECOND, 0);
        // Assigning the adjusted calendar back means the item and the saved row both carry the
        // zeroed seconds.
        item.taskTime = calendar;

        AlarmDBHelper dbHelper = new AlarmDBHelper(context);
        dbHelper.updateAlarm(item);
        dbHelper.close();

        if (item.isTimerOn()) {

            PendingIntent pendingIntent = createPendingIntent(context, item);
            // The same request code with FLAG_UPDATE_CURRENT replaces any earlier pending reminder
            // for this item id.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            SimpleDateFormat sdf = CalleRiaActions.getFullDateFormat(context);
            String alarmMensage = context.getString(R.string.alarm_alarm) + "\n" + sdf.format(calendar.getTimeInMillis());
            Toast t = Toast.makeText(context, alarmMensage, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        } else {

            CancelAlarm(context, item.id);
        }
    }

    /**
     * Uses the list's own request code, so enabling its alarm overwrites only its own pending
     * alarm.
     */
    public void setAlarm(Context context, PackList list) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(list.getListAlarmTime());
        // Only seconds are set to zero; the milliseconds of the stored time are kept.
        calendar.set(Calendar.SECOND, 0);

        if (list.isAlarmEnabled()) {

            PendingIntent pendingIntent = createPendingIntent(context, list);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            SimpleDateFormat sdf = CalleRiaActions.getFullDateFormat(context);
            String alarmMensage = context.getString(R.string.alarm_alarm) + "\n" + sdf.format(calendar.getTimeInMillis());
            Toast t = Toast.makeText(context, alarmMensage, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();

        } else {

            // The listID argument is ignored; cancellation matches on the list name and AlarmService.
            cancelPackAlarm(context, list, PACK_CODE);
        }
    }

    /**
     * Inserts a new row for the item under listName and returns the generated id. The id is put
     * into item.id before createPendingIntent runs, because the request code is built from it. An
     * item whose timer is off is stored, but nothing is scheduled for it.
     */
    public long creatAlarm(Context context, TaskItem item, String listName) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = item.getTaskTime();
        calendar.set(Calendar.SECOND, 0);
        item.taskTime = calendar;

        AlarmDBHelper dbHelper = new AlarmDBHelper(context);
        long itemId = dbHelper.createAlarm(item, listName);
        item.id = itemId;

        if (item.isTimerOn()) {

            PendingIntent pendingIntent = createPendingIntent(context, item);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            SimpleDateFormat sdf = CalleRiaActions.getFullDateFormat(context);
            String alarmMensage = context.getString(R.string.alarm_alarm) + "\n" + sdf.format(calendar.getTimeInMillis());
            Toast t = Toast.makeText(context, alarmMensage, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }

        dbHelper.close();
        return itemId;
    }

    /**
     * Builds and stores a one-off reminder with the default notification sound, then schedules it
     * without checking whether date has already passed.
     */
    public void SetAlarm(Context context, long date, String name, String message, String listName, int listType) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.SECOND, 0);

        TaskItem model = new TaskItem();
        model.timerOn = true;
        model.taskName = name;
        model.taskDescription = message;
        model.alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // no repeat
        model.repeatMode = TaskItem.REPEAT_DEFAULT;
        model.taskTime = calendar;

        AlarmDBHelper dbHelper = new AlarmDBHelper(context);
        long itemId = dbHelper.createAlarm(model, listName);
        model.id = itemId;
        // listName must already be a key of StaticData.tLists, or tl is null; the new row id is
        // handed to that list's item with this name.
        TasksLists tl = StaticData.tLists.get(listName);
        tl.setItemId(name, itemId);

        PendingIntent pendingIntent = createPendingIntent(context, model);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        dbHelper.close();
    }

    /**
     * Rebuilds the reminder's PendingIntent from its stored row. AlarmManager.cancel compares the
     * Intent without its extras, plus the request code, so the same id and service are enough to
     * match. The id must exist, because the log line reads fields of the loaded item.
     */
    public void CancelAlarm(Context context, long alarmId) {

        AlarmDBHelper dbHelper = new AlarmDBHelper(context);
        TaskItem alarm = dbHelper.getAlarm(alarmId);
        Log.e("ALARM", "alarm list name " + alarm.taskName + " status " + alarm.timerOn);

        // Get the pending intent to cancel the alarm.
        PendingIntent pIntent = createPendingIntent(context, alarm);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pIntent);

        dbHelper.close();
    }

    /**
     * Matches by the hash of the list's current name, so the list must still have the name it was
     * scheduled under.
     */
    public void cancelPackAlarm(Context context, PackList list, long listID) {

        // Get the pending intent to cancel the alarm.
        PendingIntent pIntent = createPendingIntent(context, list);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pIntent);
    }

    /**
     * FLAG_NO_CREATE returns null when no broadcast PendingIntent with this request code exists,
     * so a list that was never scheduled leads to no call. An unknown name falls back to code 0.
     * The bare Intent still matches, because extras are not compared.
     */
    public void CancelAlarm(Context context, String listName) {

        myData = PreferenceManager.getDefaultSharedPreferences(context);
        int listID = myData.getInt(listName, 0);

        Intent intent = new Intent(context, AlarmManagerBroadcast.class);

        //Create a pending intent which will be broadcasted
        PendingIntent sender = PendingIntent.getBroadcast(context, listID, intent, PendingIntent.FLAG_NO_CREATE);

        //Get the alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //cancel the alarm
        if (sender != null)
            alarmManager.cancel(sender);
    }

    /**
     * The caller's intent must match the scheduled one in component, action and data, and
     * broadcastId must be its request code.
     */
    public void CancelAlarm(Context context, Intent intent, int broadcastId) {
        myData = PreferenceManager.getDefaultSharedPreferences(context);
        // Get the pending intent to cancel the alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, broadcastId, intent, 0);

        if (sender != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
        }
    }

    /**
     * Posts the notification for a fired list broadcast; tapping it opens the screen chosen by
     * listType, with listName in the extras. listType must be 0, 1 or 2, or intent stays null.
     * These values are their own numbering, apart from TYPE_TASKITEM and TYPE_PACKLIST.
     */
    private void setStatusNorification(Context context, String listName, int broadcastID, int listType) {

        final Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 100);

        String ContentTitle = context.getString(R.string.toast_inprogress);
        String ContentText = context.getString(R.string.toast_inprogress_1) + " " + listName + " " + context.getString(R.string.toast_inprogress_2);

        // Vibration pattern: wait 100 ms, then vibrate for 750 ms.
        long[] pattern = {100, 750};
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = null;

        Bundle iExtras = new Bundle();

        switch (listType) {

            // Posts only when a PackList with this name is pinned under "PackingList". getFirst
            // throws a ParseException when nothing matches, and the method then returns without a
            // notification. The query runs synchronously on the calling thread.
            case 0:
                intent = new Intent(context, ListShow.class);

                ParseQuery<PackList> listQuery = ParseQuery.getQuery(PackList.class);
                listQuery.fromPin("PackingList");
                listQuery.whereEqualTo("listName", listName);

                try {
                    listQuery.getFirst();
                } catch (ParseException e) {
                    Log.w("ALARM", "list error  " + e.toString());
                    return;
                }

                break;

            case 1:
                intent = new Intent(context, ShoppingListShow.class);
                break;

            case 2:
                intent = new Intent(context, ListShow.class);
                break;

        }

        iExtras.putString("listName", listName);
        intent.putExtras(iExtras);
        // The request code and the notification id are both broadcastID, so a later broadcast for
        // the same list replaces both the tap intent and the shown notification.
        PendingIntent pi = PendingIntent.getActivity(context, broadcastID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setContentTitle(ContentTitle)
                .setContentText(ContentText)
                .setSmallIcon(R.drawable.calleria_icon)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pi)
                .setVibrate(pattern)
                .setSound(alarmSound)
                .setTicker(context.getString(R.string.status_list_in_progress))
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(broadcastID, notification);
    }

    /**
     * Schedules the same broadcast as setNotificationAlarm under the same stored request code for
     * the name, so either method replaces the other's pending alarm for that list.
     */
    public void setStatusBarNotification(Context context, long date, String message, String listName, int listType) {
        myData = PreferenceManager.getDefaultSharedPreferences(context);
        int newRandNum = (new Random()).nextInt(32000);
        int listID = myData.getInt(listName, newRandNum);

        //Get the alarm manager service
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmManagerBroadcast.class);
        SharedPreferences.Editor editor = myData.edit();
        editor.putInt(listName, listID);
        editor.commit();


        Bundle extras = new Bundle();
        extras.putInt(listName, listID);
        extras.putString(KEY_MESSAGE, "");
        extras.putString(KEY_NAME, listName);
        extras.putInt("list_type", listType);
        intent.putExtras(extras);

        PendingIntent pi = PendingIntent.getBroadcast(context, listID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Set the alarm
        am.set(AlarmManager.RTC_WAKEUP, date, pi);
    }

    /**
     * Built the same way as AlarmManagerHelper's copy, so a PendingIntent from either class
     * matches the other's. alarmTone must be non-null, and the long id is narrowed to int for the
     * request code.
     */
    private static PendingIntent createPendingIntent(Context context, TaskItem model) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(ID, model.id);
        intent.putExtra(NAME, model.taskName);
        intent.putExtra(MESSAGE, model.taskDescription);
        intent.putExtra(KEY_ALARMTYPE, TYPE_TASKITEM);
        intent.putExtra(TONE, model.alarmTone.toString());


        return PendingIntent.getService(context, (int) model.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same as setAlarm(Context, PackList), except that a disabled list is left alone instead of
     * having its alarm cancelled.
     */
    public void creatAlarm(Context context, PackList list) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(list.getListAlarmTime());
        calendar.set(Calendar.SECOND, 0);

        if (list.isAlarmEnabled()) {

            PendingIntent pendingIntent = createPendingIntent(context, list);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);


            SimpleDateFormat sdf = CalleRiaActions.getFullDateFormat(context);
            String alarmMensage = context.getString(R.string.alarm_alarm) + "\n" + sdf.format(calendar.getTimeInMillis());
            Toast t = Toast.makeText(context, alarmMensage, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    /**
     * The request code is the list name's hash, so each pack list maps to its own PendingIntent
     * and the latest call for that list wins.
     */
    private static PendingIntent createPendingIntent(Context context, PackList list) {

        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(KEY_ALARMTYPE, TYPE_PACKLIST);
        intent.putExtra(NAME, list.getListName());
        intent.putExtra(OBJECT_ID, list.getObjectId());


        Log.i("PARSE", "putting listName " + list.getListName());
        // String.hashCode can be negative, for example for long names, and any int works as a
        // request code; "a" gives 97.
        return PendingIntent.getService(context, list.getListName().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
