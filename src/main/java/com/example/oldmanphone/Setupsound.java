/*
 * Settings screen for call sounds and spoken announcements. A radio group picks option 0, 1 or 2
 * from each button's numeric tag and stores it as the single row of the SQLite table phonesound;
 * only option 2 shows a button that opens Configsound. Two checkboxes store setup values 36
 * (contact) and 37 (caller). On Android 6+, turning the caller setting on needs READ_PHONE_STATE
 * and READ_CALL_LOG unless setup value 42 is "1". After a final denial a message box is shown; a
 * result code of 1 then opens the app's settings page, and returning from it re-reads the caller
 * box.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.text.TextHelper;
import app.core.AppHelper;
import app.core.DatabaseHelper;
import app.core.PhoneHelper;
import app.core.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class Setupsound extends Activity implements View.OnClickListener {


	public RadioButton radioOption0,radioOption1,radioOption2;
	public Button settingsButton;
	public CheckBox chkBoxContact,chkBoxCometel;
	
	/**
	 * Current sound option, taken from the checked radio button's tag; it is 0 until a stored row
	 * or a tap sets it.
	 */
	public int option = 0;  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setupsound);
		
        ImageButton returnBtn = this.findViewById(R.id.returnbtn);
        returnBtn.setOnClickListener(new View.OnClickListener() {     
            @Override
            public void onClick(View v) {
                finish();
            } 
        });	
        
    	RadioGroup radioGroup =findViewById(R.id.radioGroup1);
 
        radioOption0 = findViewById(R.id.radio0);
        radioOption1 = findViewById(R.id.radio1);
        radioOption2 = findViewById(R.id.radio2);
 
        settingsButton = findViewById(R.id.button1);
        settingsButton.setOnClickListener(new View.OnClickListener() {     
            @Override
             public void onClick(View v) {
            	
                Intent intent = new Intent();
                // REORDER_TO_FRONT brings an existing Configsound instance forward instead of
                // starting another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(Setupsound.this, Configsound.class);
            	startActivity(intent);                
            } 
        });    	
	
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
        	
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	RadioButton rb;
            	
                // Any id other than the first two buttons maps to the third. The tag must be a
                // numeric string, or Integer.valueOf throws.
                if(checkedId == radioOption0.getId()){
                	rb = radioOption0;
                }else if(checkedId == radioOption1.getId()){
                	rb = radioOption1;
                }else{
                	rb = radioOption2;
                }    
                option = Integer.valueOf(rb.getTag().toString());
                
                if (option == 2)
                	settingsButton.setVisibility(View.VISIBLE);
                else	
                	settingsButton.setVisibility(View.INVISIBLE);

                DatabaseHelper db = new DatabaseHelper();
                String strsql = "create table if not exists phonesound(ID integer primary key,selindex integer)"; 
                Cursor cur = db.queryWithExec(strsql, "select selindex from phonesound");    	
                String saveSql;
                // A row is inserted only when the table is empty, so the table holds at most one
                // row, and the update without a WHERE clause rewrites that row. Example: a first
                // pick of option 1 inserts selindex 1, and a later pick of 2 updates it to 2.
                if(cur.getCount()>0) { //记录存在则更新
                    saveSql = "update phonesound set selindex=?";
                } else { //否则执行插入    
                    saveSql = "insert into phonesound (selindex) values (?)";
                } 
                cur.close();
               
                db.openDatabase();
                
                // The create statement runs on the opened database before the write, so the table
                // exists. The option is bound as a string argument, which SQLite stores in the
                // integer column.
                DatabaseHelper.database.execSQL(strsql);	
               
                DatabaseHelper.database.execSQL(saveSql,new String[]{String.valueOf(option)});  

                db.checkOpen();

            }
 
        });
 
        DatabaseHelper db = new DatabaseHelper();
        String strsql = "create table if not exists phonesound(ID integer primary key,selindex integer)"; 
        Cursor cur = db.queryWithExec(strsql,"select selindex from phonesound");    	

        // A stored value outside 0–2 sets option but checks no button. Because the group listener
        // is already attached, checking a button here also runs it, which writes the same value
        // back.
        if(cur.getCount()>0) { //记录存在
        	
        	option = cur.getInt(0);
            switch (option) {
            case 0:
                radioOption0.setChecked(true);
                break; 
            case 1:
                radioOption1.setChecked(true);
                break; 
            case 2:
                radioOption2.setChecked(true);
                break; 
            }
        } 
        
        cur.close();  

        // Visibility is set here too, since the listener only runs when a button becomes checked.
        if (option == 2)
        	settingsButton.setVisibility(View.VISIBLE);
        else	
        	settingsButton.setVisibility(View.INVISIBLE);
        
        db.checkOpen();

        ImageView imageView = this.findViewById(R.id.imageView); 
        imageView.setVisibility(View.GONE);
 
        
        this.chkBoxContact = this.findViewById(R.id.ttscontact);  
        this.chkBoxCometel = this.findViewById(R.id.ttscometel);
        
        // When speech is not ready, both boxes are cleared and disabled, get no click listeners,
        // and the hidden image is shown.
        if (AppConfig.ttsReady == false)
        {
        	this.chkBoxContact.setChecked(false);
        	this.chkBoxCometel.setChecked(false);
        	
        	this.chkBoxContact.setEnabled(false);
        	this.chkBoxCometel.setEnabled(false);
        	
            imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            this.chkBoxContact.setOnClickListener(this);
            
            String itemValue = AppHelper.getSetupValue(36);
            // Any stored value other than "0" checks the contact box.
            if (!itemValue.equals("0"))
            	this.chkBoxContact.setChecked(true);
            
            this.chkBoxCometel.setOnClickListener(this);
            
            refreshCallerCheckBox();

       }
        
	};
 
	/**
	 * Sets the caller box from stored state without requesting anything. If value 37 is "0" the
	 * box is unchecked; otherwise a value 42 of "1" checks it. Failing that, on Android 6+ the box
	 * is checked only if both phone permissions are already granted (justCheck is true, so no
	 * request is made), and below Android 6 it is checked. Only the box changes; value 37 is not
	 * written here.
	 */
	public final void refreshCallerCheckBox()
	{
        String itemValue = AppHelper.getSetupValue(37);		
        if (itemValue.equals("0"))
        {
        	this.chkBoxCometel.setChecked(false);
        	return;
        }
        
        itemValue = AppHelper.getSetupValue(42);	
        if (itemValue.equals("1"))
        	this.chkBoxCometel.setChecked(true);
        else
        {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
            {
            	if (this.checkPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG},true,1))
            	   this.chkBoxCometel.setChecked(true);
            	else
            	   this.chkBoxCometel.setChecked(false);
            } 
            else
            	this.chkBoxCometel.setChecked(true);
        }
	}
	
	/**
	 * Returns true when every permission is already granted. Otherwise it requests only the
	 * missing ones under requestCode, unless justCheck is set, and returns false.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean checkPermissions(String[] permissions, boolean justCheck, int requestCode) {

        List<String> needRequestPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }

        
        if (needRequestPermissions.size() == 0) { //说明权限都已经通过，可以做你想做的事情去
            return true;
        }

        if (!justCheck) {
            String[] array = new String[needRequestPermissions.size()];
            needRequestPermissions.toArray(array);
            requestPermissions(array, requestCode);
        }

        return false;
    }    

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After the loop, i equals grantResults.length only when nothing was denied, so an empty
        // array counts as all granted.
        int i = 0;
        for (i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                break;
        }
        
        switch (requestCode) {
            case 1:
                // Calls setSpeakCallerEnabled(true) again; it now finds the permissions held and
                // saves "1" as value 37.
                if (i == grantResults.length) {
                    setSpeakCallerEnabled(true);
                } else {
                    boolean showRationale = true;
                    // If any permission would no longer show a rationale, the message box with the
                    // settings caption is shown under request code 1. If all would, nothing
                    // happens and the box stays unchecked.
                    for (String permission : permissions) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            showRationale = false;
                            break;
                        }
                    }

                    if (!showRationale) {
                        String text = "开通此功能需要获得【读取通话状态、读取通话记录】这二个权限，请先授权";
                        String caption = this.getString(R.string.setpermission);
                        String cancelcaption = "取消";
                        PhoneHelper.startMessageBox(Setupsound.this, getString(R.string.MessageTitle),
                                text, caption, cancelcaption, 1, "", 1);
                    }

                }
        }
    }

    /**
     * Saves the caller setting as value 37; off saves "0". On saves "1" at once when value 42 is
     * "1" or the device is below Android 6. On Android 6+ it saves only when both permissions are
     * already held; otherwise it requests the missing ones under code 1, unchecks the box, and
     * leaves the save to onRequestPermissionsResult.
     */
    public final void setSpeakCallerEnabled(boolean checked)
    {
    	if (!checked)
    	{
    		AppHelper.saveSetupValue("0",37);
    		return;
    	}
    	String itemValue = AppHelper.getSetupValue(42);		
        if (itemValue.equals("1"))
        {
        	AppHelper.saveSetupValue("1",37);
        	this.chkBoxCometel.setChecked(true); 
        	return;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
        {
    		if (this.checkPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG},false,1))
    		{
    			AppHelper.saveSetupValue("1",37);
    			this.chkBoxCometel.setChecked(true);
    		}
    		else
    			this.chkBoxCometel.setChecked(false);
    	}
    	else
    	{
			AppHelper.saveSetupValue("1",37);
			this.chkBoxCometel.setChecked(true);    		
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 from any request opens this app's details page in system settings
        // under request 2. Any other result for request 2, such as the return from that page,
        // re-reads the caller box.
        if (resultCode != 1) {
            switch (requestCode) {
            case 2:
            	refreshCallerCheckBox();
            	break;
            }
        } else {
		   	   Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		   	   intent.setData(Uri.parse(TextHelper.newBuilderWithText("package:").append(getPackageName()).toString()));
		   	   startActivityForResult(intent,2);
		}
    }
    
	@Override
	public void onClick(View v) {
		 switch(v.getId()) {
		    case R.id.ttscontact:
			   // The contact box saves its state directly, while the caller box goes through the
			   // permission flow in setSpeakCallerEnabled.
			   AppHelper.saveSetupValue(((CheckBox)v).isChecked()?"1":"0",36);
			   break;
		    case R.id.ttscometel:
		    	setSpeakCallerEnabled(((CheckBox)v).isChecked());
		    	break;
		}
		 
	}

}
