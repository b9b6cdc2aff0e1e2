package app.core;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

/**
 * 公历日期对应的农历日期
 */
public class CalendarDate {

    private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private static final String[] TENS = {"初", "十", "廿", "三"};

    /* 农历年在六十甲子中的序号（0为甲子） */
    public final int cycleYear;
    public final int month;
    public final int day;
    public final boolean leap;

    public CalendarDate(Calendar calendar) {
        ChineseCalendar lunar = new ChineseCalendar(calendar.getTime());
        cycleYear = lunar.get(ChineseCalendar.YEAR) - 1;
        month = lunar.get(ChineseCalendar.MONTH) + 1;
        day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        leap = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
    }

    /**
     * 农历年的干支，如 甲辰
     */
    public String yearText() {
        return GAN[cycleYear % 10] + ZHI[cycleYear % 12];
    }

    /**
     * 农历月日，如 正月初一、闰四月十五、冬月廿九
     */
    @Override
    public String toString() {
        String dayText;
        if (day == 10 || day == 20 || day == 30) {
            dayText = (day == 10 ? "初" : day == 20 ? "二" : "三") + "十";
        } else {
            dayText = TENS[day / 10] + DIGITS[day % 10 - 1];
        }
        return (leap ? "闰" : "") + MONTHS[month - 1] + "月" + dayText;
    }
}
