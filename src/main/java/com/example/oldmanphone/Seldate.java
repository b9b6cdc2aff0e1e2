/*
 * Shows a grid of 34 days, starting four days before today, each with a month-day label and a
 * lunar label, and returns the tapped day as "datestring" in year-month-day form with result 1. A
 * "date" extra in the same form moves the highlight to the matching cell; otherwise index 4, which
 * is today, stays highlighted. The close button, the back key and a tap each finish with
 * overridePendingTransition(-1, -1).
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.CalendarDate;
import app.text.TextHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class Seldate extends Activity
{
	//传入的日期
	public String selectedDate="";
	//当前选择
	public int selectedIndex = 4;
	
	/** 表行项 */
	public class DateItem
	{
		//日期文本
		public String label;
		//农历文本
		public String lunarLabel;
		//日期值
		public String dateValue;
		//今天
		public boolean isToday = false;
	}

	/** 表行对象 */
	public static class ViewHolder
	{
		//布局
		public RelativeLayout rowLayout;
		//公历描述布局
		public TextView labelText;
		//今天标记
		public TextView todayText;
		//农历文本
		public TextView lunarText;
	}

	/** 日期适配器 */
	public class DateAdapter extends BaseAdapter
	{
		public LayoutInflater inflater = null;
		
		/** 构造 */
		public DateAdapter()
		{
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return dates.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position rather than the DateItem; callers here read dates directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;  // 创建一个ViewHolder
			if (convertView == null) 
			{
				holder = new ViewHolder();  // 获得View的ViewHolder
				convertView = inflater.inflate(R.layout.activity_seldate_item, parent, false);    
								
				// 初始化ViewHolder
				holder.rowLayout = convertView.findViewById(R.id.backuplay);
				holder.labelText = convertView.findViewById(R.id.textView1);
				holder.lunarText = convertView.findViewById(R.id.textView2);
				holder.todayText = convertView.findViewById(R.id.textView3);
				// Text sizes are set once per inflated cell, from the AppConfig base size offset
				// by -4 and -8.
				holder.labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-4));
				holder.lunarText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-8));
				
				//保存Tag
				convertView.setTag(holder);
			} 
			else
			{
				// 通过Tag获得holder
				holder = (ViewHolder)convertView.getTag();
			}
			
			//设置日期
			holder.labelText.setText(dates.get(position).label);
			//设置背景颜色
			holder.rowLayout.setBackgroundResource(position == selectedIndex ? R.color.FFFFCC : R.color.white);
			//设置农历
			holder.lunarText.setText(dates.get(position).lunarLabel);
			//今天才显示标记
			holder.todayText.setVisibility(dates.get(position).isToday ? View.VISIBLE : View.GONE);
			
			return convertView;
		}	
	}
	
	//数据
	public ArrayList<DateItem> dates = new ArrayList<DateItem>();
	
	//日期适配器
	public DateAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seldate);
		
		//关闭按钮
		ImageButton closeButton = findViewById(R.id.closebtn);
		closeButton.setOnClickListener(new OnClickListener() 
		{
		    @Override
		    public void onClick(View v)
		    {
		    	finish();
		        // The -1 arguments are passed as animation resource ids for the close transition.
		        overridePendingTransition(-1, -1);
		    }
		});
		
		//设置日期
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null)
		{
			selectedDate = bundle.getString("date");
		}

		//清空日期数组
		dates.clear();
		
		//日期表中添加34天的内容
		Calendar calendar = Calendar.getInstance();
		//从4天前开始
		calendar.add(Calendar.DATE, -4);
		// Cell i is today minus 4 plus i, so cell 4 is today and is flagged isToday.
		for(int i=0;i < 34;i++)
		{
			// Only the first cell's lunar label gets the yinli prefix.
			CalendarDate calendarDate = new CalendarDate(calendar);
			DateItem tempItem=new DateItem();
			String yearString = String.valueOf(calendar.get(Calendar.YEAR));
			String monthString = String.valueOf(calendar.get(Calendar.MONTH) + 1);
			String dayString = String.valueOf(calendar.get(Calendar.DATE));
			// Year, month and day are padded to fixed widths; for example, month 3 and day 5
			// become "03" and "05", which keeps dateValue comparable with the incoming date
			// string.
			if (yearString.length() < 4)
			{
				yearString = TextHelper.concatTwo("20", yearString);
			}
			if (monthString.length() < 2)
			{
				monthString = TextHelper.concatTwo("0", monthString);
			}
			if (dayString.length() < 2)
			{
				dayString = TextHelper.concatTwo("0", dayString);
			}
			//日期文本
			tempItem.dateValue = yearString + "-" + monthString + "-" + dayString;
			//日期描述
			tempItem.label = TextHelper.newBuilderWithText(monthString).append(getString(R.string.month)).append(dayString).toString();
			//农历描述
			tempItem.lunarLabel = (dates.size() == 0 ? getString(R.string.yinli) : "") + calendarDate.toString();
			//今天
			tempItem.isToday = (i == 4);
			//添加到日期列表
			dates.add(tempItem);
			//正在选择的项目
			if(selectedDate.equals(tempItem.dateValue))
			{
				// selectedIndex is the position of the matching cell; if nothing matches, it stays
				// at 4.
				selectedIndex = dates.size()-1;
			}

			//增加一天
			calendar.add(Calendar.DATE, 1);
		}
		
		//表格对象
		GridView gridView1 = findViewById(R.id.gridView1);
		//点击事件
		gridView1.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
		        Intent intent = new Intent();
		        //数据
		        intent.putExtra("datestring", dates.get(position).dateValue);
		        // 返回值  
		        setResult(1, intent); 
		        //退出
		        finish();
		        overridePendingTransition(-1, -1);
			}
		});
		
		//设置适配器
		gridView1.setAdapter(adapter = new DateAdapter());
		// The scroll targets four cells past the selection; for example, a selection at 10 scrolls
		// toward 14.
		gridView1.smoothScrollToPosition(selectedIndex + 4);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed here, closing the screen with the same transition as the close
			// button.
			finish();
	        overridePendingTransition(-1, -1);
	        return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
