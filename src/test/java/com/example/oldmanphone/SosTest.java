package com.example.oldmanphone;

import static com.example.oldmanphone.ContactsTest.addContact;
import static com.example.oldmanphone.ContactsTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import app.core.AppHelper;
import app.core.DatabaseHelper;
import app.core.DesktopFragment;

/** The SOS alarm (Sos, SmsSendReceiver) and the SOS contacts (Sossetting). */
public class SosTest extends AppTestBase {

    /** Opens Sos from the desktop SOS tile (soscall), the SMS and contacts permissions granted. */
    private static Sos openSos() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS);
        AppHelper.saveSetupValue("1", 31);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            DesktopFragment page = (DesktopFragment) f;
            for (int i = 0; i < page.items.size(); i++) {
                if (page.items.get(i) != null && page.items.get(i).packageName.equals("soscall")) {
                    page.gridView.performItemClick(null, i, i);
                }
            }
        }
        return Robolectric.buildActivity(Sos.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void sos(String... numbers) {
        DatabaseHelper db = new DatabaseHelper();
        db.openDatabase();
        DatabaseHelper.database.execSQL("create table if not exists sos(ID integer primary key,phoneNumber text)");
        for (String n : numbers) DatabaseHelper.database.execSQL("insert into sos (phoneNumber) values (?)", new String[]{n});
    }

    private static String mark(Sos s, int row) {
        return ((TextView) s.adapter.getView(row, null, s.listView).findViewById(R.id.mark)).getText().toString();
    }

    @Test
    public void sosTileCountsDownAndTextsEverySosContactWithItsSendResult() throws Exception {
        addContact("李四", "13800000001");
        addContact("王五", "139-0000-0002");
        addContact("坏人", "13700000003");
        sos("13800000001", "139 0000 0002", "13700000003");
        DatabaseHelper.database.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
        DatabaseHelper.database.execSQL("insert into phoneblacklist (tel) values ('13700000003')");
        Sos s = openSos();
        int start = Integer.parseInt(s.timerText.getText().toString());
        idle(1100);
        assertEquals(String.valueOf(start - 1), s.timerText.getText().toString());
        assertEquals(View.GONE, s.listView.getVisibility());

        idle(1100L * start);
        assertEquals(View.VISIBLE, s.listView.getVisibility());
        assertEquals(s.getString(R.string.sendsoslist), s.statusText.getText().toString());
        assertEquals(2, s.adapter.getCount());
        assertEquals("王五", s.contacts.get(1).name);
        assertEquals("13900000002", s.contacts.get(1).phone);
        assertEquals(s.getString(R.string.sendsosing), mark(s, 0));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams last = sms.getLastSentTextMessageParams();
        assertEquals("13900000002", last.getDestinationAddress());
        assertEquals(s.getString(R.string.sostext), last.getText());

        // 发送结果如手机所报: SENT_SMS_ACTION 广播带结果码
        last.getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        idle(10);
        assertEquals(s.getString(R.string.sendsosok), mark(s, 1));
        assertEquals(s.getString(R.string.sendsosing), mark(s, 0));
        // 李四的发送结果: 失败
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("SENT_SMS_ACTION").putExtra("phonenumber", "13800000001"),
                null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        idle(10);
        assertEquals(s.getString(R.string.sendsosfail), mark(s, 0));
    }

    private static void runDown(Sos s) {
        idle(1100L * Integer.parseInt(s.timerText.getText().toString()));
    }

    @Test
    public void longTextGoesInPartsButton1StopsCountdownAndNoContactOpensSossetting() {
        addContact("李四", "13800000001");
        sos("13600000004", "13800000001");// 13600000004 不在通讯录中
        String text = "我在人民公园东门附近摔倒了，腿很疼站不起来，手机快没电了。请看到短信的家人马上过来接我，或者帮我打120叫救护车，谢谢！再说一遍：人民公园东门。";
        AppHelper.saveSetupValue(text, 8);
        Sos s = openSos();
        runDown(s);
        ShadowSmsManager.TextMultipartParams parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("13800000001", parts.getDestinationAddress());
        assertEquals(text, String.join("", parts.getParts()));
        assertEquals(parts.getParts().size(), parts.getSentIntents().size());
        assertTrue(parts.getParts().size() > 1);
        assertEquals("13600000004", s.contacts.get(0).phone);
        assertEquals(2, s.contacts.size());

        // 倒计时中按 button1: 停止求救
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        Sos stopped = Robolectric.buildActivity(Sos.class).setup().get();
        String left = stopped.timerText.getText().toString();
        stopped.actionButton.performClick();
        idle(20000);
        assertEquals(left, stopped.timerText.getText().toString());
        assertEquals(stopped.getString(R.string.stopsos), stopped.statusText.getText().toString());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        stopped.actionButton.performClick();
        assertTrue(stopped.isFinishing());

        // 没有求救联系人: 打开求救设置并提示
        DatabaseHelper.database.execSQL("delete from sos");
        Sos none = Robolectric.buildActivity(Sos.class).setup().get();
        runDown(none);
        assertEquals(none.getString(R.string.nososcontact),
                shadowOf(none).getNextStartedActivityForResult().intent.getStringExtra("messagetxt"));
        assertEquals(Sossetting.class.getName(), shadowOf(none).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(View.GONE, none.listView.getVisibility());
    }

    private static List<String> names(Sossetting set) {
        List<String> names = new ArrayList<>();
        for (Sossetting.ContactEntry e : set.contacts) names.add(e.name + (e.selected ? "*" : ""));
        return names;
    }

    private static int sosRows() {
        try (Cursor c = DatabaseHelper.database.rawQuery("select * from sos", null)) {
            return c.getCount();
        }
    }

    private static void tick(Sossetting set, int row) {
        set.adapter.getView(row, null, set.contactList).findViewById(R.id.CheckBox1).performClick();
    }

    @Test
    public void sossettingTicksSearchesSavesTextAndClears() {
        addContact("李四", "13800000001");
        addContact("王五", "139-0000-0002");
        addContact("赵六", "13700000003");
        sos("+86 139 0000 0002", "139-0000-0002");
        Sos s = openSos();
        s.setupButton.performClick();
        Intent open = shadowOf(s).getNextStartedActivityForResult().intent;
        Sossetting set = Robolectric.buildActivity(Sossetting.class, open).setup().get();
        assertEquals(Arrays.asList("王五*", "李四", "赵六"), names(set));

        tick(set, 1);
        tick(set, 0);
        assertEquals(1, sosRows());
        assertEquals("13800000001", DatabaseHelper.database.compileStatement("select phoneNumber from sos").simpleQueryForString());

        set.searchButton.performClick();
        set.searchText.setText("1370");
        idle(1000);
        assertEquals(Arrays.asList("赵六"), names(set));

        set.smsText.setText("救命");
        assertEquals("救命", AppHelper.getSetupValue(8));

        set.findViewById(R.id.clearbtn).performClick();
        confirm(set);
        assertEquals(0, sosRows());
        assertEquals(Arrays.asList("赵六"), names(set));
    }
}
