/*
 * Counts down on screen and, when the count reaches zero, texts an SOS message to every stored
 * number, then lists each recipient with its send status. onCreate wires the views and calls
 * countdown, which reposts itself through handler about once a second. The value shown in
 * timerText is the only counter state. When sending, each message carries a "SENT_SMS_ACTION"
 * broadcast; the registered SmsSendReceiver's listener writes the result into the matching
 * Contact, and ContactAdapter redraws the list. Permission prompts and message-box results come
 * back through onRequestPermissionsResult and onActivityResult, which can restart countdown.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.core.AppHelper;
import app.core.DatabaseHelper;
import app.core.PhoneHelper;
import app.text.TextHelper;

import java.util.ArrayList;

public class Sos extends Activity {

    /**
     * Caches a row's three text views in the row's tag, so getView calls findViewById only when it
     * inflates a new row.
     */
    public static class ViewHolder {
        public TextView nameText;
        public TextView phoneText;
        public TextView markText;
    }

    /**
     * status starts at -1 and is set to 2 just before the message is handed to SmsManager; the
     * send-result listener only updates rows still at -1 or 2.
     */
    public class Contact {
        public String name = "";
        public String phone = "";

        //短信发送状态 -1：未发送，0：发送失败，1：发送成功，2：发送中
        public int status = -1;
    }

    /**
     * Reads the outer contacts list directly, so notifyDataSetChanged must be called after that
     * list or any status changes.
     */
    public class ContactAdapter extends BaseAdapter {

        public LayoutInflater mInflater;

        public ContactAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Contact; callers must index contacts
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.activity_sositem, null);
                viewHolder = new ViewHolder();
                viewHolder.nameText = convertView.findViewById(R.id.nametext);
                viewHolder.phoneText = convertView.findViewById(R.id.phonenumber);
                viewHolder.markText = convertView.findViewById(R.id.mark);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.nameText.setText(contacts.get(position).name);
            // Rows for numbers with no matching phone contact carry an empty name, so the name
            // line is hidden and only the number shows.
            viewHolder.nameText.setVisibility(contacts.get(position).name.equals("") ? View.GONE : View.VISIBLE);
            viewHolder.phoneText.setText(contacts.get(position).phone);
            // Maps status to a label and colour: 0 gives red failure text, 1 green success text, 2
            // white "sending" text, and -1 an empty label.
            if (contacts.get(position).status == 0) {
                viewHolder.markText.setText(getString(R.string.sendsosfail));
                viewHolder.markText.setTextColor(getResources().getColor(R.color.red));
            } else if (contacts.get(position).status == 1) {
                viewHolder.markText.setText(getString(R.string.sendsosok));
                viewHolder.markText.setTextColor(getResources().getColor(R.color.green));
            } else if (contacts.get(position).status == 2) {
                viewHolder.markText.setText(getString(R.string.sendsosing));
                viewHolder.markText.setTextColor(getResources().getColor(R.color.white));
            } else {
                viewHolder.markText.setText("");
            }
            return convertView;
        }
    }

    public TextView statusText;
    public Button actionButton;
    public Button setupButton;
    public ListView listView;
    /**
     * Filled by countdown from the sos table and later mutated by the send-result listener.
     */
    public ArrayList<Contact> contacts = new ArrayList<Contact>();
    public ContactAdapter adapter;
    public TextView timerText;
    public final Handler handler = new Handler();
    /**
     * Each run calls countdown, which posts this same runnable again while the count stays above
     * zero; this is what keeps the timer ticking.
     */
    public Runnable task = new Runnable() {

        public void run() {
            countdown();
        }
    };

    //调用countdown前首先判断权限，再判断是否设置了sos联系人
    public final void countdown() {
        // On Android M and later, any missing SMS or contacts permission is requested with code 10
        // and the tick ends without changing the count. onRequestPermissionsResult calls countdown
        // again once all are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!checkPermissions(new String[]{
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.READ_CONTACTS
            }, false, 10))
                return;
        // The count lives in timerText, so the text must parse as an integer. The first call from
        // onCreate already decrements it. For example, "3" becomes 2 and reposts, then 1 reposts,
        // then 0 starts sending.
        int count = Integer.valueOf(timerText.getText().toString());
        count--;
        timerText.setText(String.valueOf(count));
        if (count > 0) {
            // Delay between ticks is 1100 ms.
            handler.postDelayed(task, 1100);
        } else {
            handler.removeCallbacks(task);
            //从db读取sos联系人列表
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkPermissions(new String[]{
                    Manifest.permission.READ_CONTACTS
            }, true, 0)) {
                // The list is cleared first, so a repeated run rebuilds it instead of adding
                // duplicate rows.
                contacts.clear();
                DatabaseHelper myDb = new DatabaseHelper();
                // Creates the sos table if absent, then selects all stored numbers. The loop reads
                // a row before advancing, so it expects the cursor to already sit on its first
                // row.
                Cursor c = myDb.queryWithExec("create table if not exists sos(ID integer primary key,phoneNumber text)", "select phoneNumber from sos");
                while (!c.isAfterLast()) {
                    String phone = PhoneHelper.normalizeNumber(c.getString(c.getColumnIndex("phoneNumber")));
                    // Normalised numbers that PhoneHelper reports as blacklisted are skipped
                    // entirely and get no message.
                    if (!PhoneHelper.isBlacklisted(phone)) {
                        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                        String[] selectionArgs = PhoneHelper.phoneVariants(phone);
                        String selection = "";
                        // Builds one clause per number variant, joined by "or", comparing against
                        // the stored contact number with spaces removed. With two variants the
                        // result is " REPLACE(data1,' ','') =? or  REPLACE(data1,' ','') =?".
                        for (int i = 0; i < selectionArgs.length; ++i) {
                            if (!selection.isEmpty())
                                selection = TextHelper.concatTwo(selection, " or ");
                            selection = TextHelper.concatTwo(selection, " REPLACE(data1,' ','') =?");
                        }
                        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                projection, selection
                                , selectionArgs, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                // Only the first matching display name is used; the break stops
                                // after one row.
                                while (cursor.moveToNext()) {
                                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                    Contact contact = new Contact();
                                    contact.phone = phone;
                                    contact.name = name;
                                    contacts.add(contact);
                                    break;
                                }
                            } else {
                                // A number with no matching contact is still messaged, with an
                                // empty name. If the query returns null, the number is dropped.
                                Contact contact = new Contact();
                                contact.phone = phone;
                                contact.name = "";
                                contacts.add(contact);
                            }
                            cursor.close();
                        }
                    }
                    c.moveToNext();
                }
                c.close();
                myDb.checkOpen();
            }
            // With no usable numbers the timer stops, the settings screen opens with request code
            // 1, and a message box explains why. onActivityResult has no branch for code 1.
            if (contacts.size() == 0) {
                setSosState(0);
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(this, Sossetting.class);
                startActivityForResult(intent, 1);
                PhoneHelper.startMessageBox(this, getString(R.string.MessageTitle), getString(R.string.nososcontact), "", "", 1, "", 0);
            } else {
                // State 1 tags the action button "2", so a later tap finishes the activity.
                setSosState(1);

                listView.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.INVISIBLE);
                setupButton.setVisibility(View.INVISIBLE);
                statusText.setText(getString(R.string.sosing));
                SmsManager manager = SmsManager.getDefault();
                // A custom text from setup value 8 takes priority; an empty value falls back to
                // the built-in string.
                String content = AppHelper.getSetupValue(8);
                if (content.length() == 0) {
                    content = getString(R.string.sostext);
                }
                int index = 1;
                ArrayList<String> body = null;
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();

                // Text longer than 70 characters, the length of one UCS-2 message, is split into
                // parts by divideMessage.
                if (content.length() > 70) {
                    body = manager.divideMessage(content);

                }
                for (Contact contact : contacts) {
                    contact.status = 2;
                    PendingIntent piSend = null;
                    //发送短信
                    Intent sendIntent = new Intent("SENT_SMS_ACTION");
                    sendIntent.putExtra("phonenumber", contact.phone);
                    piSend = PendingIntent.getBroadcast(getApplicationContext(), index, sendIntent,
                            PendingIntent.FLAG_ONE_SHOT);
                    if (content.length() > 70) {
                        sentIntents.clear();
                        // Every part of a multipart message reports through the same PendingIntent
                        // for that recipient.
                        for (int i = 0; i < body.size(); ++i) {
                            sentIntents.add(piSend);
                        }
                        manager.sendMultipartTextMessage(contact.phone, null, body, sentIntents, null);
                    } else {
                        manager.sendTextMessage(contact.phone, null, content, piSend, null);
                    }

                    index++;

                }
                // Redraws after all rows are set to 2, so every recipient shows "sending".
                adapter.notifyDataSetChanged();
                statusText.setText(getString(R.string.sendsoslist));
                actionButton.setText(TextHelper.newBuilderWithText("   ").append(getString(R.string.button_close)).append("   ").toString());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sos);
        statusText = this.findViewById(R.id.textView1);
        timerText = this.findViewById(R.id.timertext);
        actionButton = this.findViewById(R.id.button1);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is null only while the countdown is still running untouched. The first
                // tap stops it and sets tag "1", so a second tap closes the screen.
                if (v.getTag() == null) {
                    setSosState(0);
                } else {
                    finish();
                }
            }
        });

        setupButton = this.findViewById(R.id.sossetupbtn);
        setupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the countdown before opening the contact settings, so no message goes out
                // while the user edits the list.
                setSosState(0);
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(Sos.this, Sossetting.class);
                startActivityForResult(intent, 1);
            }
        });

        listView = this.findViewById(R.id.listView1);
        listView.setVisibility(View.GONE);
        adapter = new ContactAdapter();
        listView.setAdapter(adapter);

        // Runs once immediately; later ticks come from handler.
        countdown();

        //注册短信发送结果
        receiver = new SmsSendReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SENT_SMS_ACTION");
        registerReceiver(receiver, filter);

        // A result updates the first row with the same number that is still pending. If a number
        // appears twice, each result fills the next pending row in turn. resultCode 0 marks
        // failure and any other value success.
        receiver.listener = new SmsSendReceiver.SendResultListener() {
            @Override
            public void onResult(int resultCode, String phoneNumber) {
                int i = 0;
                for (; i < contacts.size(); i++) {
                    if ((contacts.get(i).status == -1 || contacts.get(i).status == 2) && contacts.get(i).phone.equals(phoneNumber)) {
                        if (resultCode == 0) {
                            contacts.get(i).status = 0;
                        } else {
                            contacts.get(i).status = 1;
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Code 10 comes from countdown. An empty grantResults, as when the prompt is
            // cancelled, counts as granted, so countdown runs and asks again.
            case 10: {
                boolean ok = true;
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_DENIED) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    countdown();
                } else {
                    // If any denied permission no longer shows a rationale, as after "don't ask
                    // again", the message box uses request code 11; otherwise it uses 13.
                    boolean showRationale = true;
                    for (String permission : permissions) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            showRationale = false;
                            break;
                        }
                    }
                    if (!showRationale) {
                        PhoneHelper.startMessageBox(this, getString(R.string.MessageTitle), getString(R.string.sos_no), getString(R.string.setpermission), "取消", 1, "", 11);
                    } else {
                        PhoneHelper.startMessageBox(this, getString(R.string.MessageTitle), getString(R.string.sos_no), getString(R.string.setpermission), "取消", 1, "", 13);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean checkPermissions(String permissions[], boolean justcheck, int requestId) {
        ArrayList<String> list = new ArrayList<String>();

        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                list.add(permission);
        }
        if (list.size() == 0)
            return true;
        if (!justcheck) {
            String[] permissionArray = new String[list.size()];
            list.toArray(permissionArray);
            requestPermissions(permissionArray, requestId);//这里得到的异步的回调
        }
        return false;
    }

    public final void setSosState(int state) {

        // State 0 stops the pending tick and tags the button "1"; state 1 tags it "2". The click
        // handler only checks whether the tag is null, not its value.
        switch (state) {
            case 0:
                handler.removeCallbacks(task);
                statusText.setText(getString(R.string.stopsos));
                actionButton.setText(TextHelper.newBuilderWithText("   ").append(getString(R.string.button_close)).append("   ").toString());
                actionButton.setTag("1");
                break;
            case 1:
                statusText.setText(getString(R.string.sosing));
                actionButton.setText(getString(R.string.cancelsos));
                actionButton.setTag("2");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 11:
            case 12:
            case 13:
                // Result 13 retries countdown. Result 11 opens this app's system details page with
                // request code 12. Any other result closes the screen, except when returning from
                // that page (code 12), which leaves it open.
                if (resultCode == 13) {
                    countdown();
                } else if (resultCode == 11) {//跳转APP信息界面确定
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse(TextHelper.newBuilderWithText("package:").append(getPackageName()).toString())); // 根据包名打开对应的设置界面
                    startActivityForResult(intent, 12);
                } else if (requestCode != 12) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    public SmsSendReceiver receiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so countdown cannot run after destruction, and unregisters the
        // receiver registered in onCreate.
        handler.removeCallbacks(task);
        unregisterReceiver(receiver);
    }

}
