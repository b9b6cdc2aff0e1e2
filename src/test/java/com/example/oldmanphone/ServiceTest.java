package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.core.AppConfig;
import app.core.AppHelper;
import app.core.CalendarDate;
import app.core.DatabaseHelper;
import app.core.PhoneHelper;
import app.core.PlayStartStore;
import app.core.SpeechHelper;

/** phoneService and the MyReceiver it registers: lock screen, home key, caller and missed-call overlays, ad return, hourly announcement. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest extends AppTestBase {

    private static final TimeZone ZONE = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<phoneService> service;

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /** The home screen starts phoneService (MainActivity.onCreate); the system creates and starts it from that Intent. */
    private MyReceiver startService() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the agreement the first run opens
        }
        service = Robolectric.buildService(phoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // the phone's wallpaper saved before, for the lock screen (WallpaperManager cannot load under Robolectric 4.18.1 on SDK 35)
        PhoneHelper.saveBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), AppConfig.imageDir, "screenimgae.jpg");
        return service.get().receiver;
    }

    /** The speech engine reports ready (onInit) and is bound to its service, as on a phone with TTS. */
    private static void speechEngineReady() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        ReflectionHelpers.setField(SpeechHelper.tts, "mServiceConnection", ReflectionHelpers.callConstructor(
                Class.forName("android.speech.tts.TextToSpeech$DirectConnection"), ClassParameter.from(TextToSpeech.class, SpeechHelper.tts)));
        shadowOf(SpeechHelper.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private static String spoken() {
        idle(1);
        return shadowOf(SpeechHelper.tts).getLastSpokenText();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String nextStartedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The device clock's zone set so that local time now reads hour:minute. */
    private static void clockAt(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int offset = (hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 1440) % 1440;
        TimeZone.setDefault(new SimpleTimeZone((offset > 720 ? offset - 1440 : offset) * 60000, "test"));
    }

    @Test
    public void serviceRegistersReceiverCallListenerAlarmAndForegroundAndUndoesThemOnDestroy() {
        MyReceiver r = startService();
        assertSame(service.get(), MyReceiver.AppContext);
        IntentFilter filter = null;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver == r) filter = w.intentFilter;
        }
        Set<String> actions = new HashSet<>();
        for (int i = 0; i < filter.countActions(); i++) actions.add(filter.getAction(i));
        assertEquals(Set.of(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_BATTERY_CHANGED,
                Intent.ACTION_TIME_TICK, Intent.ACTION_CLOSE_SYSTEM_DIALOGS, "com.example.oldmanphone.ACTION_ADCLICK",
                "com.example.oldmanphone.ACTION_ADoff"), actions);
        assertSame(r.phoneListener, shadowOf(r.tManager).getListener());
        Intent timer = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("TIMER_ACTION_REPEATING", timer.getAction());
        assertEquals(MyReceiver.class.getName(), timer.getComponent().getClassName());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));

        service.destroy();
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertTrue(w.broadcastReceiver != r);
        }
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void screenOffShowsLockScreenWithClockDateLunarAndBatteryAndSwipeUnlocks() throws Exception {
        startService();
        AppHelper.saveSetupValue("1", 32);
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        View lock = MyReceiver.lockView;
        assertTrue(overlays().contains(lock));
        assertEquals("正在充电  57%", text(lock, R.id.batterytext));
        assertEquals("滑动解锁", text(lock, R.id.textView1));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        assertEquals(String.format("%02d:%02d", hour > 12 ? hour - 12 : hour, now.get(Calendar.MINUTE)), text(lock, R.id.digitalClock1));
        String[] week = {"日", "一", "二", "三", "四", "五", "六"};
        assertEquals((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DATE) + "日  星期" + week[now.get(Calendar.DAY_OF_WEEK) - 1],
                text(lock, R.id.datetext1));
        CalendarDate lunar = new CalendarDate(now);
        assertEquals(lunar.yearText() + "年 " + lunar, text(lock, R.id.weektext));

        View layout = lock.findViewById(R.id.mainlayout);
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 500, 0));
        assertNull(MyReceiver.lockView);
        assertFalse(overlays().contains(lock));

        // 背景图读取失败 (没有背景) 也能解锁
        try (FileOutputStream broken = new FileOutputStream(new File(AppConfig.imageDir, "screenimgae.jpg"))) {
            broken.write("not a picture".getBytes());
        }
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        lock = MyReceiver.lockView;
        assertNull(lock.findViewById(R.id.mainlayout).getBackground());
        lock.findViewById(R.id.mainlayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        lock.findViewById(R.id.mainlayout).dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 500, 0));
        assertFalse(overlays().contains(lock));
    }

    @Test
    public void homeKeyCountsDownThenAppComesToFrontAsAfterScreenOff() {
        startService();
        AppHelper.saveSetupValue("2", 17);
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        View lock = MyReceiver.lockView;
        assertTrue(overlays().contains(lock));
        assertEquals("5秒后自动解锁", text(lock, R.id.textView1));
        idle(1000);
        assertEquals("4秒后自动解锁", text(lock, R.id.textView1));
        idle(4000);
        assertFalse(overlays().contains(lock));
        TopnullActivity front = Robolectric.buildActivity(TopnullActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle(200);
        assertTrue(front.isFinishing());

        AppHelper.saveSetupValue("0", 9);
        AppHelper.saveSetupValue("0", 43);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(overlays().contains(MyReceiver.view_topnull));
        idle(5000);
        assertNull(nextStartedActivity());
        AppHelper.saveSetupValue("1", 43);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(5000);
        assertEquals(TopnullActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void incomingCallShowsCallerWithPhotoBlacklistOrCautionAndSpeaksIt() throws Exception {
        long zhang = ContactsTest.addContact("张三", "13900000001");
        ContactsTest.addData(zhang, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, ContactsTest.jpeg(Color.BLUE));
        MyReceiver r = startService();
        try (FileOutputStream out = new FileOutputStream(AppConfig.photoDir + "/13900000001.jpg")) {
            out.write(ContactsTest.jpeg(Color.RED));
        }
        speechEngineReady();
        TelephonyManager tm = r.tManager;
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000001");
        idle(2000);
        assertNull(MyReceiver.answerView);
        idle(500);
        View caller = MyReceiver.answerView;
        assertTrue(overlays().contains(caller));
        assertEquals("张三", text(caller, R.id.name));
        assertEquals("13900000001", text(caller, R.id.phone));
        assertEquals(View.GONE, caller.findViewById(R.id.textView1).getVisibility());
        Bitmap photo = ((BitmapDrawable) ((ImageView) caller.findViewById(R.id.photo)).getDrawable()).getBitmap();
        assertTrue(Color.red(photo.getPixel(4, 4)) > 200);
        assertEquals("张三来电话了", spoken());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(overlays().contains(caller));
        assertNull(MyReceiver.answerView);

        DatabaseHelper.database.execSQL("insert into phoneblacklist (tel) values ('13800000009')");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000009");
        idle(2500);
        assertEquals("黑名单", text(MyReceiver.answerView, R.id.textView1));
        assertEquals(View.VISIBLE, MyReceiver.answerView.findViewById(R.id.textView1).getVisibility());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        AppHelper.saveSetupValue("1", 1);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13700000000");
        idle(2500);
        assertEquals("谨慎接听", text(MyReceiver.answerView, R.id.textView1));
        assertEquals("13700000000来电话了、谨慎接听", spoken());
    }

    @Test
    public void missedCallNoticeOpensMissedCallsOrIsCleared() {
        TelephonyManager tm = startService().tManager;
        for (int call = 1; call <= 2; call++) {
            ContentValues missed = new ContentValues();
            missed.put(Calls.NUMBER, "13900000002");
            missed.put(Calls.CACHED_NAME, "李四");
            missed.put(Calls.TYPE, Calls.MISSED_TYPE);
            missed.put(Calls.DATE, System.currentTimeMillis());
            missed.put(Calls.DURATION, 0);
            app.getContentResolver().insert(Calls.CONTENT_URI, missed);
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000002");
            idle(3000);
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
            assertEquals(call, AppConfig.unreadCount);
            assertTrue(overlays().contains(MyReceiver.InfoView));
            View notice = MyReceiver.InfoView;
            if (call == 1) {
                assertTrue(text(notice, R.id.messagetxt).startsWith("未接来电 李四  (响铃"));
                notice.findViewById(R.id.messagetxt).performClick();
                Mainphone phone = Robolectric.buildActivity(Mainphone.class, shadowOf(app).getNextStartedActivity()).setup().get();
                assertEquals(2, phone.currentTab);
                assertEquals(1, phone.callLogFragment.type);
            } else {
                assertEquals("2个未接来电", text(notice, R.id.messagetxt));
                notice.findViewById(R.id.clearbtn).performClick();
            }
            assertNull(MyReceiver.InfoView);
            assertFalse(overlays().contains(notice));
        }
    }

    @Test
    public void adClickShowsReturnButtonThatBringsAppBackAndAdOffRemovesIt() {
        startService();
        send(new Intent("com.example.oldmanphone.ACTION_ADCLICK"));
        assertNull(MyReceiver.adView);
        idle(2000);
        View back = MyReceiver.adView;
        assertTrue(overlays().contains(back));
        back.findViewById(R.id.imageButton).performClick();
        assertFalse(overlays().contains(back));
        assertEquals(TopnullActivity.class.getName(), nextStartedActivity());

        send(new Intent("com.example.oldmanphone.ACTION_ADCLICK"));
        idle(2000);
        back = MyReceiver.adView;
        assertTrue(overlays().contains(back));
        send(new Intent("com.example.oldmanphone.ACTION_ADoff"));
        assertFalse(overlays().contains(back));
        assertNull(MyReceiver.adView);
    }

    @Test
    public void hourlyAlarmPlaysTheTimeOrSpeaksItAndRearmsForTheNextHour() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        startService();
        clockAt(20, 59);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle(0);
        assertNull(PlayStartStore.player);
        assertEquals(21, hourOf(alarms().peekNextScheduledAlarm()));

        clockAt(21, 0);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        assertEquals(Arrays.asList(R.raw.ding, R.raw.nowtime, R.raw.num2, R.raw.num10, R.raw.num1, R.raw.dian), playedClips());
        assertEquals(22, hourOf(alarms().peekNextScheduledAlarm()));

        speechEngineReady();
        clockAt(22, 0);
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(R.raw.ding, shadowOf(PlayStartStore.player).getSourceResId());
        assertEquals("现在时间、22点", spoken());
    }

    @Test
    public void announcementSaysTwoAndMinutesOnTwelveHourClockAndKeepsQuietOffHoursOrWhenOff() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        startService();
        clockAt(13, 59);
        send(new Intent(Intent.ACTION_TIME_TICK));
        AppHelper.saveSetupValue("1", 32);
        clockAt(14, 5);
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(Arrays.asList(R.raw.ding, R.raw.nowtime, R.raw.two, R.raw.dian, R.raw.num0, R.raw.num5, R.raw.minute),
                playedClips());
        AppHelper.saveSetupValue("111111111111111011111111", 13);
        clockAt(15, 0);
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertNull(PlayStartStore.player);
        AppHelper.saveSetupValue("0", 12);
        clockAt(16, 0);
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertNull(PlayStartStore.player);
    }

    /** The clips PlayStartStore plays one after another (each 10 ms long). */
    private static List<Integer> playedClips() {
        idle(0);
        List<Integer> clips = new ArrayList<>();
        while (PlayStartStore.playing) {
            clips.add(shadowOf(PlayStartStore.player).getSourceResId());
            idle(10);
        }
        return clips;
    }

    private static int hourOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(0, at.get(Calendar.MINUTE));
        return at.get(Calendar.HOUR_OF_DAY);
    }
}
