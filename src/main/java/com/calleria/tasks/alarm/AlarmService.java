/*
 * Shows the alarm screen, reschedules alarms and, for task alarms, posts a notification whenever
 * the service is started with a non-null intent. The incoming extras are copied onto the
 * AlarmScreen intent. The fired task is then loaded through AlarmDBHelper and written back before
 * the notification is built. The notification uses the fixed ID 13 as both its request code and
 * its notification ID, so each new alarm notification replaces the previous one.
 */
package com.calleria.tasks.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.calleria.tasks.TaskItem;
import com.calleria.tasks.TasksListShow;
import com.norlavex.calleria.R;

/**
 * {@link Service} that shows the alarm screen, reschedules the alarms and
 * posts a status notification for the fired task.
 */
public class AlarmService extends Service {
   
	public static String TAG = AlarmService.class.getSimpleName();
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	Log.e("ALARM", " onstartCommand");
    	// A null intent carries no alarm data, so the superclass result is returned without
    	// showing, rescheduling or notifying anything.
    	if (intent == null)
    		return super.onStartCommand(intent, flags, startId);
    	Intent alarm = new Intent(getApplication(), AlarmScreen.class);
       
        // Starting an activity from a service context requires a new task; without this flag
        // startActivity throws.
        alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        alarm.putExtras(intent);
        getApplication().startActivity(alarm);
        AlarmManagerHelper.setAlarms(this);
        
        // An intent with no "alarm_type" counts as a task alarm, because the default is
        // TYPE_TASKITEM.
        if(intent.getExtras().getInt("alarm_type", AlarmManagerBroadcast.TYPE_TASKITEM) != AlarmManagerBroadcast.TYPE_PACKLIST){
        	// A missing "id" extra falls back to 0.
        	long itemID = intent.getLongExtra("id", 0);
        	AlarmDBHelper db = new AlarmDBHelper(getBaseContext());
        	TaskItem item = db.getAlarm(itemID);
        	db.updateAlarm(item);
        	db.close();
        	setStatusNorification(getBaseContext(), item, 13);
        }
    	
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    private void setStatusNorification(Context context, TaskItem item, int broadcastID){
    	String ContentTitle = item.getTaskName();
    	String message = context.getString(R.string.toast_manage_tasks);
    	
    	Bundle iExtras = new Bundle();
    	Intent intent = new Intent(getBaseContext(), TasksListShow.class);
		iExtras.putString("task_listName", item.listName);
		intent.putExtras(iExtras);
    	// FLAG_UPDATE_CURRENT swaps the extras of an existing PendingIntent with the same request
    	// code, so tapping the notification opens the latest list.
    	PendingIntent pi = PendingIntent.getActivity(context, 
    			broadcastID, 
    			intent,
    	        PendingIntent.FLAG_UPDATE_CURRENT);

    	Notification n  = new Notification.Builder(context)
    	        .setContentTitle(ContentTitle)
    	        .setContentText(message)
    	        .setSmallIcon(R.drawable.calleria_icon)
    	        .setWhen(System.currentTimeMillis())
    	        .setContentIntent(pi)
    	        .setTicker(ContentTitle)
    	        .build();

    	    NotificationManager notificationManager = 
    	      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    	    notificationManager.notify(broadcastID, n); 
	}

   
}
