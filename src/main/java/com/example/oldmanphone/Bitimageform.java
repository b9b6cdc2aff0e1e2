/*
 * Shows a swipeable, pinch-zoomable gallery of image files whose paths arrive in the launching
 * intent, and lets the user delete the image on screen. Each page has an ImageView drawn through
 * its own Matrix in matrixs at the same index. The view's second tag holds that index, and its
 * first tag changes from 0 to 1 once the pager adapter has lazily decoded the file. Touch events
 * go first to onTouch, which pans a zoomed image itself and forwards the event to the ViewPager
 * only when the image cannot move further; the events then always go to the scale detector, whose
 * callbacks clamp the zoom and re-center through center.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

public class Bitimageform extends Activity implements
		ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
	public ArrayList<String> imagelistarray = new ArrayList<String>();
	/**
	 * Display size in pixels, set in onCreate; every fit, clamp and centering calculation measures
	 * against these values.
	 */
	public static float screenwidth = 0;
	public static float screenheight = 0;
	public TextView title;
	public ViewPager viewPager;
	public ImageView[] imageviews;
	public Matrix[] matrixs;
	public int currentPage = 0;
	public int prevpage = -1;
	public ScaleGestureDetector scaleGestureDetector = null;
	/**
	 * Pointer count and averaged position from the previous touch event, used to turn moves into
	 * pan deltas.
	 */
	public int lastPointerCount;
	public float lastX;
	public float lastY;
	/**
	 * dragable decides for each event whether the ViewPager sees the touch; pageSettled is true
	 * only while the pager is not part-way through a scroll (set in onPageScrolled).
	 */
	public boolean dragable;
	public boolean pageSettled;

	
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         this.requestWindowFeature(Window.FEATURE_NO_TITLE);
 		setContentView(R.layout.bitimageform);

 		title=findViewById(R.id.navigationTitle);  
 		ImageButton Btn=findViewById(R.id.returnbtn);
 	    Btn.setOnClickListener(new View.OnClickListener() { 
 	        @Override 
 	        public void onClick(View v) {			
 	            finish(); 
 	        } 
 	      }); 
 	    viewPager =findViewById(R.id.viewPager);  
 	    
		
 	    Bundle bundlerp= this.getIntent().getExtras();
		if(bundlerp!=null) {
			// Paths are separated by carriage returns, and empty pieces such as one left by a
			// trailing separator are skipped, so the page count can be lower than the number of
			// pieces.
			String[] files= bundlerp.getString("imageslist").split("\r");
			for(int i=0;i<=files.length-1;i++)
			{
				if(!files[i].equals("")) imagelistarray.add(files[i]);
			}
			title.setText("1/"+imagelistarray.size());
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenwidth = dm.widthPixels;
			screenheight = dm.heightPixels;
			
			matrixs= new Matrix[imagelistarray.size()];
			imageviews=new ImageView[imagelistarray.size()];
			for (int i = 0; i < imageviews.length; i++) {  
	     		
				imageviews[i] =new ImageView(this); 
				imageviews[i].setImageResource(R.drawable.none);
				imageviews[i].setBackgroundResource(R.color.black);
				imageviews[i].setTag(R.id.tag_first, 0);
				imageviews[i].setTag(R.id.tag_second, i);
				imageviews[i].setScaleType(ImageView.ScaleType.MATRIX);
				matrixs[i]=new Matrix();
				// The view still shows the placeholder drawable here, so this scale and centering
				// fit the placeholder to the screen width; the real file is decoded and refitted
				// later in instantiateItem.
				RectF srect=getImageRect(imageviews[i]);
				float scale = screenwidth / srect.width(); 
				matrixs[i].setScale(scale,scale);
				center(i,screenwidth,screenheight);
				imageviews[i].setImageMatrix(matrixs[i]);
			}  
			Btn=findViewById(R.id.delbtn);//删除按钮
		 	Btn.setOnClickListener(new View.OnClickListener() { 
		 	        @Override 
		 	        public void onClick(View v) {			
		               deleteImage(currentPage);
		 	        } 
		 	}); 
		}
		scaleGestureDetector = new ScaleGestureDetector(this, this);
		viewPager.setAdapter(new SamplePagerAdapter());
		viewPager.setOnTouchListener(this);
		viewPager.addOnPageChangeListener(this);
		viewPager.setCurrentItem(0);
     }
     /**
      * Deletes the file at the given page's path if it exists, then closes the gallery with result
      * code 5 whether or not a file was removed.
      */
     private void deleteImage(int id) 
  	{ 
      
     	String filename=imagelistarray.get(id);
        if(filename!=null && filename.length()>0)
     	 {
     		 File file=new File(filename);
     		 if(file.exists()) file.delete();
     	 }
     	Intent intent = new Intent(); 
    	setResult(5, intent);
        finish();  
	} 
     public class SamplePagerAdapter extends PagerAdapter { 
    	  
         @Override 
         public int getCount() { 
             return imagelistarray.size(); 
         } 
          
         @Override 
         public Object instantiateItem(View container, int position) {   
        	 // A first tag of 0 means the file has not been decoded yet; decoding and the fit to
        	 // width happen once per page, so a later re-instantiation reuses the loaded drawable
        	 // and its current zoom.
        	 if(imageviews[position].getTag(R.id.tag_first).equals(0))
			 {
        		 Drawable drawable=Drawable.createFromPath(imagelistarray.get(position));
        		 imageviews[position].setImageDrawable(drawable);
        		 imageviews[position].setTag(R.id.tag_first, 1);
				 fitScreen(imageviews[position]);
			 }
             ((ViewPager) container).addView(imageviews[position]);  
             return imageviews[position];
         } 
         
         @Override 
         public boolean isViewFromObject(View view, Object object) { 
        	 // The ViewPager calls this often, so it serves as the hook that tracks the current
        	 // page and updates the "n/N" title. Once the page changes, it refits the previous
        	 // image if its width no longer matches the screen, so a zoomed page is reset.
        	 currentPage=viewPager.getCurrentItem();
        	 title.setText((currentPage+1)+"/"+imagelistarray.size());
        	 if(prevpage!=-1 && prevpage!=currentPage)
        	 {
        		 RectF rectf=getImageRect(imageviews[prevpage]);
        		 if(Math.ceil(rectf.width())!=Math.ceil(screenwidth))
        		 {
        			 fitScreen(imageviews[prevpage]);
        		 }	
        	 }
        	 prevpage=currentPage;
             return view == object;  
         }  
         @Override 
         public void destroyItem(View container, int position, Object object) {  
             ((ViewPager)container).removeView(imageviews[position]); 
         } 
     }
     @Override
     public void onPageScrollStateChanged(int arg0) {
     }
     /**
      * Any nonzero pixel offset means a swipe between pages is in progress; onTouch suspends
      * panning until the offset returns to 0.
      */
     @Override
     public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    	   if(positionOffsetPixels==0) pageSettled=true;else pageSettled=false;
     }
     @Override
     public void onPageSelected(int arg0) {
     } 

     /**
      * Shifts the image so that on each axis where it is at least as large as the screen no empty
      * gap shows at an edge, and on each axis where it is smaller it sits in the middle.
      */
     public final void center(int id, float screenWidth, float screenHeight) {
         Matrix m = matrixs[id]; 
         RectF rect = getImageRect(imageviews[id]);     
         float deltaX = 0, deltaY = 0; 
        
         if (rect.width() >= screenWidth) { 
             if (rect.left > 0) { 
                 deltaX = -rect.left; 
             } 
             if (rect.right < screenWidth) { 
                 deltaX = screenWidth - rect.right; 
             } 
         }  
         if (rect.height() >= screenHeight) { 
             if (rect.top > 0) { 
                 deltaY = -rect.top; 
             } 
             if (rect.bottom < screenHeight) { 
                 deltaY = screenHeight - rect.bottom; 
             } 
         }  
         // For example, with a 1080 px wide screen and an image 540 wide spanning 160 to 700,
         // deltaX = 540 - 700 + 270 = 110, which moves it to 270..810 with equal 270 px margins.
         if (rect.width() < screenWidth) {     
             deltaX = screenWidth * 0.5f - rect.right + 0.5f * rect.width();     
         }  
         if (rect.height() < screenHeight) {  
             deltaY = screenHeight * 0.5f - rect.bottom + 0.5f * rect.height();     
         }  
         m.postTranslate(deltaX,deltaY); 
     }  
    
     /**
      * Returns the drawable's intrinsic bounds mapped through the view's matrix, which is where
      * the image currently lies on screen, or an empty rect when the view has no drawable; the
      * matrix is found through the index in the view's second tag.
      */
     public final RectF getImageRect(ImageView iv) {
    	int id = Integer.valueOf(iv.getTag(R.id.tag_second).toString());
        Matrix m = matrixs[id];  
        RectF rect = new RectF();  
        Drawable d = iv.getDrawable();  
        if (null != d) {  
            rect.set(0, 0, d.getIntrinsicWidth(),  
                    d.getIntrinsicHeight());  
            m.mapRect(rect);  
        }  
        return rect;  
    }
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
    	int id=currentPage;
        // Zoom is ignored until the page's file has been decoded.
        if(imageviews[id].getTag(R.id.tag_first).equals(0)) return true;
        float srcwidth=getImageRect(imageviews[id]).width();
    	// scale is the current width as a multiple of the screen width, and the factor is clamped
    	// so the product stays within 0.6 to 4. For example, at 3.5 a factor of 1.5 would give
    	// 5.25, so it is cut to 4/3.5, about 1.14.
    	float scale = srcwidth/screenwidth;
    	float factor = detector.getScaleFactor();
    	if(scale*factor>4) factor=4/scale;else if(scale*factor<0.6f) factor=0.6f/scale;
        // Scaling pivots on the screen center, and centering afterwards removes any edge gap this
        // leaves.
        matrixs[id].postScale( factor, factor,  screenwidth / 2f,
        		screenheight / 2f );
 
        center(id, screenwidth, screenheight);
        imageviews[id].setImageMatrix(matrixs[id]);  
    	return true;
    }
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Wajib true if you want to use ScaleGestureDetector
        return true;
    }
   
    /**
     * Scales the image so its width equals the screen width (a rect 2160 wide on a 1080 screen
     * gets 0.5), then centers it; the scale is about the origin, which is why centering must
     * follow.
     */
    public final void fitScreen(ImageView iv)
    {
    	int id = Integer.valueOf(iv.getTag(R.id.tag_second).toString());
    	RectF rectf=getImageRect(iv);
    	float scale = screenwidth / rectf.width(); 
    	matrixs[id].postScale(scale, scale);
    	center(id,screenwidth,screenheight);
		iv.setImageMatrix(matrixs[id]);
    }
    
    
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    	int id=currentPage;
    	RectF rectf=getImageRect(imageviews[id]);
    	// Once the pinch ends, an image left narrower than the screen snaps back to full width;
    	// the ceil comparison ignores sub-pixel differences.
    	if(Math.ceil(rectf.width())<Math.ceil(screenwidth))
    	{
    		fitScreen(imageviews[id]);
    	}
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	int id=currentPage;
        int pointerCount = event.getPointerCount();
        float x = 0, y = 0;
        // Averages all pointers into one focal point, so moving two fingers pans like moving one.
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;

        //当有拿起或者落下事件时，重置x，y，避免有跳跃感
        if (pointerCount != lastPointerCount) {
            lastX = x;
            lastY = y;
        } 
        // Defaults to passing the event to the pager; only a move on an image wider than the
        // screen can clear it.
        dragable=true;
        lastPointerCount = pointerCount;

        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                // Zeroing the count forces the next touch to reset lastX and lastY instead of
                // computing a jump from the old position.
                lastPointerCount = 0;
                break;
            case MotionEvent.ACTION_UP:
                lastPointerCount = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                {
                    if(imageviews[id].getDrawable()!=null)
                   {       
                    RectF rect = getImageRect(imageviews[id]);                    
                    // A wider image keeps the touch for itself. Panning is suppressed on any axis
                    // where the image already fits, and rect is measured before this move's
                    // translation.
                    dragable=rect.width()<= screenwidth;
                    if(rect.width()<=screenwidth) dx=0;
                    if(rect.height()<=screenheight) dy=0;
                    // No panning happens while the pager is between pages, so a swipe does not
                    // also move the image.
                    if( (dx!=0 || dy!=0) && pageSettled )
                    {
                        matrixs[id].postTranslate(dx, dy);
                        center(id,screenwidth,screenheight);
                        imageviews[id].setImageMatrix(matrixs[id]);
                    }
                    if(rect.left==0 && dx>0) dragable=true;//向左移动中
                    if(rect.right==screenwidth && dx<0) dragable=true;//向右移动中                  
                    if(!pageSettled) dragable=true;//切换图片不处理
                 } 
                }
             
        }
        
        if(dragable) viewPager.onTouchEvent(event);//执行父类touch事件
        scaleGestureDetector.onTouchEvent(event);//执行自身放大缩小移动的手势     
        // Always consumes the event, so touches reach the pager only through the forwarding call
        // above.
        return true;
    }

}
