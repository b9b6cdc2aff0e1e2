/*
 * Collects a three-digit PIN from a 12-key grid and runs it through the state held in step. Step 1
 * checks the entry against setup value 46, step 2 records a new entry, and step 3 requires the
 * same entry again before saving it to setup value 46. Each tap fills or clears one of three
 * slots, keeping the digit in the slot's tag. Filling the third slot disables the grid and posts
 * checkRunnable, which acts on the joined tags, clears the slots and posts reenableRunnable. The
 * dotype extra decides what follows a correct PIN: return result 22, or move on to setting a new
 * one.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.PhoneHelper;

public class Lockpassword extends Activity implements View.OnClickListener{
	/**
	 * Indexed by grid position: 0 to 8 hold 1 to 9, 9 holds 0, 10 is blank and ignored, and 11 is
	 * the delete key.
	 */
	public String[] keys;
	public KeypadAdapter keypadAdapter;
	public TextView titleText;
	public TextView markText;
	/**
	 * Each slot shows "." when empty and "。" when filled; the digit itself lives only in the
	 * view's tag.
	 */
	public TextView passwordText1;
	public TextView passwordText2;
	public TextView passwordText3;
	public Button cancelPasswordButton;
	public GridView keypadGrid;
	/**
	 * Static field that keeps the step 2 entry until step 3 compares it; step 1 also overwrites it
	 * with the attempt being checked.
	 */
	public static String password="";
	public int step=0;
	/**
	 * 1 returns result 22 after a correct PIN, 2 goes on to set a new one; any other value,
	 * including 0 when no extras arrive, does nothing after a correct PIN.
	 */
	public int doType=0;
	public boolean busy=false;
	
	public final void closeActivity() {
		finish();
		Lockpassword.this.overridePendingTransition(-1,-1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lockpassword);
		
		this.findViewById(R.id.cancelbtn).setOnClickListener(this);
		
		titleText=findViewById(R.id.titletext);
		markText=findViewById(R.id.marktext);
		
		cancelPasswordButton=findViewById(R.id.cancelpasswordbtn);
		cancelPasswordButton.setOnClickListener(this);
		cancelPasswordButton.setVisibility(View.GONE);
		
		passwordText1=findViewById(R.id.passwordtext1);
		passwordText2=findViewById(R.id.passwordtext2);
		passwordText3=findViewById(R.id.passwordtext3);
		passwordText1.setTag("");
		passwordText2.setTag("");
		passwordText3.setTag("");
		
		keypadGrid=findViewById(R.id.gridView1);
		keypadGrid.setOnItemClickListener(new GridView.OnItemClickListener(){
			@SuppressWarnings("deprecation")
			public void onItemClick(AdapterView parent,View v,int pos,long id) {
				
				if (busy) return;
				
				// Position 11 clears the last filled slot, scanning from slot 3 back to slot 1, so
				// only the latest digit is removed.
				if (pos==10) return;
				else if (pos==11) {
					if(passwordText3.getText().equals("。")) {
						passwordText3.setText(".");
						passwordText3.setTag("");
					}
					else if(passwordText2.getText().equals("。")) {
						passwordText2.setText(".");
						passwordText2.setTag("");
					}
					else if(passwordText1.getText().equals("。")) {
						passwordText1.setText(".");
						passwordText1.setTag("");
					}
				}
				else {
					// Any digit fills the first empty slot, so pressing 5, 0, 9 gives tags "5",
					// "0", "9"; a fourth press before the check runs is dropped.
					if(passwordText3.getText().equals("。")) {
						//三位密码已输入，等待校验
					}
					else if(passwordText2.getText().equals("。")) {
						passwordText3.setText("。");
						passwordText3.setTag(keys[pos]);
						// The grid stays disabled from here until reenableRunnable runs, so the
						// slots cannot change while checkRunnable reads them 300 ms later.
						keypadGrid.setEnabled(false);
						handler.postDelayed(checkRunnable,300);
					}
					else if(passwordText1.getText().equals("。")) {
						passwordText2.setText("。");
						passwordText2.setTag(keys[pos]);
					}
					else {
						passwordText1.setText("。");
						passwordText1.setTag(keys[pos]);
					}
				}
				markText.setText("");
			}
		});
		
		keys=new String[12];
		keys[0]="1";
		keys[1]="2";
		keys[2]="3";
		keys[3]="4";
		keys[4]="5";
		keys[5]="6";
		keys[6]="7";
		keys[7]="8";
		keys[8]="9";
		keys[9]="0";
		keys[10]="";
		keys[11]="删除";
		keypadAdapter=new KeypadAdapter();
		keypadGrid.setAdapter(keypadAdapter);
		
		// A non-empty setup value 46 means a PIN is stored and must be verified first; otherwise
		// entry starts at step 2.
		if(!(AppHelper.getSetupValue(46).equals(""))) {
			titleText.setText(getString(R.string.needpassword));
			step=1;
		}
		else step=2;
		
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null) {
			doType=bundle.getInt("dotype");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.cancelbtn:
			closeActivity();
			break;
		case R.id.cancelpasswordbtn:
			// Saving an empty string removes the stored PIN; this button only becomes visible
			// after the old PIN was verified with dotype 2.
			AppHelper.saveSetupValue("",46);
			PhoneHelper.startMessageBox(Lockpassword.this,"",getString(R.string.cancelpasswordok),"","",2,null,0);
			closeActivity();
			break;
		}
	}
	
	/**
	 * Position 11 gets its own item layout and DeleteKeyHolder, every other position the normal
	 * layout and KeyHolder.
	 */
	public class KeypadAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public KeypadAdapter() {
			super();
			inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount() {
			return keys.length;
		}
		
		public Object getItem(int pos) {
			return pos;
		}
		
		public long getItemId(int pos) {
			return pos;
		}
		
		public View getView(int pos,View view,ViewGroup viewgroup) {
			KeyHolder holder;
			DeleteKeyHolder deleteHolder;
			if(view==null) {
				if (pos==11) {
					deleteHolder=new DeleteKeyHolder();
					view=inflater.inflate(R.layout.activity_lockpassworditem1,null);
					deleteHolder.text=view.findViewById(R.id.textView1);
					view.setTag(deleteHolder);
					holder=null;
				}
				else {
					holder=new KeyHolder();
					view=inflater.inflate(R.layout.activity_lockpassworditem,null);
					holder.text=view.findViewById(R.id.textView1);
					view.setTag(holder);
					deleteHolder=null;
				}
			}
			else {
				if (pos==11) {
					deleteHolder=(DeleteKeyHolder)view.getTag();
					holder=null;
				}
				else {
					holder=(KeyHolder)view.getTag();
					deleteHolder=null;
				}
			}
			
			if (pos==11) {
				deleteHolder.text.setText(keys[pos]);
			}
			else {
				holder.text.setText(keys[pos]);
			}
			
			return view;
		}
	}
	
	public static class KeyHolder {
		public TextView text;
	}
	public static class DeleteKeyHolder {
		public TextView text;
	}
	
	/**
	 * The branch follows step as read on entry, so a step change made inside a branch only affects
	 * the next three-digit entry.
	 */
	public Runnable checkRunnable=new Runnable() {
		public void run() {
			int currentStep=step;
			
			handler.removeCallbacks(checkRunnable);
			
			if(currentStep==1) {
				password=passwordText1.getTag().toString()+passwordText2.getTag().toString()+passwordText3.getTag().toString();
				
				// On a mismatch step stays 1 and only the error text is shown, so the user simply
				// retries.
				if(AppHelper.getSetupValue(46).equals(password)) {
					if(doType==1) {
						setResult(22);
						closeActivity();
					}
					else if(doType==2) {
						step=2;
						titleText.setText(getString(R.string.newpassword));
						cancelPasswordButton.setVisibility(View.VISIBLE);
					}
				}
				else markText.setText(getString(R.string.passworderror));
			}
			else if(currentStep==2) {
				password=passwordText1.getTag().toString()+passwordText2.getTag().toString()+passwordText3.getTag().toString();
				titleText.setText(getString(R.string.passwordtwo));
				step=3;
			}
			else if(currentStep==3) {
				String repeatPassword=passwordText1.getTag().toString()+passwordText2.getTag().toString()+passwordText3.getTag().toString();
				
				// On a match the PIN is saved and shown in the confirmation; otherwise step
				// returns to 2, and the title depends on whether a PIN was already stored.
				if(password.equals(repeatPassword)) {
					//密码一致设置成功。
					AppHelper.saveSetupValue(repeatPassword,46);
					PhoneHelper.startMessageBox(Lockpassword.this,"",getString(R.string.setpasswordok)+repeatPassword,"","",2,null,0);
					closeActivity();
				}
				else {
					//密码不一致，重新设置
					step=2;
					if(AppHelper.getSetupValue(46).equals("")) titleText.setText(getString(R.string.setlockpassword));
					else titleText.setText(getString(R.string.newpassword));
					markText.setText(getString(R.string.configpassworderr));
				}
			}		
			
			// Every branch ends here, clearing all slots so the next entry starts at slot 1, then
			// the grid is re-enabled 500 ms later.
			passwordText1.setText(".");
			passwordText2.setText(".");
			passwordText3.setText(".");
			passwordText1.setTag("");
			passwordText2.setTag("");
			passwordText3.setTag("");
			
			handler.postDelayed(reenableRunnable,500);
		}
	};
	
	public Handler handler=new Handler();
	
	public Runnable reenableRunnable=new Runnable() {
		public void run() {
			keypadGrid.setEnabled(true);
			
			handler.removeCallbacks(reenableRunnable);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			Lockpassword.this.overridePendingTransition(-1,-1);
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
}
