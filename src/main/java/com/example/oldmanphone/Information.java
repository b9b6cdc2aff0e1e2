package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.core.PhoneHelper;
import app.core.DatabaseHelper;
import app.core.AppConfig;

import java.util.ArrayList;

public class Information extends Activity {
	
	public TextView noinfo;
	public Button clearbtn;
	public ListView listView;
	public InformationAdapter mAdapter;

	public ArrayList<InfoItem> items = new ArrayList<InfoItem>();
	public boolean isEditMode = false;
	// 关闭当前Activity的方法
	public static void closeActivity(Information information) {
		information.finish();
		information.overridePendingTransition(-1, -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_information);

		ImageButton returnbtn = findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				closeActivity(Information.this);
			}
		});

		clearbtn = findViewById(R.id.clearbtn);
		clearbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try{
					DatabaseHelper db = new DatabaseHelper();
					db.queryWithExec("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)","delete from information");
					db.checkOpen();
					AppConfig.unreadCount = 0;
					items.clear();
					mAdapter.notifyDataSetChanged();
				}
				catch (Exception ex) {
					
				}
			}
		});

		noinfo = findViewById(R.id.noinfo);

		listView = findViewById(R.id.listView1);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == SCROLL_STATE_IDLE)
				{
					if(listView.getLastVisiblePosition() >= items.size()-1)
					{
						reloadList();
						mAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2,
					int arg3) {

			}
		});

		items.clear();
		mAdapter=new InformationAdapter();
		listView.setAdapter(mAdapter);

		reloadList();
		//自来已读
		DatabaseHelper db = new DatabaseHelper();
		db.queryWithExec("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)","update information set readyet=0");
		db.checkOpen();
		AppConfig.unreadCount = 0;
	}
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				this.finish();
				this.overridePendingTransition(-1,-1);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public final void reloadList()
	{
		DatabaseHelper db = new DatabaseHelper();
		String sSql = "select infotype,title,time,txt,readyet,ID from information ";
		if(items.size()>0)
			sSql += " where id<"+items.get(items.size()-1).id;
		sSql += " order by id desc limit 0,50";
		Cursor cursor = db.queryWithExec("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)",sSql);
		for(;!cursor.isAfterLast();cursor.moveToNext())
		{
			InfoItem tmpinfo = new InfoItem();
			tmpinfo.infoType = cursor.getString(0);
			cursor.getString(1);
			tmpinfo.time = PhoneHelper.formatMessageTime(cursor.getString(2));
			tmpinfo.text = cursor.getString(3);
			tmpinfo.readYet = cursor.getString(4);
			tmpinfo.id = cursor.getInt(5);
			items.add(tmpinfo);
		}
		cursor.close();
		db.checkOpen();

		noinfo.setVisibility(items.size()>0?View.GONE:View.VISIBLE);
		clearbtn.setVisibility(noinfo.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
		mAdapter.notifyDataSetChanged();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		items.clear();
	}
	public class InformationAdapter extends BaseAdapter implements View.OnClickListener {
		public LayoutInflater inflater;
		public InformationAdapter() {
			inflater= (LayoutInflater) Information.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() {

			return items.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;
			if(convertView==null) {
				holder=new ViewHolder();
				view =inflater.inflate(R.layout.activity_information_item, parent, false);
				holder.titleText = view.findViewById(R.id.titletext);
				holder.detailText = view.findViewById(R.id.textView1);
				holder.countText = view.findViewById(R.id.counttext);
				holder.checkBox = view.findViewById(R.id.checkBox1);
				holder.delBtn = view.findViewById(R.id.delbtn);
				holder.dateText = view.findViewById(R.id.datetext);

				holder.delBtn.setOnClickListener(this);
				holder.checkBox.setOnClickListener(this);
				view.setTag(holder);
			} else {
				view = convertView;
				holder=(ViewHolder)view.getTag();
			}

			switch (Integer.valueOf(items.get(position).infoType))
			{
				case 1:
					holder.titleText.setText(getString(R.string.AutoRejectcall));
					holder.detailText.setText(items.get(position).text);
					break;
				case 2:
					holder.titleText.setText(getString(R.string.locationtitle));
					holder.detailText.setText(items.get(position).text + getString(R.string.locationfeifa));
					break;
				case 3:
					holder.titleText.setText(getString(R.string.callscan));
					holder.detailText.setText(getString(R.string.read_Permissions_no));
					break;
				default:
					holder.titleText.setText("");
					holder.detailText.setText(items.get(position).text);
					break;
			}

			holder.dateText.setText(items.get(position).time);
			holder.countText.setVisibility(items.get(position).readYet.equals("1")?View.VISIBLE:View.GONE);
			holder.checkBox.setVisibility(isEditMode?View.VISIBLE:View.GONE);
			holder.checkBox.setChecked(items.get(position).checked);

			holder.delBtn.setTag(position);
			holder.checkBox.setTag(position);

			return view;
		}

		@Override
		public void onClick(View v) {
			int i = Integer.parseInt(v.getTag().toString());
			switch (v.getId())
			{
				case R.id.delbtn:
					DatabaseHelper db = new DatabaseHelper();
					String[] args = {String.valueOf(items.get(i).id)};
					db.openDatabase();
					DatabaseHelper.database.execSQL("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)");
					DatabaseHelper.database.execSQL("delete from information where ID=?", args);
					db.checkOpen();
					items.remove(i);
					reloadList();
					break;

				case R.id.checkBox1:
					CheckBox cb = (CheckBox)v;
					items.get(i).checked=cb.isChecked();
					break;
			}
		}
	}

	public static class ViewHolder {
		public TextView titleText,detailText,dateText,countText,delBtn;
		public CheckBox checkBox;
	}

	public class InfoItem
	{
		public String infoType = "";
		public String time = "";
		public String text = "";
		public String readYet = "0";
		public int id = 0;
		public boolean checked = false;
	}
}
