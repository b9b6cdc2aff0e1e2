package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.core.PhoneHelper;

public class MessageboxTest extends AppTestBase {

    private Messagebox open(String ok, String cancel, int code) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneHelper.startMessageBox(caller, "标题", "内容", ok, cancel, 1, "value", code);
        Intent started = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(Messagebox.class, started).setup().get();
    }

    @Test
    public void okReturnsCallerCodeOrDefaultAndCancelReturns20001() {
        Messagebox box = open("确定", "取消", 3);
        box.findViewById(R.id.okbtn).performClick();
        assertEquals(3, shadowOf(box).getResultCode());
        assertEquals("value", shadowOf(box).getResultIntent().getStringExtra("resultvalue"));

        box = open("确定", "取消", 0);
        box.findViewById(R.id.okbtn).performClick();
        assertEquals(20000, shadowOf(box).getResultCode());

        box = open("确定", "取消", 3);
        box.findViewById(R.id.cancelbtn).performClick();
        assertEquals(20001, shadowOf(box).getResultCode());
    }

    @Test
    public void boxWithoutButtonsClosesOnTouch() {
        Messagebox box = open("", "", 0);
        long t = SystemClock.uptimeMillis();
        box.findViewById(R.id.mainLayout).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(box.isFinishing());
    }
}
