package com.example.oldmanphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsSendReceiver extends BroadcastReceiver {

	//短信发送结果：resultCode 0失败，1成功
	public interface SendResultListener {
		void onResult(int resultCode, String phoneNumber);
	}

	public SendResultListener listener;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null) {
			return;
		}
		String phoneNumber = intent.getStringExtra("phonenumber");
		listener.onResult(getResultCode() == Activity.RESULT_OK ? 1 : 0, phoneNumber);
	}
}
