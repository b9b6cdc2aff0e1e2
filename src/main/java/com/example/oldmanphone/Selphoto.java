/*
 * Lets the user choose a picture by camera or from the gallery. It then hands the picture's file
 * path to the Imagecut cropper along with a target width and height, and closes with result 1 once
 * the cropper reports result code 10. Each button first checks permissions; a missing grant is
 * requested under code 4 (camera) or 5 (gallery), and the action resumes in
 * onRequestPermissionsResult. The camera result (request 2) and the gallery result (request 1)
 * meet in onActivityResult, which turns either result into a path and calls cropImage (request
 * 10). photoFile links takePhoto to the camera result, and it is kept in the instance state so it
 * survives the activity being recreated while the camera is open.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.text.TextHelper;
import app.core.PhoneHelper;
import app.core.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Selphoto extends Activity  implements View.OnClickListener {
	
	/**
	 * Target file of the current camera shot. It is set by takePhoto, read when request 2 returns,
	 * and restored in onCreate from the "photofile" state key; it is null until a photo is
	 * started.
	 */
	public File photoFile = null;

	
	
	/**
	 * Crop size sent to Imagecut; it stays 220 unless onCreate reads "imagewidth"/"imageheight"
	 * extras.
	 */
	public  int imageWidth = 220;
	public  int imageHeight = 220;
	
	public final void cropImage(String name,int width,int height)
	{
		// Any leftover file at this fixed path in the image directory is removed before the
		// cropper starts.
		String imageSavaPath = AppConfig.imageDir+"/imagecuttmp.jpg";
		File file1 = new File(imageSavaPath);
		if (file1.exists())
		   file1.delete();
		
		Intent intent = new Intent();
	    intent.putExtra("file", name);
	    intent.putExtra("imagewidth",width);
	    intent.putExtra("imageheight",height);
		 intent.setClass(this, Imagecut.class);

		 // The cropper's answer comes back to the default branch of onActivityResult, where result
		 // code 10 closes this screen with result 1.
		 startActivityForResult(intent,10);		
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.editbtn:
				// Before Android 6 permissions are granted at install, so the check is skipped.
				// When checkPermissions returns false it has already asked for the missing grants
				// under code 4, and takePhoto runs later from onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
					if (checkPermissions(new String[] {android.Manifest.permission.CAMERA,android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, false,4) == false)
						return;
				
				takePhoto();
	
				break;
			case R.id.delbtn:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
					if (checkPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, false,5) == false)
						return;
				
				// Gallery picker; its answer comes back as request 1 in onActivityResult.
				intent = new Intent(Intent.ACTION_PICK, null);
		        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		        startActivityForResult(intent, 1);
				break;
			case R.id.cancelbtn:
				this.finish();
		         overridePendingTransition(-1, -1); 
				break;
		 }			
	}
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String strText,strCap,strCancel;
        
        switch (requestCode) {
            case 4:
                // An empty grantResults array counts as granted here, because allGranted returns
                // true for it.
                if (allGranted(grantResults)) {
        			takePhoto();
                } else {
                    // If the system would still show a rationale for every permission, nothing
                    // happens and the user can tap the button again. Otherwise a message box with
                    // the settings caption is shown under the same request code.
                    if (allShouldShowRationale(permissions)) {
                    } else {
                         strText = getString(R.string.read_Permissions_no);
                         strCap  = getString(R.string.setpermission);
                         strCancel = getString(R.string.button_cancel);
                         PhoneHelper.startMessageBox(this, "",strText, strCap, strCancel, 1, "",requestCode);
                         return;
                        
                    }
                }
                break;
                
            case 5:
                // Same flow as case 4, but the granted action is the gallery pick from onClick.
                if (allGranted(grantResults)) {
    				Intent intent = new Intent(Intent.ACTION_PICK, null);
    		        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    		        startActivityForResult(intent, 1);
                } else {
                    if (allShouldShowRationale(permissions)) {
                    } else {
                         strText = getString(R.string.read_Permissions_no);
                         strCap  = getString(R.string.setpermission);
                         strCancel = getString(R.string.button_cancel);
                         PhoneHelper.startMessageBox(this, "",strText, strCap, strCancel, 1, "",requestCode);
                         return;
                        
                    }
                }
                break;                
        }

    }
   //调用系统相机拍照      
    public final void takePhoto(){       
    	
       	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
    	Uri imageUri;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { 
            File file = new File(getFilesDir(), "images");
            if (!file.exists()) {
                file.mkdirs();
            }
            photoFile = new File(file, "photo.jpg");
            // The authority must match a provider declared for this package with the
            // ".gdt.fileprovider" suffix, or getUriForFile throws.
            imageUri = FileProvider.getUriForFile(
                    this,
                    Selphoto.this.getPackageName() + ".gdt.fileprovider", 
                    photoFile);
           intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
        	photoFile = new File(getExternalCacheDir() , "photo.jpg");
            imageUri = Uri.fromFile(photoFile);
        }
    	
		// Deleting the old photo first means photoFile.exists() after request 2 is true only if
		// the camera wrote a new image; a cancelled shot leaves no file, and the screen closes.
		if (photoFile.exists())
			photoFile.delete();
		
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  
        startActivityForResult(intent, 2); // 启动照相  
    }  

    public final void closeWithTransition() {
        finish();
        overridePendingTransition(-1, -1);
    }
	/**
	 * True unless some entry is PERMISSION_DENIED; an empty array gives true.
	 */
	public final boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only if the system would show a rationale for every permission; the first false ends
     * the loop. An empty array gives true.
     */
    public final boolean allShouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }

        return true;
    }
    
	 /**
	  * Collects only the permissions not yet granted and returns true when none are missing.
	  * Otherwise, unless checkOnly is set, it requests just the missing ones under requestCode and
	  * returns false, so the caller stops and waits for onRequestPermissionsResult. Example: with
	  * CAMERA granted and WRITE_EXTERNAL_STORAGE not, only the storage permission is requested.
	  */
	 @RequiresApi(api = Build.VERSION_CODES.M)
	    public final boolean checkPermissions(String[] permissions, boolean checkOnly,int requestCode) {

	        List<String> needRequestPermissions = new ArrayList<>();
	        for (String permission : permissions) {
	            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
	                needRequestPermissions.add(permission);
	            }
	        }


	        if (needRequestPermissions.size() == 0) { //说明权限都已经通过，可以做你想做的事情去
	            return true;
	        }

	        if (!checkOnly) {
	            String[] array = new String[needRequestPermissions.size()];
	            needRequestPermissions.toArray(array);
	            requestPermissions(array, requestCode);
	        }
	        return false;
	    } 

	 
	 
    //得到获取图片路径的方法
    public final String getDataColumn(Uri uri, String selection) {
        // Returns the DATA column of the first row that matches the selection. It returns null
        // when the query gives no cursor or no rows, and the finally block closes any cursor that
        // was opened.
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    path = cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }
    
    //得到获取图片路径的方法
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public final String getPathFromUri(Uri uri) {
        String path = null;
        // Document Uris from the system picker carry a document id instead of a row Uri, so the
        // media and downloads providers are handled by building a new query. Other document
        // authorities leave path null, as do schemes other than content.
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的uri, 则通过document id处理
            String documentId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // 解析出数字格式的id
                String id = documentId.split(":")[1];
                // For a document id "image:42", the selection becomes "_id=42" against the
                // external images table.
                String selection = TextHelper.concatTwo(MediaStore.Images.Media._ID + "=",id);
                path = getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // The downloads document id is parsed as a long and appended to the public
                // downloads Uri. A non-numeric id makes Long.valueOf throw, which onActivityResult
                // catches and prints.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                path = getDataColumn(contentUri, null);
            }
        } else if ("content".equals(uri.getScheme())) {
            path = getDataColumn(uri, null);
        }
        return path;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if( data != null ) {
                    // Any exception while resolving the path or starting the cropper is printed,
                    // and the screen stays open.
                    try {
                        Uri uri = data.getData();
                        String path;
                        // getPathFromUri needs KitKat's DocumentsContract; older versions query
                        // the returned Uri directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            path = getPathFromUri(uri);
                        } else {
                            path = getDataColumn(uri, null);                           
                        }
                        cropImage(path, imageWidth, imageHeight);
                    }
                    catch(Exception ex)
                    {
                    	ex.printStackTrace();
                    	return;
                    }
                } else {
                    // A null data intent closes the screen.
                    closeWithTransition();
                }
                break;
            case 2:
            	// Depends on photoFile being set by takePhoto or restored in onCreate. Because
            	// takePhoto deletes the old file, exists() here means a new photo was written.
            	if (photoFile.exists())
            	{
            		cropImage(photoFile.getPath(), imageWidth, imageHeight);
            	}
            	else
            	{
            		closeWithTransition();
            	}
                break;
            default:
                // Handles every other request code. A result code of 4 or 5 opens this app's
                // details page in system settings under request 1, whose return then goes through
                // case 1.
                if (resultCode == 4 || resultCode == 5)
                {
                	Uri uri = Uri.fromParts("package", getPackageName(), null);
                	Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,uri);
                	startActivityForResult(intent,1);	    		  
                }
                else if (resultCode == 10)
                {
                    setResult(1,new Intent());
                    closeWithTransition();
                }
                break;             
        }
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_selphoto);
		Button btn0 = findViewById(R.id.editbtn);
		Button btn1 = findViewById(R.id.delbtn);	
		Button btn2 = findViewById(R.id.cancelbtn);
		
		btn0.setOnClickListener(this);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		
    	Bundle bundle = getIntent().getExtras(); 
    	if (bundle != null)
    	{
    		// Bundle.getInt returns 0 for a missing key, so extras without these keys set the crop
    		// size to 0, not 220.
    		imageWidth = bundle.getInt("imagewidth");
    		imageHeight = bundle.getInt("imageheight");
    	}
    	// 拍照期间被系统回收重建时，恢复照片文件
    	if (savedInstanceState != null && savedInstanceState.getString("photofile") != null)
    		photoFile = new File(savedInstanceState.getString("photofile"));
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the path is kept; onCreate rebuilds the File from it.
		if (photoFile != null)
			outState.putString("photofile", photoFile.getPath());
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
        System.gc();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same transition call as closeWithTransition, and returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
            overridePendingTransition(-1, -1);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }    	
    }
}
