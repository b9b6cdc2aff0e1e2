package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import appserver.AppServer;

public class FeedbackTest extends ServerTestBase {

    // 提交留言，返回弹出的提示框
    private static ShadowActivity.IntentForResult submit(Inquiry inquiry, String text) {
        inquiry.inputText.setText(text);
        inquiry.findViewById(R.id.submitbtn).performClick();
        idle();
        return shadowOf(inquiry).getNextStartedActivityForResult();
    }

    @Test
    public void feedbackIsRefusedWhenEmptyOrOfflineOrUnreachableAndStoredOtherwise() throws Exception {
        Share share = Robolectric.buildActivity(Share.class).setup().get();
        share.findViewById(R.id.inquirybtn).performClick();
        Inquiry inquiry = Robolectric.buildActivity(Inquiry.class, shadowOf(share).getNextStartedActivity()).setup().get();

        assertEquals(inquiry.getString(R.string.inquirytitle), submit(inquiry, "  ").intent.getStringExtra("messagetxt"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(inquiry.getString(R.string.connectionErr), submit(inquiry, "字太小了").intent.getStringExtra("messagetxt"));
        assertFalse(inbox.exists());

        shadowOf(cm).setActiveNetworkInfo(network);
        int port = server.port();
        server.stop();
        assertEquals(inquiry.getString(R.string.connectionErr), submit(inquiry, "字太小了").intent.getStringExtra("messagetxt"));
        assertTrue(inquiry.findViewById(R.id.submitbtn).isEnabled());
        server = new AppServer(port, server.data, inbox);
        ShadowActivity.IntentForResult box = submit(inquiry, "字太小了");
        assertEquals(1, box.requestCode);
        assertTrue(new String(Files.readAllBytes(inbox.toPath()), StandardCharsets.UTF_8).contains("字太小了"));

        // 提示框关闭后留言页关闭
        Messagebox messagebox = Robolectric.buildActivity(Messagebox.class, box.intent).setup().get();
        long t = SystemClock.uptimeMillis();
        messagebox.findViewById(R.id.mainLayout).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(messagebox.isFinishing());
        shadowOf(inquiry).receiveResult(box.intent, shadowOf(messagebox).getResultCode(), shadowOf(messagebox).getResultIntent());
        assertTrue(inquiry.isFinishing());
    }
}
