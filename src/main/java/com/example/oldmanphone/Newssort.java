/*
 * Shows a list of news categories fetched from the server and hands the tapped one back to the
 * calling activity. onCreate wires the views and calls getAllNewsSort, which checks the network
 * and sends an UploadTask request with action "getnewssort". On success the response callback
 * fills sortItems, with an "all news" entry of id "0" first, and then notifies NewsSortAdapter,
 * which draws rows straight from sortItems. A tap returns the category id, parsed as an integer,
 * as the result code and the name in the "resultvalue" extra.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.PhoneHelper;
import app.core.UploadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

//新闻栏目列表
public class Newssort extends Activity {
	public ProgressBar progressBar;

	/**
	 * Shared by the response callback, the adapter and the item click handler; a list position is
	 * also the index into this list.
	 */
	public ArrayList<NewsSortItem> sortItems = new ArrayList<NewsSortItem>();// 待选的新闻栏目
	public NewsSortAdapter adapter = null;
	public Button noWorkText;// 无法正常工作的提示
	public UploadTask loadThread = null;

	public class NewsSortItem {
		public String sortId;// 栏目ID值
		public String sortName;// 栏目名称
	}

	// 读取所有新闻栏目
	public final void getAllNewsSort() {
		// 判断网络状态
		if (PhoneHelper.getNetworkType(Newssort.this) < 0) {
			// A negative network type counts as no connection: the failure text is shown, no
			// request is sent and the progress bar stays hidden.
			noWorkText.setText(getString(R.string.loadfail));
			noWorkText.setVisibility(View.VISIBLE);
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		noWorkText.setVisibility(View.GONE);
		// A LinkedHashMap keeps the parameters in the order they are put.
		HashMap<String, String> params = new LinkedHashMap<>();
		params.put("0-action", "getnewssort");
		loadThread = new UploadTask(getString(R.string.app_url));
		loadThread.params = params;
		// The listener and params are assigned before execute so the task has both when it starts.
		loadThread.listener = new UploadTask.UploadCallback() {
			@Override
			public void onFailure(String message) {
				progressBar.setVisibility(View.GONE);
				noWorkText.setText(getString(R.string.loadfail));
				noWorkText.setVisibility(View.VISIBLE);
			}

			@Override
			public void onResult(ArrayList<String[]> items, String skey) {
				try {
					// The first row is a status row: "Y" in column 0 means success, anything else
					// puts column 1 on the failure button. An empty result changes nothing but the
					// progress bar.
					if (items.size() > 0) {
						if (!items.get(0)[0].equals("Y")) {
							noWorkText.setVisibility(View.VISIBLE);
							noWorkText.setText(items.get(0)[1]);
						} else {
							// 插入“所有新闻”到前面
							NewsSortItem item1 = new NewsSortItem();
							// Added first, so the "all news" entry always sits at position 0 and a
							// tap on it returns result code 0.
							item1.sortId = "0";
							item1.sortName = getString(R.string.allnewssort);
							sortItems.add(item1);

							// Starts at 1 to skip the status row; each later row is [id, name],
							// e.g. rows [Y], [3, Sports] give sortItems [0/all news, 3/Sports].
							for (int i = 1; i < items.size(); i++) {
								NewsSortItem sitem = new NewsSortItem();
								sitem.sortId = items.get(i)[0];
								sitem.sortName = items.get(i)[1];
								sortItems.add(sitem);
							}
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception ex) {
				}
				// Reached after either branch and after a swallowed exception, so the progress bar
				// is always hidden once a result arrives.
				progressBar.setVisibility(View.GONE);
			}
		};
		loadThread.execute("adhtml_oldmanphone.php");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newssort);
		// 返回按钮
		ImageButton btn = findViewById(R.id.returnbtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(-1, -1);
			}
		});
		// 显示“无法正常工作”提示
		noWorkText = findViewById(R.id.noworknettext);
		noWorkText.setVisibility(View.GONE);
		noWorkText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The success path only appends, so the list is cleared before a retry or the
				// entries would repeat.
				sortItems.clear();
				getAllNewsSort();
			}
		});
		progressBar = findViewById(R.id.progressBar1);// 进度条
		progressBar.setVisibility(View.GONE);

		ListView listView = findViewById(R.id.listView1);
		adapter = new NewsSortAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("resultvalue", sortItems.get(position).sortName);
				// The id must be numeric text: Integer.parseInt throws on anything else.
				setResult(Integer.parseInt(sortItems.get(position).sortId), intent);
				finish();
				overridePendingTransition(-1, -1);
			}
		});

		// 每次重新读取所有新闻栏目
		sortItems.clear();
		// The list is emptied just above so each creation of the activity starts from a fresh
		// server load.
		getAllNewsSort();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and ends the activity the same way as the return button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(-1, -1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static class NewsSortHolder {
		public TextView titleText;
	}

	// 列表适配
	public class NewsSortAdapter extends BaseAdapter {
		public LayoutInflater inflater; // 转化为view

		NewsSortAdapter() {
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return sortItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the item; the code here reads sortItems directly.
			return position;
		}

		@Override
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NewsSortHolder viewHolder = null;
			View v = convertView;
			// Holder pattern: a new row is inflated and given a holder once, and a recycled row
			// reuses the holder kept in its tag.
			if (v == null) {
				viewHolder = new NewsSortHolder();
				// 获得界面
				v = inflater.inflate(R.layout.activity_newssort_item1, parent, false);

				viewHolder.titleText = v.findViewById(R.id.textView1);
				// 字号
				viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppConfig.getTextSize(-4));

				// The text size is set only when the row is inflated; recycled rows keep it
				// because every row uses the same size.
				v.setTag(viewHolder);
			} else {
				viewHolder = (NewsSortHolder) v.getTag();
			}

			viewHolder.titleText.setText(sortItems.get(position).sortName);
			return v;
		}
	}
}
