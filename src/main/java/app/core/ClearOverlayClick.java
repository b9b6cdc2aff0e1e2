package app.core;

import android.view.View;

import com.example.oldmanphone.MyReceiver;

public class ClearOverlayClick implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // 在按钮点击事件中销毁浮窗
        AppConfig.overlayState = 0;
        if (MyReceiver.InfoView != null) {
            MyReceiver.windowManager.removeView(MyReceiver.InfoView);
            MyReceiver.InfoView = null;
        }
    }

    public ClearOverlayClick(MyReceiver myReceiver) {
    }
}
