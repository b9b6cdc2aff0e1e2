package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.core.DesktopFragment;

/** The start: the launcher activity runs as on a new phone; what the screen shows is saved under target/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest extends AppTestBase {

    private ActivityController<? extends Activity> launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.oldmanphone");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(main, launcher).setup();
    }

    static void savePng(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void firstRunShowsAgreementThenHomeScreen() throws Exception {
        MainActivity main = (MainActivity) launch().get();
        Intent agreeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Agree.class.getName(), agreeIntent.getComponent().getClassName());
        Agree agree = Robolectric.buildActivity(Agree.class, agreeIntent).setup().get();
        savePng(agree, "start-agree.png");

        agree.findViewById(R.id.button1).performClick();
        shadowOf(main).receiveResult(agreeIntent, shadowOf(agree).getResultCode(), shadowOf(agree).getResultIntent());
        assertTrue(!main.isFinishing());
        savePng(main, "start-home.png");

        List<String> tiles = new ArrayList<>();
        for (androidx.fragment.app.Fragment page : main.getSupportFragmentManager().getFragments()) {
            GridView grid = ((DesktopFragment) page).gridView;
            for (int i = 0; i < grid.getChildCount(); i++) {
                collectTexts(grid.getChildAt(i), tiles);
            }
        }
        DesktopFragment page0 = (DesktopFragment) main.getSupportFragmentManager().getFragments().get(0);
        for (int id : new int[]{R.string.sms_name, R.string.soscall, R.string.mylocation, R.string.magnifying,
                R.string.sanyanggj, R.string.jisuan}) {
            assertTrue(tiles.toString(), tiles.contains(main.getString(id)));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.tel_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.setup_layout).getVisibility());
        assertTrue(page0.clockText.getText().length() > 0);
    }

    @Test
    public void refusingTheAgreementClosesTheApp() throws Exception {
        MainActivity main = (MainActivity) launch().get();
        Intent agreeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Agree agree = Robolectric.buildActivity(Agree.class, agreeIntent).setup().get();
        agree.findViewById(R.id.button2).performClick();
        shadowOf(main).receiveResult(agreeIntent, shadowOf(agree).getResultCode(), shadowOf(agree).getResultIntent());
        assertTrue(main.isFinishing());
    }
}
