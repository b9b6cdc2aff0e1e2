/*
 * Hosts three tabs, messages, contacts and call log, each a fragment created on first selection
 * and then hidden or shown inside R.id.content. onCreate hides tabs turned off in setup values 20
 * and 21, picks the start tab from setup value 3 unless a notification extra forces the call log,
 * then calls showTab. showTab saves the chosen tab back to setup value 3. onActivityResult
 * forwards results to the fragment of the current tab.
 */
package com.example.oldmanphone;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppConfig;
import app.core.AppHelper;
import app.core.CallRecordFragment;
import app.core.ContactFragment;
import app.core.DatabaseHelper;
import app.core.MainphoneModeClick0;
import app.core.MainphoneModeClick1;
import app.core.MainphoneModeClick2;
import app.core.MessageFragment;
import app.core.PhoneHelper;

public class Mainphone extends FragmentActivity{
	public TextView messageText;
	public TextView callLogText;
	public TextView contactsText;
	public View messageLayout;
	public View callLogLayout;
	public View contactsLayout;
	//消息列表
	public MessageFragment messageFragment;
	//通讯录列表
	public ContactFragment contactsFragment;
	//通讯日志界面
	public CallRecordFragment callLogFragment;
	//用于对Fragment进行管理
	public FragmentManager fragmentManager;
	//当前显示的tab
	public int currentTab=-1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mainphone);
				
		if (DatabaseHelper.dbPath == null) PhoneHelper.initEnvironment(this);
		
		//初始化布局元素
		contactsLayout=findViewById(R.id.contacts_layout);
		messageLayout=findViewById(R.id.message_layout);
		callLogLayout=findViewById(R.id.news_layout);
		
		//隐藏不显示的tab
		if (AppHelper.getSetupValue(20).equals("0")) messageLayout.setVisibility(View.GONE);
		
		if (AppHelper.getSetupValue(21).equals("0")) callLogLayout.setVisibility(View.GONE);
		
		// With both optional tabs hidden only contacts remain, so the bottom menu is dropped.
		if (messageLayout.getVisibility()==View.GONE && callLogLayout.getVisibility()==View.GONE) {
			//隐藏底部menu
			LinearLayout menuLayout=findViewById(R.id.menulayout);
			menuLayout.setVisibility(View.GONE);
		}		
		
		messageText=findViewById(R.id.message_text);
		contactsText=findViewById(R.id.contacts_text);
		callLogText=findViewById(R.id.news_text);

		//设置tab点击事件
		messageLayout.setOnClickListener(new MainphoneModeClick0(this));
		contactsLayout.setOnClickListener(new MainphoneModeClick1(this));
		callLogLayout.setOnClickListener(new MainphoneModeClick2(this));
		
		//初始化Fragment管理器
		fragmentManager=getSupportFragmentManager();
		
		AppConfig.mode=0;
		
		//设置初始化页面，0：消息页，1：电话簿页，2：通话日志页
		int _switchMode=0;
		String _switchModeStr=AppHelper.getSetupValue(3);
		// Integer.valueOf throws NumberFormatException if setup value 3 is not a number, and an
		// empty value keeps tab 0. A saved tab that is hidden falls back to contacts, e.g. saved 2
		// with the call log hidden opens tab 1.
		if (_switchModeStr.length()>0) _switchMode=Integer.valueOf(_switchModeStr);

		//0=消息隐藏，2=通话隐藏，初始页面切换到通讯录页。
		if (_switchMode==0 && messageLayout.getVisibility()==View.GONE
			|| _switchMode==2 && callLogLayout.getVisibility()==View.GONE) _switchMode=1;
		
		//kind=1来自系统通知点击事件，否则为0。
		int kind=0;
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null) {
			// A notification launch opens the call log with filter 1 even if that tab was hidden
			// in setup.
			if("1".equals(bundle.getString("notification"))) {
				_switchMode=2;
				kind=1;
			}
		}
		
		showTab(_switchMode,kind);
	}
	
	/**
	 * 根据传入的tab参数，设置对应的tab选中状态。
	 * showTab切换方法的实现原理：
	 * 将把所有Fragment隐藏起来，然后需要显示的Fragment从FragmentManager中取出来，
	 * 如果发现为空，就创建一个新的并添加到FragmentTransaction中，如果不为空，就直接显示出来。
	 * @param index：选项卡，0：消息页，1：电话簿页，2：通话日志页
	 * @param filterType：新建通话日志页时使用的过滤类型
	 */
	public final void showTab(int index, int filterType) {
		messageText.setTextColor(Color.parseColor("#F1F1F1"));
		contactsText.setTextColor(Color.parseColor("#F1F1F1"));
		callLogText.setTextColor(Color.parseColor("#F1F1F1"));
		
		FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
		
		//隐藏所有的fragment
		hideFragments(fragmentTransaction);
		// onActivityResult routes results by currentTab. Index 3 hides every fragment, shows none
		// and is not saved, so the next launch reopens the last real tab.
		currentTab=index;
		
		//index=3时不保存当前页
		if(index!=3) AppHelper.saveSetupValue(String.valueOf(index),3);
			
		switch(index) {
		case 0:
			messageText.setTextColor(Color.parseColor("#FFBF55"));
			// Adding on first use and only hiding afterwards keeps each fragment and its state
			// across tab switches.
			if (messageFragment==null) {
				messageFragment=new MessageFragment();
				fragmentTransaction.add(R.id.content,messageFragment);
			}
			else {
				fragmentTransaction.show(messageFragment);
			}
			break;
		case 1:
			contactsText.setTextColor(Color.parseColor("#FFBF55"));
			if (contactsFragment==null) {
				contactsFragment=new ContactFragment();
				fragmentTransaction.add(R.id.content,contactsFragment);
			}
			else {
				fragmentTransaction.show(contactsFragment);
			}
			break;
		case 2:
			callLogText.setTextColor(Color.parseColor("#FFBF55"));
			if (callLogFragment==null) {
				//手动创建CallRecordFragment对象：callLogFragment
				callLogFragment=new CallRecordFragment();				
				// type is set only at creation; later calls reuse the existing fragment and ignore
				// filterType.
				callLogFragment.type=filterType;
				fragmentTransaction.add(R.id.content,callLogFragment);
			}
			else {
				fragmentTransaction.show(callLogFragment);
			}
			break;
		default:
			break;
		}
		
		fragmentTransaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While AppConfig.busy is true, Back is swallowed and the activity stays open.
			if (AppConfig.busy) return true;
			
			finish();
			Mainphone.this.overridePendingTransition(R.anim.out,R.anim.out_from_left);
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	/**
	 * 供外部调用的tab切换入口
	 */
	public static void switchTab(Mainphone mainphone, int index, int filterType) {
		mainphone.showTab(index, filterType);
	}
	
	private void hideFragments(FragmentTransaction fragmentTransaction) {
		// Only fragments already created are hidden; null ones were never added to the
		// transaction.
		if (messageFragment!=null) {
			fragmentTransaction.hide(messageFragment);	
		}
		if (contactsFragment!=null) {
			fragmentTransaction.hide(contactsFragment);
		}
		if (callLogFragment!=null) {
			fragmentTransaction.hide(callLogFragment);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		
		//把结果转给当前显示的页面
		if (currentTab==0) {
			messageFragment.onActivityResult(requestCode,resultCode,data);
		}
		else if (currentTab==1) {
			contactsFragment.onActivityResult(requestCode,resultCode,data);
		}
		else if (currentTab==2) {
			callLogFragment.onActivityResult(requestCode,resultCode,data);
		}
	}
	
	@Override  
    public void onDestroy() {  
        super.onDestroy();

        messageFragment=null;
        contactsFragment=null;
        callLogFragment=null;
        System.gc();
    }
}
