/*
 * Passes every system notification post and removal to one static callback as the package name and
 * a change of 1 or -1. When no callback is set, the events are dropped.
 */
package com.example.oldmanphone;

import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;

/**
 * 系统通知栏的监听类
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationMonitor extends NotificationListenerService {

	/**
	 * Static, so the instance the system binds and the code that assigns this field share it;
	 * assigning again replaces the earlier receiver.
	 */
	public static NotificationCallback callback;// 回调
	
	// 回调
	public interface NotificationCallback {
		void onNotification(String packageName, int change);
	}

	// 绑定器
	public class NotificationBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the superclass binder so the system can connect to this listener.
		return super.onBind(intent);
	}

	public NotificationMonitor() {
		NotificationBinder binder = new NotificationBinder();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		if (callback != null) {
			String pkgname = sbn.getPackageName();// 系统发送通知时的消息
			// Posts report 1 and removals report -1, so a receiver can keep a per-package count by
			// adding the change.
			callback.onNotification(pkgname, 1);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		if (callback != null) {
			String pkgname = sbn.getPackageName();// 系统取消通知时的消息
			callback.onNotification(pkgname, -1);
		}
	}

}
