/*
 * Screen for adding a phone contact to the system contacts provider or editing an existing one,
 * keeping the app's own cached photo files and local tables in step with it. onCreate loads an
 * existing phone row when the extras carry "contactid" and "_id", and remembers the loaded values
 * in the fields and in view tags. canLeave compares the screen against those remembered values.
 * doSave writes the name, number, photo and membership in the group titled by
 * R.string.attentiontext, then finishes with result 1. doSave may run more than once: a first call
 * can stop to request WRITE_CONTACTS, and onRequestPermissionsResult calls it again once the
 * permission is granted.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.core.DatabaseHelper;
import app.core.PhoneHelper;
import app.core.AppConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BookAdd extends Activity implements  View.OnClickListener {
    /**
     * saveButton also carries the ids of the contact being edited as tags; doSave treats a
     * non-null R.id.tag_first as edit mode.
     */
    public Button saveButton, deletePhotoButton;
    public TextView nameView, phoneView;
    public CheckBox groupCheck;
    /**
     * name and telPhone hold the values as loaded, so canLeave and doSave can tell what the user
     * changed; photoId "0" means the contact had no photo row, and that decides between update and
     * insert in doSave.
     */
    public String photoId = "0", name = "", telPhone = "", tel = "";
    /**
     * The photo view's tag is 0 while the picture is unchanged and 1 once a new picture is picked
     * or the current one is removed.
     */
    public ImageView photo;

    /*是否可以离开*/
    public static boolean canLeave(BookAdd bookAdd) {
        return bookAdd.canLeave();
    }

    /*保存数据*/
    public static boolean doSave(BookAdd bookAdd) {
        return bookAdd.doSave();
    }

    /**
     * Handles three kinds of results: request code 20000 with result 20000 or 20001 (save, or
     * leave without saving), a return from the app settings page (32), and anything else, which
     * covers the photo picker started with request code 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 20000:
                //对话框返回
                if (resultCode == 20000) {
                    doSave();
                } else if (resultCode == 20001) {
                    finish();
                }
                break;
            case 32:
                //从权限设置页面返回，不处理
                break;
            default:
                //如果选择了照片
                if (resultCode == 1) {
                    // The picker hands over its image as the file imagecuttmp.jpg in
                    // AppConfig.imageDir; the tag is set to 1 so canLeave and doSave treat the
                    // photo as changed.
                    Drawable drawable = Drawable.createFromPath(AppConfig.imageDir + "/imagecuttmp.jpg");
                    photo.setImageDrawable(drawable);
                    photo.setTag(1);
                    deletePhotoButton.setVisibility(View.VISIBLE);
                } else if (resultCode == 31) {
                    //打开应用权限设置
                    Intent intentpermission = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intentpermission.setData(uri);
                    startActivityForResult(intentpermission, 32);
                }
                break;
        }

    }

    /*创建主页面*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_book_add);
        // Both originals are reset to empty, so for a new contact any typed name or number counts
        // as a change in canLeave.
        name = "";
        telPhone = "";
        nameView = findViewById(R.id.name);
        phoneView = findViewById(R.id.phonenumber);
        photo = findViewById(R.id.photo);
        // Tag 0 marks the photo as unchanged; only the picker result or the delete button set it
        // to 1.
        photo.setTag(0);
        photo.setOnClickListener(this);
        groupCheck = findViewById(R.id.checkBox1);
        // The checkbox tag records whether the contact was in the group when loaded ("0" or "1");
        // canLeave compares it with the current checked state.
        groupCheck.setTag(0);
        Button selphotobutton = findViewById(R.id.setphotobtn);
        selphotobutton.setOnClickListener(this);
        deletePhotoButton = findViewById(R.id.delphotobtn);
        deletePhotoButton.setVisibility(View.GONE);
        deletePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the photo still sets tag 1, so doSave goes on to write the photo data
                // and the cached file for the now empty picture.
                photo.setImageBitmap(null);
                photo.setTag(1);
                view.setVisibility(View.GONE);
            }
        });
        saveButton = findViewById(R.id.editbtn);
        ImageButton returnButton = findViewById(R.id.returnbtn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canLeave(BookAdd.this))
                    finish();
            }
        });
        // Extras: "contactid" and "_id" (the phone data row) select a contact to edit, and "tel"
        // pre-fills the number field in either mode.
        Bundle bundle = this.getIntent().getExtras();
        String raw_contact_id = null, rid, contactid;
        if (bundle != null) {
            contactid = bundle.getString("contactid");
            rid = bundle.getString("_id");
            if (contactid != null) {
                TextView tvTitle = this.findViewById(R.id.navigationTitle);
                tvTitle.setText(R.string.editbtn);
                // Contact URI used further down to read the provider's photo when no cached file
                // exists.
                Uri head = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactid));
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID};

                ContentResolver resolver = this.getContentResolver();
                // The selection pins both the contact id and the phone row id, so only the one
                // number that was opened is loaded even if the contact has several.
                Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, "contact_id = " + contactid + " and _id = " + rid, null, null);
                if (phoneCursor != null) {
                    if (phoneCursor.moveToFirst()) {
                        name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        photoId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                        raw_contact_id = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                        // The normalized number becomes the original number for change checks and
                        // is also kept as phoneView's tag; doSave reads that tag as the old number
                        // when rewriting the local tables.
                        telPhone = PhoneHelper.normalizeNumber(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        tel = telPhone;
                        if (!TextUtils.isEmpty(tel)) {
                            phoneView.setText(tel);
                            phoneView.setTag(telPhone);
                        }

                        nameView.setText(name);
                        // A cached file named after the number in AppConfig.photoDir takes
                        // priority; the provider's photo stream is read only when that file is
                        // missing, and a failed read just leaves the view empty.
                        if (photoId != null && !photoId.equals("0")) {
                            File fPhoto = new File(AppConfig.photoDir + "/" + telPhone + ".jpg");
                            if (fPhoto.exists()) {
                                Drawable drawable = Drawable.createFromPath(fPhoto.getPath());
                                photo.setImageDrawable(drawable);
                                deletePhotoButton.setVisibility(View.VISIBLE);
                            } else {
                                Bitmap contactPhoto = null;
                                try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                                        head)) {
                                    contactPhoto = BitmapFactory.decodeStream(input);
                                } catch (IOException e) {
                                }
                                if (contactPhoto != null) {
                                    photo.setImageBitmap(contactPhoto);
                                    deletePhotoButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // These two tags carry the raw contact id and the phone row id into
                        // doSave; they are set only when the row was found, otherwise doSave
                        // treats the screen as a new contact.
                        saveButton.setTag(R.id.tag_first, raw_contact_id);
                        saveButton.setTag(R.id.tag_second, rid);

                    }
                    phoneCursor.close();
                    String groupSelection;
                    // Finds the group whose title is the attentiontext string; if the raw contact
                    // has a membership row for that group, the box starts checked and its tag
                    // records the original state.
                    Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID}, ContactsContract.Groups.TITLE + "=?", new String[]{this.getString(R.string.attentiontext)}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        groupSelection = "raw_contact_id='" + raw_contact_id + "' AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " =" + (cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID)));
                        Cursor groupCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID}, groupSelection, null, null);
                        if (groupCursor != null) {
                            if (groupCursor.moveToFirst()) {
                                groupCheck.setChecked(true);
                                groupCheck.setTag(1);
                            }
                            groupCursor.close();
                        }
                    }
                    if (cursor != null) cursor.close();
                }
            }
            // The "tel" extra is applied after loading, so in edit mode a different number here
            // differs from telPhone and canLeave reports a change.
            String telExtra = bundle.getString("tel");
            if (telExtra != null) {
                phoneView.setText(telExtra);
            }
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSave(BookAdd.this);
            }
        });
    }

    /*检查数据是否改变，并询问用户是否保存数据*/
    public final boolean canLeave() {
        // Compares trimmed field text with the loaded originals, so trailing spaces alone are not
        // a change: loaded name "Li" against typed "Li " compares equal.
        String name_c = nameView.getText().toString().trim(), tel_c = phoneView.getText().toString().trim(), photo_c = photo.getTag().toString(), group = groupCheck.getTag().toString(), group_c;
        group_c = groupCheck.isChecked() ? "1" : "0";
        // A photo tag of "1" always counts as a change, even if the user picked the same picture
        // again; a changed checkbox counts only if it differs from the loaded state.
        if (!name_c.equals(name) || !tel_c.equals(telPhone) || photo_c.equals("1") || !group_c.equals(group)) {
            // When anything changed, a message box asks whether to save, and false keeps the
            // screen open; the caller finishes only on true.
            PhoneHelper.startMessageBox(this, getString(R.string.MessageTitle), getString(R.string.savechange), "" + getString(R.string.button_yes), getString(R.string.button_nosave), 0, "", 0);
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed while unsaved changes exist, so the activity does not close
        // before the user answers the prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!canLeave())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Both the photo view and the select-photo button use this listener; they open Selphoto
        // with request code 1, and its result lands in the default branch of onActivityResult.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(this, Selphoto.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /*保存联系人数据*/
    public final boolean doSave() {
        //获取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6 on, WRITE_CONTACTS must be granted at runtime; if it is missing, the
            // request goes out with code 30 and this call returns false without saving, and
            // onRequestPermissionsResult retries after a grant.
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.WRITE_CONTACTS;
            ArrayList<String> permissionRequest = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionRequest.add(permission);
                }
            }
            boolean success = 0 == permissionRequest.size();
            if (!success) {
                permissions = new String[permissionRequest.size()];
                permissionRequest.toArray(permissions);
                requestPermissions(permissions, 30);
            }
            if (!success) {
                return false;
            }
        }
        //拿手机联系人名字和电话号
        String contact_name = nameView.getText().toString().trim();
        String contact_phone = phoneView.getText().toString().trim();

        String raw_contact_id = null, _id = null;
        // Empty name or number stops the save with a message and focuses the empty field; no
        // provider call has been made yet.
        if (contact_name.equals("")) {
            nameView.requestFocus();
            PhoneHelper.startMessageBox(BookAdd.this, getString(R.string.MessageTitle), getString(R.string.cannotnull) + getString(R.string.name), "", "", 1, "", 0);
            return false;
        }
        if (contact_phone.equals("")) {
            phoneView.requestFocus();
            PhoneHelper.startMessageBox(BookAdd.this, getString(R.string.MessageTitle), getString(R.string.cannotnull) + getString(R.string.tel), "", "", 1, "", 0);
            return false;
        }
        //检测联系人是否存在
        String[] projection = new String[]{"display_name"};

        // A stored raw contact id means edit mode; the phone row id is read from the second tag,
        // which onCreate sets together with it.
        if (saveButton.getTag(R.id.tag_first) != null) {
            raw_contact_id = saveButton.getTag(R.id.tag_first).toString();
            _id = saveButton.getTag(R.id.tag_second).toString();
        }
        // Builds one REPLACE(data1,' ','') =? term per number variant joined by "or", so stored
        // numbers match regardless of spaces; with two variants a and b the selection is
        // "mimetype=? and ( REPLACE(data1,' ','') =? or  REPLACE(data1,' ','') =?) " with
        // arguments [phone_v2 type, a, b].
        String[] phones = PhoneHelper.phoneVariants(contact_phone);
        String telvalue = "";
        for (int i = 0; i < phones.length; i++) {
            if (!telvalue.isEmpty()) {
                telvalue = telvalue + " or ";
            }
            telvalue = telvalue + " REPLACE(data1,' ','') =?";
        }

        String selection = "mimetype=? and (" + telvalue + ") ";
        // The duplicate check runs only for new contacts; any existing phone row matching a
        // variant blocks the insert.
        if (raw_contact_id == null) {
            String[] selectionArgs = new String[phones.length + 1];
            selectionArgs[0] = "vnd.android.cursor.item/phone_v2";
            for (int i = 0; i < phones.length; i++) {
                selectionArgs[i + 1] = phones[i];
            }
            ContentResolver resolver = getContentResolver();
            Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
            if (phoneCursor != null) {
                int phoneCount = phoneCursor.getCount();
                phoneCursor.close();
                if (phoneCount > 0) {
                    phoneView.requestFocus();
                    PhoneHelper.startMessageBox(BookAdd.this, getString(R.string.MessageTitle), getString(R.string.phoneisexists), "", "", 1, "", 0);
                    return false;
                }
            }
        }
        //开始更新联系人
        ContentValues values = new ContentValues();
        // Disabled so a second tap cannot start another save while this one runs; it is re-enabled
        // only on the failure path at the end.
        saveButton.setEnabled(false);
        boolean ret = true;
        Uri uri;
        if (raw_contact_id == null) {
            //插入手机联系人
            values.clear();
            values = new ContentValues();
            // New contact: an empty raw contact row is inserted first, and its id links a
            // structured-name row (given name only, empty family name) and a mobile phone row; any
            // exception, such as a null URI reaching parseId, marks the save as failed.
            uri = getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
            try {
                raw_contact_id = String.valueOf(ContentUris.parseId(uri));
                values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
                values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact_name);
                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                values.clear();
                values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact_phone);
                //电话类型： 一般为TYPE_MOBILE,TYPE_HOME,TYPE_WORK 等
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (Exception ex) {
                ret = false;
            }
        } else {
            //修改手机联系人
            if (!contact_phone.equals(telPhone)) {
                values.clear();
                values = new ContentValues();
                values.put(ContactsContract.Data.DATA1, contact_phone);
                values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                int update_rows = getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,
                        ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE
                                + "=? and " + ContactsContract.Data._ID + "=?",
                        new String[]{raw_contact_id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, _id});
                ret = update_rows != 0;
            }

            if (ret) {
                // The name rows of the raw contact are rewritten only when the trimmed name
                // differs from the loaded one.
                if (!contact_name.equals(name)) {
                    values.clear();
                    values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact_name);
                    int update_rows = getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,
                            ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE
                                    + "=?",
                            new String[]{raw_contact_id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
                    ret = update_rows != 0;
                }
            }
            if (ret) {
                //同步更新本地表中保存的旧号码
                String sqlText = "update locationmenber set phoneNumber=?  where ";
                // The old number from phoneView's tag is expanded into variants so that rows in
                // locationmenber and sos stored in any of those forms are moved to the new number.
                String[] oldphones = PhoneHelper.phoneVariants(phoneView.getTag().toString());

                String where = "";
                for (int i = 0; i < oldphones.length; i++) {
                    if (!where.isEmpty()) {
                        where = where + " or ";
                    }
                    where = where + " REPLACE(phoneNumber,' ','') =?";
                }
                String updateSql = sqlText + where;
                //新号码作为第一个绑定参数，旧号码跟在后面
                String[] bindArgs = new String[oldphones.length + 1];
                bindArgs[0] = contact_phone;
                System.arraycopy(oldphones, 0, bindArgs, 1, oldphones.length);
                DatabaseHelper dbHelper = new DatabaseHelper();
                dbHelper.openDatabase();
                // Each table is created if missing so the update cannot fail on a database that
                // does not have it yet; the update runs even when the number did not change and
                // then writes the same value back.
                DatabaseHelper.database.execSQL("create table if not exists locationmenber(ID integer primary key,phoneNumber text)");
                DatabaseHelper.database.execSQL(updateSql, bindArgs);
                updateSql = "update sos set phoneNumber=? where" + where;
                dbHelper.openDatabase();
                DatabaseHelper.database.execSQL("create table if not exists sos(ID integer primary key,phoneNumber text)");
                DatabaseHelper.database.execSQL(updateSql, bindArgs);
                dbHelper.checkOpen();
            }

        }
        // Photo work happens only when the picture changed and everything before succeeded; the
        // bitmap is compressed to JPEG at quality 80, and a null bitmap leaves an empty byte array
        // as the photo data.
        if (photo.getTag().toString().equals("1") && ret) {
            Bitmap bitmap = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            }
            values.clear();
            values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray());

            // An existing photo row (photoId not "0") is updated in place; otherwise a new photo
            // row is inserted for the raw contact, which also covers newly created contacts.
            if (photoId != null && !photoId.equals("0")) {
                // 已有头像则更新
                int update_rows = getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,
                        ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE
                                + "=?", new String[]{raw_contact_id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
                ret = update_rows != 0;
            } else {
                try {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
                    getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                } catch (Exception ex) {
                    ret = false;
                }
            }

            // Cached photo files are named after the number, so a changed number removes the old
            // file, and the file for the current number is always replaced.
            if (!contact_phone.equals(telPhone)) {
                File fPhoto = new File(AppConfig.photoDir + "/" + telPhone + ".jpg");
                if (fPhoto.exists())
                    fPhoto.delete();
            }
            File photoFile = new File(AppConfig.photoDir + "/" + contact_phone + ".jpg");
            if (photoFile.exists()) {
                photoFile.delete();
            }

            // A file is written only when there is a bitmap, so a removed photo leaves no cached
            // file; write errors are ignored and do not affect the result.
            if (bitmap != null) {
                try {
                    photoFile.createNewFile();
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(photoFile));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    bos.flush();
                    bos.close();

                } catch (IOException ex) {
                }
            }
        }
        // Looks up the group titled attentiontext and creates it if absent; gid stays -1 if the
        // query or insert yields nothing, and membership is then left untouched.
        if (ret) {
            //创建通信录分组
            long gid = -1;
            Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID}, ContactsContract.Groups.TITLE + "=?", new String[]{this.getString(R.string.attentiontext)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    gid = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
                    cursor.close();
                } else {
                    cursor.close();
                    values.clear();
                    values = new ContentValues();
                    values.put(ContactsContract.Groups.TITLE, this.getString(R.string.attentiontext));
                    uri = getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
                    if (uri != null) {
                        gid = ContentUris.parseId(uri);
                    }
                }
            }
            if (gid != -1) {
                // Checked: a membership row is inserted only if none exists, so saving twice does
                // not duplicate it; unchecked: the membership row is deleted, matched by data1,
                // which holds the group row id for this mimetype.
                if (groupCheck.isChecked()) {
                    String groupSelection = "raw_contact_id='" + raw_contact_id + "' AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " =" + gid;
                    Cursor groupCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID}, groupSelection, null, null);
                    if (groupCursor != null) {
                        if (groupCursor.getCount() == 0) {
                            values.clear();
                            values = new ContentValues();
                            values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, raw_contact_id);
                            values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, gid);
                            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

                            getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                        }
                        groupCursor.close();
                    }
                } else {
                    getContentResolver().delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id=? and data1=? and mimetype=?", new String[]{"" + raw_contact_id, "" + gid, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
                }
            }
        }
        // Success returns result code 1 to the caller and closes the screen; on failure the
        // message box opens on PhoneHelper.currentActivity and the save button works again.
        if (ret) {
            Intent intent = new Intent();
            setResult(1, intent);
            finish();
            return true;
        } else {
            PhoneHelper.startMessageBox(PhoneHelper.currentActivity, getString(R.string.MessageTitle), getString(R.string.save_contacts_no), "", "", 1, "", 0);

            saveButton.setEnabled(true);
            return false;
        }
    }

    /*写入联系人权限申请结果*/
    @Override
    public void onRequestPermissionsResult(final int callBackCode, final String[] permissions, final int[] grantResults) {

        super.onRequestPermissionsResult(callBackCode, permissions, grantResults);
        // Only request code 30, issued by doSave, is handled; if every permission was granted the
        // save is simply retried.
        if (callBackCode == 30) {
            // 如果用户同意
            boolean ok = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                doSave();
                return;
            }
            // 如果用户拒绝后不再询问
            boolean canAskAgain = true;
            // If any requested permission returns false from shouldShowRequestPermissionRationale,
            // the code assumes the system will not ask again and offers a box whose code 31 opens
            // the settings page through onActivityResult.
            for (String perms : permissions) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perms)) {
                    canAskAgain = false;
                    break;
                }
            }
            if (!canAskAgain) {
                PhoneHelper.startMessageBox(this, this.getString(R.string.MessageTitle), getString(R.string.save_contacts_no), this.getString(R.string.setpermission), "取消", 1, "", 31);
            }
        }
    }
}
