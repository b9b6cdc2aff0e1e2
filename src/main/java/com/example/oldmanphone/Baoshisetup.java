/*
 * Lets the user switch a feature on or off and choose which of the 24 hours it covers. The switch
 * is stored under setup key 12, defaulting to "1", and shows or hides the hour list. The hours are
 * stored under key 13 as a string of '1' and '0', one character per hour. onCreate parses that
 * string into HourItem objects, and HourAdapter shows them as checkboxes; every checkbox click
 * updates its item and rewrites the whole string.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.core.AppConfig;
import app.core.AppHelper;
import app.text.TextHelper;

import java.util.ArrayList;

public class Baoshisetup extends Activity {

	/**
	 * One row; its position in items equals its hour.
	 */
	public class HourItem {
		public String label;
		public boolean checked = false;
	}

	/**
	 * Kept in the row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public CheckBox checkBox;
	}

	public class HourAdapter extends BaseAdapter implements View.OnClickListener {

		public int getCount() {
			return items.size();
		}

		/**
		 * Returns the position rather than the HourItem.
		 */
		public Object getItem(int i) {
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		public LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public View getView(int i, View view, ViewGroup viewgroup) {
			ViewHolder holder;
			// Only new rows are inflated and given the listener; recycled rows reuse their holder,
			// so text, state, color and tag are reset below for the hour now shown.
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.activity_baoshi_item, null);
				holder.checkBox = view.findViewById(R.id.name);
				holder.checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						AppConfig.getTextSize(-4));
				holder.checkBox.setOnClickListener(this);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.checkBox.setText(items.get(i).label);
			holder.checkBox.setChecked(items.get(i).checked);
			holder.checkBox.setTextColor(items.get(i).checked ? getResources().getColor(R.color.green) :
										getResources().getColor(R.color.F999));
			// The position is stored on the checkbox so onClick knows which item changed.
			holder.checkBox.setTag(i);
			return view;
		}

		public void onClick(View v) {
			if (v.getId() == R.id.name) {
				// 获取索引
				int index = Integer.parseInt(v.getTag().toString());
				// The checkbox has already toggled when onClick runs, so isChecked is the new
				// state.
				items.get(index).checked = ((CheckBox) v).isChecked();
				notifyDataSetChanged();
				
				
				// 保存
				String listString = "";
				// All 24 characters are rebuilt on each click; checking hour 0 on the default
				// gives "100000111111111111111110".
				for(int i=0;i< items.size();i++)
				{
					listString = TextHelper.newBuilderWithText(listString).
								append(items.get(i).checked?"1":"0").
								toString();
				}
				AppHelper.saveSetupValue(listString, 13);
			}
		}
	}

	public ListView listView;
	public RelativeLayout listLayout;
	public HourAdapter adapter;
	public ArrayList<HourItem> items = new ArrayList<HourItem>();
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baoshisetup);

		// 返回按键处理
		ImageButton imgBtn = findViewById(R.id.returnbtn);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Baoshisetup.this.finish();
			}
		});
		
		// 列表区域
		listLayout = findViewById(R.id.listlayout);

		// 开启按键
		ImageButton onoffButton = findViewById(R.id.onoffbtn);
		// 设置值
		String onoff = AppHelper.getSetupValue(12);
		// An empty stored value counts as on.
		if (onoff.equals(""))
			onoff = "1";
		listLayout.setVisibility(onoff.equals("0") ? View.GONE : View.VISIBLE);
		onoffButton.setImageResource(onoff.equals("0") ? R.drawable.noselect
				: R.drawable.select);
		onoffButton.setTag(onoff);
		onoffButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tag holds the current state; a click flips "0" and "1", saves it, updates
				// the image and list, then stores it in the tag for the next click.
				String onoffString = v.getTag().toString().equals("0") ? "1" : "0";

				// 保存
				AppHelper.saveSetupValue(onoffString, 12);

				// 设置值
				((ImageButton) v)
						.setImageResource(onoffString.equals("0") ? R.drawable.noselect
								: R.drawable.select);
				// 显示或隐藏列表
				listLayout.setVisibility(onoffString.equals("0") ? View.GONE
						: View.VISIBLE);
				v.setTag(onoffString);
			}
		});

		// 列表控件
		listView = findViewById(R.id.listView1);

		// 小时列表
		String listString = AppHelper.getSetupValue(13);
		// Default: hours 6 through 22 checked, 0 through 5 and 23 unchecked.
		if (listString.isEmpty())
			listString = "000000111111111111111110";
		
		// 添加项目
		for(int i=0;i< 24;i++)
		{
			HourItem item = new HourItem();
			// 信息
			item.label = String.valueOf(i) + getString(R.string.hour);
			// Hours 0, 6, 12 and 18 get a time-of-day suffix.
			if(i == 0)
			{
				item.label += " (凌晨)";
			}
			else if(i == 6)
			{
				item.label += " (早上)";
			}
			else if(i == 12)
			{
				item.label += " (中午)";
			}
			else if(i == 18)
			{
				item.label += " (傍晚)";
			}
			// 设置值
			item.checked = listString.substring(i,i+1).equals("1");
			// 添加
			items.add(item);
		}
		
		adapter = new HourAdapter();
		listView.setAdapter(adapter);
	}

}
