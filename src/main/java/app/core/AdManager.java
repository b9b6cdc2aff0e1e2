package app.core;

import android.app.Activity;

import com.example.oldmanphone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 向服务器检查新版本和广告设置
 * 请求：adhtml_oldmanphone.php，表单字段 0-action=checkversion。
 * 应答（格式见 UploadTask）：第 0 行 "Y"\t"ok"；第 1 行字段依次为
 * 0 最新版本号(versionCode)，1 APK 路径(相对 app_url)，2 更新说明，3 广告类型(设置项27)，4 广告应用ID(28)，
 * 5 开屏广告ID(29)，6 检查间隔毫秒(30)，7 每天广告次数(39)，8 新闻广告ID(44)。
 */
public class AdManager {

    /* 桌面：有新版本时通知（事件 1） */
    public interface AdListener {
        void onAdEvent(int event, String packageName);
    }

    /* 设置页：检查结束后通知 */
    public interface StatusListener {
        void onStatus();
    }

    public static AdListener adListener = null;
    public static StatusListener statusListener = null;
    /* 正在执行的检查任务 */
    public UploadTask task = null;

    // 桌面检查，有新版本时通知 adListener
    public final void show(Activity activity) {
        check(activity, false);
    }

    // 设置页检查，结束后通知 statusListener
    public final void start(Activity activity) {
        check(activity, true);
    }

    public final void check(final Activity activity, final boolean fromSetting) {
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("0-action", "checkversion");
        AppConfig.taskRunning = true;
        task = new UploadTask(activity.getString(R.string.app_url));
        task.params = params;
        task.listener = new UploadTask.UploadCallback() {
            @Override
            public void onResult(ArrayList<String[]> rows, String response) {
                AppConfig.taskRunning = false;
                task = null;
                if (rows.size() < 2 || !rows.get(0)[0].equals("Y") || rows.get(1).length < 9) {
                    return;
                }
                String[] row = rows.get(1);
                AppConfig.latestVersion = row[0];
                AppConfig.apkPath = row[1];
                AppConfig.uploadText = row[2];
                AppConfig.uploadFlag = "";
                try {
                    int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    if (Long.parseLong(row[0]) > versionCode) {
                        AppConfig.uploadFlag = "Y";
                    }
                } catch (Exception e) {
                }
                // 广告设置
                AppHelper.saveSetupValue(row[3], 27);
                AppHelper.saveSetupValue(row[4], 28);
                AppHelper.saveSetupValue(row[5], 29);
                AppHelper.saveSetupValue(row[6], 30);
                AppHelper.saveSetupValue(row[7], 39);
                AppHelper.saveSetupValue(row[8], 44);
                if (fromSetting) {
                    if (statusListener != null) {
                        statusListener.onStatus();
                    }
                } else if (AppConfig.uploadFlag.equals("Y") && adListener != null) {
                    adListener.onAdEvent(1, "");
                }
            }

            @Override
            public void onFailure(String error) {
                AppConfig.taskRunning = false;
                task = null;
            }
        };
        task.execute("adhtml_oldmanphone.php");
    }

}
