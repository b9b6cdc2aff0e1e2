package com.example.oldmanphone;

import static com.example.oldmanphone.MainphoneTest.openPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.core.AppConfig;
import app.core.AppHelper;
import app.core.ContactFragment;
import app.core.DatabaseHelper;
import app.core.SpeechHelper;

/** The contacts tab (ContactFragment), deleting contacts and the contact editor (BookAdd). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest extends AppTestBase {

    /** A contact as the phone's own contacts app stores it: a raw contact with a name row and a phone row. */
    static long addContact(String name, String number) {
        long raw = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
        addData(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, name);
        addData(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number);
        return raw;
    }

    static void addData(long raw, String mimetype, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, mimetype);
        values.putObject(column, value);
        resolver().insert(Data.CONTENT_URI, values);
    }

    /** How many rows a provider URI has under a condition (the cursor closed). */
    static int rows(Uri uri, String where) {
        try (Cursor c = resolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** The contacts tab switched from the first-run grid to the list. */
    static ContactFragment contactList(Mainphone phone) {
        phone.findViewById(R.id.showtypebtn).performClick();
        return phone.contactsFragment;
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private static List<String> names(ContactFragment f) {
        List<String> names = new ArrayList<>();
        for (ContactFragment.ContactItem item : f.contacts) names.add(item.name);
        return names;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int photoColor(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.photo)).getDrawable()).getBitmap().getPixel(4, 4);
    }

    @Test
    public void contactsGridThenListAttentionFirstPhotosTapAndSearch() throws Exception {
        long wang = addContact("王五", "139-0000-0002");
        String attention = RuntimeEnvironment.getApplication().getString(R.string.attentiontext);
        ContentValues group = new ContentValues();
        group.put(Groups.TITLE, attention);
        addData(wang, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID,
                ContentUris.parseId(resolver().insert(Groups.CONTENT_URI, group)));
        addData(wang, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, jpeg(Color.RED));
        long li = addContact("李四", "13800000001");
        addData(li, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, jpeg(Color.RED));
        addContact("赵六", "13700000003");
        AppHelper.saveSetupValue("1", 3);
        Mainphone phone = openPhone();
        try (FileOutputStream out = new FileOutputStream(AppConfig.photoDir + "/13800000001.jpg")) {
            out.write(jpeg(Color.BLUE));
        }
        ContactFragment f = phone.contactsFragment;
        assertEquals(View.VISIBLE, f.gridView.getVisibility());
        assertEquals(Arrays.asList("", "", "王五", "李四", "赵六", " "), names(f));
        assertEquals(2, f.gridView.getNumColumns()); // 两个空白表头占满第一行
        assertEquals(View.GONE, ((View) f.selectButton.getParent()).getVisibility()); // 按钮连同它的文字
        phone.findViewById(R.id.showtypebtn).performClick();
        assertEquals("1", AppHelper.getSetupValue(25));
        assertEquals(View.VISIBLE, ((View) f.selectButton.getParent()).getVisibility());
        assertEquals(View.VISIBLE, f.contactListView.getVisibility());
        assertEquals(Arrays.asList(attention, "王五", phone.getString(R.string.allcontact), "李四", "赵六"), names(f));
        assertEquals("3位联系人", f.titleText.getText().toString());
        // 头像: 照片目录中的 号码.jpg 优先, 否则取通讯录中的照片
        assertTrue(Color.red(photoColor(f.listAdapter.getView(1, null, f.contactListView))) > 200);
        assertTrue(Color.blue(photoColor(f.listAdapter.getView(3, null, f.contactListView))) > 200);
        assertEquals(View.GONE, f.listAdapter.getView(4, null, f.contactListView).findViewById(R.id.photo).getVisibility());

        // 表头行不是联系人: 点击、长按都不选中
        f.contactListView.performItemClick(null, 0, 0);
        f.contactListView.getOnItemLongClickListener().onItemLongClick(f.contactListView, null, 0, 0);
        assertEquals(View.GONE, f.callLayout.getVisibility());

        AppConfig.ttsReady = true;
        f.contactListView.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, f.callLayout.getVisibility());
        assertEquals("13900000002", f.callButton.getTag());
        assertEquals("王五13900000002", SpeechHelper.sContent); // 交给语音引擎朗读
        AppHelper.saveSetupValue("0", 36);
        f.contactListView.performItemClick(null, 4, 4);
        assertEquals("王五13900000002", SpeechHelper.sContent);

        f.searchText.setText("1390000");
        idle(1000);
        assertEquals(Arrays.asList(attention, "王五"), names(f));
        f.searchText.setText("李");
        idle(1000);
        assertEquals(Arrays.asList("李四"), names(f));
    }

    /** Answers the Messagebox the caller opened with OK and hands its result back. */
    static void confirm(Activity caller) {
        Intent box = shadowOf(caller).getNextStartedActivityForResult().intent;
        Messagebox m = Robolectric.buildActivity(Messagebox.class, box).setup().get();
        m.findViewById(R.id.okbtn).performClick();
        shadowOf(caller).receiveResult(box, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
    }

    private static int count(String sql) {
        try (Cursor c = DatabaseHelper.database.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    @Test
    public void deleteOneFromItsRowOrTheSelectedAfterConfirmation() throws Exception {
        addContact("李四", "13800000001");
        addContact("王五", "13900000002");
        addContact("赵六", "13700000003");
        addContact("孙七", "13600000004");
        AppHelper.saveSetupValue("1", 3);
        Mainphone phone = openPhone();
        for (String table : new String[]{"locationmenber", "sos", "locationlist"}) {
            DatabaseHelper.database.execSQL("create table if not exists " + table + "(ID integer primary key,phoneNumber text)");
            DatabaseHelper.database.execSQL("insert into " + table + " (phoneNumber) values ('139 0000 0002'),('13800000001')");
        }
        ContactFragment f = contactList(phone);
        assertEquals(Arrays.asList("孙七", "李四", "王五", "赵六"), names(f));
        f.listAdapter.getView(2, null, f.contactListView).findViewById(R.id.delbtn).performClick();
        confirm(phone);
        assertEquals(Arrays.asList("孙七", "李四", "赵六"), names(f));
        assertEquals(0, rows(Phone.CONTENT_URI, "data1='13900000002'"));
        assertEquals(3, rows(RawContacts.CONTENT_URI, null));
        assertEquals(3, count("select * from locationmenber union all select * from sos union all select * from locationlist"));

        // 批量删除在后台线程执行, 列表只在主线程修改
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        phone.findViewById(R.id.selectbtn).performClick();
        f.contactListView.performItemClick(null, 1, 1);
        f.contactListView.performItemClick(null, 2, 2);
        phone.findViewById(R.id.del_layout).performClick();
        confirm(phone);
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(1, rows(Phone.CONTENT_URI, null));
        assertEquals(Arrays.asList("孙七", "李四", "赵六"), names(f));
        idle(10);
        assertEquals(Arrays.asList("赵六"), names(f));
        assertEquals(1, rows(Phone.CONTENT_URI, null));
        assertEquals(0, count("select * from sos"));
    }

    @Test
    public void bookAddSavesNewContactWithCroppedPhotoInAttentionGroup() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHelper.saveSetupValue("1", 3);
        Mainphone phone = openPhone();
        contactList(phone);
        phone.findViewById(R.id.addbtn).performClick();
        Intent addIntent = shadowOf(phone).getNextStartedActivityForResult().intent;
        BookAdd add = Robolectric.buildActivity(BookAdd.class, addIntent).setup().get();
        add.nameView.setText("王五");
        add.phoneView.setText("13900000002");
        add.groupCheck.setChecked(true);

        // 头像: Selphoto 拍照, Imagecut 裁剪
        add.photo.performClick();
        Intent selIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        ActivityController<Selphoto> selector = Robolectric.buildActivity(Selphoto.class, selIntent).setup();
        selector.get().findViewById(R.id.editbtn).performClick();
        try (FileOutputStream out = new FileOutputStream(selector.get().photoFile)) {
            out.write(jpeg(Color.RED));
        }
        selector.recreate();// 拍照期间被系统回收重建
        Selphoto sel = selector.get();
        sel.onActivityResult(2, Activity.RESULT_OK, null);
        Intent cutIntent = shadowOf(sel).getNextStartedActivityForResult().intent;
        Imagecut cut = Robolectric.buildActivity(Imagecut.class, cutIntent).setup().get();
        // 图片加载之前触摸和裁剪按钮都不起作用
        cut.cutLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cut.findViewById(R.id.button1).performClick();
        assertFalse(cut.isFinishing());
        idle(1000);
        cut.findViewById(R.id.button1).performClick();
        assertTrue(new File(AppConfig.imageDir, "imagecuttmp.jpg").exists());
        cut.imageView.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));// 关闭时仍可重画
        shadowOf(sel).receiveResult(cutIntent, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
        shadowOf(add).receiveResult(selIntent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());

        add.saveButton.performClick();
        assertTrue(add.isFinishing());
        shadowOf(phone).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle(10);
        ContactFragment f = phone.contactsFragment;
        assertEquals(Arrays.asList(phone.getString(R.string.attentiontext), "王五"), names(f));
        assertTrue(f.contacts.get(1).photoId > 0);
        assertTrue(new File(AppConfig.photoDir, "13900000002.jpg").exists());
    }

    @Test
    public void bookAddEditsContactFollowsNumberAndRefusesMissingOrExistingNumber() {
        addContact("王五", "13900000002");
        addContact("李四", "13800000001");
        AppHelper.saveSetupValue("1", 3);
        Mainphone phone = openPhone();
        for (String table : new String[]{"locationmenber", "sos"}) {
            DatabaseHelper.database.execSQL("create table if not exists " + table + "(ID integer primary key,phoneNumber text)");
            DatabaseHelper.database.execSQL("insert into " + table + " (phoneNumber) values ('13900000002')");
        }
        ContactFragment f = contactList(phone);
        f.listAdapter.getView(1, null, f.contactListView).findViewById(R.id.editbtn).performClick();
        Intent editIntent = shadowOf(phone).getNextStartedActivityForResult().intent;
        BookAdd edit = Robolectric.buildActivity(BookAdd.class, editIntent).setup().get();
        assertEquals("王五", edit.nameView.getText().toString());
        assertEquals("13900000002", edit.phoneView.getText().toString());
        edit.nameView.setText("王小五");
        edit.phoneView.setText("13900000009");
        edit.saveButton.performClick();
        assertTrue(edit.isFinishing());
        shadowOf(phone).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle(10);
        assertEquals(Arrays.asList("李四", "王小五"), names(f));
        assertEquals("13900000009", f.contacts.get(1).phone);
        assertEquals(2, count("select * from locationmenber where phoneNumber='13900000009'"
                + " union all select * from sos where phoneNumber='13900000009'"));

        // 姓名、号码必填, 已有的号码不能再添加
        BookAdd add = Robolectric.buildActivity(BookAdd.class).setup().get();
        add.phoneView.setText("138-0000-0001");
        add.saveButton.performClick();
        assertTrue(shadowOf(add).getNextStartedActivityForResult().intent.getStringExtra("messagetxt").endsWith(add.getString(R.string.name)));
        add.nameView.setText("老李");
        add.saveButton.performClick();
        assertEquals(add.getString(R.string.phoneisexists), shadowOf(add).getNextStartedActivityForResult().intent.getStringExtra("messagetxt"));
        assertTrue(!add.isFinishing());
        assertEquals(2, rows(Phone.CONTENT_URI, null));
    }
}
