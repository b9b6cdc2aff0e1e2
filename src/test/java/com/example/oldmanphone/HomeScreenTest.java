package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.core.AppHelper;
import app.core.CalendarDate;
import app.core.DatabaseHelper;
import app.core.DesktopFragment;
import app.core.PhoneHelper;

/** The home screen: desktop tiles, choosing and ordering them, flashlight, splash, badges and notices. */
public class HomeScreenTest extends AppTestBase {

    /** First run: the agreement opens and is accepted, the desktop shows. */
    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 2, null);
        return main;
    }

    /** An installed app with a launcher activity. */
    private static void installApp(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    private static List<DesktopFragment> pages(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        List<DesktopFragment> pages = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            pages.add((DesktopFragment) f);
        }
        pages.sort((a, b) -> a.pageIndex - b.pageIndex);
        return pages;
    }

    /** The tiles' packages, page by page, empty cells as "". */
    private static List<List<String>> tiles(MainActivity main) {
        List<List<String>> all = new ArrayList<>();
        for (DesktopFragment page : pages(main)) {
            List<String> names = new ArrayList<>();
            for (DesktopFragment.DesktopItem item : page.items) {
                names.add(item == null ? "" : item.packageName);
            }
            all.add(names);
        }
        return all;
    }

    private static void clickTile(MainActivity main, String pkg) {
        for (DesktopFragment page : pages(main)) {
            for (int i = 0; i < page.items.size(); i++) {
                if (page.items.get(i) != null && page.items.get(i).packageName.equals(pkg)) {
                    page.gridView.performItemClick(page.gridView.getChildAt(i), i, i);
                    return;
                }
            }
        }
        fail("no tile " + pkg);
    }

    /** Answers the message box the caller opened and hands its result back. */
    private static Messagebox answer(Activity caller, boolean yes) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        Messagebox box = Robolectric.buildActivity(Messagebox.class, request).setup().get();
        box.findViewById(yes ? R.id.okbtn : R.id.cancelbtn).performClick();
        shadowOf(caller).receiveResult(request, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
        return box;
    }

    private static void addApp(String pkg) {
        new DatabaseHelper().openDatabase();
        DatabaseHelper.database.execSQL("insert into programlist (packageName,fixed,checked,canhide,sort) values (?,?,?,?,?)",
                new String[]{pkg, "0", "0", "1", "0"});
    }

    private static int count(String sql) {
        Cursor c = DatabaseHelper.database.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static int numsNew(String pkg) {
        Cursor c = DatabaseHelper.database.rawQuery("select numsNew from programlist where packageName=?", new String[]{pkg});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The colours of the desktop and of page 0's first tiles. */
    private static List<Integer> backgrounds(MainActivity main, int tiles) {
        List<Integer> colors = new ArrayList<>();
        colors.add(((ColorDrawable) main.mainLayout.getBackground()).getColor());
        DesktopFragment page0 = pages(main).get(0);
        for (int i = 0; i < tiles; i++) {
            colors.add(((ColorDrawable) page0.gridView.getChildAt(i).findViewById(R.id.mainlayout).getBackground()).getColor());
        }
        return colors;
    }

    private static List<Integer> colors(MainActivity main, int... res) {
        List<Integer> colors = new ArrayList<>();
        for (int r : res) {
            colors.add(ContextCompat.getColor(main, r));
        }
        return colors;
    }

    @Test
    public void desktopShowsTheTilesInOrderAndEachOpensItsScreen() {
        installApp("com.example.game", "游戏");
        AppHelper.saveSetupValue("1", 32);
        AppHelper.saveSetupValue("2", 27);
        AppHelper.saveSetupValue("8001", 28);
        AppHelper.saveSetupValue("9001", 44);
        MainActivity main = home();

        // 时间条：12 小时制带时段、日期、农历、星期
        DesktopFragment first = pages(main).get(0);
        Calendar now = Calendar.getInstance();
        assertEquals(PhoneHelper.getDayPeriod(now.get(Calendar.HOUR_OF_DAY)), first.timeName.getText().toString());
        assertTrue(Integer.parseInt(first.clockText.getText().toString().split(":")[0]) <= 12);
        assertTrue(first.dateText.getText().toString().startsWith((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日"));
        assertTrue(first.dateText.getText().toString().endsWith(new CalendarDate(now).toString()));
        assertEquals(DesktopFragment.weekNames[now.get(Calendar.DAY_OF_WEEK) - 1], first.weekText.getText().toString());
        first.timeLayout.performClick();
        Intent almanac = shadowOf(main).getNextStartedActivity();
        assertEquals(Huangli.class.getName(), almanac.getComponent().getClassName());
        assertEquals(first.weekText.getText().toString(), almanac.getCharSequenceExtra("week").toString());

        // 用户添加的应用排在六个固定图标之后；首页两行、其后三行（两列），编辑图标最后
        addApp("com.example.game");
        addApp("com.example.gone");
        DatabaseHelper.database.execSQL("update programlist set numsNew=2 where packageName='com.example.game'");
        main.refreshPages();
        main.pagerAdapter.notifyDataSetChanged();
        assertEquals(Arrays.asList(
                Arrays.asList("sms", "soscall", "mylocation", "Magnifying"),
                Arrays.asList("sanyanggjbtn", "jisuan", "com.example.game", "com.example.gone", "editdesktopbtn", "")),
                tiles(main));
        assertEquals(2, main.indicatorLayout.getChildCount());
        // 图案格子（设置项 6 为 2）：桌面为所选颜色（设置项 14 为 4），图标从所选颜色起交替
        assertEquals(colors(main, R.color.darkorchid, R.color.darkorchid, R.color.crimson, R.color.darkcyan),
                backgrounds(main, 3));

        String[][] opens = {{"sms", Sms.class.getName()}, {"soscall", Sos.class.getName()},
                {"mylocation", myLocation.class.getName()}, {"Magnifying", Magnifying.class.getName()},
                {"jisuan", JisuanmainActivity.class.getName()}};
        for (String[] open : opens) {
            clickTile(main, open[0]);
            assertEquals(open[0], open[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        clickTile(main, "sanyanggjbtn");
        Intent news = shadowOf(main).getNextStartedActivity();
        assertEquals("news", news.getAction());
        assertEquals("2", news.getStringExtra("adname"));
        assertEquals("8001", news.getStringExtra("appid"));
        assertEquals("9001", news.getStringExtra("postid"));

        // 应用图标：打开应用并清除新消息标记
        clickTile(main, "com.example.game");
        assertEquals("com.example.game", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(pages(main).get(1).items.get(2).hasNewItems);
        assertEquals(0, numsNew("com.example.game"));

        // 已卸载的应用：询问后从桌面删除
        clickTile(main, "com.example.gone");
        Messagebox box = answer(main, true);
        assertEquals(main.getString(R.string.runappfail), ((TextView) box.findViewById(R.id.messagetxt)).getText().toString());
        assertFalse(tiles(main).get(1).contains("com.example.gone"));
    }

    @Test
    public void colourCellsChosenInSettingsRedrawTheDesktopInThreeColumns() {
        MainActivity main = home();
        main.findViewById(R.id.setup_layout).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        Setupwindowstype style = Robolectric.buildActivity(Setupwindowstype.class).setup().get();
        style.findViewById(R.id.radio1).performClick();// 彩色格子
        style.findViewById(R.id.colorbtn2).performClick();
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Arrays.asList("sms", "soscall", "mylocation", "Magnifying", "sanyanggjbtn", "jisuan"),
                Arrays.asList("editdesktopbtn", "", "", "", "", "", "", "", "")), tiles(main));
        assertEquals(colors(main, R.color.limegreen, R.color.limegreen, R.color.darkorange, R.color.limegreen),
                backgrounds(main, 3));
    }

    /** The list's rows once laid out. */
    private static View row(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = activity.findViewById(R.id.listView1);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<String> programs(ProgramList list) {
        List<String> names = new ArrayList<>();
        for (ProgramList.ProgramItem item : list.programs) {
            names.add(item.packageName + (item.checked ? "+" : ""));
        }
        return names;
    }

    @Test
    public void choosingProgramsAddsAndRemovesTiles() {
        installApp("com.example.game", "游戏");
        installApp("com.example.mail", "邮件");
        // 名称带样式的启动项
        ResolveInfo styled = new ResolveInfo();
        styled.nonLocalizedLabel = new SpannableString("邮件");
        styled.activityInfo = new ActivityInfo();
        styled.activityInfo.packageName = "com.example.mail";
        styled.activityInfo.name = "com.example.mail.Main";
        styled.activityInfo.applicationInfo = new ApplicationInfo();
        styled.activityInfo.applicationInfo.packageName = "com.example.mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), styled);
        MainActivity main = home();
        clickTile(main, "editdesktopbtn");
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ProgramList list = Robolectric.buildActivity(ProgramList.class, open).setup().get();
        row(list, 0);
        assertEquals(Arrays.asList("sms+", "soscall+", "mylocation+", "Magnifying+", "sanyanggjbtn+", "jisuan+"),
                programs(list).subList(0, 6));
        assertEquals(8, list.programs.size());
        assertTrue(programs(list).containsAll(Arrays.asList("com.example.game", "com.example.mail")));

        list.findViewById(R.id.button1).performClick();// 全部选中
        assertEquals(8, count("select * from programlist where fixed!='1' or checked='1'"));
        list.findViewById(R.id.button2).performClick();// 全部取消
        assertEquals(0, count("select * from programlist where fixed!='1' or checked='1'"));

        list.searchEdit.setText("游");
        list.findViewById(R.id.searchbtn).performClick();
        ((CheckBox) row(list, 0).findViewById(R.id.appname)).performClick();
        assertEquals(Arrays.asList("com.example.game+"), programs(list));
        list.searchEdit.setText("");
        View sms = row(list, 1);
        assertEquals(Arrays.asList("com.example.game+", "sms"), programs(list).subList(0, 2));
        ((CheckBox) sms.findViewById(R.id.appname)).performClick();
        assertEquals("sms+", programs(list).get(1));
        list.findViewById(R.id.returnbtn).performClick();
        assertTrue(list.isFinishing());

        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Arrays.asList("sms", "com.example.game", "", "")), tiles(main));
        assertEquals("1", AppHelper.getSetupValue(7));
        assertTrue(main.infoText.getText().toString().contains("图标已被移除"));
    }

    @Test
    public void orderingMovesTilesAndAsksBeforeLeavingUnsaved() {
        MainActivity main = home();
        clickTile(main, "editdesktopbtn");
        Intent openList = shadowOf(main).getNextStartedActivityForResult().intent;
        ProgramList list = Robolectric.buildActivity(ProgramList.class, openList).setup().get();
        row(list, 0);
        list.findViewById(R.id.sortbtn).performClick();
        Intent openSort = shadowOf(list).getNextStartedActivityForResult().intent;
        Program_sort sort = Robolectric.buildActivity(Program_sort.class, openSort).setup().get();
        row(sort, 0).findViewById(R.id.downbtn).performClick();
        sort.findViewById(R.id.savebtn).performClick();
        assertTrue(sort.isFinishing());
        shadowOf(list).receiveResult(openSort, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        list.findViewById(R.id.returnbtn).performClick();
        shadowOf(main).receiveResult(openList, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("soscall", "sms", "mylocation", "Magnifying"), tiles(main).get(0));

        Program_sort again = Robolectric.buildActivity(Program_sort.class, openSort).setup().get();
        row(again, 1).findViewById(R.id.upbtn).performClick();
        again.findViewById(R.id.returnbtn).performClick();
        assertFalse(again.isFinishing());
        answer(again, false);// 不保存
        assertTrue(again.isFinishing());
        assertEquals("soscall", Robolectric.buildActivity(Program_sort.class, openSort).setup().get().items.get(0).packageName);
    }

    /** The answer of the permission dialog, delivered as the system delivers it. */
    private static void permissionResult(Activity activity, String[] names, int result) {
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
                ClassParameter.from(Intent.class, data));
    }

    @Test
    @Config(shadows = MagnifierTest.PhoneCamera.class)
    public void torchGoesOnAndOffAfterTheCameraPermission() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity main = home();
        View led = main.findViewById(R.id.led_layout);
        assertEquals(View.VISIBLE, led.getVisibility());
        String[] camera = {Manifest.permission.CAMERA};
        led.performClick();
        assertEquals(10, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        permissionResult(main, camera, PackageManager.PERMISSION_GRANTED);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, main.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.torch, shadowOf(main.ledImage.getDrawable()).getCreatedFromResId());
        led.performClick();
        assertNull(main.camera);
        assertEquals(R.drawable.torch_off, shadowOf(main.ledImage.getDrawable()).getCreatedFromResId());

        // 拒绝后引导到应用设置页
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(camera);
        led.performClick();
        permissionResult(main, camera, PackageManager.PERMISSION_DENIED);
        answer(main, true);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.oldmanphone", settings.getDataString());

        // 手电筒开着时退出: 释放相机
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        ActivityController<MainActivity> lit = Robolectric.buildActivity(MainActivity.class).setup();
        lit.get().findViewById(R.id.led_layout).performClick();
        Camera torch = lit.get().camera;
        lit.destroy();
        assertTrue(shadowOf(torch).isReleased());
    }

    @Test
    public void splashOpensOnceTheCheckIntervalHasPassed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppHelper.saveSetupValue("1", 27);
        AppHelper.saveSetupValue("8001", 28);
        AppHelper.saveSetupValue("7001", 29);
        AppHelper.saveSetupValue("2", 39);
        AppHelper.saveSetupValue("60000", 30);// 不到 30 分钟按 30 分钟
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        AppHelper.saveSetupValue(String.valueOf(today), 22);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 2, null);
        AppHelper.saveSetupValue(String.valueOf(System.currentTimeMillis() - 20 * 60 * 1000), 15);
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        AppHelper.saveSetupValue(String.valueOf(System.currentTimeMillis() - 31 * 60 * 1000), 15);
        controller.pause().resume();
        Intent ad = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LogoActivity.class.getName(), main.getPackageManager().resolveActivity(ad, 0).activityInfo.name);
        assertEquals("1", ad.getStringExtra("adname"));
        assertEquals("8001", ad.getStringExtra("appid"));
        assertEquals("7001", ad.getStringExtra("postid"));
        assertEquals(2, ad.getIntExtra("oknums", -1));
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, new Intent(ad)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));// 无广告：倒计时后关闭
        assertTrue(logo.isFinishing());

        // 显示过的广告计入设置项 40，勾选“以后不再显示”当天不再打开
        ad.putExtra("adname", "2");
        logo = Robolectric.buildActivity(LogoActivity.class, new Intent(ad)).setup().get();
        logo.onADPresent();
        logo.onADDismissed();
        shadowOf(main).receiveResult(ad, shadowOf(logo).getResultCode(), null);
        assertEquals("1", AppHelper.getSetupValue(40));
        ad.putExtra("oknums", 0);
        logo = Robolectric.buildActivity(LogoActivity.class, new Intent(ad)).setup().get();
        logo.showAdCheckBox.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        shadowOf(main).receiveResult(ad, shadowOf(logo).getResultCode(), null);
        assertEquals(String.valueOf(today), AppHelper.getSetupValue(38));
        AppHelper.saveSetupValue("0", 15);
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void notificationRaisesTheTileCount() {
        installApp("com.example.game", "游戏");
        MainActivity main = home();
        addApp("com.example.game");
        StatusBarNotification posted = new StatusBarNotification("com.example.game", "com.example.game", 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, System.currentTimeMillis());
        Robolectric.buildService(NotificationMonitor.class).create().get().onNotificationPosted(posted);
        assertEquals(1, numsNew("com.example.game"));
        DesktopFragment page1 = pages(main).get(1);
        assertEquals("com.example.game", page1.items.get(2).packageName);
        assertEquals(View.VISIBLE, page1.gridView.getChildAt(2).findViewById(R.id.counttext).getVisibility());
    }

    @Test
    public void systemMessageShowsTheBadgeAndNotice() {
        MainActivity main = home();
        assertEquals(View.GONE, main.settingCount.getVisibility());
        PhoneHelper.saveInfoMessage("1", "新版本", "内容");
        Cursor c = DatabaseHelper.database.rawQuery("select title,readyet from information", null);
        assertTrue(c.moveToFirst());
        assertEquals("新版本", c.getString(0));
        c.close();
        assertEquals(View.VISIBLE, main.settingCount.getVisibility());
        assertEquals(View.VISIBLE, main.infoText.getVisibility());
        assertEquals("有新的系统消息", main.infoText.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, main.infoText.getVisibility());
    }

    @Test
    public void overlayPromptShowsOnceAfterSettings() {
        MainActivity main = home();
        main.findViewById(R.id.setup_layout).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(setting.class.getName(), settings.getComponent().getClassName());
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answer(main, true);
        Intent overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        AppHelper.saveSetupValue("0", 17);
        AppHelper.saveSetupValue("0", 9);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("2", AppHelper.getSetupValue(17));
        assertEquals("1", AppHelper.getSetupValue(9));
        assertEquals(Messagebox.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(false);
        main.findViewById(R.id.setup_layout).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
