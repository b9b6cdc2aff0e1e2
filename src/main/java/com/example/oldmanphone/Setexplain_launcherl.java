/*
 * Shows one step of a help sequence: the "step" extra picks the text and image for step 1, 2 or 3,
 * and the close button finishes the activity.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Setexplain_launcherl  extends Activity {

	public TextView stepText;
	public ImageView stepImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setexplain_launcherl);

		
		stepText = findViewById(R.id.textView1);
		
		stepImage = findViewById(R.id.imageView1);
		
		Button closebtn = findViewById(R.id.button1);
		closebtn.setOnClickListener(new View.OnClickListener() {     
            @Override
            public void onClick(View v) {
                finish();
            } 
        });
    		
    	Bundle bundle = getIntent().getExtras();    	
    	// Without extras, the layout's own text and image stay.
    	if (bundle == null)
    		return;
    	// getInt yields 0 for a missing key, and 0 or any value outside 1–3 matches no case, which
    	// leaves the layout defaults.
    	int step = bundle.getInt("step");
    	
    	switch(step)
    	{
    	   case 1:
    		   stepText.setText(R.string.cleardefault);
    		   stepImage.setImageResource(R.drawable.launcherstep1);
    		   break;
    	   case 2:
    		   stepText.setText(R.string.setupdefault);
    		   stepImage.setImageResource(R.drawable.launcherstep2);
    		   break;
    	   case 3:
    		   stepText.setText(R.string.setupotherdefault);
    		   stepImage.setImageResource(R.drawable.launcherstep3);
    		   
    	}    		
     }
}
