/*
 * Shades a camera preview everywhere outside a frame, which each draw recomputes from the canvas
 * size and the static offsetTop and bottomInset. The static mode picks the shape. Mode 1 keeps the
 * full band between the insets as a rectangle, and mode 2 centers a square in it. Any other mode
 * shades around a circle inside that square. The fields are static, so all instances share them.
 */
package view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.example.oldmanphone.R;

/**
 * This view is overlaid on top of the camera preview. It darkens the area
 * outside the viewfinder, either around a rectangle with green corner marks
 * or around a circle.
 */
public final class ViewfinderView extends View {
  public static float density;
  public static int mode = 3;                     //模式选择   1、2为矩形框，其余为圆形
  public static int offsetTop;
  public static int bottomInset;
  public int cornerLength;
  public Paint paint;

  public final int maskColor;
  public final int resultColor;

  // This constructor is used when the class is built from an XML resource.
  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Initialize these once for performance rather than calling them every time in onDraw().
    density = context.getResources().getDisplayMetrics().density;
	// Corner mark length is 20 dp in pixels, for example 60 px at density 3.
	cornerLength = (int) (20.0f * density);
	paint = new Paint();
    Resources resources = getResources();
    maskColor = resources.getColor(R.color.viewfinder_mask);
    resultColor = resources.getColor(R.color.result_view);
  }

  @SuppressLint("DrawAllocation")
  @Override
  public void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		int top = offsetTop;
		// This is the band between the insets, and the frame starts as its full width.
		int mHeight = height - top - bottomInset;
		int left = 0;
		if (mode != 1) {
			//取较窄的一边
			if (width < mHeight) {
				top += (mHeight - width) / 2;
				mHeight = width;
			} else if (width > mHeight) {
				left = (width - mHeight) / 2;
				width = mHeight;
			}
		}
	    Rect frame = new Rect(left, top, left + width, mHeight + top);

	    paint.setColor(maskColor);
	    int overlayColor = getResources().getColor(R.color.black_overlay);
	    paint.setColor(overlayColor);
	    
	    if (mode==1||mode==2) {
		    // 遮住矩形框以外的区域
		    paint.setStrokeWidth(0);
		    paint.setStyle(Style.FILL);
		    // Together the top, left, right and bottom bands cover the whole canvas outside the
		    // frame.
		    canvas.drawRect(0, 0, canvas.getWidth(), frame.top, paint); 
		    canvas.drawRect(0, 0, frame.left, canvas.getHeight(), paint);
		    canvas.drawRect(frame.width()+frame.left, 0, canvas.getWidth(), canvas.getHeight(), paint);
		    canvas.drawRect(0, frame.height()+frame.top, canvas.getWidth(), canvas.getHeight(), paint);
		    
		    paint.setColor(Color.GREEN);
		    //画四个角外边框
		    //左上
		    canvas.drawRect(frame.left, frame.top, frame.left+cornerLength, frame.top+2, paint);
		    canvas.drawRect(frame.left, frame.top, frame.left+2, frame.top+cornerLength, paint);
		    //右上
		    canvas.drawRect(frame.right-cornerLength, frame.top, frame.right, frame.top+2, paint);
		    canvas.drawRect(frame.right-2, frame.top, frame.right, frame.top+cornerLength, paint);
		    //左下
		    canvas.drawRect(frame.left, frame.bottom-2, frame.left+cornerLength, frame.bottom, paint);
		    canvas.drawRect(frame.left, frame.bottom-cornerLength, frame.left+2, frame.bottom, paint);
		    //右下
		    canvas.drawRect(frame.right-cornerLength, frame.bottom-2, frame.right, frame.bottom, paint);
		    canvas.drawRect(frame.right-2, frame.bottom-cornerLength, frame.right, frame.bottom, paint);
		}else {
			//画一个圆形遮罩，圆内留空
			//没有内圆，导致setStyle(Style.STROKE)，对宽度的影响是左右两侧同时增加
			paint.setStrokeWidth( frame.width() + 6);
			paint.setStyle(Style.STROKE);
		    // The canvas midpoint equals the frame center, because left centers the square
		    // horizontally.
		    canvas.drawCircle(canvas.getWidth()/2, frame.top+frame.height()/2 , frame.width(), paint);
		}
  }
  
}
