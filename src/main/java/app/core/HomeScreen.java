package app.core;

import com.example.oldmanphone.MainActivity;

public class HomeScreen implements PhoneHelper.MessageListener {
    public final MainActivity activity;

    public HomeScreen(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
