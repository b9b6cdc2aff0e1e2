/*
 * Shows an empty layout and closes itself 200 milliseconds later through a delayed Handler post,
 * without doing anything else.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class TopnullActivity extends Activity {
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_topnull);
        //0.2 秒后会自动关闭
        new Handler().postDelayed(new Runnable() {
            public void run() {
                TopnullActivity.this.finish();
            }
        }, 200);//end new Handler
    }//end void onCreate(Bundle b)
}//end 类...
