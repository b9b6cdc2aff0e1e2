package com.example.oldmanphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import app.core.AppConfig;
import app.core.DatabaseHelper;
import app.core.LocationHelper;
import app.core.PhoneHelper;

import java.util.ArrayList;

public class SmsReceiver extends BroadcastReceiver {

	//收到短信时通知桌面刷新
	public static SmsListener listener;

	public interface SmsListener {
		void onSmsReceived();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null) {
			return;
		}
		if (DatabaseHelper.dbPath == null) {
			DatabaseHelper.dbPath = context.getFilesDir().getPath();
		}
		final Context appContext = context.getApplicationContext();
		for (SmsMessage message : messages) {
			if (message == null) {
				continue;
			}
			//新短信计数
			AppConfig.newSmsCount++;
			if (listener != null) {
				listener.onSmsReceived();
			}
			String body = message.getMessageBody();
			if (body == null || !body.contains(context.getString(R.string.locationrequest))) {
				continue;
			}
			String number = PhoneHelper.normalizeNumber(message.getOriginatingAddress());
			if (!isLocationMember(number)) {
				//未授权的号码请求位置，记录到系统消息
				PhoneHelper.saveInfoMessage("2", appContext.getString(R.string.locationtitle), number);
				continue;
			}
			//登记待回复位置的号码
			DatabaseHelper db = new DatabaseHelper();
			db.openDatabase();
			DatabaseHelper.database.execSQL("create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)");
			DatabaseHelper.database.execSQL("insert into locationlist (phoneNumber,nums,needlocation) values (?,1,1)", new String[]{number});
			db.checkOpen();
			LocationHelper.requestLocation(appContext, true, new LocationHelper.LocationCallback() {
				@Override
				public void onLocated(int level, double latitude, double longitude, float accuracy, String address) {
					String name = appContext.getString(R.string.app_name);
					if (level == 1) {
						sendPendingLocations(name + "的位置：" + address + " http://m.amap.com/?q=" + latitude + "," + longitude + " "
								+ appContext.getString(R.string.Accuracy) + accuracy + appContext.getString(R.string.meter), false, appContext);
					} else {
						sendPendingLocations(name + appContext.getString(R.string.location_fail) + ","
								+ appContext.getString(level == -1 ? R.string.nolocation : R.string.locationfail1), true, appContext);
					}
				}
			});
		}
	}

	//号码是否在可获取位置的亲友表中
	private static boolean isLocationMember(String number) {
		String[] numberArray = PhoneHelper.phoneVariants(number);
		String query = "";
		for (int i = 0; i < numberArray.length; i++) {
			if (!query.isEmpty()) {
				query = query + " or ";
			}
			query = query + " REPLACE(phoneNumber,' ','') =?";
		}
		DatabaseHelper db = new DatabaseHelper();
		Cursor cursor = db.queryWithArgs("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
				"select id from locationmenber where " + query, numberArray);
		boolean found = cursor.getCount() > 0;
		cursor.close();
		db.checkOpen();
		return found;
	}

	//把位置(或失败提示)发送给所有等待的号码，并清空等待表
	public static void sendPendingLocations(String text, boolean failed, Context context) {
		if (DatabaseHelper.dbPath == null) {
			DatabaseHelper.dbPath = context.getFilesDir().getPath();
		}
		ArrayList<String> numbers = new ArrayList<String>();
		DatabaseHelper db = new DatabaseHelper();
		Cursor cursor = db.queryWithExec("create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)",
				"select distinct phoneNumber from locationlist");
		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			numbers.add(cursor.getString(0));
		}
		cursor.close();
		DatabaseHelper.database.execSQL("delete from locationlist");
		db.checkOpen();
		SmsManager manager = SmsManager.getDefault();
		for (String number : numbers) {
			try {
				if (text.length() > 70) {
					manager.sendMultipartTextMessage(number, null, manager.divideMessage(text), null, null);
				} else {
					manager.sendTextMessage(number, null, text, null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
