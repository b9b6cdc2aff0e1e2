/*
 * Android service with no binding interface, since onBind returns null.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SmsSendService extends Service {

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

}
