/*
 * Lets the user choose which apps and built-in features are shown, keeping the choices in the
 * programlist table through DatabaseHelper. loadPrograms rebuilds programs in three passes: stored
 * rows first, then installed launchable packages that are not shown, then launcher apps not yet
 * listed, with a search keyword filtering all three. ProgramAdapter draws programs and writes each
 * checkbox change through setProgramChecked. Loads run through the Runnable r posted on handler,
 * with the loading flag blocking re-entry. AppConfig.busy blocks clicks and the back key while a
 * click is handled. Any change sets AppConfig.settingChanged.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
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

import java.util.ArrayList;
import java.util.List;

//程序列表
public class ProgramList extends Activity implements View.OnClickListener {
	public ProgramAdapter programadapter;
	/**
	 * Positions in this list are used as checkbox tags and as indexes for setProgramChecked, so it
	 * must not be rebuilt between drawing a row and handling its click.
	 */
	public ArrayList<ProgramItem> programs = new ArrayList<>();// 已存在的程序项
	public TextView loadingText;// 执行加载提示
	public RelativeLayout searchLayout;// 搜索框布局
	public Button searchButton;// 搜索
	public EditText searchEdit;// 搜索输入

	public DatabaseHelper dbHelper;// 数据库访问类
	
	public class ProgramItem {
		public String label = "";// 程序名称
		public String packageName = "";// 包名
		/**
		 * A drawable resource id held as decimal text; null means the package's own icon is loaded
		 * instead.
		 */
		public String iconRes = null;// 图标资源编码
		public boolean checked = false;// 是否选中
		/**
		 * Decides in setProgramChecked whether unchecking deletes the row (null) or only sets
		 * checked to '0' ("1").
		 */
		public String fixed = null;// 不为空表示固定显示项
		/**
		 * Set only on the calculator entry, and only on the first load after its setup value is
		 * empty.
		 */
		public boolean isNew = false;// 是否新增项目
	}

	public static class ProgramViewHolder {
		public ImageView icon;
		public CheckBox checkBox;
		public ImageView newFlag;
	}

	// 列表适配
	public class ProgramAdapter extends BaseAdapter implements View.OnClickListener {
		public PackageManager packageManager;
		public LayoutInflater inflater; // 转化为view
		public ApplicationInfo appInfo;

		ProgramAdapter() {
			this.packageManager = getPackageManager();
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return programs.size();
		}

		@Override
		public Object getItem(int position) {
			return programs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProgramViewHolder viewHolder = null;
			View v = convertView;
			if (v == null) {
				viewHolder = new ProgramViewHolder();
				// 获得界面
				v = inflater.inflate(R.layout.activity_program_item, null);

				viewHolder.icon = v.findViewById(R.id.icon);
				viewHolder.checkBox = v.findViewById(R.id.appname);
				viewHolder.newFlag = v.findViewById(R.id.newflag);
				// 字号
				viewHolder.checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppConfig.getTextSize(-8));
				// The adapter is the one listener for every checkbox; the position tag tells them
				// apart.
				viewHolder.checkBox.setOnClickListener(this);

				v.setTag(viewHolder);
			} else {
				viewHolder = (ProgramViewHolder) v.getTag();
			}

			// 内容
			viewHolder.checkBox.setText(programs.get(position).label);
			// A null iconRes loads the package's icon; if the package is no longer installed, the
			// icon is cleared and the trace is printed.
			if (programs.get(position).iconRes == null) {
				try {
					appInfo = packageManager.getPackageInfo(programs.get(position).packageName, 0).applicationInfo;
					// 显示应用程序默认图标
					viewHolder.icon.setImageDrawable(appInfo.loadIcon(packageManager));
				} catch (PackageManager.NameNotFoundException e) {
					viewHolder.icon.setImageDrawable(null);
					e.printStackTrace();
				}
			} else {
				// 显示自定义图标
				viewHolder.icon.setImageResource(Integer.valueOf(programs.get(position).iconRes));
			}
			viewHolder.checkBox.setChecked(programs.get(position).checked);
			// Retagged on every bind because a recycled checkbox may have shown another row
			// before.
			viewHolder.checkBox.setTag(position);

			// 是新增项目
			if (programs.get(position).isNew)
				viewHolder.newFlag.setVisibility(View.VISIBLE);
			else
				viewHolder.newFlag.setVisibility(View.GONE);

			return v;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.appname) {
				// The checkbox has already toggled when onClick runs, so isChecked gives the new
				// state for this position.
				int i = Integer.parseInt(v.getTag().toString());
				programs.get(i).checked = ((CheckBox) v).isChecked();// 已选
				// 写入数据库
				setProgramChecked(i, programs.get(i).checked);
				// 需更新状态栏信息
				AppConfig.settingChanged = true;
			}
		}
	}

	// 判断程序是否为显示项
	public final boolean isPackageShown(String packagename) {
		Cursor cur = dbHelper.queryWithArgs("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
				"select fixed,checked from programlist where packageName=? limit 0,1",
				new String[] { packagename });
		// A package with no row is not shown.
		if (cur.getCount() <= 0) {
			cur.close();
			return false;
		}
		// Only a fixed row whose checked is not "1" (a built-in item the user hid) returns false;
		// any other row counts as shown. For example fixed 1 and checked 0 gives false, while
		// fixed 0 and checked 1 gives true.
		if (cur.getString(cur.getColumnIndex("fixed")) != null&&
				cur.getString(cur.getColumnIndex("fixed")).equals("1")&&
				!cur.getString(cur.getColumnIndex("checked")).equals("1")) {		
			cur.close();
			return false;
		}
		cur.close();
		return true;
	}

	public final Handler handler = new Handler();
	public boolean loading = false;
	//加载数据
	public final boolean loadPrograms() {
		// A second call while a load is running returns false and changes nothing.
		if (loading)
			return false;
		loading = true;// 开始加载
		// The list is emptied first so every load rebuilds it from scratch.
		programs.clear();	
		PackageManager mPm = getPackageManager();
		// 是否存在计算程序
		Cursor jisuanCursor = dbHelper.queryWithExec("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
				"select fixed from programlist where packageName='jisuan'");
		int jisuanCount = jisuanCursor.getCount();
		jisuanCursor.close();
		// Adds the calculator row when it is missing: packageName "jisuan", its drawable, its
		// label, sort 2, fixed 1, canhide 1, checked 0, so it starts out unchecked.
		if (jisuanCount <= 0) {
			String[] args = { "jisuan", R.drawable.jisuan + "", getString(R.string.jisuan), "2", "1", "1", "0" };
			// 保存到数据库
			dbHelper.openDatabase();
			DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
			DatabaseHelper.database
					.execSQL("insert into programlist (packageName,appIconfile,appName,sort,fixed,canhide,checked) values (?,?,?,?,?,?,?)",
							args);
		}

		// 加入记录
		String keyword = null;
		// The keyword and each label are upper-cased before matching, giving a case-insensitive
		// substring test; an empty label always passes.
		if (searchEdit.getText().length() > 0)
			keyword = searchEdit.getText().toString().toUpperCase();		

		// 读取手机上新添加的程序包名称 或 已添加的系统程序包名称
		String sortWhere;
		int sortIndex = 0;
		// 按编辑序号从高到低
		sortWhere = "select * from  programlist" + "  order by sort desc ";
		Cursor cur = dbHelper.queryWithExec("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)", sortWhere);
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
			String pgkName = cur.getString(cur.getColumnIndex("packageName"));
			ProgramItem item = new ProgramItem();
			item.packageName = pgkName;
			item.label = cur.getString(cur.getColumnIndex("appName"));
			// 判断是否为固定显示项，或是用户自定义项目
			if (cur.getString(cur.getColumnIndex("fixed")).equals("1")) {
				// 根据关键词过滤
				if (keyword != null && !item.label.isEmpty() && item.label.toUpperCase().indexOf(keyword) < 0)
					continue;
				// A fixed row is a built-in item; its stored appName is the label the keyword is
				// matched against.
				item.fixed = "1";
				// Unchecked fixed items stay in the list, only without the check mark.
				if (cur.getString(cur.getColumnIndex("checked")).equals("1"))
					item.checked = true;
				// Built-in entries get their icon by package name; any other fixed row uses its
				// stored appIconfile.
				if (item.packageName.equals("sms")) {// 短信
					item.iconRes = R.drawable.sms + "";
				} else if (item.packageName.equals("soscall")) {// sos
					item.iconRes = R.drawable.sos + "";
				} else if (item.packageName.equals("mylocation")) {// 位置
					item.iconRes = R.drawable.location + "";
				} else if (item.packageName.equals("sanyanggjbtn")) {// 桌面启动图标
					item.iconRes = R.drawable.favicon + "";
				} else if (item.packageName.equals("Magnifying")) {// 放大镜
					item.iconRes = R.drawable.magnifying + "";
				} else if (item.packageName.equals("jisuan")) {// 计算器
					// 已存在表示前面程序已显示过
					if (AppHelper.getSetupValue(16).equals("")) {
						// An empty setup value 16 means the mark has not yet been shown; saving
						// "1" limits the mark to this one load.
						item.isNew = true;// 显示新标记
						// 清除标记
						AppHelper.saveSetupValue("1", 16);
					}					
					item.iconRes = R.drawable.jisuan + "";
				} else
					item.iconRes = cur.getString(cur.getColumnIndex("appIconfile"));// 其它

			} else {
				// A non-fixed row is an app the user selected, so it is always checked. Its label
				// comes from PackageManager, and an uninstalled package is skipped without
				// deleting its row.
				item.fixed = null;
				item.checked = true;// 选中项
				// 判断系统中是否还存在个程序
				try {
					// 取应用程序的名称
					item.label = mPm.getPackageInfo(pgkName, 0).applicationInfo.loadLabel(mPm).toString();
					// 根据关键词过滤
					if (keyword != null && !item.label.isEmpty() && item.label.toUpperCase().indexOf(keyword) < 0)
						continue;
				} catch (PackageManager.NameNotFoundException e) {
					// 程序不存在，跳过
					continue;
				}
			}

			// 添加到列表
			// !!! 此时要确定已选项应放在列表前面 ===================
			// 按已选编辑序号添加到列表，因programs.size()>=sortIndex已确保不会溢出
			if (programs.size() != 0 && item.checked) {
				// sortIndex counts the checked items added so far, so checked items stay in cursor
				// order ahead of unchecked ones. Example: rows A checked, B unchecked, C checked:
				// A is appended giving [A] and sortIndex 1, B is appended giving [A,B], then C
				// goes in at 1 giving [A,C,B] and sortIndex 2. Because sortIndex never exceeds the
				// list size, the insert stays in range.
				programs.add(sortIndex, item);
			} else// 添加到列表尾部
				programs.add(item);

			// 改变标记
			if (item.checked)
				sortIndex++;
		}
		cur.close();

		// Second pass: every installed package without a shown row that has a launch intent is
		// added unchecked, with its own icon.
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
		String pgkName;
		for (PackageInfo packageInfo : packages) {
			pgkName = packageInfo.packageName;
			if (getPackageName().equals(pgkName))
				continue;// 忽略自身
			if (!isPackageShown(pgkName)) {// 程序不存在，或是用户自定义隐藏项
				// 只加入直接可运行的程序
				if (getPackageManager().getLaunchIntentForPackage(pgkName) == null)
					continue;
				String label = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
				// 根据关键词过滤
				if (keyword != null && !label.isEmpty() && label.toUpperCase().indexOf(keyword) < 0)
					continue;
				ProgramItem item = new ProgramItem();
				item.packageName = pgkName;
				item.label = label;
				item.fixed = null;
				item.iconRes = null;
				programs.add(item);
			}
		}

		// 读取系统安装应用程序
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Third pass: launcher activities. Packages already in programs are skipped so that a
		// package found by the second pass, or one with several launcher activities, appears only
		// once.
		List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : appList) {
			pgkName = info.activityInfo.packageName;
			if (getPackageName().equals(pgkName))
				continue;// 忽略自身
			if (isPackageShown(pgkName))
				continue;// 用户隐藏项
			// 只加入直接可运行的程序
			if (getPackageManager().getLaunchIntentForPackage(pgkName) == null)
				continue;
			String label = info.loadLabel(pm).toString();
			// 根据关键词过滤
			if (keyword != null && !label.isEmpty() && label.toUpperCase().indexOf(keyword) < 0)
				continue;

			boolean exist = false;
			for (ProgramItem item : programs) {
				if (item.packageName.equals(pgkName)) {
					// 已存在不重复添加
					exist = true;
					break;
				}
			}
			// 未添加过的项目
			if (!exist) {
				ProgramItem item = new ProgramItem();
				item.packageName = pgkName;
				item.label = label;
				item.iconRes = null;
				item.fixed = null;
				programs.add(item);
			}
		}
		// The adapter is notified only here, once the whole list is rebuilt.
		loading = false;// 加载完毕
		loadingText.setVisibility(View.GONE);
		searchButton.setEnabled(true);
		programadapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Posted through handler with a short delay so loadingText can be drawn before the load runs.
	 */
	public Runnable r = new Runnable() {
		@Override
		public void run() {
			loadPrograms();
		}
	};

	// 选中程序
	public final void setProgramChecked(int index, boolean check) {
		// The index is a position in programs.
		String[] args ={ programs.get(index).packageName };
		// 选中程序
		if (check) {
			Cursor cur = dbHelper.queryWithArgs("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
					"select fixed from programlist where packageName=?", args);
			// For an existing row, only a fixed row is updated to checked '1'; a non-fixed row
			// already marks the app as selected, so nothing is written.
			if (cur.getCount() > 0) {
				// 若为固定项目以用户选择为准
				if (cur.getString(cur.getColumnIndex("fixed")).equals("1")) {
					// 设置为可显示
					dbHelper.openDatabase();
					DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
					DatabaseHelper.database.execSQL("update programlist set checked='1' where packageName=?", args);
				}
				cur.close();
				return;
			} else {
				cur.close();
				// A new row stores packageName, fixed 0, checked 0, canhide 1 and sort 0. For
				// non-fixed rows loadPrograms ignores the checked column, so the row's presence
				// alone marks the app as selected, and sort 0 places it after rows with higher
				// sort values.
				String[] pams = {programs.get(index).packageName, "0", "0", "1", "0"};
				dbHelper.openDatabase();
				DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
				// 添加到程序表中
				DatabaseHelper.database
						.execSQL("insert into programlist (packageName,fixed,checked,canhide,sort) values (?,?,?,?,?)", pams);
			}
		} else {
			// Unchecking a non-fixed item deletes its row. A fixed item keeps its row with checked
			// '0', so it is still listed but isPackageShown treats it as hidden.
			if (programs.get(index).fixed == null) {
				dbHelper.openDatabase();
				// 删除记录
				DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
				DatabaseHelper.database.execSQL("delete from programlist where packageName=?", args);
				return;
			}
			// 取消选择程序
			// 该程序设为不显示
			dbHelper.openDatabase();
			DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
			DatabaseHelper.database.execSQL("update programlist set checked='0' where packageName=?", args);			
		}
	}

	// 排序界面返回
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the sort screen; with no returned data the list is not reloaded.
		if (requestCode == 1) {
			if (data == null)
				return;
			// 重新加载列表
			loadPrograms();
			
			AppConfig.settingChanged = true;// 需更新状态栏
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_program_list);
		// Created before any handler or posted load can query the table.
		dbHelper = new DatabaseHelper();

		// 返回按钮
		ImageButton btn = findViewById(R.id.returnbtn);
		btn.setOnClickListener(this);
		Button button = findViewById(R.id.button1);
		button.setOnClickListener(this);
		button = findViewById(R.id.button2);
		button.setOnClickListener(this);

		searchLayout = findViewById(R.id.searchlayout);// 搜索布局
		
		button = findViewById(R.id.sortbtn);
		button.setOnClickListener(this);
		
		searchEdit = findViewById(R.id.searchtext);// 搜索编辑框		
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only clearing the field reloads, which restores the full list; typed text waits
				// for the search button. A visible loadingText stands for a pending load and stops
				// a second one being queued.
				if (s.length() > 0)
					return;
				if (loadingText.getVisibility() == View.VISIBLE)// 正在加载
					return;
				loadingText.setVisibility(View.VISIBLE);
				searchButton.setEnabled(false);
				handler.postDelayed(r, 10);// 更新搜索
			}
		});

		searchButton = findViewById(R.id.searchbtn);// 搜索按钮
		searchButton.setOnClickListener(this);

		loadingText = findViewById(R.id.progressBar1);
		loadingText.setVisibility(View.GONE);

		ListView listView = findViewById(R.id.listView1);
		programadapter = new ProgramAdapter();
		listView.setAdapter(programadapter);

		// 显示加载提示，延时加载程序列表
		AppConfig.busy = true;
		loadingText.setVisibility(View.VISIBLE);
		// The load runs 100 ms later, after onCreate returns, so busy is already false again while
		// it runs.
		handler.postDelayed(r, 100);// 更新列表
		AppConfig.busy = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed while busy is set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 等待操作完成
			if (AppConfig.busy)
				return true;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// 等待操作完成
		if (AppConfig.busy)
			return;
		// busy covers only the switch below and is cleared after it for every case.
		AppConfig.busy = true;// 需要执行时间，暂停键盘操作
		switch (v.getId()) {
		case R.id.returnbtn:
			// 返回
			finish();
			break;
		case R.id.button1: // 全部选中
			// Writes each row through setProgramChecked: fixed rows are set to checked, and other
			// apps get a row inserted if they have none.
			for (int i = 0; i < programs.size(); i++) {
				programs.get(i).checked = true;
				// 数据库写入
				setProgramChecked(i, programs.get(i).checked);
			}
			// 需更新状态栏
			AppConfig.settingChanged = true;
			// 更新列表
			programadapter.notifyDataSetChanged();
			break;
		// In memory every item ends up unchecked, while in the table non-fixed rows are deleted
		// and fixed rows with canhide '1' are set to checked '0'.
		case R.id.button2: // 删除未选择项
			// 取消所有选中
			for (int i = 0; i < programs.size(); i++) {
				programs.get(i).checked = false;
			}
			// 删除所有未固定显示项
			dbHelper.openDatabase();
			DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
			DatabaseHelper.database.execSQL("delete from programlist where fixed!='1'");
			// 可隐藏项设为不显示
			dbHelper.openDatabase();
			DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
			DatabaseHelper.database.execSQL("update programlist set checked='0' where canhide='1'");
			// 更新状态栏
			AppConfig.settingChanged = true;
			// 更新列表
			programadapter.notifyDataSetChanged();
			break;
		case R.id.sortbtn:
			//到排序界面
			Intent intent1 = new Intent();
			// Request code 1 is what onActivityResult checks before reloading.
			intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent1.setClass(ProgramList.this, Program_sort.class);
			startActivityForResult(intent1, 1);
			break;
		case R.id.searchbtn:
			// 执行加载工作
			loadingText.setVisibility(View.VISIBLE);
			searchButton.setEnabled(false);
			handler.postDelayed(r, 10);// 更新搜索
			break;
		}
		AppConfig.busy = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 删除列表项
		programs.clear();
		// 删除未完成工作
		handler.removeCallbacks(r);
		// The pending r was removed just before this, so no queued load runs against the cleared
		// list or the dropped dbHelper.
		dbHelper.checkOpen();// 防止错误停止后未关闭数据库
		dbHelper = null;
		System.gc();// 清理垃圾
	}
}
