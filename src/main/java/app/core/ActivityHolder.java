/*
 * Wraps an Activity as an ApkDownloadTask.UpdateHost, which onPostExecute casts back to read the
 * activity.
 */
package app.core;

import android.app.Activity;

/**
 * 为 {@link ApkDownloadTask} 提供结果处理所需的 Activity。
 */
public final class ActivityHolder implements ApkDownloadTask.UpdateHost {

    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }

}
