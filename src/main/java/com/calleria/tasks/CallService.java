/*
 * Ties a CallHelper's lifetime to this started service: it is created and started in onCreate and
 * stopped in onDestroy.
 */
package com.calleria.tasks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the missed-call watcher running while the service lives.
 */
public class CallService extends Service {

	CallHelper callHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		callHelper = new CallHelper(this);
		callHelper.start();
	}

	@Override
	public void onDestroy() {
		callHelper.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service only runs when started.
		return null;
	}
}
