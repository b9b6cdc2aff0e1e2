/*
 * Small static helpers that build strings, StringBuilders and Intents, log a Fragment, scale a
 * value and add keys to a CalculatorFragment list; none of them keeps state. String joins use Java
 * concatenation, so a null argument appears as "null".
 */
package app.text;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.core.CalculatorFragment;

import java.util.ArrayList;

public class TextHelper {

    public static float scaleOffset(float x, float scaleX, float scaleY, float shiftY) {
        // Example: x=10, scaleX=2, scaleY=3, shiftY=1 gives (10-2)*3+1 = 25.
        return ((x - scaleX) * scaleY) + shiftY;
    }

    public static Intent createIntentWithFlags(int flags) {
        Intent intent = new Intent();
        intent.addFlags(flags);
        return intent;
    }

    public static StringBuilder newBuilderWith(String label, String value) {
        return new StringBuilder().append(label).append(value);
    }

    public static void logFragment(String message, Fragment fragment, String tag) {
        // The fragment is printed through its toString, at verbose level.
        Log.v(tag, message + fragment);
    }

    public static void appendBoolean(boolean value, StringBuilder builder, String suffix, String separator) {
        builder.append(String.valueOf(value));
        builder.append(suffix);
        builder.append(separator);
    }

    public static CalculatorFragment.KeyItem addAndCreate(ArrayList<CalculatorFragment.KeyItem> list,
                                                          CalculatorFragment.KeyItem item,
                                                          CalculatorFragment fragment) {
        list.add(item);
        // Adds the given item, then returns a fresh KeyItem bound to fragment, since KeyItem is an
        // inner class that needs an enclosing instance.
        return fragment.new KeyItem();
    }

    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatFragment(String left, Fragment fragment, String right) {
        return left + fragment + right;
    }

    public static String concatTwo(String left, String right) {
        return left + right;
    }

    public static String concatThree(String left, String middle, String right) {
        return left + middle + right;
    }

    public static String appendIntAndString(StringBuilder builder, int value, String text) {
        builder.append(value);
        builder.append(text);
        // Returns the whole builder contents, not only the parts appended here.
        return builder.toString();
    }

    public static String appendTwoAndGet(StringBuilder builder, String left, String right) {
        builder.append(left);
        builder.append(right);
        return builder.toString();
    }

    public static StringBuilder newBuilderWithText(String text) {
        return new StringBuilder().append(text);
    }

}
