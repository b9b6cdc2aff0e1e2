/*
 * Lets the user pick which phone contacts belong to an SOS list and edit an SOS message text.
 * refreshContacts reads phone rows from the system contacts provider, optionally filtered by the
 * search box, and drops empty or blacklisted numbers. It marks a row as selected when any spelling
 * of its number is already in the local sos table, and puts selected rows first in the shared
 * contacts list. ContactAdapter draws that list and writes each checkbox change back to the sos
 * table through savePhoneToDb. The message text is saved to setup slot 8 on every edit, and a
 * confirmed clear empties the table in onActivityResult.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.AppHelper;
import app.core.DatabaseHelper;
import app.core.PhoneHelper;
import app.text.TextHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Sossetting extends Activity {
    //---电话变量定义---
    public ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();//联系人表
    /**
     * Name of the local table of SOS numbers, with columns ID and phoneNumber. Each method that
     * touches it issues the same "create table if not exists" statement first. The name is
     * concatenated straight into SQL, so it has to stay a plain identifier.
     */
    public String table = "sos";//保存所选联系人的表
    //--UI定义---
    public ListView contactList;//联系人显示表
    public TextView noContactText;
    public TextView smsText;
    public ImageButton searchButton;//搜索按钮
    public ContactAdapter adapter;//联系人的适配器

    //由于要延时搜索检查,所以做如下设置
    public boolean searchScheduled = false;//是否已经启动延时检查
    public final Handler handler = new Handler(); // 定时任务处理程序
    /**
     * Runs one search on whatever text is in the box when it fires, then reopens the debounce
     * window so the next change can schedule another search.
     */
    public Runnable searchRunnable = new Runnable() {  //延时执行程序
        public void run() {
            refreshContacts();//刷新通讯录
            searchScheduled = false;//赋值，为搜索原始状态
            handler.removeCallbacks(this);//清除延时搜索任务
        }
    };//end Runnable

    public RelativeLayout searchLayout;
    public EditText searchText;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sossetting);

        //---返回按钮事件---
        ImageButton returnBtn = this.findViewById(R.id.returnbtn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sossetting.this.finish();
            }
        });

        //初始化搜索显示布局
        searchLayout = findViewById(R.id.searchlayout);
        // Starts hidden. While hidden, refreshContacts ignores any typed text and lists every
        // contact.
        searchLayout.setVisibility(View.GONE);//一开始隐藏搜索框

        //---搜索按钮事件---
        searchButton = findViewById(R.id.searchbtn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only toggles visibility and does not refresh. Whatever list is showing stays
                // until the next search or refresh.
                searchLayout.setVisibility(searchLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        //---搜索框清空按钮事件---
        ImageButton clearButton = findViewById(R.id.ImageButton01);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which schedules a refresh that lists
                // all contacts again.
                searchText.setText("");
            }
        });

        //---搜索框内容事件---
        searchText = findViewById(R.id.searchtext);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            //editText输入事件
            @Override
            public void afterTextChanged(Editable editable) {
                // Example: typing 'a', 'b' and 'c' within one second posts a single search. It
                // runs one second after the 'a' and uses 'abc'.
                if (!searchScheduled) {
                    searchScheduled = true;//开始延时搜索
                    handler.postDelayed(searchRunnable, 1000L);//延时执行搜索程序
                }
            }
        });

        //无联系人显示时
        noContactText = findViewById(R.id.nocontact);
        noContactText.setVisibility(View.GONE);//设置不可见
        smsText = findViewById(R.id.sossmstext);
        // An empty stored value keeps the layout's default text in the field.
        String sms = AppHelper.getSetupValue(8);
        if(sms.length()>0)
            smsText.setText(sms);
        // The watcher is attached after the stored text is loaded, so loading doesn't write the
        // value straight back. From here on, every keystroke is saved to slot 8, with no separate
        // save step.
        smsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                AppHelper.saveSetupValue(text, 8);
            }
        });

        //---清除联系人事件---
        Button clearbtn = findViewById(R.id.clearbtn);
        // Only opens a confirmation box. The table is emptied later, in onActivityResult, when
        // result code 20000 arrives with a non-null data intent.
        clearbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清空添加联系人方法
                PhoneHelper.startMessageBox(Sossetting.this,
                        getString(R.string.MessageTitle),//设置标题
                        getString(R.string.confirm) + getString(R.string.sosclearcontact) + "?",//设置信息
                        (getString(R.string.button_yes) + ""),//设置yes按钮显示内容
                        (getString(R.string.button_no)),//设置no按钮显示内容
                        0,
                        "", 0);
            }
        });

        contactList = this.findViewById(R.id.listView1);
        adapter = new ContactAdapter(); //绑定自定义Adapter
        contactList.setAdapter(adapter); //设置Adapter

        // First load happens only after searchText, searchLayout, noContactText and the adapter
        // are assigned, because refreshContacts reads all of them.
        refreshContacts();  //刷新通讯录
    }//end void onCreate(Bundle b)

    //刷新通讯录
    @SuppressLint("InlinedApi")//关于权限的注解
    public final void refreshContacts() {
        //---先判断读取通讯录权限---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later, a missing READ_CONTACTS permission is requested with request
            // code 1, and the method returns without touching the list. onRequestPermissionsResult
            // calls it again once nothing is denied.
            boolean granted = true;
            String[] permissions = {Manifest.permission.READ_CONTACTS};
            ArrayList needs = new ArrayList();
            for (int i = 0; i < permissions.length; i++) {
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    needs.add(permissions[i]);
                }
            }
            //循环结束后，如果没有需要
            if (needs.size() == 0) {
                granted = true;
            } else {
                granted = false; //表示进行各自的请求
                String[] permissionArray = new String[needs.size()];
                needs.toArray(permissionArray);
                requestPermissions(permissionArray, 1);
            }
            if (granted == false) return;
        }//---权限判断结束---

        //清空表
        contacts.clear();
        String SORT_KEY = "sort_key";
        Uri uriNumber2Contacts = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Cursor contactCursor = null;
        String[] projection = new String[]{//查找的列
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,//图片ID
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,//联系人ID
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,//显示名称
                ContactsContract.CommonDataKinds.Phone.NUMBER//号码
        };

        //---若有填入搜索内容,按名称或号码模糊搜索---
        String searchstr = searchText.getText().toString();
        // The filter applies only while the search box is visible and non-empty. One pattern fills
        // all three placeholders: the name, the number with spaces removed, and the number with
        // dashes removed. Searching '1380' therefore matches a stored '138 0013 8000', because
        // '13800138000' contains it.
        if (searchstr.length() != 0 && searchLayout.getVisibility() != View.GONE) {
            String str = "display_name like ?";
            str = str + " or REPLACE(" +
                    ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ','')" +
                    " LIKE ?";
            str = str + " or REPLACE(" +
                    ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','')" +
                    " LIKE ?";
            String pattern = "%" + searchstr + "%";
            contactCursor = getContentResolver().query(
                    uriNumber2Contacts,
                    projection,
                    str,
                    new String[]{pattern, pattern, pattern},
                    SORT_KEY);
        }//if (searchstr.length()!=0)

        else contactCursor = getContentResolver().query(//没有搜索内容,查询全部
                uriNumber2Contacts,
                projection,
                null,
                null,
                SORT_KEY
        );//Sort...==排序

        if (contactCursor != null) {
            // The projection asks for four columns. Any other count is treated as unreadable
            // contacts: the cursor is closed and the no-permission text is shown.
            if (4 != contactCursor.getColumnCount()) //判断列数是否匹配
            {
                contactCursor.close();
                noContactText.setText(getString(R.string.read_Permissions_no));
                noContactText.setVisibility(View.VISIBLE); //没有权限
                return;
            }
            DatabaseHelper db = new DatabaseHelper();
            int selectCount = 0;  //已选择联系人的数量
            String phone_number = "";
            while (contactCursor.moveToNext()) {
                phone_number = contactCursor.getString(contactCursor.getColumnIndex(   //获取电话号码显示联系人列表
                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                // The number is normalized before the empty and blacklist checks. That normalized
                // form is what the list shows and what savePhoneToDb later stores.
                phone_number = PhoneHelper.normalizeNumber(phone_number);
                if (TextUtils.isEmpty(phone_number)) //排除掉电话为空的情况
                    continue;
                if (PhoneHelper.isBlacklisted(phone_number))//如果该号码在黑名单里面
                    continue;

                ContactEntry entry = new ContactEntry();
                long photoId = contactCursor.getLong(contactCursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.PHOTO_ID));//获取头像ID
                Cursor cursor = null;//游标成员变量
                String query = "";//查询语句

                //建立号码的各种写法组成的string数组
                String[] numberArray = PhoneHelper.phoneVariants(phone_number);
                for (int i = 0; i < numberArray.length; i++) {
                    if (!query.isEmpty()) {//不空的话,就加一个" or "
                        query = TextHelper.concatTwo(query, " or ");
                    }
                    //把替换掉空格的内容组合成查询语句
                    String where = " REPLACE(phoneNumber,' ','') =?";
                    query = TextHelper.concatTwo(query, where);
                }//end for (int i=0;i<numberArray.length;i++)

                query = "select id from " + table + " where " + query;
                //执行查询
                cursor = db.queryWithArgs("create table if not exists " + table + "(ID integer primary key,phoneNumber text)"
                        , query, numberArray);
                //返回执行查询的数量
                int icount = cursor.getCount();
                //如果执行查询的数量大于0的话,就说明已经选择联系人了
                entry.selected = (icount > 0);
                //关闭游标,释放资源
                cursor.close();

                entry.contactId = contactCursor.getString(contactCursor.getColumnIndex(//获取联系人编号
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID));//
                entry.name = contactCursor.getString(contactCursor.getColumnIndex(     //获取联系人名字显示
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));//显示名称
                entry.phone = phone_number;
                entry.photoId = photoId;//给联系人头像号赋值
                //把判断后的联系人添加到表中,如果已选择的,将被放在前面显示
                if (contacts.size() == 0 || !entry.selected) {
                    contacts.add(entry);//未选择或者列表是空,就直接加到后面
                } else {
                    contacts.add(selectCount, entry);//选择的联系人就加到已选择的后面
                }
                if (entry.selected)
                    selectCount += 1;//如果是选择的联系人就+1
            }//while (cursor_call.moveToNext())
            //关闭游标,并释放SQL资源
            contactCursor.close();
            db.checkOpen();
            adapter.notifyDataSetChanged();
        }//end if cursor_call!=null

        // Runs whether or not a cursor came back, and shows the empty-list notice whenever no row
        // survived the filters.
        boolean hasContacts = contacts.size() > 0;
        noContactText.setVisibility(hasContacts ? View.GONE : View.VISIBLE);    //显示无联系人的提醒
    }//end private void  refreshContacts()

    //联系人摘要：电话，姓名，id，头像等信息
    public class ContactEntry {
        public String name;
        public String phone;
        /**
         * Mirrors whether any variant of phone is in the sos table. It is set in refreshContacts,
         * by checkbox taps, and cleared in bulk by onActivityResult.
         */
        public boolean selected = false;
        /**
         * Kept as the provider's text and parsed to a long in getView, but only when a photo is to
         * be loaded.
         */
        public String contactId;
        /**
         * Photo row id from the provider. Zero or below means getView hides the avatar without
         * querying.
         */
        public long photoId;
    }

    //通讯录列表的Adapter
    public class ContactAdapter extends BaseAdapter implements View.OnClickListener {
        public LayoutInflater mInflater;
        public ContentResolver resolver;
        /**
         * One scratch bitmap shared by all rows. It is overwritten on each bind that loads a
         * photo.
         */
        public Bitmap photo = null;

        //构造函数
        public ContactAdapter() {
            // The resolver and inflater come from the enclosing activity, so the adapter is built
            // in onCreate, after the activity exists.
            resolver = getContentResolver();
            mInflater = (LayoutInflater) Sossetting.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }//返回数组的长度

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the entry. Entries are read from contacts by
            // position inside this adapter.
            return position;
        }//返回序列

        @Override
        public long getItemId(int position) {
            return position;
        }//返回位置

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New rows get a holder and the single shared click listener, while recycled rows
            // reuse both. Everything that differs per contact is therefore set below on every
            // call.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.activity_location_item, null);
                holder.row = convertView.findViewById(R.id.rowlayout);
                holder.photoView = convertView.findViewById(R.id.photo);
                holder.nameView = convertView.findViewById(R.id.name);
                holder.phoneView = convertView.findViewById(R.id.phone);
                holder.checkBox = convertView.findViewById(R.id.CheckBox1);
                holder.checkBox.setOnClickListener(this);//设置按钮点击事件
                // Text sizes come from AppConfig.getTextSize with offsets -8 and -6. They are
                // applied once per inflated row, not on rebinding.
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-8));
                holder.phoneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-6));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(contacts.get(position).name); //设置联系人名
            holder.phoneView.setText(contacts.get(position).phone);  //显示电话号码
            // The tag holds the current position, so the shared onClick knows which entry a
            // recycled checkbox now belongs to.
            holder.checkBox.setTag(position);  //绑定相关的id
            //联系人头像的处理 ----photoId
            if (contacts.get(position).photoId > 0) {
                long contactId = Long.parseLong(contacts.get(position).contactId);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri)) {
                    photo = BitmapFactory.decodeStream(input);
                } catch (IOException e) {
                }
                if (photo != null) {
                    holder.photoView.setImageBitmap(photo);
                    holder.photoView.setVisibility(View.VISIBLE);
                } else holder.photoView.setVisibility(View.GONE);
            } else {
                holder.photoView.setVisibility(View.GONE);
            }
            holder.checkBox.setChecked(contacts.get(position).selected);
            // The background is reset to white first, because a recycled row may still carry the
            // grey of a previously selected contact.
            holder.row.setBackgroundResource(R.color.white);
            if (contacts.get(position).selected)
                holder.row.setBackgroundResource(R.color.F1F1F1);//如果选择了联系人,就设置背景颜色为灰色

            return convertView;
        }//end public View getView(int position, View convertView, ViewGroup parent)

        //绑定相关了ID,由position表示,点击复选按钮的事件
        public void onClick(View v) {
            // The position comes from the tag set in getView. The checkbox's new checked state
            // becomes the entry's selected flag and is persisted at once.
            int position = Integer.parseInt(v.getTag().toString());  //获取联系在表里的id
            if (v.getId() == R.id.CheckBox1) {    //判断是哪个按钮的id
                contacts.get(position).selected = ((CheckBox)v).isChecked();  //设置为指定联系人的选择属性
                savePhoneToDb(contacts.get(position).phone, contacts.get(position).selected);//保存信息到数据库
            }
        }//end public void onClick(View v)

        /**
         * Adding first looks for any stored variant of the number and inserts the number as shown
         * in the list only when none exists, so a contact stored in another spelling is not
         * duplicated. Removing deletes every row equal to any variant once spaces are stripped.
         */
        private void savePhoneToDb(String phonenumber, boolean selected)//保存联系人到数据库
        {
            //selected为true,就添加进SOS选择列表,false,就从SOS列表中删除出去
            String query = "";
            DatabaseHelper db = new DatabaseHelper();
            if (selected)//选择了联系人
            {
                String[] numberArray = PhoneHelper.phoneVariants(phonenumber);
                for (int i = 0; i < numberArray.length; i++) {
                    if (!query.isEmpty()) {//不空的话,就加一个" or "
                        query = TextHelper.concatTwo(query, " or ");
                    }
                    //把内容组合成查询语句
                    String where = " REPLACE(phoneNumber,' ','') =?";
                    query = TextHelper.concatTwo(query, where);
                }
                query = "select id from " + table + " where " + query;
                Cursor cursor = db.queryWithArgs("create table if not exists " + table + "(ID integer primary key,phoneNumber text)"
                        , query, numberArray);
                int icount = cursor.getCount();
                cursor.close();
                if (icount <= 0) {
                    String[] contactValues = {phonenumber};
                    db.openDatabase();
                    DatabaseHelper.database.execSQL("create table if not exists " + table + "(ID integer primary key,phoneNumber text)");//创建表
                    DatabaseHelper.database.execSQL("insert into " + table + " (phoneNumber) values (?)", contactValues);
                }
            } else {//未选择,说明是取消选择,从表中删除
               String where="";
               String[] numberArray = PhoneHelper.phoneVariants(phonenumber);
               for (int i = 0; i < numberArray.length; i++) {
                   if (!where.isEmpty()) {//不空的话,就加一个" or "
                       where = TextHelper.concatTwo(where, " or ");
                   }
                   //把内容组合成查询语句
                   String _where = " REPLACE(phoneNumber,' ','') =?";
                   where = TextHelper.concatTwo(where, _where);
               }
               query = "delete from " + table + " where " + where;
               db.openDatabase();
               DatabaseHelper.database.execSQL("create table if not exists " + table + "(ID integer primary key,phoneNumber text)");//创建表
               DatabaseHelper.database.execSQL(query, numberArray);
            }
            db.checkOpen();
            // The list is redrawn but not reordered. A newly checked contact moves to the top only
            // on the next refreshContacts.
            adapter.notifyDataSetChanged();
        }//end private void savePhoneToDb(String phonenumber, boolean selected)
    }//end public class ContactAdapter ...


    /**
     * Per-row cache of child views, stored as the row view's tag, so the findViewById lookups run
     * once per inflated row.
     */
    public static class ViewHolder {
        public RelativeLayout row;
        public ImageView photoView;
        public TextView nameView;
        public TextView phoneView;
        public CheckBox checkBox;//选择按钮
    }//end public static class ViewHolder ...

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the READ_CONTACTS request made in refreshContacts. The list is rebuilt
        // only when no result came back denied.
        boolean granted = true;
        switch (requestCode) {
            case 1:
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    refreshContacts();//这里是刷新好友列表的！
                }
                break;
            default:
                break;
        }
    }//end public void onRequestPermissionsResult....

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        //当返回值为20000时,就清空联系人
        try {
            super.onActivityResult(reqCode, resultCode, data);
            if (resultCode == 20000)//MessageBox中判断按了YES的值
            {
                // Even with the matching result code, a null data intent leaves the table and the
                // list untouched.
                if (data == null) return;
                //清空联系人列表,并刷新
                DatabaseHelper db = new DatabaseHelper();
                db.openDatabase();
                DatabaseHelper.database.execSQL("create table if not exists " + table + "(ID integer primary key,phoneNumber text)");
                // Deletes every SOS number. The loop below then clears the in-memory flags, so the
                // rows uncheck without querying the provider again.
                DatabaseHelper.database.execSQL("delete from " + table);
                for (int i = 0; i < contacts.size(); i++) {
                    contacts.get(i).selected = false;
                }
                db.checkOpen();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}//end 类...
