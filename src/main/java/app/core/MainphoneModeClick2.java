package app.core;

import android.view.View;

import com.example.oldmanphone.Mainphone;

public class MainphoneModeClick2 implements View.OnClickListener {
    public final Mainphone activity;

    public MainphoneModeClick2(Mainphone mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Mainphone.switchTab(activity,2, 0);
    }

}
