/*
 * Drives an app update from AppConfig.apkPath. It checks the storage and install-unknown-apps
 * permissions, then either installs an already downloaded APK that matches, or starts an
 * ApkDownloadTask, and finally closes itself after a short delay. onCreate calls startInstall only
 * when no download is running and a path is set; otherwise handleResult("fail") just closes the
 * screen. startInstall may leave for a permission dialog or a settings screen, and
 * onRequestPermissionsResult and onActivityResult route back into startInstall or handleResult.
 * AppConfig.downloading blocks a second update and is reset only on the paths that start no
 * download.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.core.ActivityHolder;
import app.core.ApkDownloadTask;
import app.core.AppConfig;
import app.core.AppHelper;
import app.core.PhoneHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class Update extends Activity {
    public TextView statusText;

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);
        statusText = findViewById(R.id.textView1);
        statusText.setVisibility(View.INVISIBLE);
        if(AppConfig.downloading){ //已经在下载
            handleResult("fail");
            return;
        }
        if(!TextUtils.isEmpty(AppConfig.apkPath)){ //apk地址不为空
            startInstall();
            return;
        }
        handleResult("fail");
    }

    public final void startInstall() {
        //android 6  以上版本检测是否有访问存储卡权限，如果没有再尝试获取，
        //如果获取了权限之后可以开始自动下载安装
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = true;
            String[] permissions = new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ArrayList needs = new ArrayList();
            for (int i = 0; i < permissions.length; i++) {
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    needs.add(permissions[i]);
                }
            }
            if (needs.size() == 0) { //证明权限已经在之前获得的
                granted = true;
            } else {
                granted = false;
                String[] permissionArray = new String[needs.size()];
                needs.toArray(permissionArray);
                requestPermissions(permissionArray, 1);
            }
            if (granted == false) return;
        }
        //不需要检测权限 或者已经获得了权限 就安装下载
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 先判断是否有安装未知来源应用的权限
            PackageManager packageManager = getPackageManager();
            boolean canAsk = packageManager.canRequestPackageInstalls();
            if (!canAsk) {
                Intent install_settings = new Intent();
                install_settings.setData(Uri.parse("package:" + getPackageName()));
                install_settings.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                startActivityForResult(install_settings, 10);
                return;
            }
        }
        handleResult("ok");
    }


    public final void handleResult(String result) {
        // time is the delay before the screen closes: 1 ms for anything other than "ok", and 2000
        // ms for "ok". The back key is ignored during that delay.
        int time = 1;
        if (result.equals("ok")) {
            time = 2000;
            statusText.setVisibility(View.VISIBLE);
            // Strings, package checks, the install call, the message boxes and the download task's
            // host all use PhoneHelper.currentActivity, not this screen.
            Activity act = PhoneHelper.currentActivity;
            AppConfig.downloading = true;
            String fullUrl = act.getString(R.string.app_url) + AppConfig.apkPath;
            boolean sdCardExits = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
            File file = null;
            String url = fullUrl;
            File base = null;
            boolean installing = false; //已下载完整的文件,直接安装
            // A local file is used only when external storage is mounted and the URL ends in
            // ".apk". Otherwise file stays null and the no-storage message is shown below.
            if (sdCardExits && url.substring(url.length() - 4).equals(".apk")) {
                base = new File(Environment.getExternalStorageDirectory(), "DownloadAPK");
                if (!base.exists())
                    base.mkdirs();
                //要下载的文件名
                url = url.substring(url.lastIndexOf("/"));
                file = new File(base, url); //存在手机的文件路径.apk

                if (file.exists()) {
                    PackageInfo pi = act.getPackageManager().getPackageArchiveInfo(file.getPath(),
                            PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
                    // An existing file is installed without downloading only if it parses, has
                    // this app's package name and signatures, and has a version code equal to
                    // AppConfig.latestVersion (an empty value counts as 0). In every other case
                    // the download branch below runs.
                    if (pi != null && isSignedLikeThisApp(act, pi)) {
                        long newVersion = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? (pi.getLongVersionCode()) :  //android9及以上
                                pi.versionCode;
                        String newversionstr = AppConfig.latestVersion; //最新版本
                        long latestVersion = Long.parseLong(TextUtils.isEmpty(newversionstr) ? "0" : newversionstr);
                        if (newVersion == latestVersion) { //完全下载完文件
                            if (statusText.getVisibility() == View.VISIBLE) {//如果正在下载 就先关闭显示
                                statusText.setVisibility(View.GONE);
                            }
                            AppHelper.installApk(act, file); //直接安装apk
                            installing = true;
                        }
                    }
                }//end if (file.exists())
            }//end if (sdCardExits) {

            if (!installing) {
                if (file == null) {
                    if (statusText.getVisibility() == View.VISIBLE) {//如果正在下载 就先关闭显示
                        statusText.setVisibility(View.GONE);
                    }
                    PhoneHelper.startMessageBox(act, act.getString(R.string.MessageTitle),
                            act.getString(R.string.nosdcardfordonwload), "", "", 1, "", 0);
                    AppConfig.downloading = false; //结束下载状态
                } else if (PhoneHelper.getNetworkType(act) > -1) { //网络开启
                    AppHelper.downloadTask = new ApkDownloadTask(base.getPath());
                    AppHelper.downloadTask.mHost = new ActivityHolder(act);
                    AppHelper.downloadTask.execute(fullUrl);

                } else {//如果正在下载 就先关闭显示
                    if (statusText.getVisibility() == View.VISIBLE) {
                        statusText.setVisibility(View.GONE);
                    }

                    PhoneHelper.startMessageBox(act, act.getString(R.string.MessageTitle),
                            act.getString(R.string.connectionErr), "", "", 1, "", 0);
                    AppConfig.downloading = false; //结束下载状态
                }
            }
        }
        //延迟
        new Handler().postDelayed(new Runnable() {
            public void run() {
                statusText.setVisibility(View.GONE);
                Update.this.finish();
                Update.this.overridePendingTransition(-1, -1);
            }
        }, time);//end
    }

    //判断apk是否为本应用的包名,且与本应用使用相同的签名
    private boolean isSignedLikeThisApp(Activity act, PackageInfo pi) {
        // Rejects an archive with no signatures or a different package name. Otherwise it compares
        // the installed app's signature set with the archive's, ignoring order and duplicates.
        // Example: installed {S1} against archive {S1, S2} is unequal, so it returns false.
        if (pi.signatures == null || pi.signatures.length == 0 || !act.getPackageName().equals(pi.packageName))
            return false;
        try {
            PackageInfo own = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0)
                return false;
            return new HashSet<>(Arrays.asList(own.signatures)).equals(new HashSet<>(Arrays.asList(pi.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the screen leaves only through its own delayed finish or by opening
        // another screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //屏蔽返回键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When every permission is granted, startInstall runs again. On a denial, any permission
        // with no rationale to show leads to the message box with the settings button; otherwise
        // the update is abandoned through handleResult("fail").
        switch (requestCode) {
            case 1://存储
                boolean granted = true;
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    startInstall();  //如果权限通过
                } else {
                    granted = true;
                    for (String permission : permissions) { //通过这个判断用户是点击了永不询问还是禁止了
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            granted = false;
                            break;
                        }
                    }
                    if (!granted) {
                        PhoneHelper.startMessageBox(this, getString(R.string.MessageTitle),
                                getString(R.string.WRITE_EXTERNAL_STORAGE_no), getString(R.string.setpermission), "取消", 1, "", 1);
                    } else handleResult("fail");
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Any exception from these steps is caught and ignored.
        try {
            super.onActivityResult(reqCode, resultCode, data);
            // Result-code checks come before request-code checks. A result code of 1 from any
            // request opens this app's details settings with request 20. Returning from there, or
            // any result code of 30, runs startInstall again, which rechecks every permission.
            if (resultCode == 1) {
                Intent secondIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                secondIntent.setData(uri);
                startActivityForResult(secondIntent, 20);
            } else if (resultCode == 30 || reqCode == 20) {
                startInstall();
            } else if (reqCode == 1) {
                handleResult("fail");
            } else if (reqCode == 10) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    PackageManager packageManager = getPackageManager();
                    boolean canAsk = packageManager.canRequestPackageInstalls();
                    if (!canAsk) {
                        PhoneHelper.startMessageBox(this, getString(R.string.MessageTitle),
                                getString(R.string.APP_INSTALL), getString(R.string.setpermission), "取消", 1, "", 30);
                        return;
                    } //end if (!canAsk) {
                    startInstall();
                }//end if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            } else if (reqCode == 30) {
                handleResult("fail");
            }
        } catch (Exception ex) {
        }
    }//end public void onActivityResult(int reqCode, int resultCode, Intent data)
}//end 类...
