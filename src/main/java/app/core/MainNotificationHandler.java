package app.core;

import com.example.oldmanphone.MainActivity;
import com.example.oldmanphone.NotificationMonitor;

public class MainNotificationHandler implements NotificationMonitor.NotificationCallback {
    public final MainActivity mainActivity;

    public MainNotificationHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    @Override
    public void onNotification(String packageName, int change) {
        if (change == 1) {// 1表示收到通知
            DatabaseHelper dbHelper = new DatabaseHelper();
            String[] params = {packageName};
            dbHelper.openDatabase();
            //确保程序列表存在
            DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
            DatabaseHelper.database.execSQL("update programlist set numsNew=ifnull(numsNew,0)+1 where packageName=?", params);//新通知数加一
            // 刷新显示
            mainActivity.pagerAdapter.notifyDataSetChanged();
        }
    }
}
