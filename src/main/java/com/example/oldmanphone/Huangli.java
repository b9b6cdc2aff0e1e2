package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.core.CalendarDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Huangli extends Activity
{
	//显示的日期 yyyy-MM-dd
	public String dateString = "";
	//日期文本
	public TextView dateText;
	//星期文本
	public TextView weekText;
	//农历文本
	public TextView lunarText;
	public SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_huangli);

		dateText = (TextView)findViewById(R.id.textView1);
		weekText = (TextView)findViewById(R.id.textView2);
		lunarText = (TextView)findViewById(R.id.textView3);

		//返回按钮
		ImageButton closeButton = (ImageButton)findViewById(R.id.closebtn);
		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		//选择日期
		Button selectButton = (Button)findViewById(R.id.button1);
		selectButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("date", dateString);
				intent.setClass(Huangli.this, Seldate.class);
				startActivityForResult(intent, 1);
			}
		});

		//显示今天，星期用桌面传来的文本
		showDate(Calendar.getInstance());
		CharSequence week = getIntent().getCharSequenceExtra("week");
		if (week != null && week.length() > 0)
			weekText.setText(week);
	}

	/** 显示某一天的公历、星期和农历 */
	public final void showDate(Calendar calendar)
	{
		String[] weekNames = new String[]{getString(R.string.week7), getString(R.string.week1), getString(R.string.week2)
				, getString(R.string.week3), getString(R.string.week4), getString(R.string.week5), getString(R.string.week6)};
		CalendarDate lunar = new CalendarDate(calendar);
		dateString = format.format(calendar.getTime());
		dateText.setText(calendar.get(Calendar.YEAR) + getString(R.string.year)
				+ (calendar.get(Calendar.MONTH) + 1) + getString(R.string.month)
				+ calendar.get(Calendar.DATE) + getString(R.string.day));
		weekText.setText(weekNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
		lunarText.setText(lunar.yearText() + getString(R.string.year) + lunar.toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		//选择了日期
		if (requestCode == 1 && resultCode == 1 && data != null)
		{
			try
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(format.parse(data.getStringExtra("datestring")));
				showDate(calendar);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
	}
}
