package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.core.AppConfig;
import app.core.AppHelper;
import app.core.DatabaseHelper;
import app.core.DesktopFragment;
import app.core.PhoneHelper;
import app.core.PlayStartStore;
import app.core.SpeechHelper;

/** The settings list (home's settings button, for result 20003) and the screens its rows open. */
public class SettingsTest extends AppTestBase {

    private ActivityController<MainActivity> home;
    private MainActivity main;

    /** Home screen on a new phone, agreement accepted, then its settings button. */
    private setting openSettings() {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        Agree agree = launched(Agree.class);
        agree.findViewById(R.id.button1).performClick();
        back(main, agree);
        main.findViewById(R.id.setup_layout).performClick();
        home.pause();
        return launched(setting.class);
    }

    /** Creates the activity the app started last, from the Intent it built (the queue gives the newest first). */
    private static <T extends Activity> T launched(Class<T> cls) {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        assertEquals(cls.getName(), last.getComponent().getClassName());
        return Robolectric.buildActivity(cls, last).setup().get();
    }

    private static void back(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void toggle(setting st, int row) {
        st.adapter.getView(row, null, st.listView).findViewById(R.id.toggleButton1).performClick();
    }

    private static void type(Lockpassword lp, String digits) {
        for (char c : digits.toCharArray()) {
            int pos = c == '0' ? 9 : c - '1';
            lp.keypadGrid.performItemClick(null, pos, pos);
        }
        idle(800);
    }

    private static String message(Messagebox box) {
        return box.getIntent().getStringExtra("messagetxt");
    }

    @Test
    public void rowsAskForPermissionsThenFlipTheirValuesAndExitClosesTheApp() {
        // another launcher is the default: the exit row shows
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.android.launcher3";
        other.activityInfo.name = "com.android.launcher3.Launcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), other);
        setting st = openSettings();
        assertEquals("0", st.items.get(1)[1]);

        // 锁屏: overlay permission first
        toggle(st, 1);
        Messagebox ask = launched(Messagebox.class);
        assertEquals(st.getString(R.string.ALERT_WINDOW), message(ask));
        ask.findViewById(R.id.okbtn).performClick();
        back(st, ask);
        Intent overlay = shadowOf(st).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(st).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        idle(500);
        assertEquals("1", AppHelper.getSetupValue(9));
        assertEquals("1", st.items.get(1)[1]);
        // 授权回来半秒内离开设置: 仍然保存
        AppHelper.saveSetupValue("0", 9);
        ActivityController<setting> left = Robolectric.buildActivity(setting.class).setup();
        left.get().onActivityResult(40, Activity.RESULT_CANCELED, null);
        left.pause().stop().destroy();
        idle(500);
        assertEquals("1", AppHelper.getSetupValue(9));

        // 陌生来电提醒: phone and contacts permissions first
        toggle(st, 3);
        String[] asked = shadowOf(st).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CONTACTS, asked[1]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        st.onRequestPermissionsResult(50, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("1", AppHelper.getSetupValue(1));

        // 退出系统: asks, then closes the app
        st.listView.performItemClick(null, 22, 22);
        Messagebox exit = launched(Messagebox.class);
        exit.findViewById(R.id.okbtn).performClick();
        back(st, exit);
        assertTrue(main.isFinishing());
        assertTrue(st.isFinishing());
    }

    @Test
    public void passwordLockRefusesRowsUntilThePasswordIsGiven() {
        setting st = openSettings();
        st.findViewById(R.id.locksettingbtn).performClick();
        Locksel sel = launched(Locksel.class);
        sel.findViewById(R.id.lockselbtn1).performClick();
        back(st, sel);
        Lockpassword lp = launched(Lockpassword.class);
        type(lp, "123");
        type(lp, "123");
        assertEquals("123", AppHelper.getSetupValue(46));

        st.findViewById(R.id.locksettingbtn).performClick();
        sel = launched(Locksel.class);
        sel.findViewById(R.id.lockselbtn).performClick();
        back(st, sel);
        assertEquals("1", AppHelper.getSetupValue(45));
        st.listView.performItemClick(null, 12, 12);
        assertEquals(st.getString(R.string.notset), message(launched(Messagebox.class)));
        toggle(st, 1);
        assertEquals(st.getString(R.string.notset), message(launched(Messagebox.class)));

        st.findViewById(R.id.locksettingbtn).performClick();
        sel = launched(Locksel.class);
        sel.findViewById(R.id.lockselbtn).performClick();
        back(st, sel);
        lp = launched(Lockpassword.class);
        type(lp, "124");
        assertEquals(lp.getString(R.string.passworderror), lp.markText.getText().toString());
        type(lp, "123");
        back(st, lp);
        assertEquals("0", AppHelper.getSetupValue(45));
        assertFalse(st.locked);
    }

    @Test
    public void changingThePasswordAsksTheOldOneRefusesAMismatchAndCanClearIt() {
        AppHelper.saveSetupValue("123", 46);
        setting st = openSettings();
        st.findViewById(R.id.locksettingbtn).performClick();
        Locksel sel = launched(Locksel.class);
        sel.findViewById(R.id.lockselbtn1).performClick();
        back(st, sel);
        Lockpassword lp = launched(Lockpassword.class);
        type(lp, "123");
        type(lp, "456");
        type(lp, "457");
        assertEquals(lp.getString(R.string.configpassworderr), lp.markText.getText().toString());
        assertEquals("123", AppHelper.getSetupValue(46));
        lp.cancelPasswordButton.performClick();
        assertEquals("", AppHelper.getSetupValue(46));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void desktopStyleColourAndGalleryPhotoCutToScreenReloadAtHome() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        setting st = openSettings();
        st.listView.performItemClick(null, 10, 10);
        Setupwindowstype w = launched(Setupwindowstype.class);
        w.colorRadio.performClick();
        w.findViewById(R.id.colorbtn3).performClick();
        assertEquals("1", AppHelper.getSetupValue(6));
        assertEquals("3", AppHelper.getSetupValue(14));

        // the phone's wallpaper saved before (WallpaperManager cannot load under Robolectric 4.18.1 on SDK 35)
        PhoneHelper.saveBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), AppConfig.imageDir, "screenimgae.jpg");
        w.wallpaperRadio.performClick();
        w.findViewById(R.id.button1).performClick();
        Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a tall photo, red at the top: cut to the screen's shape from its middle
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = w.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        Bitmap tall = Bitmap.createBitmap(200, 1000, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.GREEN);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 200; x++) {
                tall.setPixel(x, y, Color.RED);
            }
        }
        try (OutputStream out = w.getContentResolver().openOutputStream(uri)) {
            tall.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Bitmap saved = BitmapFactory.decodeFile(AppConfig.imageDir + "/screenimgae.jpg");
        assertEquals(PhoneHelper.screenHeight * saved.getWidth() / PhoneHelper.screenWidth, saved.getHeight());
        assertTrue(Color.red(saved.getPixel(0, 0)) < 60 && Color.green(saved.getPixel(0, 0)) > 200);

        back(st, w);
        assertEquals("壁纸", st.items.get(10)[3]);
        st.findViewById(R.id.returnbtn).performClick();
        back(main, st);
        assertEquals(0, AppConfig.backgroundPending);
        assertTrue(main.mainLayout.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void hourlyAnnouncementHoursAndSwitchShowInTheRow() {
        setting st = openSettings();
        st.listView.performItemClick(null, 14, 14);
        Baoshisetup b = launched(Baoshisetup.class);
        b.adapter.getView(6, null, b.listView).findViewById(R.id.name).performClick();
        assertEquals("000000011111111111111110", AppHelper.getSetupValue(13));
        back(st, b);
        assertTrue(st.items.get(14)[3].startsWith("7点 8点"));

        b.findViewById(R.id.onoffbtn).performClick();
        assertEquals("0", AppHelper.getSetupValue(12));
        back(st, b);
        assertEquals(st.getString(R.string.disableuse), st.items.get(14)[3]);
    }

    @Test
    public void fontSizeAndTwelveHourClockCloseSettingsAndRefreshHome() {
        setting st = openSettings();
        st.listView.performItemClick(null, 12, 12);
        Fontsize f = launched(Fontsize.class);
        ((RadioButton) f.sizeGroup.findViewWithTag("28")).performClick();
        f.clock12Radio.performClick();
        f.findViewById(R.id.returnbtn).performClick();
        assertEquals("28", AppHelper.getSetupValue(24));
        assertEquals(28, AppConfig.getTextSize(0));
        assertEquals("1", AppHelper.getSetupValue(32));

        back(st, f);
        assertTrue(st.isFinishing());
        back(main, st);
        home.resume();
        idle(100);
        assertFalse(AppConfig.settingChanged);
        DesktopFragment page0 = (DesktopFragment) main.getSupportFragmentManager().getFragments().get(0);
        assertEquals(PhoneHelper.getDayPeriod(DesktopFragment.currentHour), page0.timeName.getText().toString());
    }

    @Test
    public void leavingFontSizeUnchangedKeepsSettingsOpen() {
        setting st = openSettings();
        st.listView.performItemClick(null, 12, 12);
        Fontsize f = launched(Fontsize.class);
        f.findViewById(R.id.returnbtn).performClick();
        back(st, f);
        assertFalse(st.isFinishing());
    }

    @Test
    public void systemMessagesNewestFirstMoreOnScrollMarkedReadDeleted() {
        setting st = openSettings();
        for (int i = 1; i <= 55; i++) {
            PhoneHelper.saveInfoMessage("0", "", "消息" + i);
        }
        st.listView.performItemClick(null, 20, 20);
        Information info = launched(Information.class);
        assertEquals(50, info.items.size());
        assertEquals("消息55", info.items.get(0).text);
        Cursor unread = DatabaseHelper.database.rawQuery("select count(*) from information where readyet=1", null);
        unread.moveToFirst();
        assertEquals(0, unread.getInt(0));
        unread.close();

        info.listView.setSelection(49);
        idle(100);
        shadowOf(info.listView).getOnScrollListener().onScrollStateChanged(info.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(55, info.items.size());
        assertEquals("消息1", info.items.get(54).text);

        info.mAdapter.getView(0, null, info.listView).findViewById(R.id.delbtn).performClick();
        assertEquals(54, info.items.size());
        assertEquals("消息54", info.items.get(0).text);
        info.clearbtn.performClick();
        assertEquals(0, info.items.size());
        Cursor left = DatabaseHelper.database.rawQuery("select count(*) from information", null);
        left.moveToFirst();
        assertEquals(0, left.getInt(0));
        left.close();
    }

    @Test
    public void soundOptionStoredSpeakingChoicesSavedAndCustomSoundButton() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        setting st = openSettings();
        shadowOf(SpeechHelper.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        st.listView.performItemClick(null, 6, 6);
        Setupsound s = launched(Setupsound.class);
        assertTrue(AppConfig.ttsReady);
        assertEquals(View.INVISIBLE, s.settingsButton.getVisibility());
        s.radioOption2.performClick();
        assertEquals(View.VISIBLE, s.settingsButton.getVisibility());
        assertTrue(Robolectric.buildActivity(Setupsound.class, s.getIntent()).setup().get().radioOption2.isChecked());

        s.chkBoxContact.performClick();
        assertEquals("0", AppHelper.getSetupValue(36));
        s.chkBoxCometel.performClick();
        String[] asked = shadowOf(s).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CALL_LOG, asked[1]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        s.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("1", AppHelper.getSetupValue(37));
        assertTrue(s.chkBoxCometel.isChecked());

        s.settingsButton.performClick();
        launched(Configsound.class);
    }

    @Test
    public void recordingCountsDownThenSavesWhatWasSaidOrSaysNothingHeard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        setting st = openSettings();
        st.listView.performItemClick(null, 6, 6);
        Setupsound s = launched(Setupsound.class);
        s.radioOption2.performClick();
        s.settingsButton.performClick();
        Configsound c = launched(Configsound.class);

        c.findViewById(R.id.recordbtn).performClick();
        Record r = launched(Record.class);
        assertEquals("3", r.countdownText.getText().toString());
        idle(3300);
        assertTrue(PlayStartStore.recording);
        assertEquals(AppConfig.voiceDir + "/soundtmp.amr", shadowOf(PlayStartStore.recorder).getOutputPath());
        // nothing heard for ten seconds (Record times with the wall clock)
        PlayStartStore.startTime -= 10000;
        idle(100);
        assertTrue(r.isFinishing());
        assertEquals(r.getString(R.string.nosound), message(launched(Messagebox.class)));

        c.findViewById(R.id.recordbtn).performClick();
        r = launched(Record.class);
        idle(3300);
        // the microphone wrote the recording and heard a voice, then silence
        try (FileOutputStream out = new FileOutputStream(AppConfig.voiceDir + "/soundtmp.amr")) {
            out.write("#!AMR\n".getBytes());
        }
        PlayStartStore.tryCount = 3;
        idle(100);
        assertTrue(r.isFinishing());
        assertTrue(new File(AppConfig.voiceDir, Configsound.SOUND_FILE).exists());
        assertEquals(r.getString(R.string.recorderok), message(launched(Messagebox.class)));
        back(c, r);
        assertTrue(c.soundText.getText().toString().startsWith("已录制自定义铃声"));
    }

    @Test
    public void cacheRowShowsTheSizeAndClearsOverTwoMegabytes() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "big"))) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        setting st = openSettings();
        idle(100);
        assertEquals("3.0MB " + st.getString(R.string.clicktoclear), st.items.get(18)[3]);
        st.listView.performItemClick(null, 18, 18);
        idle(100);
        assertEquals(st.getString(R.string.clearcacheok), st.items.get(18)[3]);
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "big").exists());
    }
}
