/*
 * A dialog-style activity built entirely from intent extras: a title, an HTML message, button
 * labels, an icon type, and a result value and code. When the OK label is non-empty, OK returns
 * the result code (or 20000 when it is 0) together with the "resultvalue" extra, and Cancel
 * returns 20001. When the OK label is empty, the button row is hidden and the box closes on a
 * touch-down or after 20 seconds through the shared handler, whose pending callbacks onDestroy
 * removes. Links in the message are turned into LinkSpans, which open only if some activity can
 * handle them.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

@SuppressWarnings("deprecation")
public class Messagebox extends Activity implements View.OnTouchListener {
	/**
	 * This is sent back as the "resultvalue" extra only when OK is pressed.
	 */
	public String resultvalue="";
	/**
	 * This is the result code for OK; 0 (also the default when the extra is missing) becomes
	 * 20000.
	 */
	public int rstcode=0;
	
	/**
	 * The handler holds the 20-second auto-close runnable; it is cleared in onDestroy.
	 */
	public Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_messagebox);

		TextView name = findViewById(R.id.name);
		TextView txt = findViewById(R.id.messagetxt);
		// This scroll-only behavior remains only when there are no extras; with extras it is
		// replaced by LinkMovementMethod so that spans receive clicks.
		txt.setMovementMethod(ScrollingMovementMethod.getInstance());
		Button okbtn = findViewById(R.id.okbtn);
		Button cancelbtn = findViewById(R.id.cancelbtn);
		
		RelativeLayout mainlayout = findViewById(R.id.mainLayout);
		
		ImageView icon = findViewById(R.id.qrimage);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String title = bundle.getString("title");
			name.setText(title);
			String message = bundle.getString("messagetxt");
			txt.setText(Html.fromHtml(message));
			txt.setMovementMethod(LinkMovementMethod.getInstance());
			
			// Replace URL spans with spans that open the link only if an app can handle it
			CharSequence text = txt.getText();
		    // The text is copied, every span is cleared, and each URLSpan's range is given a
		    // LinkSpan for the same URL, so any other formatting from the HTML is dropped. For
		    // example, a link covering characters 4 to 10 gets a LinkSpan over 4 to 10.
		    if (text instanceof Spannable){
		        int end = text.length();
		        Spannable sp = (Spannable)txt.getText();
		        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
		        SpannableStringBuilder style=new SpannableStringBuilder(text);
		        style.clearSpans();
		        for(URLSpan url : urls){
		            style.setSpan(new LinkSpan(url.getURL()),sp.getSpanStart(url),sp.getSpanEnd(url),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        }
		        txt.setText(style);
		    }
		    
			String okText = bundle.getString("okbtntxt");
			// The string concatenation turns a missing label into the text "null", so only an
			// explicit empty string hides the buttons below.
			okbtn.setText(""+okText);
			String cancelText = bundle.getString("cancelbtntxt");
			cancelbtn.setText(""+cancelText);
			// getInt returns 0 for a missing key, so a missing icon type shows the unknown icon;
			// any value outside 0 to 2 hides the icon.
			int icontype = bundle.getInt("icontype");
			
			resultvalue=bundle.getString("resultvalue");
			rstcode=bundle.getInt("resultCode");
			
			switch (icontype) {
			case 1:
				icon.setImageResource(R.drawable.warning);
				break;
			case 2:
				icon.setImageResource(R.drawable.ok);
				break;
			case 0:
				icon.setImageResource(R.drawable.unknown);
				break;
			default:
				icon.setVisibility(View.GONE);
			}
			
			if(okbtn.getText().equals("")){
				// No buttons: close on touch or after a timeout
				RelativeLayout btnlayout = findViewById(R.id.buttonlayout);
				btnlayout.setVisibility(View.GONE);
				
				// A touch-down anywhere on the main layout closes the box; see onTouch.
				mainlayout.setOnTouchListener(Messagebox.this);
				
				Runnable r = new Runnable(){
			        @Override
			        public void run() {
			        	// The runnable does nothing if the box is already closing through touch or
			        	// back.
			        	if(Messagebox.this.isFinishing()){
	    					return;
	    				}
			            finish();
			            overridePendingTransition(-1, -1);
			            handler.removeCallbacks(this);
			        }
				};	
				
				// The delay is 20000 ms, which is 20 seconds.
				handler.postDelayed(r, 20000);
				
				
			}else{
				okbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("resultvalue", resultvalue);
						// For example, rstcode 0 returns 20000, while rstcode 5 returns 5.
						setResult(rstcode==0?20000:rstcode, intent);
						finish();
						overridePendingTransition(-1, -1);
					}
				});
				cancelbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						// Cancel always returns 20001 and carries no resultvalue extra.
						setResult(20001, intent);
						finish();
						overridePendingTransition(-1, -1);
					}
				});
			}
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// This removes the pending auto-close so it cannot call finish() on a destroyed activity.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back calls finish() without setResult, so the caller gets the default canceled
				// result.
				finish();
				overridePendingTransition(-1, -1);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN closes the box; the move and up branches do nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(-1, -1);
	    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {
	    }
		// Returning false on ACTION_DOWN means the view does not receive the rest of that gesture.
		return false;
	}
	
	/**
	 * LinkSpan is an inner class so that it can use the enclosing activity's getPackageManager and
	 * startActivity.
	 */
	public class LinkSpan extends ClickableSpan{
		public String url;
		public LinkSpan(String url){
			this.url=url;
		}
		@Override
		public void onClick(View widget) {
			Uri uri = Uri.parse(url); 
			Intent intent = new Intent(); 
			intent.addCategory(Intent.CATEGORY_BROWSABLE); 
			intent.addCategory(Intent.CATEGORY_DEFAULT); 
			intent.setAction(Intent.ACTION_VIEW); 
			intent.setData(uri); 
			PackageManager pm = getPackageManager(); 
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0); 
			// When no activity resolves the VIEW intent, the click does nothing instead of calling
			// startActivity.
			boolean isIntentSafe = activities.size() > 0; 
			if (isIntentSafe) { 
			  startActivity(intent); 
			} 
		}
	}
}
