/*
 * An activity with three radio buttons that choose a mode held in the static field
 * ViewfinderView.mode. When it opens, it highlights the button for the current mode. Clicking a
 * button stores the new mode in that field, passes it to AppHelper.saveSetupValue, sets result
 * code 1 and closes. The close button and the back key close it without setting a result.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import app.core.AppHelper;

import view.ViewfinderView;

public class Menushow extends Activity implements View.OnClickListener{
	/**
	 * b1, b2 and b3 stand for modes 1, 2 and 3, in that order.
	 */
	public RadioButton b1;
	public RadioButton b2;
	public RadioButton b3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menushow);
		
		ImageButton closebtn=findViewById(R.id.closebtn);
		closebtn.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissMenu();
			}
		});
		
		b1=findViewById(R.id.button1);
		b1.setOnClickListener(this);
		b2=findViewById(R.id.button2);
		b2.setOnClickListener(this);
		b3=findViewById(R.id.button3);
		b3.setOnClickListener(this);
		
		// Any mode other than 1 or 2, including 0, highlights b3.
		if(ViewfinderView.mode==1){
			selectButton(b1);
		}else if(ViewfinderView.mode==2){
			selectButton(b2);
		}else{
			selectButton(b3);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			// Back is consumed so that it closes the menu the same way the close button does, with
			// no result set.
			case KeyEvent.KEYCODE_BACK:
				dismissMenu();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		// All three buttons are reset before the clicked one is marked, so only one ever looks
		// selected.
		b1.setBackgroundResource(R.drawable.corners_black);
		b2.setBackgroundResource(R.drawable.corners_black);
		b3.setBackgroundResource(R.drawable.corners_black);
		b1.setChecked(false);
		b2.setChecked(false);
		b3.setChecked(false);
		
		v.setBackgroundResource(R.drawable.back4);
		((RadioButton)v).setChecked(true);
		
		int modevalue=0;
		// Any view id other than button1 or button2 maps to mode 3.
		if(v.getId()==R.id.button1){
			modevalue=1;
		}else if(v.getId()==R.id.button2){
			modevalue=2;
		}else{
			modevalue=3;
		}
		
		if(modevalue>0){
			ViewfinderView.mode=modevalue;
			// The mode goes to the static field used by ViewfinderView and is also handed to
			// AppHelper under setup index 4.
			AppHelper.saveSetupValue(String.valueOf(modevalue), 4);
			Intent intent = new Intent();
		    // Result code 1 tells the caller the mode changed; closing any other way leaves
		    // Activity's default canceled result.
		    setResult(1, intent);
		}
		dismissMenu();
		return;
	}
	
	// Highlights the given button and clears the other two
	public final void selectButton(RadioButton button) {
		b1.setBackgroundResource(R.drawable.corners_black);
		b2.setBackgroundResource(R.drawable.corners_black);
		b3.setBackgroundResource(R.drawable.corners_black);
		b1.setChecked(false);
		b2.setChecked(false);
		b3.setChecked(false);
		button.setBackgroundResource(R.drawable.back4);
		button.setChecked(true);
	}
	
	public final void dismissMenu() {
		finish();
    	// This is called right after finish() so that the transition override applies to this
    	// close.
    	overridePendingTransition(-1, -1);
	}
}
