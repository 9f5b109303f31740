/*
 * Supplies the widget's list factory by building a new ListProvider on each request and passing it
 * the request intent. ListProvider reads the widget ID from that intent and looks up the list
 * name. Both overrides only log any "task_listName" extra.
 */
package com.calleria.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViewsService;

/**
 * Function: Service that hands the widget a {@link ListProvider} as its list factory
 */
public class WidgetService extends RemoteViewsService {
    
    @Override
    public IBinder onBind(Intent intent) {
        Bundle textras = intent.getExtras();
        if(textras != null){
	        String name = textras.getString("task_listName");
	        Log.e("WID", "onBind taskname "+name);
        }
        return super.onBind(intent);
    }

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.w("WID", "RemoteViewsFactory ");
        // The result is discarded, and ListProvider reads the same extra again.
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Bundle textras = intent.getExtras();
        if(textras != null){
	        String name = textras.getString("task_listName");
	        Log.e("WID", "WidgetService taskname "+name);
        }
        // ListProvider loads its rows in its constructor, so each call queries the database right
        // away.
        return (new ListProvider(getApplicationContext(), intent));
    }
}
