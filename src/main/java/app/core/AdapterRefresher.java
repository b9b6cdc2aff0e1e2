package app.core;

import com.example.oldmanphone.SmsReceiver;

/**
 * 收到短信时刷新桌面页的网格
 */
public class AdapterRefresher implements SmsReceiver.SmsListener {
    public DesktopFragment fragment;

    public AdapterRefresher(DesktopFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSmsReceived() {
        if (fragment.adapter != null)
            fragment.adapter.notifyDataSetChanged();
    }
}
