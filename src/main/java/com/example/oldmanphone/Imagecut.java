/*
 * Lets the user pick a rectangle over an image and saves that region as a JPEG. One second after
 * onCreate, the image named in the launch extras is decoded at half resolution and the ImageView
 * is sized to its own width, keeping the aspect ratio. An initial crop rectangle is built from the
 * requested dp size. onTouch picks a drag mode on press, moves or resizes cropRect on each move,
 * then invalidates CutView. CutView redraws the dimmed surround and green handles and refreshes
 * viewWidth/viewHeight, the bounds that later drags are clamped to. The crop button maps cropRect
 * into bitmap pixels, writes imagecuttmp.jpg under AppConfig.imageDir and finishes, returning
 * result code 10 when compression succeeded.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.core.AppConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Imagecut extends Activity implements View.OnTouchListener {
	public ImageView imageView;
	public Rect cropRect;
	public Paint paint;
	/**
	 * Replaced by 20 dp in pixels during setup; serves as the corner hit radius, the handle
	 * length, and (times three) the minimum gap between opposite edges when resizing.
	 */
	public int handleSize = 10;// 控点大小
	public static float density;
	public CutView cutView = null;
	public RelativeLayout cutLayout;
	/**
	 * After each applied move the down point is set to the move point, so every move applies only
	 * the delta since the last applied move.
	 */
	public float downX, downY, moveX, moveY;// 按下的坐标,移动的坐标
	public ScrollView scrollView;
	public int dragMode = -1;// 拖动方式:1=拖动整个截图区域,2=左上角,3=右上角,4=左下角,5=右下角,-1=未拖动
	/**
	 * Moves under this many pixels on both axes are ignored without updating the down point, so
	 * small motions accumulate until one exceeds it.
	 */
	public int touchSlop = 5;
	public int imageWidth = 0;
	public int imageHeight = 0;
	/**
	 * While true, any hit on a corner or inside the rectangle becomes mode 1, so corners drag the
	 * whole rectangle instead of resizing it.
	 */
	public boolean AutoMove = true;
	/**
	 * Written only in CutView.onDraw, so both stay 0 until the first draw.
	 */
	public int viewWidth;// 可拖动区域宽度
	public int viewHeight;// 可拖动区域高度
	/**
	 * Captured on ACTION_DOWN so a whole-rectangle drag keeps its size while its edges are
	 * clamped.
	 */
	public int dragWidth;// 拖动时截图区域的宽度
	public int dragHeight;// 拖动时截图区域的高度

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagecut);
		ImageButton rtn = findViewById(R.id.returnbtn);
		rtn.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		scrollView = findViewById(R.id.scrollView1);
		cutLayout = findViewById(R.id.cutlayout);
		// onTouch always returns true, so this layout consumes every touch and forwards to the
		// scroll view itself.
		cutLayout.setOnTouchListener(Imagecut.this);

		imageView = findViewById(R.id.imageview1);
		final ProgressBar bar = findViewById(R.id.progressBar);
		Button cut = findViewById(R.id.button1);
		cut.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cropRect is created only by the delayed setup, so taps before then do nothing.
				if (cropRect == null)
					return;// 图片尚未加载
				Bitmap mbitmap = ((BitmapDrawable) imageView.getDrawable())
						.getBitmap();

				// Converts view pixels to bitmap pixels by multiplying before dividing: bitmap
				// 1000 wide, view 500 wide, left 100 gives x 200; right 300 gives 600, so width is
				// 400.
				int x = cropRect.left * mbitmap.getWidth()
						/ imageView.getWidth();
				if (x < 0) {
					x = 0;
				}
				int width = cropRect.right * mbitmap.getWidth()
						/ imageView.getWidth() - x;
				// Trims the width so x + width stays within the bitmap: if right maps to 1010 with
				// x 200, width 810 becomes 800.
				width = width + x > mbitmap.getWidth() ? mbitmap.getWidth() - x
						: width;
				int y = cropRect.top * mbitmap.getHeight()
						/ imageView.getHeight();
				if (y < 0) {
					y = 0;
				}
				int height = cropRect.bottom * mbitmap.getHeight()
						/ imageView.getHeight() - y;
				height = height + y > mbitmap.getHeight() ? mbitmap.getHeight()
						- y : height;

				Bitmap croppedBitmap = Bitmap.createBitmap(mbitmap, x, y, width, height);
				String tmppath = AppConfig.imageDir + "/imagecuttmp.jpg";
				File file = new File(tmppath);
				// Any earlier temp file is removed first so each crop writes a fresh file.
				if (file.exists()) {
					file.delete();
				}
				try {
					file.createNewFile();

					// 将字节汇写入到指定路径
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(file));
					boolean ret = croppedBitmap.compress(
							Bitmap.CompressFormat.JPEG, 100, bos);
					bos.flush();
					bos.close();
					// The view is cleared before the recycle calls so it no longer holds the
					// bitmap that is about to be recycled.
					imageView.setImageBitmap(null);
					mbitmap.recycle();
					croppedBitmap.recycle();
					// An IOException skips both setResult and finish, leaving the activity open.
					if (ret) {
						Intent intent = new Intent();
						Imagecut.this.setResult(10, intent);
					}
					finish();
				} catch (IOException ex) {
				}
			}
		});
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Setup runs 1000 ms later on the main thread; the sizing below reads
			// imageView.getWidth(), which is 0 until the view has been laid out.
			Handler handler = new Handler();
			// 第二个参数用于指定延迟时间，单位ms
			handler.postDelayed(new Runnable() {
				public void run() {
					imageWidth = bundle.getInt("imagewidth");
					imageHeight = bundle.getInt("imageheight");
					String filePath = bundle.getString("file");
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Sample size 2 decodes half the width and height, a quarter of the pixels.
					options.inSampleSize = 2;
					Bitmap bitmap = BitmapFactory
							.decodeFile(filePath, options);
					// 动态设定大小

					int width = imageView.getWidth();
					// Keeps the aspect ratio: a decoded 800x600 bitmap in a 400-wide view gives
					// height 300.
					int height = width * bitmap.getHeight() / bitmap.getWidth();

					RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) imageView
							.getLayoutParams();
					layoutParam.width = imageView.getWidth();
					layoutParam.height = height;
					imageView.setLayoutParams(layoutParam);
					imageView.setImageBitmap(bitmap);
					density = getResources().getDisplayMetrics().density;
					// 屏幕密度
					handleSize = (int) (20 * density);
					paint = new Paint();
					cropRect = new Rect();
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// The extras give the size in dp; it is centred on the screen width.
					// widthPixels 1080, imageWidth 200, density 3 gives 600 px wide, left 240,
					// right 840; top is fixed at 100 px.
					cropRect.left = (dm.widthPixels - (int) (imageWidth * density)) / 2;
					cropRect.right = cropRect.left
							+ (int) (imageWidth * density);
					cropRect.top = 100;
					cropRect.bottom = (int) (imageHeight * density) + 100;
					cutView = new CutView(Imagecut.this);// 自定义view
					cutView.setMinimumWidth((int) (imageWidth * density));
					cutView.setMinimumHeight((int) (imageHeight * density));
					cutView.invalidate();

					// CutView is added to cutLayout, where it draws the overlay above the image.
					cutLayout.addView(cutView);

					bar.setVisibility(View.INVISIBLE);
				}
			}, 1000);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		imageView.setImageBitmap(null);
		cutLayout.removeAllViews();
		System.gc();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragMode = -1;
			downX = event.getX();
			downY = event.getY();
			if (cropRect == null)
				break;// 截图区域尚未设定
			// Corners are tested in this order, so on a rectangle small enough for two corners to
			// overlap the first match wins.
			if (Math.abs(downX - cropRect.left) < handleSize
					&& Math.abs(downY - cropRect.top) < handleSize) {// 判断是否在左上角
				dragMode = 2;
			} else if (Math.abs(downX - cropRect.right) < handleSize
					&& Math.abs(downY - cropRect.top) < handleSize) {// 判断是否在右上角
				dragMode = 3;
			} else if (Math.abs(downX - cropRect.left) < handleSize
					&& Math.abs(downY - cropRect.bottom) < handleSize) {// 判断是否在左下角
				dragMode = 4;
			} else if (Math.abs(downX - cropRect.right) < handleSize
					&& Math.abs(downY - cropRect.bottom) < handleSize) {// 判断是否在右下角
				dragMode = 5;
			} else if (downX > cropRect.left && downX < cropRect.right
					&& downY > cropRect.top && downY < cropRect.bottom) {// 判断是否在截图区域内
				dragMode = 1;
			} else {
				// A press outside every target leaves dragMode at -1, so the gesture is passed to
				// the scroll view below.
				break;
			}
			if (AutoMove) // 自动移动
				dragMode = 1;
			dragWidth = cropRect.right - cropRect.left;// 拖动时截图区域的宽度
			dragHeight = cropRect.bottom - cropRect.top;// 拖动时截图区域的高度
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragMode == -1) {
				break;
			}
			moveX = event.getX();
			moveY = event.getY();
			if (Math.abs(moveY - downY) < touchSlop
					&& Math.abs(moveX - downX) < touchSlop) {
				break;
			} else {
				switch (dragMode) {
				case 1:// 拖动截图区域
					// Shifts by the delta, clamps top at 0, then derives bottom; if bottom plus
					// the 8 px border passes viewHeight it pulls back. viewHeight 1000, dragHeight
					// 300, top 750: bottom 1050 becomes 992 and top 692.
					cropRect.top += moveY - downY;
					if (cropRect.top <= 0) {
						cropRect.top = 0;
					}
					cropRect.bottom = cropRect.top + dragHeight;
					if (cropRect.bottom + 8 > viewHeight) {
						cropRect.bottom = viewHeight - 8;
						cropRect.top = cropRect.bottom - dragHeight;
					}
					cropRect.left += moveX - downX;
					if (cropRect.left <= 0) {
						cropRect.left = 0;
					}
					cropRect.right = cropRect.left + dragWidth;
					if (cropRect.right + 8 > viewWidth) {
						cropRect.right = viewWidth - 8;
						cropRect.left = cropRect.right - dragWidth;
					}
					break;
				case 2:// 拖动左上角
					// Each edge moves only if it stays inside the view and at least 3 × handleSize
					// from the opposite edge; with handleSize 40 the crop never shrinks below 120
					// px.
					if ((cropRect.left + moveX - downX) > 0)
						if ((cropRect.left + moveX - downX) < (cropRect.right - handleSize * 3)) {
							cropRect.left += moveX - downX;
						}
					if (cropRect.top + moveY - downY > 0)
						if ((cropRect.top + moveY - downY) < (cropRect.bottom - handleSize * 3)) {
							cropRect.top += moveY - downY;
						}
					break;
				case 3:// 拖动右上角
					if ((cropRect.right + moveX - downX) < (viewWidth - 8))
						if ((cropRect.right + moveX - downX) > (cropRect.left + handleSize * 3)) {
							cropRect.right += moveX - downX;
						}
					if ((cropRect.top + moveY - downY > 0))
						if ((cropRect.top + moveY - downY) < (cropRect.bottom - handleSize * 3)) {
							cropRect.top += moveY - downY;
						}
					break;
				case 4:// 拖动左下角
					if ((cropRect.left + moveX - downX > 0))
						if ((cropRect.left + moveX - downX) < (cropRect.right - handleSize * 3)) {
							cropRect.left += moveX - downX;
						}
					if ((cropRect.bottom + moveY - downY) < (viewHeight - 8))
						if ((cropRect.bottom + moveY - downY > cropRect.top
								+ handleSize * 3)) {
							cropRect.bottom += moveY - downY;
						}
					break;
				case 5:// 拖动右下角
					if ((cropRect.right + moveX - downX < viewWidth - 8))
						if ((cropRect.right + moveX - downX > cropRect.left
								+ handleSize * 3)) {
							cropRect.right += moveX - downX;
						}
					if ((cropRect.bottom + moveY - downY) < (viewHeight - 8))
						if ((cropRect.bottom + moveY - downY > cropRect.top
								+ handleSize * 3)) {
							cropRect.bottom += moveY - downY;
						}
					break;
				default:
					break;
				}
				// Resets the reference point so the next move applies an incremental delta.
				downX = moveX;
				downY = moveY;
				cutView.invalidate();
			}

			break;
		case MotionEvent.ACTION_UP:
			// dragMode is kept here and cleared only on the next ACTION_DOWN, so the up event that
			// ends a drag is not forwarded to the scroll view.
			downX = 0;
			downY = 0;
			break;
		default:
			break;
		}
		// 允许滚动视图滚动
		if (dragMode == -1)
			scrollView.onTouchEvent(event);
		return true;
	}

	/**
	 * Inner class that reads the activity's cropRect, paint and handleSize; paint is created in
	 * the delayed setup before this view is added.
	 */
	public class CutView extends View {

		public CutView(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {

			// Bounds are refreshed on every draw and capped to the canvas; onTouch uses them to
			// clamp drags.
			viewWidth = imageView.getWidth();
			viewHeight = imageView.getHeight();
			if (viewWidth > canvas.getWidth()) {
				viewWidth = canvas.getWidth();// 限制在画布宽度内
			}

			if (viewHeight > canvas.getHeight()) {
				viewHeight = canvas.getHeight();// 限制在画布高度内
			}
			// 绘制四个黑色阴影部分
			paint.setColor(getResources().getColor(R.color.black_overlay));
			paint.setStrokeWidth(0);
			paint.setStyle(android.graphics.Paint.Style.FILL);
			// Four strips around the crop area (top, left, right, bottom) are dimmed; the +1
			// offsets keep the strips off the rectangle's right and bottom edges.
			canvas.drawRect(0, 0, viewWidth, cropRect.top, paint);
			canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom + 1,
					paint);
			canvas.drawRect(cropRect.right + 1, cropRect.top, viewWidth,
					cropRect.bottom + 1, paint);
			canvas.drawRect(0, cropRect.bottom + 1, viewWidth, viewHeight, paint);
			// 绘制截图区域边框
			canvas.drawRect(cropRect.left, cropRect.top, cropRect.right,
					cropRect.top + 8, paint);
			canvas.drawRect(cropRect.left, cropRect.top, cropRect.left + 8,
					cropRect.bottom, paint);
			// 绘制控点矩形
			paint.setColor(Color.GREEN);
			canvas.drawRect(cropRect.left, cropRect.top, cropRect.left
					+ handleSize, cropRect.top + 8, paint);// 左上角控点
			canvas.drawRect(cropRect.left, cropRect.top, cropRect.left + 8,
					cropRect.top + handleSize, paint);
			canvas.drawRect(cropRect.right - handleSize, cropRect.top,
					cropRect.right, cropRect.top + 8, paint);
			canvas.drawRect(cropRect.right, cropRect.top, cropRect.right + 8,
					cropRect.top + handleSize, paint);
			canvas.drawRect(cropRect.left, cropRect.bottom, cropRect.left
					+ handleSize, cropRect.bottom + 8, paint);
			canvas.drawRect(cropRect.left, cropRect.bottom - handleSize,
					cropRect.left + 8, cropRect.bottom, paint);
			canvas.drawRect(cropRect.right - handleSize, cropRect.bottom,
					cropRect.right + 8, cropRect.bottom + 8, paint);
			canvas.drawRect(cropRect.right, cropRect.bottom - handleSize,
					cropRect.right + 8, cropRect.bottom + 8, paint);
		}
	}

}
