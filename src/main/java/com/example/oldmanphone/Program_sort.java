/*
 * Lets the user reorder the rows of the programlist table and write the new order back. onCreate
 * fills the shared items list from rows read highest sort first, and ProgramAdapter draws items
 * with up and down buttons that swap neighbouring entries in place and enable saveButton.
 * saveOrder writes falling sort values so the next "order by sort desc" read returns the list in
 * its shown order, then finishes with result 1. An enabled saveButton means there are unsaved
 * moves, so canExit, the back key and onActivityResult use it to decide between saving, discarding
 * and staying.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.DatabaseHelper;
import app.core.PhoneHelper;

import java.util.ArrayList;

public class Program_sort extends Activity implements OnClickListener
{
	/** 程序项 */
	public class ProgramItem
	{
		/** 程序名称 */
		public String appName = "";
		/** 包名 */
		public String packageName = "";
		/** 程序图标资源 */
		public String iconFile = null;
	}
	//界面中的项目
	public ArrayList<ProgramItem> items = new ArrayList<ProgramItem>();
	//保存按钮
	public Button saveButton = null;
		
	/** 表行对象 */
	public static class ViewHolder
	{
		/**图标*/
		public ImageView iconView;
		/**名称文本*/
		public TextView nameText;
		/**序号文本*/
		public TextView indexText;
		/**上升按钮*/
		public ImageButton upButton;
		/**下降按钮*/
		public ImageButton downButton;
		/**布局*/
		public RelativeLayout rowLayout;
	}
	
	/** 程序排序适配器 */
	public class ProgramAdapter extends BaseAdapter implements OnClickListener
	{
		/**包管理器*/
		public PackageManager packageManager = null;
		/**应用信息*/
		public ApplicationInfo appInfo;
		/**程序项*/
		public ProgramItem tempItem = new ProgramItem();
		//当前选择
		public int selectedPosition = -1;
		//表格布局
		public LayoutInflater inflater = null;
		
		/** 构造 */
		public ProgramAdapter()
		{
			//初始化包管理器
			packageManager = getPackageManager();
			//从系统服务中获取布局
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
			
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Row views are recycled through the holder, so the click listeners are attached only
			// once, on inflation; onClick works for any row because it reads the position from the
			// button tag rather than from the listener.
			ViewHolder holder = null;  // 创建一个ViewHolder
			if (convertView == null) 
			{
				holder = new ViewHolder();  // 获得View的ViewHolder
				convertView = inflater.inflate(R.layout.programsort_item, null);            
				// 初始化ViewHolder
				holder.iconView = convertView.findViewById(R.id.icon);
				holder.nameText = convertView.findViewById(R.id.name);
				holder.indexText = convertView.findViewById(R.id.indextext);
				holder.upButton = convertView.findViewById(R.id.upbtn);
				holder.downButton = convertView.findViewById(R.id.downbtn);
				holder.rowLayout = convertView.findViewById(R.id.rowlayout);
				holder.upButton.setOnClickListener(this);
				holder.downButton.setOnClickListener(this);
				//保存Tag
				convertView.setTag(holder);
			} 
			else
			{
				// 通过Tag获得holder
				holder = (ViewHolder)convertView.getTag();
			}
			//设置按钮的可视情况
			holder.upButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			// The first row hides its up arrow and the last row hides its down arrow, so a move
			// never runs past either end; with 5 items, row 0 has no up arrow and row 4 has no
			// down arrow.
			holder.downButton.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
			//设置选择效果的背影
			holder.rowLayout.setBackgroundResource(position == selectedPosition ? R.color.A4F894 : R.color.white);
			//设置序号
			holder.indexText.setText(String.valueOf(position + 1));
			//设置名字
			holder.nameText.setText(items.get(position).appName);
			//设置按钮的Tag
			holder.upButton.setTag(position);
			// The tags are rewritten on every bind because a recycled row can be shown at a
			// different position, and onClick parses them back into selectedPosition.
			holder.downButton.setTag(position);
			//判断是否有图标文件
			if(items.get(position).iconFile == null)
			{
				// A null iconFile marks an installed app, whose icon comes from the package
				// manager; if the package is no longer found, the trace is printed and the icon
				// view is left as it was. Otherwise iconFile holds a drawable id as a decimal
				// string, set in onCreate.
				try
				{
					appInfo = packageManager.getPackageInfo(items.get(position).packageName, 0).applicationInfo;
					// 设置图标
					holder.iconView.setImageDrawable(appInfo.loadIcon(packageManager));
				} 
				catch (NameNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				//设置图标
				holder.iconView.setImageResource(Integer.valueOf(items.get(position).iconFile));
			}
			return convertView;
		}

		
		@Override
		public void onClick(View v)
		{
			// The clicked row becomes the selection, and the swap below moves the selection with
			// the row, so the moved row stays highlighted.
			selectedPosition = Integer.parseInt(v.getTag().toString());
			switch(v.getId())
			{
			//移动上去
			case R.id.upbtn:
				if(selectedPosition > 0)
				{
					// The two neighbours are swapped through tempItem; for example, pressing up on
					// position 3 exchanges items 2 and 3, and the selection becomes 2.
					tempItem = items.get(selectedPosition - 1);
					items.set(selectedPosition - 1, items.get(selectedPosition));
					items.set(selectedPosition, tempItem);
					selectedPosition=selectedPosition-1;
					//保存按钮可用
					saveButton.setEnabled(true);
					// notifyDataSetChanged rebinds every row, which refreshes the numbers, the
					// tags and the arrow visibility after the swap.
					adapter.notifyDataSetChanged();
				}
				break;
			//移动下去
			case R.id.downbtn:
				// The same swap runs toward the end of the list, bounded by the last index.
				if(selectedPosition < items.size() - 1)
				{
					tempItem = items.get(selectedPosition + 1);
					items.set(selectedPosition + 1, items.get(selectedPosition));
					items.set(selectedPosition, tempItem);
					selectedPosition=selectedPosition+1;
					//保存按钮可用
					saveButton.setEnabled(true);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}	
	
	/** 程序适配器 */
	public ProgramAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program_sort);
		
		//图标按钮
		ImageButton returnButton = findViewById(R.id.returnbtn);
		returnButton.setOnClickListener(this);
		//保存按钮
		saveButton = findViewById(R.id.savebtn);
		// Save starts disabled and only a move enables it, so its state tells canExit whether the
		// order has changed.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(this);
		
		//创建数据库
		//数据库
		DatabaseHelper databaseHelper = new DatabaseHelper();
		//添加列项程序列表
		String sql = "create table if not exists programlist("
			+ "ID integer primary key,"
			+ "appName text,"
			+ "packageName text,"
			+ "versionName text,"
			+ "versionCode integer,"
			+ "appIconfile text,"
			+ "sort integer,"
			+ "fixed integer,"
            //是否允许隐藏
            + "canhide integer,"
			+ "checked integer,"
			+ "numsNew integer)";
		
		//删除所有发现的项目
		items.clear();
		
		//获取包管理器
        PackageManager pm = getPackageManager();
		//读取全部个人程序
		Cursor cursor = databaseHelper.queryWithExec(sql, "select * from " + " programlist" + " where fixed!='1' or (fixed='1' and checked='1') order by sort desc");
		// The query keeps rows whose fixed is not '1', plus fixed rows whose checked is '1',
		// highest sort first, and each kept row becomes one ProgramItem.
		while (!cursor.isAfterLast()) 
		{
			ProgramItem newItem = new ProgramItem();
			newItem.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
			newItem.appName = cursor.getString(cursor.getColumnIndex("appName"));
			
			// 判断是否是固定的系统软件
			if (cursor.getString(cursor.getColumnIndex("fixed")).equals("1"))
			{
				// 固定程序的图标资源
				int tempIconId = 0;
				// 判断图标
				if (newItem.packageName.equals("sms"))
				{
					// 短信图标
					tempIconId = R.drawable.sms;
				} else if (newItem.packageName.equals("message"))
				{
					// 消息图标
					tempIconId = R.drawable.message;
				} else if (newItem.packageName.equals("soscall"))
				{
					// 紧急呼叫图标
					tempIconId = R.drawable.sos;
				} else if (newItem.packageName.equals("mylocation"))
				{
					// 我的位置图标
					tempIconId = R.drawable.location;
				} else if (newItem.packageName.equals("sanyanggjbtn"))
				{
					// 图标
					tempIconId = R.drawable.favicon;
				} else if (newItem.packageName.equals("Magnifying"))
				{
					// 图标
					tempIconId = R.drawable.magnifying;
				}  else if (newItem.packageName.equals("jisuan"))
				{
					// 图标
					tempIconId = R.drawable.jisuan;
				} else
				{
					// A fixed row whose packageName is none of the known names takes its icon
					// string unchanged from the appIconfile column.
					newItem.iconFile = cursor.getString(cursor.getColumnIndex("appIconfile"));
				}
				
				// 设置图标
				if (tempIconId != 0)
				{
					// For a known fixed name, the drawable id is stored as a decimal string, which
					// getView turns back into an id with Integer.valueOf.
					newItem.iconFile = String.valueOf(tempIconId);
				}
				//添加到数组中
				items.add(newItem);
			}
			else
			{
				// 找到对应的项目系统信息
				try
				{
					// For a non-fixed row, the label is refreshed from the installed package. An
					// uninstalled package throws NameNotFoundException and is left out of items,
					// so saveOrder never rewrites its sort value.
					PackageInfo info = pm.getPackageInfo(newItem.packageName, 0);
					newItem.appName = info.applicationInfo.loadLabel(pm).toString();
					//添加到数组中
					items.add(newItem);
				} 
				catch (NameNotFoundException e)
				{
					// 未安装的程序不加入列表
				}
			}
			
			//移动到下一个项目
			cursor.moveToNext();
		}
		cursor.close();
		
		//程序列表
		ListView listView = findViewById(R.id.listView1);
		//应用排序适配器
		adapter = new ProgramAdapter();
		//设置适配器
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v)
	{
		// AppConfig.isProcessing is a shared flag that blocks re-entry. While it is set, clicks
		// are ignored, and it is cleared again after the switch.
		if (AppConfig.isProcessing)
		{
			return;
		}
		else
		{
			AppConfig.isProcessing = true;
		}
		
		switch(v.getId())
		{
		//返回按钮
		case R.id.returnbtn:
			//判断是否可以退出
			if(canExit())
			{
				finish();
			}
			break;
			
		//保存按钮
		case R.id.savebtn:
			saveOrder();
			break;
		}
		
		AppConfig.isProcessing = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed while another action is processing, or while canExit reports unsaved
		// moves and shows its message box; otherwise the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			//判断是否正在处理
			if(AppConfig.isProcessing)
			{
				return true;
			}
			else
			{
				//返回
				if(!canExit())
				{
					//返回不再往下执行
					return true;
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/* 判断是否可以退出 */
	public final boolean canExit()
	{
		// 判断是否已保存
		if (saveButton.isEnabled())
		{
			// 设置选择对话框
			PhoneHelper.startMessageBox(Program_sort.this, 
				getString(R.string.MessageTitle), 
				getString(R.string.savechange), 
				"" + getString(R.string.button_yes), 
				getString(R.string.button_nosave), 
				0, 
				"",
				0);
			
			// Returning false keeps the activity open while the message box waits for an answer.
			return false;
		} 
		else
		{
			return true;
		}
	}

	//结果处理
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Under request 20000, result 20000 saves, and saveOrder also finishes; result 20001
		// finishes without saving.
		if (requestCode == 20000)
		{
			if (resultCode == 20000)
			{
				// 选择对话框确认保存
				saveOrder();
			} 
			else if (resultCode == 20001)
			{
				// 选择对话框直接退出
				finish();
			}
		}
	}
	
	//保存顺序
	public final void saveOrder()
	{
		//数据库
		DatabaseHelper databaseHelper = new DatabaseHelper();
		//逐个写入排序
		int baseValue = items.size();
		// Sort values count down from items.size() to 1; for example, three items get 3, 2 and 1,
		// so a descending read gives the same order. Rows are matched by packageName, so every row
		// sharing a name gets the same value.
		for (int i = 0; i < items.size(); i++)
		{
			String sql = "update programlist set sort=" + baseValue + " where packageName=?";
			String[] args = new String[] {items.get(i).packageName};
			// The database is opened and the table is ensured on each pass, and checkOpen is
			// called once, after the loop.
			databaseHelper.openDatabase();
			DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
			DatabaseHelper.database.execSQL(sql, args);
			baseValue--;
		}
		//结束操作
		databaseHelper.checkOpen();
		
		//执行后保存按钮不可用
		saveButton.setEnabled(false);
		
		//自动刷新
		Intent newIntent = new Intent();
		// Result code 1 goes back to the caller before the activity finishes.
		setResult(1, newIntent);
		finish();
	}
	
	//组件销毁
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		//清空列表
		items.clear();
		//释放内存
		System.gc();
	}
}
