package app.core;

import android.view.View;

import com.example.oldmanphone.JisuanmainActivity;

public class JisuanModeClick2 implements View.OnClickListener {
    public final JisuanmainActivity activity;

    public JisuanModeClick2(JisuanmainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        JisuanmainActivity.selectTabStatic(activity,2, 0);
    }

}
