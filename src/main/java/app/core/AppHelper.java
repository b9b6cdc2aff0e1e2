package app.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 设置项的读写（保存在 oldmanphone.db 的 setup 表）及安装更新
 */
public class AppHelper {

    /* 正在执行的更新下载 */
    public static ApkDownloadTask downloadTask;

    private static final String SETUP_TABLE = "create table if not exists setup(ID integer primary key,val text)";

    /**
     * 读取设置项，未保存过时为 ""
     */
    public static String getSetupValue(int index) {
        DatabaseHelper db = new DatabaseHelper();
        Cursor c = db.queryWithArgs(SETUP_TABLE, "select val from setup where ID=?", new String[]{String.valueOf(index)});
        String value = "";
        if (c.getCount() > 0 && c.getString(0) != null) {
            value = c.getString(0);
        }
        c.close();
        return value;
    }

    /**
     * 保存设置项
     */
    public static void saveSetupValue(String value, int index) {
        DatabaseHelper db = new DatabaseHelper();
        db.openDatabase();
        DatabaseHelper.database.execSQL(SETUP_TABLE);
        DatabaseHelper.database.execSQL("insert or replace into setup (ID,val) values (?,?)", new Object[]{index, value});
    }

    /**
     * 安装下载好的 APK
     */
    public static void installApk(Activity act, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(act, act.getPackageName() + ".gdt.fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        act.startActivity(intent);
        AppConfig.downloading = false;
    }
}
