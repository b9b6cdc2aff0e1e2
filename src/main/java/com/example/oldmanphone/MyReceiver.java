/*
 * Reacts to system broadcasts and phone-state changes by drawing overlay windows: a full-screen
 * lock screen with clock, date and battery text, a draggable caller card for incoming calls, a
 * small missed-call notice and a side window for an ad result. onReceive dispatches on the intent
 * action. Screen-off may add the lock overlay and an empty top window, and, depending on setup
 * values, schedules bringing the app's task to the front five seconds later. Minute ticks and an
 * hourly alarm drive spoken or clip-based time announcements and end location requests that have
 * run too long. The overlay views, their layout params and the shared WindowManager live in static
 * fields, so a window created through one receiver instance can be removed through another.
 * phoneListener keeps inCall and lastcallstate up to date, onReceive reads them to skip locking
 * during calls, and initializing must run first so AppContext and weekdays are set.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.core.AppHelper;
import app.core.AppConfig;
import app.core.CalendarDate;
import app.core.ClearOverlayClick;
import app.core.LocationHelper;
import app.core.OverlayCloseClick;
import app.core.OverlayOpenClick;
import app.core.PhoneHelper;
import app.core.PlayStartStore;
import app.core.SpeechHelper;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MyReceiver extends BroadcastReceiver {
    /**
     * Lock styles for showLockScreen: the top style unlocks by a vertical swipe, while the click
     * style has no touch handler and removes itself after a countdown.
     */
    private static final int LOCKTYPE_TOP=1;
    private static final int LOCKTYPE_CLICK=2;

    /**
     * Shared by the info, caller, lock and ad overlays; each show method fetches it when still
     * null, and the removal paths use whatever instance was stored there.
     */
    public static WindowManager windowManager = null;
    public static WindowManager.LayoutParams infoParams = null;
    /**
     * Static so that a missed-call notice created through one receiver instance is updated in
     * place by the next showInfoWindow call instead of a second window being stacked.
     */
    public static View InfoView = null;
    public static WindowManager.LayoutParams answerParams = null;
    /**
     * Set while the caller card is attached; the close button, the idle call state and the next
     * showCallerPopup each remove the view and reset this to null.
     */
    public static View answerView = null;
    public static WindowManager.LayoutParams lockParams = null;
    /**
     * Assigned when the lock overlay is built and cleared by removeLockScreen; showLockScreen
     * refuses to add another while it is set, and updateClock stops refreshing once it is null.
     */
    public static View lockView = null;
    /**
     * Fields for the empty top window added on screen-off; since view_topnull is never cleared,
     * the window is added once and then left in place.
     */
    public static WindowManager wManager_topnull = null;
    public static WindowManager.LayoutParams params_topnull = null;
    public static View view_topnull = null;

    /**
     * Text views of the lock overlay, bound by showLockScreen on this instance; updateClock and
     * the battery branch of onReceive write to them only while lockView is set.
     */
    public TextView digitalClock1,datetext1,lunarText,batterytext1,unlockhinttext;
    /**
     * 0 shows 24-hour time and 1 shows 12-hour time; it is read from setup value 32 on screen-on
     * and on the home key.
     */
    public int clockmode = 0;
    /**
     * Static caches: lastdayofmonth lets updateClock rebuild the date lines only when the day
     * changes, and lasthour lets announceTime speak once per hour; -1 means not yet recorded.
     */
    public static int lastdayofmonth = -1,lasthour = -1;
    public String timestring;
    /**
     * 0 for discharging or unknown, 1 for charging, 2 for full, as mapped from the battery
     * broadcast; static so a newly shown lock screen can display the last known state.
     */
    public static int batterystatus;
    public double batteryLevel = 0.0;
    /**
     * Seconds left before a click-style lock screen removes itself; reset to 5 each time one is
     * shown.
     */
    public int countdown = 5;
    /**
     * Bound to the looper of the thread that constructs the receiver; the clock refresh,
     * countdown, bring-to-front and ad runnables are posted here, so removeCallbacks on this
     * handler cancels them.
     */
    public Handler mhandler = new Handler();
    public SpeechHelper speech = new SpeechHelper();

    public static Context AppContext=null;
    /**
     * Previous call state seen by phoneListener; an IDLE that directly follows RINGING, with no
     * OFFHOOK between, is treated as a missed call.
     */
    public static int lastcallstate = TelephonyManager.CALL_STATE_IDLE;
    /**
     * inCall is set by phoneListener while ringing or off-hook and stops both the screen-off lock
     * and the home-key lock from appearing.
     */
    public static boolean inCall = false, screenOff = false;
    public static boolean screenOffIdle = false; //是否不在使用手机时间段
    public static String[] weekdays = null;
    /**
     * adclicked doubles as a cancel flag: the ad action clears it before the delayed show, and
     * removeAdWindow sets it so that a pending showAdWindow does nothing.
     */
    public static boolean adclicked = false;
    public static View adView = null;

    public TelephonyManager tManager;
    /**
     * phonenumber carries the ringing number from RINGING to the delayed caller card and to the
     * missed-call check at IDLE, and is cleared after a missed call is reported.
     */
    public String phonenumber, reason;
    /**
     * Touch state shared by the caller-card drag and the lock-screen swipe; touchStartY is written
     * by both listeners.
     */
    public float startParamY=0,dragY=0,touchStartY=0,maxDragY=0,minDragY=0;
    /**
     * Holds the ringing start time in milliseconds, then, on a missed call, is overwritten with
     * the ring duration.
     */
    public long answercalltime = 0;

    //将主程序切换到前台
    public Runnable bringToFrontRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted with a 5 s delay at the end of onReceive; the removeCallbacks afterwards also
            // drops any copies still queued, so several screen-off or home events close together
            // lead to a single move to front.
            bringAppToFront(MyReceiver.this);
            mhandler.removeCallbacks(bringToFrontRunnable);
        }
    };
    /**
     * Self-rescheduling: updateClock(true, …) posts this runnable again after 8 s, and the loop
     * ends when updateClock finds no lock view.
     */
    public Runnable Refreshclock_Runnable = new Runnable() {
        @Override
        public void run() {
            updateClock(true,clockmode);
        }
    };

    public MyReceiver() {
    }
    /**
     * Must be called before broadcasts are handled: it stores the context every overlay uses and
     * builds weekdays so that index Calendar.DAY_OF_WEEK - 1 works, with Sunday (value 1) at index
     * 0.
     */
    public void initializing(Context context) {
        AppContext = context;
        weekdays = new String[]{AppContext.getString(R.string.week7), AppContext.getString(R.string.week1),
                AppContext.getString(R.string.week2), AppContext.getString(R.string.week3),
                AppContext.getString(R.string.week4), AppContext.getString(R.string.week5), AppContext.getString(R.string.week6)};
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions that leave the if-chain without returning, namely screen-off with setup value 43
        // not "0" and the home key after a lock screen was shown, reach the delayed bring-to-front
        // at the end.
        final String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
            // screenOffIdle starts true here and is cleared by the first minute tick that arrives
            // while the screen stays off outside a call.
            screenOffIdle = true;

            //锁屏
            if (!AppHelper.getSetupValue(9).equals("0") && !inCall) {
                // Any setup value 9 other than "0" enables the swipe lock on screen off; during a
                // call the caller card is left uncovered.
                showLockScreen(LOCKTYPE_TOP);
            }

            // During a call nothing else happens, so neither the top window nor the bring-to-front
            // is scheduled.
            if (inCall) {return;}

            //运行一个顶层的空窗口，以便从后台启动activity
            if (view_topnull==null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(AppContext))) {
                try {
                    if (view_topnull == null) {
                        view_topnull = View.inflate(AppContext, R.layout.activity_topnull, null);
                    }
                    if (wManager_topnull == null) {
                        wManager_topnull = (WindowManager) AppContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    }
                    if (params_topnull == null) {
                        params_topnull = new WindowManager.LayoutParams();
                        // TYPE_APPLICATION_OVERLAY is the overlay type accepted from API 26 on;
                        // older releases use the system error type.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            params_topnull.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        } else {
                            params_topnull.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                        }
                        params_topnull.format = PixelFormat.RGBA_8888;
                        // Not focusable and not touch modal, so touches and keys outside its small
                        // area reach whatever lies underneath.
                        params_topnull.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        params_topnull.gravity = Gravity.TOP | Gravity.RIGHT;
                        params_topnull.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        params_topnull.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    }
                    // Any exception from addView is ignored; because view_topnull was already
                    // assigned, a later screen-off does not try again.
                    wManager_topnull.addView(view_topnull, params_topnull);
                } catch (Exception e) {
                    ;
                }
            }
            // With setup value 43 equal to "0", screen-off stops here; otherwise it falls through
            // to schedule bringing the app forward.
            if (AppHelper.getSetupValue(43).equals("0")) {return;}

        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            screenOff = false;
            screenOffIdle = false;
            // Setup value 32 equal to "1" selects 12-hour display; updateClock(true, …) also
            // restarts the 8 s refresh loop if the lock overlay is still shown.
            clockmode = (AppHelper.getSetupValue(32).equals("1")?1:0);
            updateClock(true,clockmode);
            // Cancels the bring-to-front scheduled by screen-off, so waking the screen within 5 s
            // leaves the current foreground app alone.
            if (!AppHelper.getSetupValue(43).equals("0")) {mhandler.removeCallbacks(bringToFrontRunnable);}
            return;
        } else if (action.equals("TIMER_ACTION_REPEATING")) {
            // The hourly alarm both triggers an announcement and re-arms itself for the next full
            // hour.
            announceTime();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Rebuilding the PendingIntent from the received intent with request code 0
                // matches the one that fired, so cancel clears it before the exact alarm is set
                // again.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                am.cancel(pendingIntent);
                // Milliseconds to the next top of the hour: at 14:45:30 this is (3600 - 2700 - 30)
                // * 1000 = 870000, so the alarm fires at 15:00:00.
                int msgdelay = (60 * 60 - Calendar.getInstance().get(Calendar.MINUTE) * 60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000;
                long nextAlarmTime = System.currentTimeMillis()+ msgdelay;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setExactAndAllowWhileIdle lets the alarm fire in Doze on API 23 and later;
                    // exact alarms do not repeat by themselves, which is why each run schedules
                    // the next.
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);
                }
            }
            return;
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            //检测电池充电状态
            int newbatterystatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Charging maps to 1 and full is raised to 2 below; every other status, including a
            // missing extra read as -1, maps to 0.
            batterystatus = newbatterystatus == BatteryManager.BATTERY_STATUS_CHARGING? 1:0;
            //已充满时状态为2
            if (newbatterystatus == BatteryManager.BATTERY_STATUS_FULL) {
                batterystatus = 2;
            }
            try {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Fraction of full charge, such as 45 / 100 = 0.45, shown later as 45%.
                batteryLevel = (float) level / scale;
                // The text is refreshed only while a lock overlay exists; otherwise the values
                // wait in the fields for the next showLockScreen.
                if (lockView != null) {
                    updateBatteryText(batterystatus, batteryLevel);
                }
            } catch (Exception e) {
                return;
            }
            return;
        } else if (action.equals(Intent.ACTION_TIME_TICK)) {
            //每分钟检查是否需要报时
            if (screenOff && screenOffIdle && !inCall) {
                screenOffIdle = false;
            }
            // Called every minute; announceTime itself speaks only when the hour has changed since
            // its previous call.
            announceTime();
            // The remaining steps abort a location request that has been running for three minutes
            // (180000 ms); the cancelling flag keeps two ticks from doing this at the same time.
            if (!LocationHelper.requesting) {return;}
            if (LocationHelper.cancelling) {return;}
            if (System.currentTimeMillis() - LocationHelper.requestTime < 180000L) {return;}
            LocationHelper.cancelling = true;
            //取消读取位置超时的请求
            try {
                if (LocationHelper.locationManager != null) {
                    LocationHelper.locationManager.removeUpdates(LocationHelper.locationListener);
                    LocationHelper.locationManager=null;
                }
            } catch (Exception e) {;}
            //读取位置失败时将提示信息发送给已登记的用户
            SmsReceiver.sendPendingLocations(context.getString(R.string.app_name)+context.getString(R.string.locationfail2), true,context);
            // Each waiting callback receives result code -2 with -1 coordinates, and its slot is
            // nulled before the list is cleared so none is called twice.
            for (int i = 0; i < LocationHelper.callbacks.size(); i++) {
                if (LocationHelper.callbacks.get(i) != null) {
                    try {
                        LocationHelper.callbacks.get(i).onLocated(-2, -1.0, -1.0, -1.0f, "");
                        LocationHelper.callbacks.set(i, null);
                    } catch (Exception e) {e.printStackTrace();}
                }
            }
            LocationHelper.callbacks.clear();
            // Both flags are reset last, so a new request can start only after the old callbacks
            // are gone.
            LocationHelper.requesting = false;
            LocationHelper.cancelling = false;
            return;
        } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // The reason extra tells the home key apart from recent apps and other dialog closes;
            // only the home key is acted on.
            reason = intent.getStringExtra("reason");
            if (TextUtils.equals(reason, "homekey")) {
                if (inCall) {return;}
                if (!AppHelper.getSetupValue(17).equals("2")) {return;}
                // Setup value 17 equal to "2" enables a click-style lock on the home key; if a
                // lock is already up or cannot be drawn, nothing else happens.
                if (!showLockScreen(LOCKTYPE_CLICK)) {return;}
                clockmode = (AppHelper.getSetupValue(32).equals("1")?1:0);
                // After locking, the clock is filled in and the action falls through to the
                // delayed bring-to-front.
                updateClock(true,clockmode);
            } else {
                if (TextUtils.equals(reason, "recentapps")) {
                    ;
                }
                return;
            }
        } else if (action.equals("com.example.oldmanphone.ACTION_ADCLICK")) {
            // A request is ignored while an ad window is on screen or when overlay permission is
            // missing.
            if (adView != null) {return;}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(AppContext)) {return;}
            }
            adclicked = false;
            // Shown after 2 s; an ACTION_ADoff arriving within that time sets adclicked and
            // removes the callback, so the window never appears.
            mhandler.postDelayed(showAdRunnable, 2000);
            return;
        } else if (action.equals("com.example.oldmanphone.ACTION_ADoff")) {
            removeAdWindow();
            return;
        } else {
            return;
        }
        //延时将主程序切换到前台
        {
            // The 5 s delay gives the screen-on branch a chance to cancel this when the user wakes
            // the phone again right away.
            mhandler.postDelayed(bringToFrontRunnable, 5000L);
        }
    }

    //电池电量文本
    public final void updateBatteryText(int status, double level) {
        // Rounds the fraction to a whole percent, so 0.456 shows as 46; a full battery shows no
        // number, and errors such as an unbound text view are ignored.
        try {
            if (status==2) {
                batterytext1.setText("已充满电");
            } else if (status==1) {
                batterytext1.setText("正在充电  "+String.valueOf(Math.round(level*100))+"%");
            } else {
                batterytext1.setText("电量"+String.valueOf(Math.round(level*100))+"%");
            }
        } catch (Exception e) {}
    }

    //将主程序切换到前台
    public static void bringAppToFront(MyReceiver receiver) {
        // Marks the app as in front first, then moves the first of up to 20 running tasks whose
        // base activity belongs to this package to the front with the home task behind it;
        // TopnullActivity is started afterwards in a new task whether or not a matching task was
        // found.
        try {
            AppConfig.appInFront = true;
            ActivityManager mActivityManager = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(20);
            for (ActivityManager.RunningTaskInfo task : runningTasks) {
                if (task.baseActivity.getPackageName().equals(AppContext.getPackageName())) {
                    mActivityManager.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    break;
                }
            }
            runningTasks.clear();
            {
                Intent intent = new Intent(AppContext, TopnullActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.startActivity(intent);
            }
        } catch (Exception localException) {}
    }
    /**
     * Builds the notice once and afterwards only replaces its two texts, so a second missed call
     * updates the same window; without overlay permission on API 23 and later nothing is shown.
     */
    public static void showInfoWindow(MyReceiver receiver, String timestring, String infotext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(AppContext)) {return;}
        }
        try {
            if (InfoView == null) {
                InfoView = View.inflate(AppContext, R.layout.activity_infoform, null);
                TextView timetxt = InfoView.findViewById(R.id.title);
                TextView messagetxt = InfoView.findViewById(R.id.messagetxt);
                timetxt.setText(timestring);
                messagetxt.setText(infotext);
                // Tapping the message and tapping the clear button are handled by separate
                // listener classes that receive this receiver.
                messagetxt.setOnClickListener(new OverlayOpenClick(receiver));

                ImageButton btnclearmessage = InfoView.findViewById(R.id.clearbtn);
                btnclearmessage.setOnClickListener(new ClearOverlayClick(receiver));

                if (windowManager == null) {
                    windowManager = (WindowManager) AppContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                }
                // infoParams keeps the default width, so the notice spans the screen, and is
                // placed 5 px below the top-left corner.
                if (infoParams == null) {
                    infoParams = new WindowManager.LayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        infoParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        infoParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    }
                    infoParams.format = PixelFormat.RGBA_8888;
                    infoParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    infoParams.gravity = Gravity.LEFT | Gravity.TOP;
                    infoParams.y = 5;
                    infoParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                }

                windowManager.addView(InfoView, infoParams);
            } else {
                TextView timetxt = InfoView.findViewById(R.id.title);
                TextView messagetxt = InfoView.findViewById(R.id.messagetxt);
                timetxt.setText(timestring);
                messagetxt.setText(infotext);
            }
        } catch (Exception e) {}
    }

    //在回复来电悬浮窗口中提供联系人、图片、提示信息
    @SuppressLint("ClickableViewAccessibility")
    public final void showCallerPopup(String incomingNumber) {
        // Looks up the caller, picks one of three card styles or none, speaks the caller text if
        // enabled, and then replaces any existing card with a new one.
        long contactid = 0, photoid = 0;
        String displayname = "", contactstr = AppContext.getString(R.string.cometel);
        boolean hasContactPermission = true;
        Cursor cursor = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without contact permission the lookup is skipped and displayname stays empty, which
            // also suppresses the unsaved-number warning below.
            hasContactPermission = hasPermissions(new String[]{Manifest.permission.READ_CONTACTS});
        }
        if (hasContactPermission) {
            String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
            //读取当前手机的联系人
            String number = incomingNumber;
            // Each variant adds one placeholder to an OR'd condition on the stored number with
            // spaces removed; with two variants the selection compares REPLACE(number,' ','')
            // against the first and then the second variant, bound in that order.
            String[] variants = PhoneHelper.phoneVariants(number);
            String selectSql = "";
            //生成查询SQL
            for (int i = 0; i < variants.length; i++) {
                if (!selectSql.isEmpty()) {
                    selectSql = selectSql + " or ";
                }
                selectSql = selectSql + " REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ','') =?";
            }
            //从数据库查找来电号码对应的联系人
            cursor = AppContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    , projection, selectSql, variants, null);
            if (cursor != null) {
                // Only the first matching row is used when several contacts share the number.
                if (cursor.moveToFirst()) {
                    //获取用户头像
                    photoid = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                    displayname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    contactid = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                }
                cursor.close();
            }
        }
        // The spoken text is the contact name or, failing that, the raw number, followed by the
        // incoming-call string.
        if (!displayname.equals("")) {
            contactstr = displayname + contactstr;
        } else {
            contactstr = incomingNumber + contactstr;
        }
        String prompt = "", type = null;
        // Blacklisted numbers get type 3 and an emptied spoken text, so only the red card remains.
        if (PhoneHelper.isBlacklisted(incomingNumber)) {
            type = "3";
            prompt = "黑名单";
            contactstr = "";
        }
        //未保存号码提醒
        if (type == null) {
            // Type 4 needs setup value 1 equal to "1", no matching contact and contact permission,
            // so a missing permission never marks a caller as unknown.
            if (AppHelper.getSetupValue(1).equals("1") && displayname.equals("") && hasContactPermission) {
                type = "4";
                prompt = "谨慎接听";
                contactstr = contactstr + "、" + "谨慎接听";
            }
        }
        if (type == null) {
            // Type 2 is the plain card, used when setup value 5 is not "0" and neither warning
            // applies; if type is still null afterwards, no card is drawn.
            if (!AppHelper.getSetupValue(5).equals("0")) {
                type = "2";
            }
        }
        if (!AppHelper.getSetupValue(37).equals("0")) {
            // Speech runs before the overlay checks, so callers are announced even without overlay
            // permission.
            speech.speak(contactstr,1.0f);
        }
        if (type == null) {return;}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {if (!Settings.canDrawOverlays(AppContext)) {return;}}

        try {
            // A card left over from an earlier call is removed before a new one is inflated.
            if (answerView != null) {
                windowManager.removeView(answerView);
                answerView = null;
            }

            if (type.equals("2") || type.equals("3") || type.equals("4")) {
                answerView = View.inflate(AppContext, R.layout.activity_answercallview, null);
                TextView promptText = answerView.findViewById(R.id.textView1);
                promptText.setText(prompt);
                RelativeLayout maincontainer = answerView.findViewById(R.id.mainlayout);
                maincontainer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // The window uses NO_GRAVITY, so y is an offset from the screen
                                // centre; limiting it to half the free height keeps the card on
                                // screen. For a 1920 px screen and a 400 px card the range is -760
                                // to 760.
                                maxDragY = (PhoneHelper.screenHeight - maincontainer.getHeight()) / 2;
                                minDragY = 0.0f - maxDragY;
                                touchStartY = event.getRawY();
                                startParamY = answerParams.y;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Raw coordinates are used because the view itself moves during
                                // the drag; the new offset is the finger travel added to the
                                // offset recorded at touch-down.
                                dragY = event.getRawY() - touchStartY + startParamY;
                                //仅允许向上、向下拖动
                                if (dragY > maxDragY) {
                                    dragY = maxDragY;
                                } else if (dragY < minDragY) {
                                    dragY = minDragY;
                                }
                                answerParams.y = (int) dragY;
                                windowManager.updateViewLayout(answerView, answerParams);
                                break;
                        }
                        // Returning true for ACTION_DOWN is what makes the container receive the
                        // following MOVE events.
                        return true;
                    }
                });
                // Blacklisted callers get a dark red background with the prompt visible, unsaved
                // numbers an orange one; type 2 keeps the layout's defaults.
                if (type.equals("3")) {
                    maincontainer.setBackgroundResource(R.drawable.corners_darkred);
                    promptText.setVisibility(View.VISIBLE);
                } else if (type.equals("4")) {
                    maincontainer.setBackgroundResource(R.drawable.corners_onarge);
                    promptText.setVisibility(View.VISIBLE);
                }
            }
            //显示来电号码信息
            ImageView imageView = answerView.findViewById(R.id.photo);
            TextView nametxt = answerView.findViewById(R.id.name);
            TextView phonetxt = answerView.findViewById(R.id.phone);
            nametxt.setText(displayname);
            phonetxt.setText(incomingNumber);
            // A photo is loaded only when the contact row has one; a file named after the number
            // in photoDir takes precedence over the contact's stored photo.
            if (photoid > 0) {
                //读取联系人头像
                File contactPhoto = new File(AppConfig.photoDir + "/" + incomingNumber + ".jpg");
                if (contactPhoto.exists()) {
                    Drawable drawable = Drawable.createFromPath(contactPhoto.getPath());
                    imageView.setImageDrawable(drawable);
                } else {
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
                    InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(AppContext.getContentResolver(), uri);
                    imageView.setImageBitmap(BitmapFactory.decodeStream(inputStream));
                    inputStream.close();
                }
            }

            // The close button removes the card without waiting for the call to end; the idle
            // state then finds answerView null and skips removal.
            ImageButton btnCancel = answerView.findViewById(R.id.closebtn);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (answerView != null) {
                        windowManager.removeView(answerView);
                        answerView = null;
                    }
                }
            });

            if (windowManager == null) {
                windowManager = (WindowManager) AppContext.getSystemService(Context.WINDOW_SERVICE);
            }
            // answerParams is created once and reused, so a card dragged during one call reappears
            // at the same offset for the next call.
            if (answerParams == null) {
                answerParams = new WindowManager.LayoutParams();
                answerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                answerParams.format = PixelFormat.RGBA_8888;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    answerParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    answerParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                answerParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                answerParams.gravity = Gravity.NO_GRAVITY;
            }

            windowManager.addView(answerView, answerParams);
        } catch (Exception e) {return;}
    }

    //显示广告结果悬浮窗
    public static void showAdWindow(MyReceiver receiver) {
        // Runs from showAdRunnable; if removeAdWindow ran during the 2 s delay, adclicked is set
        // and nothing is shown.
        if (adclicked) {return;}
        adView = View.inflate(AppContext, R.layout.activity_adresult, null);
        ImageButton btnadCancel = adView.findViewById(R.id.imageButton);
        btnadCancel.setOnClickListener(new OverlayCloseClick(receiver));
        if (windowManager == null) {
            windowManager = (WindowManager) AppContext.getSystemService(Context.WINDOW_SERVICE);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // Unlike the other overlays this one omits FLAG_SHOW_WHEN_LOCKED, and it sits at the right
        // edge, centred vertically.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        windowManager.addView(adView, params);
    }
    public final void removeAdWindow() {
        // Setting adclicked and removing the callback together cancel a show that is still waiting
        // out its 2 s delay.
        adclicked = true;
        if (windowManager!=null&&adView!=null) {windowManager.removeView(adView);adView=null;}
        mhandler.removeCallbacks(showAdRunnable);
        if (windowManager!=null&&adView!=null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    windowManager.removeView(adView);adView=null;
                }
            }, 2100);
        }
    }

    /**
     * Tears down the lock overlay and frees its background: the drawable callback is detached, a
     * bitmap that is not yet recycled is recycled, children and background are removed, and then
     * the window itself. Clearing lockParams makes the next showLockScreen build fresh params.
     */
    public static void removeLockScreen(MyReceiver receiver) {
        try {
            if (lockView!=null) {
                RelativeLayout layout = lockView.findViewById(R.id.mainlayout);
                Drawable d = layout.getBackground();
                if (d != null) {d.setCallback(null);}
                if (d instanceof BitmapDrawable && !(((BitmapDrawable) d).getBitmap()).isRecycled()) {(((BitmapDrawable) d).getBitmap()).recycle();}
                layout.removeAllViews();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {layout.setBackground(null);} else {layout.setBackgroundDrawable(null);}
                windowManager.removeView(lockView);
                lockView = null;
                lockParams = null;
            }
            // Requests a collection after the large background bitmap has been dropped.
            System.gc();
        } catch (Exception e) { ;}
    }
    //锁屏
    public final boolean showLockScreen(final int locktype) {
        // Returns false when a lock is already showing, when overlay permission is missing on API
        // 23 and later, or when building or adding the window throws; the home-key path uses this
        // to decide whether to refresh the clock.
        if (lockView!=null) {return false;}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(AppContext)) {return false;}
        }
        try {
            if (lockView == null) {
                lockView = View.inflate(AppContext, R.layout.activity_lockscreen, null);

                RelativeLayout maincontainer = lockView.findViewById(R.id.mainlayout);
                if (locktype != LOCKTYPE_CLICK) {
                    maincontainer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            float y = 0, alpha = 1.0f;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    touchStartY = event.getY();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    if (Math.abs(touchStartY - event.getY()) > 10) {
                                        // Swipe distance is scaled by a thirtieth of the screen
                                        // height, capped at 80 and turned into an alpha between
                                        // 1.0 and 0.2; on a 1920 px screen the divisor is 64, so a
                                        // 640 px drag gives y = 10 and alpha 0.9. Moves of 10 px
                                        // or less restore full opacity.
                                        y = Math.abs(touchStartY - event.getY()) / (PhoneHelper.screenHeight / 30);
                                        if (y > 80) {
                                            y = 80;
                                        }
                                        alpha = (100 - y) / 100;
                                    }
                                    v.setAlpha(alpha);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if (Math.abs(touchStartY - event.getY()) > 100) {
                                        //上下滑动手势变换，每次滑动100像素以上即可触发
                                        if (lockView != null) {removeLockScreen(MyReceiver.this);}
                                    } else {
                                        //未达到解锁距离时恢复不透明
                                        v.setAlpha(alpha);
                                    }
                                    break;
                            }
                            return true;
                        }
                    });
                }
                try {
                    // The cached image is preferred; otherwise the system wallpaper is used and
                    // saved under the same name, so later lock screens load the file instead of
                    // cropping again.
                    File screenBg = new File(AppConfig.imageDir + "/" + "screenimgae.jpg");
                    if (screenBg.isFile() && screenBg.exists()) {
                        Drawable d = Drawable.createFromPath(AppConfig.imageDir + "/" + "screenimgae.jpg");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            maincontainer.setBackground(d);
                        } else {
                            maincontainer.setBackgroundDrawable(d);
                        }
                    } else {
                        //取壁纸
                        WallpaperManager wpManager = WallpaperManager.getInstance(AppContext);
                        // The wallpaper is cropped around its horizontal centre, starting from the
                        // top edge, only when it is larger than the screen in both dimensions; a
                        // 2160 px wide wallpaper on a 1080 px screen is cut from x = 540. A
                        // wallpaper that is not a BitmapDrawable throws here, and the catch leaves
                        // the layout's own background.
                        Bitmap bitmap = ((BitmapDrawable) wpManager.getDrawable()).getBitmap();
                        if (bitmap != null) {
                            //居中裁减活动的背景图
                            if (bitmap.getWidth() > PhoneHelper.screenWidth && bitmap.getHeight() > PhoneHelper.screenHeight) {
                                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - PhoneHelper.screenWidth) / 2,
                                        0, PhoneHelper.screenWidth, PhoneHelper.screenHeight);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                maincontainer.setBackground(new BitmapDrawable(AppContext.getResources(), bitmap));
                            } else {
                                maincontainer.setBackgroundDrawable(new BitmapDrawable(AppContext.getResources(), bitmap));
                            }
                            PhoneHelper.saveBitmap(bitmap, AppConfig.imageDir, "screenimgae.jpg");
                        }
                    }
                } catch (Exception e) {
                    ;
                }

                digitalClock1 = lockView.findViewById(R.id.digitalClock1);
                datetext1 = lockView.findViewById(R.id.datetext1);
                lunarText = lockView.findViewById(R.id.weektext);
                batterytext1 = lockView.findViewById(R.id.batterytext);
                unlockhinttext = lockView.findViewById(R.id.textView1);

                //重置日期，以便刷新日期显示
                lastdayofmonth = -1;
                // Shows the battery values last received, since the battery broadcast updates the
                // text only while a lock view exists.
                updateBatteryText(batterystatus,batteryLevel);

                // Click-style locks show the countdown text starting at 5, which then ticks once
                // per second through countdown_runnable.
                if (locktype == 1) {
                    unlockhinttext.setText(AppContext.getString(R.string.unlockscreentxt));
                } else if (locktype == LOCKTYPE_CLICK) {
                    countdown = 5;
                    unlockhinttext.setText(String.format(AppContext.getString(R.string.unlockscreentxt1), countdown));
                    mhandler.postDelayed(countdown_runnable, 1000);
                }
            }
            if (windowManager == null) {
                windowManager = (WindowManager) AppContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            }
            // lockParams keeps the default full-size width and height and, lacking
            // FLAG_NOT_FOCUSABLE, takes touches and keys; FLAG_DISMISS_KEYGUARD with
            // FLAG_SHOW_WHEN_LOCKED lets it appear above or instead of a non-secure keyguard.
            if (lockParams == null) {
                lockParams = new WindowManager.LayoutParams();
                lockParams.format = PixelFormat.RGBA_8888;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    lockParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    lockParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                lockParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }
            windowManager.addView(lockView, lockParams);
        } catch (Exception e) {return false;}
        return true;
    }

    /**
     * Turns a decimal number string into spoken-digit tokens, with 10 standing for the word ten:
     * "7" gives [7], "07" gives [0, 7], "10" gives [10], "15" gives [10, 5], "20" gives [2, 10]
     * and "23" gives [2, 10, 3]. A non-numeric string throws from Integer.valueOf.
     */
    public final int[] numarraytoSoundArray(String numstr) {
        int k, num = Integer.valueOf(numstr);
        int[] arraysound;
        if (num < 10) {
            // A leading zero is kept as its own token, so a minute value of 05 is read as zero,
            // five.
            if (numstr.length() > 1) {
                //补零
                arraysound = new int[]{0, num};
            } else {
                arraysound = new int[]{num};
            }
        } else if (num == 10) {
            arraysound = new int[]{num};
        } else if (num / 10 < 2) {
            // For 11 to 19 the ten token alone carries the tens digit; k is the slot for the units
            // digit, or 0 when there is none.
            if (num % 10 == 0) {
                arraysound = new int[1];
                k = 0;
            } else {
                arraysound = new int[2];
                k = 1;
            }
            arraysound[0] = 10;
            if (k > 0) {
                arraysound[k] = num % 10;
            }
        } else {
            // From 20 upward the array is the tens digit, the ten token and then the units digit,
            // which is left out when it is 0.
            if (num % 10 == 0) {
                arraysound = new int[2];
                k = 0;
            } else {
                arraysound = new int[3];
                k = 2;
            }
            arraysound[0] = num / 10;
            arraysound[1] = 10;
            if (k > 0) {
                arraysound[k] = num % 10;
            }
        }
        return arraysound;
    }
    /**
     * Speaks the time once per change of hour: the first call only records the hour, and later
     * calls return while the hour is unchanged, so the announcement comes at the first minute tick
     * or hourly alarm after the hour rolls over.
     */
    public void announceTime() {
        if (lasthour == -1) {
            lasthour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            return;
        }
        if (lasthour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {return;}
        //报时设置为0时关闭整点报时功能
        if (AppHelper.getSetupValue(12).equals("0")) {return;}
        try {
            lasthour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 24;
            String hoursetting = AppHelper.getSetupValue(13);
            // Setup value 13 is a per-hour mask indexed by hour of day, where "1" enables that
            // hour; the default enables indices 6 through 22, so 05:00 stays silent and 08:00 is
            // announced.
            String s = (hoursetting.isEmpty()?"000000111111111111111110":hoursetting);
            if (!s.substring(lasthour, lasthour + 1).equals("1")) {return;}
            // Minutes are zero-padded, so "00" marks an on-the-hour call and the minute part is
            // then left out.
            String min = String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE) % 60);
            int hour = lasthour;
            // In 12-hour mode the hours 13 to 23 become 1 to 11; 0 and 12 are left as they are.
            if (AppHelper.getSetupValue(32).equals("1") && hour > 12) {
                hour -= 12;
            }
            // With text-to-speech ready the phrase is built as text, using the separate word for
            // two; otherwise recorded clips are chained.
            if (AppConfig.ttsReady) {
                //语音提醒
                String promptstr = "现在时间、";
                if (AppHelper.getSetupValue(32).equals("1")) {
                    promptstr = "现在时间、" + PhoneHelper.getDayPeriod(lasthour);
                }
                if (hour== 2) {
                    promptstr = promptstr + "两";
                } else {
                    promptstr = promptstr + hour;
                }
                promptstr = promptstr + "点";
                if (!min.equals("00")) {
                    promptstr = promptstr + min + "分";
                }
                PlayStartStore.playSounds(AppContext, new int[]{R.raw.ding}, 0);
                speech.speak(promptstr, 0.7f);
            } else {
                int[] arraysounds;
                int[] timearray = numarraytoSoundArray(String.valueOf(hour));
                int[] minarray = null;
                // Array size counts the ding, now-time and o'clock clips plus the hour tokens, and
                // for a non-zero minute the minute tokens plus the minute clip; at 15:05 in
                // 24-hour mode the hour [10, 5] gives 5 and the minute [0, 5] adds 3, for 8 clips.
                int index = 3 + timearray.length;
                if (!min.equals("00")) {
                    minarray = numarraytoSoundArray(min);
                    index = index + 1 + minarray.length;
                }
                arraysounds = new int[index];
                index = 0;
                arraysounds[index++] = R.raw.ding;
                arraysounds[index++] = R.raw.nowtime;
                // An hour of exactly 2 uses its own clip rather than the digit clip; 12, tokenised
                // as [10, 2], still uses the digit clip.
                if (timearray.length == 1 && timearray[0] == 2) {
                    arraysounds[index++] = R.raw.two;
                } else {
                    for (int j = 0; j < timearray.length; j++) {
                        arraysounds[index++] = PlayStartStore.digitRaw(timearray[j]);
                    }
                }
                arraysounds[index++] = R.raw.dian;
                if (!min.equals("00")) {
                    for (int j = 0; j < minarray.length; j++) {
                        arraysounds[index++] = PlayStartStore.digitRaw(minarray[j]);
                    }
                    // The minute clip fills the last slot, so no increment is needed.
                    arraysounds[index]= R.raw.minute;
                }
                PlayStartStore.playSounds(AppContext, arraysounds, 0);
            }
        } catch (Exception e) {}

    }
    /**
     * Writes HH:mm to the lock screen and rebuilds the lunar and Gregorian date lines only when
     * the day of month differs from lastdayofmonth; with refresh set, it posts
     * Refreshclock_Runnable again after 8 s.
     */
    public final void updateClock(boolean refresh,int clockmode) {
        // Without a lock view any pending refresh is cancelled, which is how the 8 s loop ends.
        if (lockView==null) {mhandler.removeCallbacks(Refreshclock_Runnable);return;}
        try {
            timestring = "";
            hourofday = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (clockmode == 1) {
                // 12-hour mode subtracts 12 only above 12, so 13:07 shows 01:07, noon shows 12 and
                // midnight shows 00.
                if (hourofday > 12) {timestring = String.format("%02d", hourofday - 12);} else {timestring = String.format("%02d", hourofday);}
            } else {
                timestring = String.format("%02d", hourofday);
            }
            timestring = timestring + ":" + String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE));
            digitalClock1.setText(timestring);
            if (lastdayofmonth != Calendar.getInstance().get(Calendar.DATE)) {
                lastdayofmonth = Calendar.getInstance().get(Calendar.DATE);
                CalendarDate d = new CalendarDate(Calendar.getInstance());
                lunarText.setText(d.yearText() + AppContext.getString(R.string.year) + " " + d.toString());
                // Calendar months are 0-based, hence the +1; the weekday index is DAY_OF_WEEK - 1
                // into the array built in initializing.
                datetext1.setText(Calendar.getInstance().get(Calendar.MONTH) + 1 + AppContext.getString(R.string.month)
                        + Calendar.getInstance().get(Calendar.DATE) + AppContext.getString(R.string.day) + "  "
                        + weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
            }
            if (refresh) {
                // With an 8 s period the minute shown trails the real minute by at most about 8 s.
                mhandler.postDelayed(Refreshclock_Runnable, 8000);
            }
        } catch (Exception e) {}
    }

    /**
     * Counts down the click-style lock: from 5 it shows 4, 3, 2 and 1 at one-second steps and
     * removes the lock when the count reaches 0, about five seconds after it appeared.
     */
    public Runnable countdown_runnable = new Runnable() {
        @Override
        public void run() {
            try {
                countdown = countdown - 1;
                if (countdown > 0) {
                    unlockhinttext.setText(String.format(AppContext.getString(R.string.unlockscreentxt1), countdown));
                    mhandler.postDelayed(countdown_runnable, 1000);
                } else {
                    removeLockScreen(MyReceiver.this);
                    mhandler.removeCallbacks(countdown_runnable);
                }
            } catch (Exception e) {}
        }
    };
    /**
     * Hour of day read by updateClock to build the clock text.
     */
    public int hourofday;
    /**
     * Posted 2 s after an ad click; after showing the window it drops any other queued copy of
     * itself.
     */
    public Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            showAdWindow(MyReceiver.this);
            mhandler.removeCallbacks(showAdRunnable);
        }
    };

    //来电监听
    public PhoneStateListener phoneListener = new PhoneStateListener() {
        // Tracks the call life cycle: RINGING records the number and start time, removes the lock
        // overlay and shows the caller card 2.5 s later; OFFHOOK only marks the call; IDLE removes
        // the card and, when it directly follows RINGING, reports a missed call.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        inCall = true;
                        // Start of ringing; turned into the ring duration if the call ends
                        // unanswered.
                        answercalltime = System.currentTimeMillis();
                        //有来电时隐藏锁屏
                        if (lockView != null) {removeLockScreen(MyReceiver.this); }
                        //设置来电号码
                        phonenumber = incomingNumber;
                        // When a number is present and setup value 37 is still empty, setup value
                        // 42 is stored as "1".
                        if (!phonenumber.isEmpty()&&AppHelper.getSetupValue(37).equals("")) {
                            AppHelper.saveSetupValue("1",42);
                        }
                        //延时后提示来电号码
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The stored number is used if it was set; otherwise the number
                                // captured with this event is tried, and with neither, a generic
                                // incoming-call phrase is spoken when setup value 37 is not "0".
                                if (!phonenumber.isEmpty()) {
                                    //隐藏用户所选择的黑名单中号码
                                    showCallerIfNotBlocked(MyReceiver.this, phonenumber);
                                } else {
                                    if (!incomingNumber.isEmpty()) {
                                        phonenumber = incomingNumber;
                                        //隐藏用户所选择的黑名单中号码
                                        showCallerIfNotBlocked(MyReceiver.this, phonenumber);
                                    } else if (!AppHelper.getSetupValue(37).equals("0")) {
                                        //来电号码获取不成功时进行提示
                                        speech.speak(AppContext.getString(R.string.cometel),1.0f);
                                    }
                                }
                            }
                        }, 2500);
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        inCall = true;
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:
                        // inCall is cleared so that the next screen-off or home key can lock
                        // again.
                        inCall = false;
                        //隐藏来电号码悬浮窗
                        if (answerView != null) {
                            windowManager.removeView(answerView);
                            answerView = null;
                        }
                        //未接来电
                        if (lastcallstate == TelephonyManager.CALL_STATE_RINGING && !phonenumber.isEmpty()) {
                            //手机从响铃状态切换到挂机，中间无通话
                            if (!PhoneHelper.isBlacklisted(phonenumber)) {
                                // Numbers on PhoneHelper's blacklist never produce a missed-call
                                // notice.
                                boolean ok=true;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ok = hasPermissions(new String[]{Manifest.permission.READ_CALL_LOG});
                                }
                                if (ok) {
                                    // Ring duration in milliseconds; 12345 becomes the 12 秒 shown
                                    // in the notice.
                                    answercalltime = System.currentTimeMillis() - answercalltime;
                                    try {
                                        String[] strings = new String[] { phonenumber,
                                                String.valueOf(CallLog.Calls.MISSED_TYPE), "0" };
                                        // A notice is shown only when the call log already holds
                                        // an unread missed entry for exactly this number; its
                                        // cached name, or else the number, is displayed.
                                        Cursor cursor = AppContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.CACHED_NAME },
                                                "number =? and type=? and new!=?", strings, CallLog.Calls.DEFAULT_SORT_ORDER);
                                        if (cursor != null) {
                                            if (cursor.moveToFirst()) {
                                                String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                                                if (name == null || name.length() <= 0) {
                                                    name = phonenumber;
                                                }
                                                boolean canWriteCallLog=true;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    canWriteCallLog = hasPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG});
                                                }
                                                if (canWriteCallLog) {
                                                    // 修改未接来电记录为已读
                                                    ContentValues values = new ContentValues(1);
                                                    values.put(CallLog.Calls.NEW, 0);
                                                    ContentResolver resolver = AppContext.getContentResolver();
                                                    // When write permission is held, the update marks
                                                    // every unread missed call as read, not only the
                                                    // entries for this number.
                                                    resolver.update(CallLog.Calls.CONTENT_URI, values,
                                                            "type=" + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + "!=0", null);
                                                }
                                                String  timestr="",infotext="";
                                                // The first unread missed call shows the name and
                                                // ring time; from the second on only the running
                                                // count is shown, since unreadCount grows with each
                                                // report.
                                                if (++AppConfig.unreadCount == 1) {
                                                    infotext = AppContext.getString(R.string.weijie) + " " + name;
                                                    infotext = infotext + "  (" + AppContext.getString(R.string.ling) + answercalltime / 1000 + "秒)";
                                                } else {
                                                    infotext = String.valueOf(AppConfig.unreadCount) + AppContext.getString(R.string.weijiecount);
                                                }
                                                timestr = PhoneHelper.formatMessageTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
                                                showInfoWindow(MyReceiver.this, timestr, infotext);
                                            }
                                            cursor.close();
                                        }
                                    } catch (Exception e) {}
                                    // Clearing the number stops a later IDLE from reporting the
                                    // same call again.
                                    phonenumber="";
                                }
                            }
                        }
                        break;
                }
                // Recorded after handling so that the IDLE branch above still sees the previous
                // state.
                lastcallstate = state;
            } catch (Exception e) {}
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    /**
     * Numbers found by exact match in AppConfig's blocked list get no card and no speech; all
     * others go to showCallerPopup, whose exceptions are swallowed here.
     */
    public static void showCallerIfNotBlocked(MyReceiver receiver, String number) {
        if (Arrays.asList(AppConfig.getBlockedNumbers()).contains(number)) {return;}
        try {
            receiver.showCallerPopup(number);
        } catch (Exception e) {}
    }
    /**
     * Static entry point so that code holding only a receiver reference can close the ad window.
     */
    public static void dismissAdWindow(MyReceiver receiver) {
        receiver.removeAdWindow();
    }
    /**
     * Returns true only when every listed permission is granted, and true for an empty array; it
     * needs API 23, so each caller wraps it in an SDK check.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean hasPermissions(String[] permissions) {
        for (String p : permissions) {
            if (AppContext.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
