package com.syverix.l1info.helpers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Empty service a Custom Tabs browser binds to keep the app's process alive while a tab shows.
 */
public class KeepAliveService extends Service {

	private static final Binder BINDER = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return BINDER;
	}
}
