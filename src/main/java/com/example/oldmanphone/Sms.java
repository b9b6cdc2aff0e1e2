package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.PhoneHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Sms extends Activity {

	public ListView listView;
	public TextView noSmsText;
	public SmsAdapter adapter;
	public ArrayList<SmsItem> items = new ArrayList<SmsItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sms);
		//返回按钮
		ImageButton returnbtn = findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		noSmsText = findViewById(R.id.nosms);
		listView = findViewById(R.id.listView1);
		adapter = new SmsAdapter();
		listView.setAdapter(adapter);
		//打开后新短信已读
		AppConfig.newSmsCount = 0;
		loadSms();
	}

	//读取收件箱短信，最新的在前
	public final void loadSms() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS};
			ArrayList<String> needs = new ArrayList<String>();
			for (String permission : permissions) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					needs.add(permission);
				}
			}
			if (needs.size() > 0) {
				String[] permissionArray = new String[needs.size()];
				needs.toArray(permissionArray);
				requestPermissions(permissionArray, 1);
				return;
			}
		}
		items.clear();
		HashMap<String, String> names = new HashMap<String, String>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Cursor cursor = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
				new String[]{"address", "body", "date"}, null, null, "date desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				SmsItem item = new SmsItem();
				String number = cursor.getString(0) == null ? "" : cursor.getString(0);
				if (!names.containsKey(number)) {
					names.put(number, getContactName(number));
				}
				item.name = names.get(number);
				item.text = cursor.getString(1);
				item.time = PhoneHelper.formatMessageTime(format.format(new Date(cursor.getLong(2))));
				items.add(item);
			}
			cursor.close();
		}
		noSmsText.setText("暂无短信");
		noSmsText.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	//按号码查联系人姓名，没有时返回号码
	public final String getContactName(String number) {
		if (number.length() == 0) {
			return number;
		}
		String name = number;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getString(0) != null) {
					name = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
		return name;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != 1) {
			return;
		}
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				//没有权限
				noSmsText.setText(getString(R.string.read_Permissions_no));
				noSmsText.setVisibility(View.VISIBLE);
				return;
			}
		}
		loadSms();
	}

	public class SmsItem {
		public String name;
		public String text;
		public String time;
	}

	public static class ViewHolder {
		public TextView nameText;
		public TextView bodyText;
		public TextView timeText;
	}

	public class SmsAdapter extends BaseAdapter {
		public LayoutInflater inflater;

		public SmsAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_sms_item, parent, false);
				holder = new ViewHolder();
				holder.nameText = convertView.findViewById(R.id.nametext);
				holder.bodyText = convertView.findViewById(R.id.bodytext);
				holder.timeText = convertView.findViewById(R.id.timetext);
				holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(0));
				holder.bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-2));
				holder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-4));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameText.setText(items.get(position).name);
			holder.bodyText.setText(items.get(position).text);
			holder.timeText.setText(items.get(position).time);
			return convertView;
		}
	}
}
