/*
 * A broadcast receiver whose onReceive is empty, so every broadcast it gets is ignored.
 */
package com.example.oldmanphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
