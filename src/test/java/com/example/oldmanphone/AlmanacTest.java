package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.core.AppHelper;
import app.core.CalendarDate;
import app.core.DesktopFragment;

public class AlmanacTest extends AppTestBase {

    private static String lunar(int y, int m, int d) {
        CalendarDate date = new CalendarDate(new GregorianCalendar(y, m - 1, d));
        return date.yearText() + " " + date;
    }

    @Test
    public void lunarDatesOfKnownDays() {
        assertEquals("甲辰 正月初一", lunar(2024, 2, 10));
        assertEquals("庚子 闰四月十五", lunar(2020, 6, 6));
        assertEquals("癸卯 腊月三十", lunar(2024, 2, 9));
        assertEquals("甲辰 腊月廿九", lunar(2025, 1, 28));
        assertEquals("甲辰 冬月初十", lunar(2024, 12, 10));
        // 朔日接近北京时间午夜的日子
        assertEquals("丁未 正月初一", lunar(2027, 2, 6));
        assertEquals("丁未 正月三十", lunar(2027, 3, 7));
        assertEquals("己酉 腊月三十", lunar(2030, 2, 2));
        assertEquals("庚戌 正月初一", lunar(2030, 2, 3));
        assertEquals("壬辰 七月初一", lunar(2012, 8, 17));
    }

    @Test
    public void huangliShowsTodayThenTheDayPickedInSeldate() {
        AppHelper.saveSetupValue("1", 31);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DesktopFragment page0 = (DesktopFragment) main.getSupportFragmentManager().getFragments().get(0);
        page0.timeLayout.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        Huangli huangli = Robolectric.buildActivity(Huangli.class, open).setup().get();
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DATE) + "日",
                huangli.dateText.getText().toString());
        assertEquals(page0.weekText.getText().toString(), huangli.weekText.getText().toString());
        CalendarDate lunarToday = new CalendarDate(today);
        assertEquals(lunarToday.yearText() + "年" + lunarToday, huangli.lunarText.getText().toString());

        huangli.findViewById(R.id.button1).performClick();
        Intent pick = shadowOf(huangli).getNextStartedActivityForResult().intent;
        Seldate seldate = Robolectric.buildActivity(Seldate.class, pick).setup().get();
        assertEquals(34, seldate.dates.size());
        assertEquals(4, seldate.selectedIndex);
        GridView grid = seldate.findViewById(R.id.gridView1);
        grid.performItemClick(null, 10, 10);
        shadowOf(huangli).receiveResult(pick, shadowOf(seldate).getResultCode(), shadowOf(seldate).getResultIntent());

        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DATE, 6);
        assertEquals(picked.get(Calendar.MONTH) + 1 + "月" + picked.get(Calendar.DATE) + "日",
                huangli.dateText.getText().toString().replaceFirst("^\\d+年", ""));
        assertEquals(new CalendarDate(picked).toString(), huangli.lunarText.getText().toString().substring(3));
    }
}
