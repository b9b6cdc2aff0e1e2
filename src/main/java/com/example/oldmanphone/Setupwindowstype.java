/*
 * Lets the user pick the home background source (the system wallpaper, an image picked from the
 * gallery, or one of two grid-color modes) and stores the choice through AppHelper setup slots 6
 * (mode) and 14 (color index). onCreate wires the three radio buttons, the two image buttons and
 * the six color buttons, then restores the saved mode and color. Image access always goes through
 * chooseBackground, which asks for storage read permission first. Once permission is granted it
 * either copies the wallpaper or launches a gallery picker, whose result lands in
 * onActivityResult. The shown image is also saved as screenimgae.jpg in AppConfig.imageDir, which
 * showBackgroundMode reloads later.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.text.TextHelper;
import app.core.AppHelper;
import app.core.PhoneHelper;
import app.core.AppConfig;

import java.io.File;
import java.util.ArrayList;

public class Setupwindowstype extends Activity{
    //记录选择的背景方式
    public String selectedStyle;
    //背景选择方式
    public RadioButton wallpaperRadio,colorRadio,patternRadio;
    /**
     * backLayout holds the image preview and is visible only in mode 0. colorLayout holds the six
     * color buttons and is visible in modes 1 and 2.
     */
    public RelativeLayout backLayout,colorLayout;
    /**
     * selectColorButton addresses these as indexes 1 to 6, matching the strings "1" to "6" saved
     * in slot 14 by their click handlers.
     */
    public ImageButton colorButton1,colorButton2,colorButton3,colorButton4,colorButton5,colorButton6;
    public ImageView backImage;
    //标题
    public TextView titleText;
    //加载系统的壁纸，并保存的本地
    public final void loadWallpaper(){
        // Shows the system wallpaper in backImage. Any failure, including a wallpaper drawable
        // that is not a BitmapDrawable, is swallowed by the empty catch, so the preview and saved
        // file stay as they were.
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            Bitmap bp = ((BitmapDrawable) wallpaperDrawable).getBitmap();
            if (bp != null) {
                //如果系统墙纸比屏幕尺寸大，取居中图像
                if (bp.getWidth() > PhoneHelper.screenWidth &&
                        bp.getHeight() > PhoneHelper.screenHeight) {
                    // The bitmap is cropped only when it is larger than the screen in both
                    // dimensions. The crop is centred horizontally and starts at the top row. For
                    // example, a 2160x2400 wallpaper on a 1080x1920 screen gives x = (2160-1080)/2
                    // = 540, y = 0 and size 1080x1920.
                    bp = Bitmap.createBitmap(bp, (bp.getWidth() - PhoneHelper.screenWidth) / 2, 0,
                            PhoneHelper.screenWidth, PhoneHelper.screenHeight);
                }
                // The same bitmap is saved as screenimgae.jpg, so showBackgroundMode can later
                // load it from disk instead of reading the wallpaper again.
                backImage.setImageBitmap(bp);
                //保存成本地图片
                PhoneHelper.saveBitmap(bp, AppConfig.imageDir, "screenimgae.jpg");
            }
        }catch (Exception e){ }
    }
    //取得存储设备权限
    public final void chooseBackground(final int op){
        // op 0 copies the wallpaper and op 1 opens the gallery picker; any other op only runs the
        // permission check. The request code (11 for op 1, 10 otherwise) encodes op, so
        // onRequestPermissionsResult can rerun the same action after a grant. success starts true,
        // so below Android 6.0 (M), where permissions are granted at install, the action runs
        // directly.
        boolean success = true;
        final int mycode=(op==1)? 11 : 10 ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] mPermissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
            ArrayList<String> mPermissionList = new ArrayList<>();
            for (int i = 0;i<mPermissions.length;i++){
                String permission = mPermissions[i];
                if (checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permission);
                }
            }
            // If every permission is already held, the action runs now. Otherwise the request is
            // asynchronous, and the action waits for onRequestPermissionsResult.
            if (mPermissionList.size()==0) { //非初次安装或者权限申请通过
                success =true;
            } else { //请求权限方法
                success =false;
                String[] permissions = new String[mPermissionList.size()]; //将List转为数组
                mPermissionList.toArray(permissions);                      //转为数组
                requestPermissions(permissions, mycode);
            }
        }
        if (success) {
            switch (op){
                case  0: loadWallpaper(); break;
                // Request code 1 routes the chosen image to the first case of onActivityResult.
                case  1: Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 1);
                    break;
                default: break;
            }
        }
    }
    /**
     * Clears the background of all six color buttons, then highlights the one at index 1 to 6 with
     * the red color resource. Any other index leaves all six cleared and returns before
     * backgroundPending is set. Called by each color button's click handler after it saves its
     * index, and by onCreate to restore the stored index.
     */
    @SuppressLint("ResourceAsColor")
    public final void selectColorButton(int  index){
        colorButton1.setBackgroundColor(Color.TRANSPARENT);
        colorButton2.setBackgroundColor(Color.TRANSPARENT);
        colorButton3.setBackgroundColor(Color.TRANSPARENT);
        colorButton4.setBackgroundColor(Color.TRANSPARENT);
        colorButton5.setBackgroundColor(Color.TRANSPARENT);
        colorButton6.setBackgroundColor(Color.TRANSPARENT);
        ImageButton selectBtn;
        switch (index){
            case  1:  selectBtn=colorButton1;break;
            case  2:  selectBtn=colorButton2;break;
            case  3:  selectBtn=colorButton3;break;
            case  4:  selectBtn=colorButton4;break;
            case  5:  selectBtn=colorButton5;break;
            case  6:  selectBtn=colorButton6;break;
            default:  selectBtn=null;break;
        }
        if (selectBtn==null)
            return;
        selectBtn.setBackgroundResource(R.color.red); //设置为选中
        //设置变更状态
        AppConfig.backgroundPending=1;
    }
    /**
     * Mode 0 checks the wallpaper radio, hides the color grid and shows the image preview. Modes 1
     * and 2 show the color grid and hide the preview, differing only in which radio gets checked.
     * Any other value changes nothing.
     */
    public final void showBackgroundMode(int op){
        switch (op){
            case  0:  wallpaperRadio.setChecked(true);
                    colorLayout.setVisibility(View.GONE);
                    // The "1" tag marks backImage as already holding an image, so the file or
                    // wallpaper is loaded only while the tag is unset. onActivityResult sets the
                    // same tag after a pick. A saved file takes priority over the live wallpaper.
                    if (backImage.getTag()==null){
                        try {
                            File fl=new File(AppConfig.imageDir+"/screenimgae.jpg");
                            if (fl.isFile() && fl.exists()) {
                                String strImagePath = AppConfig.imageDir+"/screenimgae.jpg";
                                Drawable drawable = Drawable.createFromPath(strImagePath);
                                backImage.setImageDrawable(drawable);
                            }else{ loadWallpaper(); }
                            backImage.setTag("1");
                        }catch (Exception e){}
                    }
                    titleText.setText("壁纸");
                    backLayout.setVisibility(View.VISIBLE); break;
            case  1:  colorRadio.setChecked(true);
                    colorLayout.setVisibility(View.VISIBLE);
                    titleText.setText("格子颜色");
                    backLayout.setVisibility(View.GONE); break;
            case  2:  patternRadio.setChecked(true);
                    colorLayout.setVisibility(View.VISIBLE);
                    titleText.setText("格子颜色");
                    backLayout.setVisibility(View.GONE); break;
            default:  break;
        }
    }
    /**
     * Request code 1 is the gallery pick. For any other request, a resultCode of 12 opens this
     * app's details page in system settings; 12 is the last argument passed to startMessageBox in
     * onRequestPermissionsResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        // On KitKat and later the picker may return document URIs, which
                        // getFilePathFromUri resolves. Older versions query the URI directly.
                        String imagePath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ?
                                getFilePathFromUri(uri) : getDataColumn(uri, null);
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // inSampleSize 2 decodes at half width and half height.
                        opts.inSampleSize = 2;
                        Bitmap photoBmp = BitmapFactory.decodeFile(imagePath, opts);
                        int wid = 0;
                        int hei = 0;
                        float w = (0.0f + photoBmp.getWidth()) / PhoneHelper.screenWidth;
                        float h = (0.0f + photoBmp.getHeight()) / PhoneHelper.screenHeight;
                        // Comparing the photo-to-screen ratios crops the photo to the screen's
                        // aspect ratio. A relatively wider photo keeps its full height and loses
                        // equal parts of both sides. For example, 2000x1000 on a 1080x1920 screen
                        // gives wid = 1000*1080/1920 = 562, hei = 1000 and x = (2000-562)/2 = 719.
                        if (w >= h) {
                            wid = photoBmp.getHeight() * PhoneHelper.screenWidth / PhoneHelper.screenHeight;
                            hei = photoBmp.getHeight();
                            w = (photoBmp.getWidth() - wid) / 2;
                            h = 0;
                        } else {
                            // A relatively taller photo keeps its full width and loses equal parts
                            // of top and bottom. For example, 1000x3000 gives hei = 1000*1920/1080
                            // = 1777 and y = (3000-1777)/2 = 611.
                            wid = photoBmp.getWidth();
                            hei = photoBmp.getWidth() * PhoneHelper.screenHeight / PhoneHelper.screenWidth;
                            w = 0;
                            h = (photoBmp.getHeight() - hei) / 2;
                        }
                        if (wid>0){
                            photoBmp = Bitmap.createBitmap(photoBmp,(int)w,(int)h, wid, hei);
                        }
                        backImage.setImageBitmap(photoBmp);
                        backImage.setTag("1");
                        // Saving under the same file name as loadWallpaper makes the picked image
                        // replace any copied wallpaper as the stored background.
                        PhoneHelper.saveBitmap(photoBmp,AppConfig.imageDir, "screenimgae.jpg");
                    }catch (Exception e){ }
                }
                break;
            default:
                if (resultCode == 12) {
                    Intent mIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    mIntent.setData(Uri.parse(TextHelper.newBuilderWithText("package:").append(getPackageName()).toString()));
                    startActivity(mIntent);
                }
                break;
        }
    }
    /**
     * Only codes 10 and 11 from chooseBackground are handled. On a grant, chooseBackground reruns
     * with op 0 or 1 and now passes its permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //判断permissions中是否有指定的权限
        if (requestCode == 10 || requestCode == 11) {
            boolean hasPermission = true;
            for (int p : grantResults) {
                if (p == PackageManager.PERMISSION_DENIED) {
                    hasPermission = false;
                    break;
                }
            }
            if (hasPermission) {
                if (requestCode == 10) {
                    chooseBackground(0);
                } else if (requestCode == 11) {
                    chooseBackground(1);
                }
            }else{
                //有权限不再询问时，提示去设置中开启
                boolean tips=false;
                for (String s : permissions) {
                    // An ordinary denial shows nothing here, so the user can simply press the
                    // button again to be asked once more.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, s)) {
                        tips = true;
                        break;
                    }
                }
                if (tips) {
                    PhoneHelper.startMessageBox(this, getString(R.string.MessageTitle),
                            "因没有读取外部存储器权限，不能获取图片", getString(R.string.setpermission), "取消",
                            1, "", 12);
                }
            }
        }
    }
    /**
     * Returns the DATA column (a file path) of the first matching row. It returns null when the
     * query yields no cursor or no rows. The cursor is closed in finally even if reading throws.
     */
    public final String getDataColumn(Uri uri, String selection) {
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        String path = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }
    /**
     * For the media provider, the document id is split on its colon and the part after it becomes
     * the selection "_id=<id>" against the external images table. For the downloads provider, the
     * whole id is parsed as a long and appended to the public downloads URI. A plain content URI
     * is queried directly, and any other URI yields null.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public final String getFilePathFromUri(Uri uri) {
        String path = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];
                String selection = TextHelper.concatTwo("_id=", id);
                path = getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(docId));
                path = getDataColumn(contentUri, null);
            }
        } else if ("content".equals(uri.getScheme())) {
            path = getDataColumn(uri, null);
        }
        return path;
    }
    /**
     * Listeners are attached before the saved mode is restored. If that radio is not already
     * checked, the setChecked(true) inside showBackgroundMode fires its listener, which saves the
     * mode again and sets backgroundPending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐去标题栏
        setContentView(R.layout.activity_setupwindowstype);
        ImageButton btn_exit = findViewById(R.id.returnbtn);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setupwindowstype.this.finish();
            }
        });//返回
        colorLayout=findViewById(R.id.colorlayout);
        backLayout=findViewById(R.id.backlayout);
        titleText=findViewById(R.id.textView2);
        backImage=findViewById(R.id.backimage);
        wallpaperRadio=findViewById(R.id.radio0);
        colorRadio=findViewById(R.id.radio1);
        patternRadio=findViewById(R.id.radio2);
        wallpaperRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // The radio's tag string is stored as the mode in slot 6. onCreate later
                    // parses it with Integer.parseInt for showBackgroundMode, so each tag has to
                    // be a number from 0 to 2.
                    selectedStyle=buttonView.getTag().toString();
                    AppHelper.saveSetupValue(selectedStyle, 6);
                    AppConfig.backgroundPending=1; //保存就设置变更
                    // Unchecking the other two radios leaves exactly one checked. Their listeners
                    // then run with isChecked false and do nothing.
                    colorRadio.setChecked(false);
                    patternRadio.setChecked(false);
                    showBackgroundMode(0);
                }
            }
        });     //壁纸
        colorRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    selectedStyle=buttonView.getTag().toString();
                    AppHelper.saveSetupValue(selectedStyle, 6);
                    AppConfig.backgroundPending=1;
                    wallpaperRadio.setChecked(false);
                    patternRadio.setChecked(false);
                    showBackgroundMode(1);
                }
            }
        });
        patternRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    selectedStyle=buttonView.getTag().toString();
                    AppHelper.saveSetupValue(selectedStyle, 6);
                    AppConfig.backgroundPending=1;
                    wallpaperRadio.setChecked(false);
                    colorRadio.setChecked(false);
                    showBackgroundMode(2);
                }
            }
        });
        Button btn1=findViewById(R.id.button);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             chooseBackground(0);
            }
        });
        Button btn2=findViewById(R.id.button1);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             chooseBackground(1);
            }
        });
        //回显创建
        selectedStyle = AppHelper.getSetupValue(6);
        // An empty stored value means no mode has been saved yet, so wallpaper mode 0 is used.
        if (selectedStyle.equals("")){ selectedStyle="0"; }  //默认0
        showBackgroundMode(Integer.parseInt(selectedStyle));
        // The color buttons are looked up after showBackgroundMode, which uses none of them. The
        // final selectColorButton call needs all six assigned.
        colorButton1=findViewById(R.id.colorbtn1);
        colorButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveSetupValue("1", 14);
                selectColorButton(1);
            }
        });
        colorButton2=findViewById(R.id.colorbtn2);
        colorButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveSetupValue("2", 14);
                selectColorButton(2); }
        });
        colorButton3=findViewById(R.id.colorbtn3);
        colorButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveSetupValue("3", 14);
                selectColorButton(3); }
        });
        colorButton4=findViewById(R.id.colorbtn4);
        colorButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveSetupValue("4", 14);
                selectColorButton(4); }
        });
        colorButton5=findViewById(R.id.colorbtn5);
        colorButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveSetupValue("5", 14);
                selectColorButton(5); }
        });
        colorButton6=findViewById(R.id.colorbtn6);
        colorButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveSetupValue("6", 14);
                selectColorButton(6); }
        });
        String colorval=AppHelper.getSetupValue(14);
        // The color index defaults to 1 when slot 14 holds nothing.
        if (colorval.isEmpty()){ colorval="1"; }
        selectColorButton(Integer.parseInt(colorval));
    }
}
