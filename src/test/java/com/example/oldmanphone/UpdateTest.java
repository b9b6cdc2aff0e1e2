package com.example.oldmanphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.core.AdManager;
import app.core.AppConfig;

public class UpdateTest extends ServerTestBase {

    @Test
    public void updateDownloadsTheAnnouncedApkAndStartsTheInstallerOrReportsNoNetwork() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivityForResult(); // 协议页
        new AdManager().start(main); // 检查更新得到 APK 路径
        idle();
        Intent update = new Intent().setClass(main, Update.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // 无网络
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Update.class, update).setup();
        assertEquals(main.getString(R.string.connectionErr),
                shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("messagetxt"));
        assertFalse(AppConfig.downloading);

        shadowOf(cm).setActiveNetworkInfo(network);
        Robolectric.buildActivity(Update.class, update).setup();
        idle();
        File apk = new File(Environment.getExternalStorageDirectory(), "DownloadAPK/oldmanphone-2.apk");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/download/oldmanphone-2.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.example.oldmanphone.gdt.fileprovider/download/oldmanphone-2.apk",
                install.getData().toString());
        assertFalse(AppConfig.downloading);
    }
}
