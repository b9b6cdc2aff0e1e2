/*
 * Shows an agreement text loaded from the asset Agree.txt as HTML and lets the user accept or
 * reject it. Accepting stores "1" under setup key 31 and the current time in milliseconds under
 * key 15, sets result code 2 and closes. Rejecting closes without setting a result. Each link in
 * the text is replaced by a UrlSpan, so a tap opens the Web activity with the link appended to the
 * app_url string. The back key is consumed, so the screen closes only through the buttons or a
 * returning request with code 1.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppHelper;

import java.io.IOException;
import java.io.InputStream;

public class Agree extends Activity {

	// 关闭页面
	public static void closeAgreement(final Agree activity) {
		// Both buttons close through here; overridePendingTransition comes after finish so that it
		// applies to this exit.
		activity.finish();
		activity.overridePendingTransition(-1, -1);
	}
	
	
	// 页面返回结果
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 is handled; it passes result 2 back and closes, as accepting does,
		// but saves no setup values.
		if (requestCode == 1) {

			// 返回
			Intent intent = new Intent();
			setResult(2, intent);

			// 关闭
			finish();
			overridePendingTransition(-1, -1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree);

		Button button;

		// 同意按键
		button = findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// 保存
				AppHelper.saveSetupValue("1", 31);
				AppHelper.saveSetupValue(
						System.currentTimeMillis() + "", 15);

				// 返回
				Intent intent = new Intent();
				setResult(2, intent);

				// 关闭
				Agree.closeAgreement(Agree.this);
			}
		});

		// 拒绝按键
		button = findViewById(R.id.button2);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// 关闭
				Agree.closeAgreement(Agree.this);

			}
		});

		// 获取内容
		String string = "";
		// If the asset cannot be opened or read, the exception is ignored and string stays empty,
		// so the text view shows nothing.
		try {
			InputStream in = this.getAssets().open("Agree.txt");

			// 获取文件的字节数
			int lenght = in.available();
			// 创建byte数组
			byte[] buffer = new byte[lenght];
			// 将文件中的数据读到byte数组中
			in.read(buffer);

			// 关闭
			in.close();
			string = new String(buffer, "utf-8");
		} catch (IOException e) {
		}

		// 设置内容
		TextView textview = findViewById(R.id.textView1);
		textview.setText(Html.fromHtml(string));
		textview.setMovementMethod(LinkMovementMethod.getInstance());

		// Html.fromHtml turns each link into a URLSpan; those spans are collected here before
		// being replaced.
		CharSequence text = textview.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) textview.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// clearSpans drops every span copied from text, including styling, so only the UrlSpan
			// objects added below remain.
			style.clearSpans();

			// Each new span keeps its link's range, so a link over characters 10 to 20 gets a
			// UrlSpan over 10 to 20.
			for (URLSpan url : urls) {
				UrlSpan myURLSpan = new UrlSpan(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			textview.setText(style);
		}
	}

	/**
	 * Non-static so onClick can use Agree.this for getString and startActivity.
	 */
	public class UrlSpan extends ClickableSpan {

		public String url;

		public UrlSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {

			// 设置网页
			String urlString = Agree.this.getString(R.string.app_url) + url;
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("url", urlString);
			intent.putExtra("headtitle", "");
			intent.setClass(Agree.this, Web.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the agreement cannot be dismissed without a
		// choice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
