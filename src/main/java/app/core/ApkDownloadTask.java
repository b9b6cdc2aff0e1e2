/*
 * Downloads a file from the URL given as the first execute argument into appCache on a background
 * thread, showing an "updating" notification while the bytes are copied. doInBackground returns
 * the saved path, or null on an I/O failure, and its finally block cancels the notification and
 * drops the manager and builder. onPostExecute then runs on the main thread and works through
 * mHost, which must be an ActivityHolder assigned before execute. It installs a downloaded .apk or
 * shows a failure message, and the non-install paths clear AppConfig.downloading.
 */
package app.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import com.example.oldmanphone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步下载更新 APK
 */
public class ApkDownloadTask extends AsyncTask<String, Integer, String> {

    /* 下载结果处理的宿主 */
    public interface UpdateHost {
    }

    /* 存放更新文件的目录 */
    public String appCache;
    /* 下载结果处理的宿主（见 {@link UpdateHost}） */
    public UpdateHost mHost;
    /* 通知栏管理器 */
    public NotificationManager notificationManager = null;
    /**
     * Built lazily together with notificationManager in showNotification and nulled with it after
     * each download, so a later run starts fresh.
     */
    public NotificationCompat.Builder notificationBuilder = null;

    public ApkDownloadTask(String appCache) {
        this.appCache = appCache;
    }

    @Override
    protected String doInBackground(String... params) {
        String downloadPath = null;
        try {
            // 更新文件存放路径
            int endIndex = params[0].lastIndexOf("/");
            downloadPath = appCache + params[0].substring(endIndex);
            String downloadDir = downloadPath.substring(0, downloadPath.lastIndexOf("/"));
            File dirFile = new File(downloadDir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            File file = new File(downloadPath);
            // Removes any previous copy so the new download never mixes with stale bytes.
            if (file.exists()) {
                file.delete();
            }
            // 获取下载地址
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.getContentLength();
            try (InputStream is = url.openStream();
                 FileOutputStream os = new FileOutputStream(downloadPath, false)) {
                int temp = 0;
                byte[] buffer = new byte[1024];
                showNotification();
                // read returns -1 at end of stream, which ends the copy; each write passes only
                // the bytes actually read into the buffer.
                while ((temp = is.read(buffer)) > 0) {
                    os.write(buffer, 0, temp);
                }
            }
            return downloadPath;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 下载结束或失败都取消“更新中”通知
            if (notificationManager != null) {
                // cancelAll clears every notification this app has posted, not only the download
                // one.
                notificationManager.cancelAll();
                notificationManager = null;
                notificationBuilder = null;
            }
        }
        // Reached only after an IOException was caught; onPostExecute treats null as a failed
        // download.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            ActivityHolder host = (ActivityHolder) mHost;
            // 更新下载，下载完成后安装APK
            if (!result.equals("") && result.substring(result.length() - 4).equals(".apk")) {
                AppHelper.installApk(host.activity, new File(result));
            } else {
                AppConfig.downloading = false;
            }
        } else {
            // 更新下载失败
            ActivityHolder host = (ActivityHolder) mHost;
            Activity activity = host.activity;
            PhoneHelper.startMessageBox(activity, activity.getString(R.string.MessageTitle),
                    host.activity.getString(R.string.uploadfail), "", "", 1, "", 0);
            AppConfig.downloading = false;
        }
    }

    /**
     * 显示更新下载中的通知
     */
    public final void showNotification() {
        // Failures while building or posting the notification are swallowed, so they never abort
        // the download.
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) PhoneHelper.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(PhoneHelper.currentActivity);
            }
            Bitmap bitmap = BitmapFactory.decodeResource(PhoneHelper.currentActivity.getResources(), R.drawable.ic_launcher);
            notificationBuilder.setSmallIcon(R.drawable.ic_launchersmall)
                    .setLargeIcon(bitmap)
                    .setContentTitle(PhoneHelper.currentActivity.getString(R.string.app_name))
                    .setContentText(PhoneHelper.currentActivity.getString(R.string.updating))
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis());
            // The id comes from this class's hash plus one, so repeated calls replace the same
            // notification instead of stacking new ones.
            notificationManager.notify(getClass().hashCode() + 1, notificationBuilder.build());
        } catch (Exception ex) {
        }
    }

}
