/*
 * Shows a menu screen with a back button and three entries. Two entries open the Web activity with
 * a page address built from the app_url string resource plus a page path; the third starts
 * Inquiry.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class Share  extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ImageButton btn_exit=findViewById(R.id.returnbtn);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Share.this.finish();}
        });
        Button btn1 = findViewById(R.id.agreementbtn);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The url extra carries the page address to Web. FLAG_ACTIVITY_REORDER_TO_FRONT
                // brings an existing Web instance in the task forward instead of stacking another.
                String url =Share.this.getString(R.string.app_url)+"APP/apphtml.php?action=showhtml&vid=2241&fontsize=14";
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("url", url);
                intent.setClass(Share.this, Web.class);
                Share.this.startActivity(intent);
            }
        });
        Button btn2 = findViewById(R.id.heltbtn);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the agreement entry, this one also passes a headtitle extra with the help
                // string and requests a larger fontsize in the query.
                String url = Share.this.getString(R.string.app_url)+"APP/apphtml.php?action=showhtml&vid=2269&fontsize=18";
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("url", url);
                intent.putExtra("headtitle", Share.this.getString(R.string.help));
                intent.setClass(Share.this, Web.class);
                Share.this.startActivity(intent);
            }
        });
        Button btn3 = findViewById(R.id.inquirybtn);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inquiry is started without extras, reusing an existing instance in the task if
                // there is one.
                Intent intent=new Intent();
                intent.setClass(Share.this, Inquiry.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Share.this.startActivity(intent);
            }
        });
    }
}
