package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import app.core.PhoneHelper;
import app.core.UploadTask;
import app.core.UploadResultHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class Inquiry extends Activity {

	public EditText inputText;

	public Button submitbtn;

	public UploadTask task = null;

	public static void closeActivity(Inquiry inquiry) {
		inquiry.finish();
		inquiry.overridePendingTransition(-1, -1); // 无动画关闭
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			case 1:
				this.finish();
				this.overridePendingTransition(-1,-1);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inquiry);

		ImageButton returnbtn = findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				closeActivity(Inquiry.this);
			}
		});

		inputText = findViewById(R.id.editTextTextMultiLine);


		findViewById(R.id.submitbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				view.setEnabled(false);
				boolean submitted = false;

				String sInfo = inputText.getText().toString().trim();
				if (sInfo.equals(""))
				{
					PhoneHelper.startMessageBox(Inquiry.this, getString(R.string.MessageTitle), getString(R.string.inquirytitle),"","", 1,"",0);
					inputText.requestFocus();
				}
				else if (PhoneHelper.getNetworkType(Inquiry.this)<0)
				{
					PhoneHelper.startMessageBox(Inquiry.this, getString(R.string.MessageTitle), getString(R.string.connectionErr),"","", 1,"",0);
				}
				else
				{
					HashMap<String, String> params = new LinkedHashMap<String, String>();
					params.put("0-action", "inquiry");
					params.put("0-DeviceSystem", "android");
					params.put("0-Tag", "Magnifying");
					params.put("0-Name", getString(R.string.app_name));
					params.put("0-Content", sInfo);
					task = new UploadTask(getString(R.string.app_url));
					task.listener = new UploadResultHandler(Inquiry.this);
					task.params=params;
					task.execute("inquiry_save.php");
					submitted = true;
				}
				if (!submitted)
				{
					view.setEnabled(true);
				}
			}
		});
	}

}
