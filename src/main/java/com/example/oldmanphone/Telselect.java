/*
 * Settings screen with two on/off image buttons bound to setup slots 20 and 21. onCreate draws
 * each button from its stored value, and onClick flips the stored value and the image together.
 * Any stored value other than "0" counts as on, so the first tap on an unexpected value writes
 * "0".
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import app.core.AppHelper;

public class Telselect extends Activity implements View.OnClickListener {

    public ImageButton onOffButton1,onOffButton2;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_telselect);

        //---返回按钮事件---
        ImageButton returnBtn = this.findViewById(R.id.returnbtn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Telselect.this.finish();
            }
        });


        //---显示文字---
        TextView textview1 = findViewById(R.id.textview1);
        String bohao = getString(R.string.bohao);
        // Appends one fixed character to the resource string before showing it as the label.
        bohao+="窗";
        textview1.setText(bohao);

        //初始化按钮,设置点击事件 及初始状态
        onOffButton1 = findViewById(R.id.onoffbtn1);
        onOffButton2 = findViewById(R.id.onoffbtn2);
        onOffButton1.setOnClickListener(this);
        onOffButton2.setOnClickListener(this);
        // The initial images follow the same rule as onClick: only "0" means off.
        if(!AppHelper.getSetupValue(20).equals("0"))
        {
            onOffButton1.setImageResource(R.drawable.select);
        }else{
            onOffButton1.setImageResource(R.drawable.noselect);
        }
        if(!AppHelper.getSetupValue(21).equals("0"))
            onOffButton2.setImageResource(R.drawable.select);
        else
            onOffButton2.setImageResource(R.drawable.noselect);

    }//end void onCreate(Bundle b)

    //ImageButton控件的点击事件
    @Override
    public void onClick(View v){
        // Each case reads the saved value again rather than the current image, and only "0" or "1"
        // is ever written back.
        switch (v.getId()) {
            case R.id.onoffbtn1:
                if(!AppHelper.getSetupValue(20).equals("0")) //如果设置为1,就设置为0
                {
                    AppHelper.saveSetupValue("0",20);
                    onOffButton1.setImageResource(R.drawable.noselect);
                }
                else//否为0,就设为1
                {
                    AppHelper.saveSetupValue("1",20);
                    onOffButton1.setImageResource(R.drawable.select);
                }
                break;
            case R.id.onoffbtn2:
                if(!AppHelper.getSetupValue(21).equals("0")){
                    AppHelper.saveSetupValue("0",21);
                    onOffButton2.setImageResource(R.drawable.noselect);}
                else{
                    AppHelper.saveSetupValue("1",21);
                    onOffButton2.setImageResource(R.drawable.select);}
        }
    }
}//end 类...
