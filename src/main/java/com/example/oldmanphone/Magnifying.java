package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import app.core.AppHelper;

import view.ViewfinderView;

public class Magnifying extends Activity implements SurfaceHolder.Callback
{
	//相机
	public Camera camera;
	public SurfaceHolder surfaceHolder;
	//取景框
	public ViewfinderView viewfinderView;
	//顶部返回按钮
	public Button closeButton;
	//底部取景框按钮
	public Button menuButton;
	//预览面是否已创建
	public boolean hasSurface = false;
	//是否已有相机权限
	public boolean permissionGranted = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_magnifying);

		viewfinderView = (ViewfinderView)findViewById(R.id.viewfinderView);
		readMode();

		SurfaceView surfaceView = (SurfaceView)findViewById(R.id.surfaceView1);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);

		//返回
		closeButton = (Button)findViewById(R.id.closebtn);
		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		//选择取景框
		menuButton = (Button)findViewById(R.id.button1);
		menuButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(Magnifying.this, Menushow.class);
				startActivityForResult(intent, 1);
			}
		});

		//布局完成后取景框避开上下按钮
		viewfinderView.post(new Runnable()
		{
			@Override
			public void run()
			{
				ViewfinderView.offsetTop = closeButton.getHeight();
				ViewfinderView.bottomInset = menuButton.getHeight();
				viewfinderView.invalidate();
			}
		});

		// 检查相机权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			permissionGranted = false;
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
		}
	}

	/** 从设置4读取取景框模式 */
	public final void readMode()
	{
		String modeValue = AppHelper.getSetupValue(4);
		ViewfinderView.mode = modeValue.equals("") ? 3 : Integer.parseInt(modeValue);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 10)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				permissionGranted = true;
				if (hasSurface)
					openCamera();
			}
			else
			{
				Toast.makeText(this, "使用放大镜需要【相机】权限，请先授权", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/** 打开相机并以最大倍数预览 */
	public final void openCamera()
	{
		if (camera != null)
			return;
		try
		{
			camera = Camera.open();
			if (camera == null)
				return;
			camera.setPreviewDisplay(surfaceHolder);
			camera.setDisplayOrientation(90);
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.isZoomSupported())
				parameters.setZoom(parameters.getMaxZoom());
			camera.setParameters(parameters);
			camera.startPreview();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			releaseCamera();
		}
	}

	/** 停止预览并释放相机 */
	public final void releaseCamera()
	{
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		hasSurface = true;
		if (permissionGranted)
			openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		hasSurface = false;
		releaseCamera();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		//从取景框菜单返回时重新打开相机
		if (hasSurface && permissionGranted)
			openCamera();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		releaseCamera();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		//换了取景框
		if (resultCode == 1)
		{
			readMode();
			viewfinderView.invalidate();
		}
	}
}
