package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.core.DatabaseHelper;

public class Configsound extends Activity {

	/** 自定义铃声文件名 */
	public static final String SOUND_FILE = "customsound.amr";
	//录音状态文本
	public TextView soundText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//取消标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_configsound);

		// 返回按键处理
		ImageButton returnBtn = findViewById(R.id.returnbtn);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		soundText = findViewById(R.id.soundtext);

		// 录音按键
		Button recordBtn = findViewById(R.id.recordbtn);
		recordBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("soundfile", SOUND_FILE);
				intent.setClass(Configsound.this, Record.class);
				startActivityForResult(intent, 1);
			}
		});

		refreshSoundText();
	}

	//显示是否已录制铃声
	public final void refreshSoundText() {
		DatabaseHelper db = new DatabaseHelper();
		Cursor cur = db.queryWithArgs("create table if not exists sound("
				+ "ID integer primary key,"
				+ "filename text,"
				+ "playstarttime integer)",
				"select playstarttime from sound where filename=?", new String[]{SOUND_FILE});
		if (cur.getCount() > 0) {
			//playstarttime保存录音时长（毫秒）
			long seconds = (cur.getLong(0) + 999) / 1000;
			soundText.setText("已录制自定义铃声，时长" + seconds + "秒");
		} else {
			soundText.setText("还没有录制自定义铃声，请点击【录制铃声】");
		}
		cur.close();
		db.checkOpen();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//录音返回后刷新
		if (requestCode == 1) {
			refreshSoundText();
		}
	}
}
