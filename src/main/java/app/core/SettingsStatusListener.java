package app.core;

import com.example.oldmanphone.setting;

/**
 * 设置页：检查更新结束后刷新“版本号”一行（第 16 行）
 */
public class SettingsStatusListener implements AdManager.StatusListener {
    public final setting activity;

    public SettingsStatusListener(setting setting) {
        this.activity = setting;
    }

    @Override
    public void onStatus() {
        if (activity.items.size() <= 16 || activity.items.get(16) == null || AppConfig.downloading) {
            return;
        }
        if (AppConfig.uploadFlag.equals("Y")) {
            // 0标题，1选择性，2类型，3文字，4是否new，5图标
            activity.items.get(16)[3] = AppConfig.uploadText;
            activity.items.get(16)[4] = "new";
            activity.adapter.notifyDataSetChanged();
        }
    }

}
