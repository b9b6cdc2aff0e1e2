package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import app.core.AppHelper;
import app.core.DesktopFragment;
import view.ViewfinderView;

@Config(shadows = MagnifierTest.PhoneCamera.class)
public class MagnifierTest extends AppTestBase {

    /** Robolectric's camera has no zoom and no flash mode: this one, like a phone's, has a 4-step zoom and a flash that starts "off". */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            p.set("zoom-supported", "true");
            p.set("max-zoom", "4");
            if (p.getFlashMode() == null) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            return p;
        }
    }

    private static void createSurface(Magnifying m) {
        SurfaceView surface = m.findViewById(R.id.surfaceView1);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(m.surfaceHolder);
        }
    }

    @Test
    public void magnifierZoomsWithMaskAndKeepsTheChosenFrame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHelper.saveSetupValue("1", 31);
        AppHelper.saveSetupValue("2", 4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView tiles = ((DesktopFragment) main.getSupportFragmentManager().getFragments().get(0)).gridView;
        tiles.performItemClick(null, 3, 3);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Magnifying.class.getName(), open.getComponent().getClassName());

        ActivityController<Magnifying> controller = Robolectric.buildActivity(Magnifying.class, open).setup();
        Magnifying m = controller.get();
        createSurface(m);
        Camera.Parameters p = m.camera.getParameters();
        assertEquals(4, p.getZoom());
        assertTrue(shadowOf(m.camera).isPreviewing());
        assertEquals(2, ViewfinderView.mode);

        m.findViewById(R.id.button1).performClick();
        Intent menu = shadowOf(m).getNextStartedActivityForResult().intent;
        Menushow menushow = Robolectric.buildActivity(Menushow.class, menu).setup().get();
        menushow.findViewById(R.id.button3).performClick();
        shadowOf(m).receiveResult(menu, shadowOf(menushow).getResultCode(), shadowOf(menushow).getResultIntent());
        assertEquals(3, ViewfinderView.mode);
        assertEquals("3", AppHelper.getSetupValue(4));

        controller.pause().stop().destroy();
        assertNull(m.camera);
        ViewfinderView.mode = 1;
        Robolectric.buildActivity(Magnifying.class, open).setup();
        assertEquals(3, ViewfinderView.mode);
    }
}
