package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.core.AppConfig;
import app.core.AppHelper;

/** The phone hub (Mainphone): its tabs, the dial pad and the Telselect switches. */
public class MainphoneTest extends AppTestBase {

    /** Opens Mainphone from the home screen's phone tile (first run, its agreement left open), permissions granted. */
    static Mainphone openPhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the agreement the first run opens
        }
        home.findViewById(R.id.tel_layout).performClick();
        Mainphone phone = Robolectric.buildActivity(Mainphone.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return phone;
    }

    @Test
    public void tabsFollowSetupsAndClicksAndBackWaitsWhileBusy() {
        AppHelper.saveSetupValue("2", 3);
        Mainphone phone = openPhone();
        assertEquals(2, phone.currentTab);
        assertEquals(0, phone.callLogFragment.type);
        assertEquals("拨号", phone.messageText.getText().toString());
        phone.messageLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, phone.currentTab);
        assertTrue(phone.messageFragment.isVisible());
        assertFalse(phone.callLogFragment.isVisible());
        phone.contactsLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(phone.contactsFragment.isVisible());
        assertEquals("1", AppHelper.getSetupValue(3));

        AppConfig.busy = true;
        phone.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(phone.isFinishing());
        AppConfig.busy = false;
        phone.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(phone.isFinishing());

        // 未接来电浮窗 (OverlayOpenClick): 打开通话记录的未接页
        Mainphone missed = Robolectric.buildActivity(Mainphone.class,
                new Intent(RuntimeEnvironment.getApplication(), Mainphone.class).putExtra("notification", "1")).setup().get();
        assertEquals(2, missed.currentTab);
        assertEquals(1, missed.callLogFragment.type);
        // 带其他附加数据打开: 按上次的页面
        AppHelper.saveSetupValue("1", 3);
        Mainphone other = Robolectric.buildActivity(Mainphone.class,
                new Intent(RuntimeEnvironment.getApplication(), Mainphone.class).putExtra("tel", "13800000001")).setup().get();
        assertEquals(1, other.currentTab);
    }

    @Test
    public void dialPadKeysDeleteAndCall() {
        AppHelper.saveSetupValue("0", 3);
        Mainphone phone = openPhone();
        GridView keys = phone.messageFragment.gridView;
        keys.performItemClick(null, 0, 0);
        keys.performItemClick(null, 10, 10);
        keys.performItemClick(null, 10, 10);
        keys.performItemClick(null, 11, 11);
        assertEquals("100#", phone.messageFragment.numberText.getText().toString());
        phone.findViewById(R.id.delbtn).performClick();
        assertEquals("100", phone.messageFragment.numberText.getText().toString());
        phone.findViewById(R.id.callbtn).performClick();
        Intent call = shadowOf(phone).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:100"), call.getData());
    }

    @Test
    public void telselectHidesDialAndCallLogTabsOnNextOpen() {
        Telselect select = Robolectric.buildActivity(Telselect.class).setup().get();
        assertEquals("拨号窗", ((TextView) select.findViewById(R.id.textview1)).getText().toString());
        select.onOffButton1.performClick();
        select.onOffButton2.performClick();
        assertEquals("0", AppHelper.getSetupValue(20));
        assertEquals("0", AppHelper.getSetupValue(21));

        Mainphone phone = openPhone();
        assertEquals(View.GONE, phone.messageLayout.getVisibility());
        assertEquals(View.GONE, phone.callLogLayout.getVisibility());
        assertEquals(View.GONE, phone.findViewById(R.id.menulayout).getVisibility());
        assertEquals(1, phone.currentTab);
        assertNull(phone.messageFragment);

        select.onOffButton1.performClick();
        assertEquals(View.VISIBLE, openPhone().messageLayout.getVisibility());
    }
}
