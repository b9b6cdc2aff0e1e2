package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.AppHelper;

public class Fontsize extends Activity {

	//返回给调用者的值
	public int returnValue = 0;
	//是否有变更（有变更才返回returnValue，设置页据此关闭并刷新桌面）
	public boolean changed = false;
	//字体大小、时间格式选择
	public RadioGroup sizeGroup, clockGroup;
	public RadioButton clock12Radio, clock24Radio;
	//字体示例
	public TextView sampleText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//取消标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fontsize);

		//取得参数
		Bundle b = getIntent().getExtras();
		if (b != null) {
			returnValue = b.getInt("returnvalue", 0);
		}

		// 返回按键处理
		ImageButton imgBtn = findViewById(R.id.returnbtn);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		sampleText = findViewById(R.id.sampletext);
		sampleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(0));

		//字体大小
		sizeGroup = findViewById(R.id.sizegroup);
		String size = AppHelper.getSetupValue(24);
		if (size.equals(""))
			size = "20";
		View sizeRadio = sizeGroup.findViewWithTag(size);
		if (sizeRadio != null)
			((RadioButton) sizeRadio).setChecked(true);
		sizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = findViewById(checkedId);
				if (rb == null || !rb.isChecked())
					return;
				//保存字体大小
				AppHelper.saveSetupValue(rb.getTag().toString(), 24);
				AppConfig.settingChanged = true;
				changed = true;
				sampleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(0));
			}
		});

		//时间格式：1为12小时制，0为24小时制
		clockGroup = findViewById(R.id.clockgroup);
		clock12Radio = findViewById(R.id.clock12);
		clock24Radio = findViewById(R.id.clock24);
		if (AppHelper.getSetupValue(32).equals("1"))
			clock12Radio.setChecked(true);
		else
			clock24Radio.setChecked(true);
		clockGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				//保存时间格式
				AppHelper.saveSetupValue(checkedId == clock12Radio.getId() ? "1" : "0", 32);
				AppConfig.settingChanged = true;
				changed = true;
			}
		});
	}

	//返回调用者
	public final void goBack() {
		if (changed)
			setResult(returnValue);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
