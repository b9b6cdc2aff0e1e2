/*
 * Offers three choices and reports the pick as the activity result: the lock button returns its
 * tag, 1 normally or 2 when setup value 45 is "1", and the other button returns 3. Cancel and Back
 * finish without setting a result.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.core.AppHelper;

public class Locksel extends Activity implements View.OnClickListener {
	
	public final void closeActivity() {
		finish();
		Locksel.this.overridePendingTransition(-1,-1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locksel);
		
		Button lockBtn=findViewById(R.id.lockselbtn);
		Button changeBtn=findViewById(R.id.lockselbtn1);
		Button cancelButton=findViewById(R.id.cancelbtn);
		
		lockBtn.setTag(1);
		
		if(AppHelper.getSetupValue(45).equals("1")) {
			lockBtn.setTag(2);
			lockBtn.setText(R.string.unlocktext);
		}
		
		if(!(AppHelper.getSetupValue(46).equals(""))) {
			changeBtn.setText(getString(R.string.changepassword));
		}
		
		lockBtn.setOnClickListener(this);
		changeBtn.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			Locksel.this.overridePendingTransition(-1,-1);
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lockselbtn:
			// The result code is parsed from the tag set in onCreate, so changing those tag values
			// changes what the caller receives.
			setResult(Integer.parseInt(v.getTag().toString()));
			closeActivity();
			break;
		case R.id.cancelbtn:
			closeActivity();
			break;
		case R.id.lockselbtn1:
			setResult(3);
			closeActivity();
			break;
		}
	}
}
