package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.oldmanphone.Mainphone;
import com.example.oldmanphone.MyReceiver;

public class OverlayOpenClick implements View.OnClickListener {
    public final MyReceiver receiver;

    public OverlayOpenClick(MyReceiver myReceiver) {
        this.receiver = myReceiver;
    }

    @Override
    public void onClick(View v) {
        // 在按钮点击事件中设置要打开的Activity及携带的数据，然后启动Activity

        // 创建Bundle对象
        Bundle bundle = new Bundle();
        // 向Bundle中添加数据
        bundle.putString("notification", "1");    // 文字类型
        Intent intent = new Intent(MyReceiver.AppContext, Mainphone.class);
        intent.putExtras(bundle);      // 把数据放入要传递的intent中
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // 非Activity的context启动Activity需要这个标志
        MyReceiver.AppContext.startActivity(intent);     // 打开Activity

        // 重置浮窗状态
        AppConfig.overlayState = 0;
        if (MyReceiver.InfoView != null) {   // 关闭浮窗
            MyReceiver.windowManager.removeView(MyReceiver.InfoView);
            MyReceiver.InfoView = null;
        }
        if (MyReceiver.lockView != null) {
            MyReceiver.removeLockScreen(receiver);
        }
    }
}
