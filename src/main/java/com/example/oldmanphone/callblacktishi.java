package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.core.PhoneHelper;

public class callblacktishi extends Activity {

	public String phoneNumber;//电话号码
	public String messageText;//信息内容
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_callblacktishi);
		//获取页面传递的参数
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		if(bundle!=null){
			phoneNumber=bundle.getString("phoneNumber");
			messageText=bundle.getString("titext");
		}
		//显示信息
		TextView messageView=findViewById(R.id.messagetxt);
		messageView.setText(messageText);
		//确定取消按钮事件
		ImageButton ok=findViewById(R.id.okbtn);
		Button cancel=findViewById(R.id.cancelbtn);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(PhoneHelper.directCall(callblacktishi.this, phoneNumber)){
					finish();
					overridePendingTransition(-1,-1);
				}
				
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(-1,-1);
				
			}
		});
		
		
	}
	
}
