package com.example.oldmanphone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

//设置可通过短信获取本机位置的亲友（表locationmenber），选择方式同求救联系人
public class LocationSetup extends Sossetting {

	@Override
	public void onCreate(Bundle b) {
		table = "locationmenber";
		super.onCreate(b);
		//不需要求救短信内容
		smsText.setVisibility(View.GONE);
		((Button) findViewById(R.id.clearbtn)).setText("清除定位联系人");
	}
}
