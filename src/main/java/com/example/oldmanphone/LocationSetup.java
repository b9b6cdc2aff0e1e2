package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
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
import app.core.DatabaseHelper;
import app.core.PhoneHelper;

import java.util.ArrayList;

//设置可通过短信获取本机位置的亲友（表locationmenber）
public class LocationSetup extends Activity {

	private static final String CREATE_SQL = "create table if not exists locationmenber(ID integer primary key,phoneNumber text)";
	public ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();//联系人表
	public ListView contactList;
	public TextView noContactText;
	public ContactAdapter adapter;
	public RelativeLayout searchLayout;
	public EditText searchText;
	//延时搜索
	public final Handler handler = new Handler();
	public Runnable searchRunnable = new Runnable() {
		public void run() {
			refreshContacts();
		}
	};

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sossetting);

		//返回按钮
		ImageButton returnBtn = (ImageButton) findViewById(R.id.returnbtn);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//不需要求救短信内容
		findViewById(R.id.sossmstext).setVisibility(View.GONE);

		//搜索框
		searchLayout = (RelativeLayout) findViewById(R.id.searchlayout);
		searchLayout.setVisibility(View.GONE);
		ImageButton searchButton = (ImageButton) findViewById(R.id.searchbtn);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchLayout.setVisibility(searchLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		ImageButton clearButton = (ImageButton) findViewById(R.id.ImageButton01);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setText("");
			}
		});
		searchText = (EditText) findViewById(R.id.searchtext);
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				handler.removeCallbacks(searchRunnable);
				handler.postDelayed(searchRunnable, 1000L);
			}
		});

		//清除全部定位联系人
		Button clearbtn = (Button) findViewById(R.id.clearbtn);
		clearbtn.setText("清除定位联系人");
		clearbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneHelper.startMessageBox(LocationSetup.this, getString(R.string.MessageTitle),
						getString(R.string.confirm) + "清除定位联系人?", getString(R.string.button_yes), getString(R.string.button_no), 0, "", 0);
			}
		});

		noContactText = (TextView) findViewById(R.id.nocontact);
		noContactText.setVisibility(View.GONE);
		contactList = (ListView) findViewById(R.id.listView1);
		adapter = new ContactAdapter();
		contactList.setAdapter(adapter);

		refreshContacts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(searchRunnable);
	}

	//刷新通讯录，已选的排在前面
	public final void refreshContacts() {
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
			return;
		}
		contacts.clear();
		String[] projection = new String[]{
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};
		String selection = null;
		String[] selectionArgs = null;
		//按名称或号码模糊搜索
		String searchstr = searchText.getText().toString();
		if (searchstr.length() != 0 && searchLayout.getVisibility() != View.GONE) {
			selection = "display_name like ? or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ','') LIKE ? or REPLACE("
					+ ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') LIKE ?";
			String pattern = "%" + searchstr + "%";
			selectionArgs = new String[]{pattern, pattern, pattern};
		}
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection, selection, selectionArgs, "sort_key");
		if (cursor != null) {
			int selectCount = 0;
			while (cursor.moveToNext()) {
				String phone = PhoneHelper.normalizeNumber(cursor.getString(3));
				if (TextUtils.isEmpty(phone) || PhoneHelper.isBlacklisted(phone)) {
					continue;
				}
				ContactEntry entry = new ContactEntry();
				entry.photoId = cursor.getLong(0);
				entry.contactId = cursor.getString(1);
				entry.name = cursor.getString(2);
				entry.phone = phone;
				entry.selected = isMember(phone);
				if (entry.selected) {
					contacts.add(selectCount++, entry);
				} else {
					contacts.add(entry);
				}
			}
			cursor.close();
		}
		adapter.notifyDataSetChanged();
		noContactText.setVisibility(contacts.size() > 0 ? View.GONE : View.VISIBLE);
	}

	//号码各种写法组成的查询条件
	private static String numberWhere(String[] numbers) {
		String where = "";
		for (int i = 0; i < numbers.length; i++) {
			if (!where.isEmpty()) {
				where = where + " or ";
			}
			where = where + " REPLACE(phoneNumber,' ','') =?";
		}
		return where;
	}

	//号码是否已在定位联系人表中
	public final boolean isMember(String phone) {
		String[] numbers = PhoneHelper.phoneVariants(phone);
		DatabaseHelper db = new DatabaseHelper();
		Cursor cursor = db.queryWithArgs(CREATE_SQL, "select id from locationmenber where " + numberWhere(numbers), numbers);
		boolean found = cursor.getCount() > 0;
		cursor.close();
		db.checkOpen();
		return found;
	}

	//选中时保存号码，取消时删除该号码的各种写法
	public final void savePhone(String phone, boolean selected) {
		if (selected && isMember(phone)) {
			return;
		}
		DatabaseHelper db = new DatabaseHelper();
		db.openDatabase();
		DatabaseHelper.database.execSQL(CREATE_SQL);
		if (selected) {
			DatabaseHelper.database.execSQL("insert into locationmenber (phoneNumber) values (?)", new String[]{phone});
		} else {
			String[] numbers = PhoneHelper.phoneVariants(phone);
			DatabaseHelper.database.execSQL("delete from locationmenber where " + numberWhere(numbers), numbers);
		}
		db.checkOpen();
	}

	public class ContactEntry {
		public String name;
		public String phone;
		public boolean selected = false;
		public String contactId;
		public long photoId;
	}

	public static class ViewHolder {
		public RelativeLayout row;
		public ImageView photoView;
		public TextView nameView;
		public TextView phoneView;
		public CheckBox checkBox;
	}

	public class ContactAdapter extends BaseAdapter implements View.OnClickListener {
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
				convertView = mInflater.inflate(R.layout.activity_location_item, parent, false);
				holder = new ViewHolder();
				holder.row = (RelativeLayout) convertView.findViewById(R.id.rowlayout);
				holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.phoneView = (TextView) convertView.findViewById(R.id.phone);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox1);
				holder.checkBox.setOnClickListener(this);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-8));
				holder.phoneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-6));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContactEntry entry = contacts.get(position);
			holder.nameView.setText(entry.name);
			holder.phoneView.setText(entry.phone);
			holder.checkBox.setTag(position);
			holder.checkBox.setChecked(entry.selected);
			//联系人头像
			Bitmap photo = null;
			if (entry.photoId > 0) {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(entry.contactId));
				photo = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri));
			}
			holder.photoView.setImageBitmap(photo);
			holder.photoView.setVisibility(photo != null ? View.VISIBLE : View.GONE);
			holder.row.setBackgroundResource(entry.selected ? R.color.F1F1F1 : R.color.white);
			return convertView;
		}

		//勾选或取消定位联系人
		@Override
		public void onClick(View v) {
			ContactEntry entry = contacts.get(Integer.parseInt(v.getTag().toString()));
			entry.selected = ((CheckBox) v).isChecked();
			savePhone(entry.phone, entry.selected);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != 1) {
			return;
		}
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				noContactText.setText(getString(R.string.read_Permissions_no));
				noContactText.setVisibility(View.VISIBLE);
				return;
			}
		}
		refreshContacts();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//消息框按了确定：清空定位联系人
		if (resultCode == 20000) {
			DatabaseHelper db = new DatabaseHelper();
			db.openDatabase();
			DatabaseHelper.database.execSQL(CREATE_SQL);
			DatabaseHelper.database.execSQL("delete from locationmenber");
			db.checkOpen();
			for (ContactEntry entry : contacts) {
				entry.selected = false;
			}
			adapter.notifyDataSetChanged();
		}
	}
}
