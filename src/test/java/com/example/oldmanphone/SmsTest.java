package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.AppConfig;
import app.core.AppHelper;
import app.core.DesktopFragment;
import app.core.PhoneHelper;

/** Incoming SMS: the 短信 badge on the desktop and the Sms screen. */
public class SmsTest extends AppTestBase {

    /** The system's broadcast of one incoming SMS: a GSM SMS-DELIVER PDU (national number, UCS-2 text). */
    static void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[]{0x52, 0x10, 0x20, 0x30, 0x40, 0x50, 0x00}, 0, 7); // 2025-01-02 03:04:05
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void inbox(String from, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", body);
        values.put("date", date);
        values.put("type", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    private static int badge(DesktopFragment desk) {
        shadowOf(Looper.getMainLooper()).idle();
        return desk.gridView.getChildAt(0).findViewById(R.id.counttext).getVisibility();
    }

    @Test
    public void incomingSmsRaisesTheBadgeAndSmsListsTheInboxNewestFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        ContactsTest.addContact("张三", "13800138000");
        long now = System.currentTimeMillis();
        inbox("10086", "话费提醒", now - 3600000L);
        inbox("13800138000", "晚上好", now);
        AppHelper.saveSetupValue("1", 31);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        DesktopFragment desk = (DesktopFragment) home.getSupportFragmentManager().getFragments().get(0);
        assertEquals(View.GONE, badge(desk));

        receiveSms("13800138000", "晚上好");
        assertEquals(1, AppConfig.newSmsCount);
        assertEquals(View.VISIBLE, badge(desk));

        desk.gridView.performItemClick(null, 0, 0);
        assertEquals(View.GONE, badge(desk));
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        Sms sms = Robolectric.buildActivity(Sms.class, open).setup().get();
        assertEquals(2, sms.items.size());
        assertEquals("张三", sms.items.get(0).name);
        assertEquals("晚上好", sms.items.get(0).text);
        assertEquals(PhoneHelper.formatMessageTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(now))),
                sms.items.get(0).time);
        assertEquals("10086", sms.items.get(1).name);
        assertEquals(View.GONE, sms.noSmsText.getVisibility());
        assertEquals(0, AppConfig.newSmsCount);
    }
}
