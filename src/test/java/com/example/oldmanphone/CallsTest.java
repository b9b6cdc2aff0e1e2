package com.example.oldmanphone;

import static com.example.oldmanphone.ContactsTest.addContact;
import static com.example.oldmanphone.ContactsTest.confirm;
import static com.example.oldmanphone.ContactsTest.contactList;
import static com.example.oldmanphone.ContactsTest.resolver;
import static com.example.oldmanphone.ContactsTest.rows;
import static com.example.oldmanphone.MainphoneTest.openPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppHelper;
import app.core.CallRecordFragment;
import app.core.ContactFragment;
import app.core.DatabaseHelper;
import app.core.PhoneHelper;

/** Calling through PhoneHelper.dial, the call log (CallRecordFragment) and the blacklist. */
public class CallsTest extends AppTestBase {

    private static void addCall(String number, String name, int type, int duration, int minutesAgo) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.CACHED_NAME, name);
        values.put(Calls.TYPE, type);
        values.put(Calls.DURATION, duration);
        values.put(Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000L);
        resolver().insert(Calls.CONTENT_URI, values);
    }

    private static Intent dialFromPad(Mainphone phone, String number) {
        phone.messageFragment.numberText.setText(number);
        phone.messageFragment.getView().findViewById(R.id.callbtn).performClick();
        return shadowOf(phone).getNextStartedActivity();
    }

    private static List<String> numbers(CallRecordFragment f) {
        List<String> numbers = new ArrayList<>();
        for (CallRecordFragment.CallRecord r : f.records) numbers.add(r.number);
        return numbers;
    }

    private static View row(CallRecordFragment f, int i) {
        return f.adapter.getView(i, null, f.listView);
    }

    @Test
    public void dialCallsEmergencyAndKnownAtOnceAndWarnsForBlacklistedOrUnknown() {
        addContact("李四", "138-0000-0001");
        AppHelper.saveSetupValue("0", 3);
        AppHelper.saveSetupValue("1", 1);
        Mainphone phone = openPhone();
        assertEquals("com.android.phone.EmergencyDialer", dialFromPad(phone, "110").getComponent().getClassName());
        assertEquals(Uri.parse("tel:13800000001"), dialFromPad(phone, "13800000001").getData());

        Intent warning = dialFromPad(phone, "13900000002");
        assertEquals(callblacktishi.class.getName(), warning.getComponent().getClassName());
        callblacktishi box = Robolectric.buildActivity(callblacktishi.class, warning).setup().get();
        assertEquals(phone.getString(R.string.callkunowtishi), ((TextView) box.findViewById(R.id.messagetxt)).getText().toString());
        box.findViewById(R.id.okbtn).performClick();
        Intent call = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:13900000002"), call.getData());
        assertTrue(box.isFinishing());

        // 没有拨号权限时, 已知联系人也显示拨号提示界面
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(callblacktishi.class.getName(), dialFromPad(phone, "13800000001").getComponent().getClassName());

        new DatabaseHelper().openDatabase();
        DatabaseHelper.database.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
        DatabaseHelper.database.execSQL("insert into phoneblacklist (tel) values ('13800000001')");
        warning = dialFromPad(phone, "13800000001");
        assertEquals(phone.getString(R.string.callblacktishi), warning.getStringExtra("titext"));
    }

    @Test
    public void callLogShowsAllOrMissedDeletesAddsToContactsAndCalls() {
        addCall("13800000001", "李四", Calls.INCOMING_TYPE, 75, 1);
        addCall("13900000002", null, Calls.MISSED_TYPE, 0, 2);
        addCall("13700000003", null, Calls.OUTGOING_TYPE, 5, 3);
        AppHelper.saveSetupValue("2", 3);
        Mainphone phone = openPhone();
        CallRecordFragment f = phone.callLogFragment;
        assertEquals(Arrays.asList("13800000001", "13900000002", "13700000003"), numbers(f));
        assertEquals("李四", ((TextView) row(f, 0).findViewById(R.id.textView1)).getText().toString());
        assertTrue(((TextView) row(f, 0).findViewById(R.id.timelongtext)).getText().toString().endsWith("通话1分15秒"));
        assertTrue(((TextView) row(f, 1).findViewById(R.id.timelongtext)).getText().toString().endsWith(phone.getString(R.string.weijie)));
        assertEquals(View.VISIBLE, row(f, 1).findViewById(R.id.addtocontact).getVisibility());
        // 表头行不是记录: 点击、长按都不选中
        f.listView.performItemClick(null, 0, 0);
        f.listView.getOnItemLongClickListener().onItemLongClick(f.listView, null, 0, 0);
        assertEquals(View.GONE, f.callLayout.getVisibility());

        // 加入通讯录: 带号码打开 BookAdd
        row(f, 1).findViewById(R.id.addtocontact).performClick();
        Intent add = shadowOf(phone).getNextStartedActivityForResult().intent;
        assertEquals("13900000002", add.getStringExtra("tel"));
        assertEquals("13900000002", Robolectric.buildActivity(BookAdd.class, add).setup().get().phoneView.getText().toString());

        // 拨打所选
        f.listView.performItemClick(null, 3, 3);
        phone.findViewById(R.id.callbtn).performClick();
        assertEquals(Uri.parse("tel:13700000003"), shadowOf(phone).getNextStartedActivity().getData());

        // 未接来电: 只列未接, 并标为已读
        phone.findViewById(R.id.weibtn).performClick();
        assertEquals(Arrays.asList("13900000002"), numbers(f));
        assertEquals(0, rows(Calls.CONTENT_URI, "new=1 and type=3"));

        // 删除一条, 再删除所选
        phone.findViewById(R.id.allbtn).performClick();
        row(f, 0).findViewById(R.id.delbtn).performClick();
        assertEquals(Arrays.asList("13900000002", "13700000003"), numbers(f));
        phone.findViewById(R.id.selectbtn).performClick();
        f.listView.performItemClick(null, 2, 2);
        phone.findViewById(R.id.del_layout).performClick();
        assertEquals(Arrays.asList("13900000002"), numbers(f));
        assertEquals(1, rows(Calls.CONTENT_URI, null));

        // 输入搜索后一秒内离开: 搜索不再执行
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        f.searchText.setText("139");
        phone.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void blacklistButtonsAddAndRemoveAndBlacklistScreenRemovesAfterConfirmation() {
        addContact("李四", "13800000001");
        addCall("13900000002", null, Calls.MISSED_TYPE, 0, 1);
        AppHelper.saveSetupValue("1", 3);
        Mainphone phone = openPhone();
        ContactFragment contacts = contactList(phone);
        View contactRow = contacts.listAdapter.getView(0, null, contacts.contactListView);
        contactRow.findViewById(R.id.blacklist).performClick();
        assertTrue(PhoneHelper.isBlacklisted("138-0000-0001"));
        contactRow.findViewById(R.id.blacklist).performClick();
        assertTrue(!PhoneHelper.isBlacklisted("13800000001"));
        contactRow.findViewById(R.id.blacklist).performClick();
        assertEquals(phone.getString(R.string.removeblacklist),
                ((TextView) contacts.listAdapter.getView(0, null, contacts.contactListView).findViewById(R.id.blacklist)).getText().toString());

        phone.callLogLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CallRecordFragment log = phone.callLogFragment;
        row(log, 0).findViewById(R.id.blacklist).performClick();
        assertTrue(PhoneHelper.isBlacklisted("13900000002"));

        phone.contactsLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        phone.contactsFragment.getView().findViewById(R.id.blacklistbtn).performClick();
        Blacklist list = Robolectric.buildActivity(Blacklist.class, shadowOf(phone).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("2个" + list.getString(R.string.blacklist), list.navigationtitle.getText().toString());
        View first = list.adapter.getView(0, null, list.listView);
        assertEquals("李四", ((TextView) first.findViewById(R.id.textView1)).getText().toString());
        assertEquals(View.GONE, list.adapter.getView(1, null, list.listView).findViewById(R.id.textView1).getVisibility());
        first.findViewById(R.id.delbtn).performClick();
        confirm(list);
        assertEquals(Arrays.asList("13900000002"), Arrays.asList(list.listitems.get(0).number));
        assertEquals(1, list.listitems.size());
        assertTrue(!PhoneHelper.isBlacklisted("13800000001"));
    }
}
