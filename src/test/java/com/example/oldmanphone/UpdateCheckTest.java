package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import app.core.AppHelper;

public class UpdateCheckTest extends ServerTestBase {

    @Test
    public void dailyCheckFindsNewVersionShowsBadgeAndBoxAndOpensUpdate() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Intent agreeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Agree agree = Robolectric.buildActivity(Agree.class, agreeIntent).setup().get();
        agree.findViewById(R.id.button1).performClick();
        shadowOf(main).receiveResult(agreeIntent, shadowOf(agree).getResultCode(), shadowOf(agree).getResultIntent());
        // 回到桌面：当天的检查在 5 秒后
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(View.VISIBLE, main.settingCount.getVisibility());
        assertEquals("3000000001", AppHelper.getSetupValue(44));
        ShadowActivity.IntentForResult box = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, box.requestCode);
        assertEquals("新版本：字体更大，新闻更多", box.intent.getStringExtra("messagetxt"));
        Messagebox messagebox = Robolectric.buildActivity(Messagebox.class, box.intent).setup().get();
        messagebox.findViewById(R.id.okbtn).performClick();
        shadowOf(main).receiveResult(box.intent, shadowOf(messagebox).getResultCode(), shadowOf(messagebox).getResultIntent());
        assertEquals(Update.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // 设置页的版本号一行
        main.findViewById(R.id.setup_layout).performClick();
        setting settings = Robolectric.buildActivity(setting.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("new", settings.items.get(16)[4]);
        assertEquals("新版本：字体更大，新闻更多", settings.items.get(16)[3]);
    }
}
