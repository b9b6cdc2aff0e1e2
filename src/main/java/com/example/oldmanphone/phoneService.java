package com.example.oldmanphone;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

public class phoneService extends Service {

	public MyReceiver receiver;//接收器
	public KeyguardManager.KeyguardLock  keyguardLock = null;
	public PowerManager.WakeLock wakeLock;
	public AlarmManager alarmManager;
	public PendingIntent alarmIntent;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			//设置接收器
			receiver=new MyReceiver();
			receiver.initializing(this);
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);//关闭屏幕事件
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);//打开屏幕事件
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);//电量变化事件
			intentFilter.addAction(Intent.ACTION_TIME_TICK);//时间变化事件
			intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);//关闭系统提示事件
			intentFilter.addAction("com.example.oldmanphone.ACTION_ADCLICK");
			intentFilter.addAction("com.example.oldmanphone.ACTION_ADoff");
			
			registerReceiver(receiver, intentFilter);			
			//通话监听
			receiver.tManager = (TelephonyManager) MyReceiver.AppContext.getSystemService(Context.TELEPHONY_SERVICE);
			receiver.tManager.listen(receiver.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			
			//定时器
			scheduleAlarm();
			
			//wake lock
			if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
				if (wakeLock == null) {			    	
			        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "oldmanphone");  
			        if (wakeLock != null) {  
			        	wakeLock.acquire();
			        }
			    }
			}
			
			//解锁屏幕
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
					
			keyguardLock= km.newKeyguardLock("");
			keyguardLock.disableKeyguard();
			
			
			
		} catch (Exception e) {
		}
	}
	public final void scheduleAlarm() {
        // Construct an intent that will be delivered to MyReceiver
        Intent intent = new Intent(getBaseContext(), MyReceiver.class);
        intent.setAction("TIMER_ACTION_REPEATING");

        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        alarmManager =(AlarmManager)getSystemService(ALARM_SERVICE);
        
        long firstMillis=System.currentTimeMillis()+2*1000;
        	if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
    			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,firstMillis,alarmIntent);
    		}else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // 19以上
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstMillis, alarmIntent);
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstMillis, 5*1000, alarmIntent);
            }
        
       
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Bitmap largeIcon=BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		
		Intent notificationIntent = new Intent(this, MainActivity.class); 
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
		NotificationCompat.Builder builder =null;
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {  
	         builder =  new NotificationCompat.Builder(this); 
	    } else {
	         builder = new NotificationCompat.Builder(this, "default"); 
	    }
		builder.setSmallIcon(R.drawable.ic_launchersmall)
				.setLargeIcon(largeIcon)
				.setContentTitle(getString(R.string.app_name)) 
				.setContentText(getString(R.string.slogans))
				.setShowWhen(false)
				.setContentIntent(contentIntent)
				.setAutoCancel(false);
				
				Notification nfc =builder.build();
				nfc.flags=Notification.FLAG_FOREGROUND_SERVICE|Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
				startForeground(2, builder.build());
				
		return super.onStartCommand(notificationIntent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		if(keyguardLock !=null){
			keyguardLock.reenableKeyguard();
		}
		stopForeground(true);
		//删除接收消息过滤器
		unregisterReceiver(receiver);
		
		//释放唤醒锁
		
		if (wakeLock != null){
			wakeLock.release();
            wakeLock = null;
        } 
		alarmManager.cancel(alarmIntent);
	    
		Process.killProcess(Process.myPid());
	    
        
	}
}
