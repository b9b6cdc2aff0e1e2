package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.core.CalculatorFragment;

public class CalculatorTest extends AppTestBase {

    /** Types keys on the fragment's keypad: digits and '.', 'x' for the delete key. */
    private void type(CalculatorFragment f, String keys) {
        for (char c : keys.toCharArray()) {
            int pos = c == 'x' ? 11 : c == '.' ? 10 : c == '0' ? 9 : c - '1';
            f.gridView.performItemClick(null, pos, pos);
        }
    }

    private String compute(CalculatorFragment f, String first, String second) {
        f.firstInput.performClick();
        type(f, first);
        f.secondInput.performClick();
        type(f, second);
        return f.resultView.getText().toString();
    }

    @Test
    public void eachTabComputesItsValue() {
        JisuanmainActivity act = Robolectric.buildActivity(JisuanmainActivity.class).setup().get();
        assertEquals("7.50元", compute(act.moneyFragment, "2.5", "3"));

        act.findViewById(R.id.detection_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.50元", compute(act.priceFragment, "10", "4"));

        act.findViewById(R.id.news_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4.00", compute(act.numberFragment, "10", "2.5"));
    }

    @Test
    public void deleteKeyAndSevenCharacterLimit() {
        JisuanmainActivity act = Robolectric.buildActivity(JisuanmainActivity.class).setup().get();
        CalculatorFragment f = act.moneyFragment;
        f.firstInput.performClick();
        type(f, "12345678");
        assertEquals("1234567", f.firstInput.getText().toString());
        type(f, "xx");
        assertEquals("12345", f.firstInput.getText().toString());
        f.secondInput.performClick();
        type(f, "2");
        assertEquals("24,690.00元", f.resultView.getText().toString());
        type(f, "x");
        assertEquals("", f.resultView.getText().toString());
    }
}
