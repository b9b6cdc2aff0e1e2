package app.core;

import android.view.View;

import com.example.oldmanphone.MyReceiver;

public class OverlayCloseClick implements View.OnClickListener {
    public final MyReceiver receiver;

    public OverlayCloseClick(MyReceiver myReceiver) {
        this.receiver = myReceiver;
    }

    @Override
    public void onClick(View v) {
        MyReceiver.dismissAdWindow(receiver);
        MyReceiver.bringAppToFront(receiver);
    }
}
