/*
 * Runs the launcher's home screen: a paged grid of app shortcuts, a phone button, a settings
 * button and a flashlight toggle. On startup it brings the programlist table up to the current
 * column layout and reseeds the built-in entries. It then starts the background service, speech
 * and notification handlers, and may open the agreement screen. refreshPages counts the shortcuts
 * to set the static pageCount and the indicator dots, and MainPagerAdapter splits the shortcuts
 * into DesktopFragment pages using the static columnCount that updateBackground sets.
 * onActivityResult and onResume run the follow-up dialogs, the timed screen launch and the daily
 * counters, all stored through AppHelper setup slots.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.AdManager;
import app.core.AppConfig;
import app.core.AppHelper;
import app.core.DatabaseHelper;
import app.core.DesktopFragment;
import app.core.HomeScreen;
import app.core.MainNotificationHandler;
import app.core.PhoneHelper;
import app.core.SpeechHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends FragmentActivity {
	
	/**
	 * Starts at -1 so the first finishUpdate never matches a real page and always paints the
	 * indicators; the back key compares it with 0.
	 */
	public int currentPage=-1;
	public boolean agreeShowing=false;
	public Intent serviceIntent;
	public TextView settingCount;
	public TextView infoText;
	public AdManager adManager=null;
	public ViewPager viewPager;
	public RelativeLayout mainLayout;
    
    /**
     * Static page total read by MainPagerAdapter.getCount and getItem; only refreshPages
     * recomputes it.
     */
    public static int pageCount=1;
	
    public LinearLayout indicatorLayout;
	public TextView[] pageIndicators;
	/**
	 * Holds the most recent fragment built by getItem, which is not necessarily the visible one.
	 */
	public static Fragment currentFragment;
	public static long lastCheckTime=0;
	public static long checkInterval=0;
	
	public MainPagerAdapter  pagerAdapter;   
	/**
	 * Grid width shared by the page maths in refreshPages and getItem; updateBackground sets it to
	 * 3 or 2 before those run.
	 */
	public static int columnCount=3;
	
	/**
	 * Preview target for the camera while the torch is on; released in onDestroy.
	 */
	public SurfaceTexture surfaceTexture = null;
	public ImageView ledImage;
	public Camera camera ;
	/**
	 * Re-entry guard so a second tap can't open or switch the camera while a toggle is still in
	 * progress.
	 */
	public boolean torchBusy=false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
	    
		PhoneHelper.initEnvironment(this);
		
		try {
			// Reads this app's own package info, so the ignored NameNotFoundException is not
			// expected here.
			AppConfig.versionName=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {	 
		}
	    	    
		infoText=findViewById(R.id.infotext);
		infoText.setVisibility(View.GONE);
		
		settingCount=findViewById(R.id.settingcount);
		settingCount.setVisibility(View.GONE);
		indicatorLayout = findViewById(R.id.linearLayout1);
		
		RelativeLayout phoneLayout= findViewById(R.id.tel_layout);
		phoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 Intent i = new Intent();
				 // REORDER_TO_FRONT brings an existing Mainphone instance forward instead of
				 // stacking a new one.
				 i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				 i.setClass(MainActivity.this, Mainphone.class);
				 startActivity(i);
				 overridePendingTransition(R.anim.in_from_left, R.anim.out);
			}
		});
		
        RelativeLayout setupLayout= findViewById(R.id.setup_layout);
		setupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 Intent i = new Intent();
				 i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				 i.setClass(MainActivity.this, setting.class);
				 // Request code 20003 makes onActivityResult re-check the overlay prompt,
				 // settingChanged and backgroundPending when settings closes.
				 startActivityForResult(i,20003);
				 settingCount.setVisibility(View.INVISIBLE);
			}
		});
       RelativeLayout ledLayout = findViewById(R.id.led_layout);
       ledImage=findViewById(R.id.led_image);
       // Devices without a camera flash lose the torch button entirely, so toggleTorch is only
       // reachable where a flash is reported.
       if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
    	   ledLayout.setVisibility(View.GONE);
    	   
       }else{
	      ledLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handleLedClick(MainActivity.this);
			}
		});
       }
       DatabaseHelper DB = new DatabaseHelper();
       boolean haveProgramTable=DB.tableExists("programlist");
       // A missing programlist table is taken as a first run, and only then are these default
       // setup slots written.
       if(!haveProgramTable){
    	   //第一次使用或更新版本
    	   AppHelper.saveSetupValue("2", 6);
    	   AppHelper.saveSetupValue("4", 14);
    	   AppHelper.saveSetupValue("1", 5);
    	   AppHelper.saveSetupValue("2", 17);
    	   AppHelper.saveSetupValue("1", 9);
    	   AppHelper.saveSetupValue("1", 12);
    	   AppHelper.saveSetupValue("1", 16);
    	   AppHelper.saveSetupValue("1", 19);
    	   AppHelper.saveSetupValue("20", 24);
    	   AppHelper.saveSetupValue("0", 31);
    	   AppHelper.saveSetupValue("2", 25);
    	   
       }
       boolean haveSortColumn =DB.columnExists("programlist", "sort");
       // Schema upgrade: when the sort column is missing, either a fresh table is created or the
       // missing columns are added, and then the built-in rows are rebuilt.
       if(!haveSortColumn){
    	  //第一次使用或更新版本
    	   if(!DB.tableExists("programlist")){	   
	    	    try {
	    	    	PackageManager pm = getPackageManager();
	    	    	// getPackageInfo throws NameNotFoundException when this package is not
	    	    	// installed, which skips the seed row; when it is installed, it goes in with
	    	    	// sort 9, ahead of the built-ins' 8 down to 3.
	    	    	PackageInfo packageInfo=pm.getPackageInfo("com.tencent.mm", 0);
	    	    	String appLabel=packageInfo.applicationInfo.loadLabel(pm).toString();
	    	    	if (appLabel.length()>0){
	    	    		DB.openDatabase();
	    	    		DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
	 		        	DatabaseHelper.database.execSQL("insert into programlist (packageName,fixed,checked,canhide,sort) values (?,?,?,?,?)",new String[]{"com.tencent.mm","0","0","1","9"});
	    	    	}
	    	    }catch (PackageManager.NameNotFoundException e) {
					
				}
	     }else{
	    	    DB.openDatabase();
	    	    DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
		        DatabaseHelper.database.execSQL("alter table programlist  add column sort integer");
		        DB.openDatabase();
		        DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
		        DatabaseHelper.database.execSQL("alter table programlist  add column fixed integer");
		        DB.openDatabase();
		        DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
		        DatabaseHelper.database.execSQL("alter table programlist  add column canhide integer");
		        DB.openDatabase();
		        DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
		        DatabaseHelper.database.execSQL("alter table programlist  add column checked integer");
	    }
    	   
	    DB.openDatabase();
	    DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
	    // Both names are reinserted in the loop below, so these two end up with exactly one row
	    // each.
	    DatabaseHelper.database.execSQL("delete from programlist where packageName=? or packageName=?", new String[]{"sanyanggjbtn","Magnifying"});
	    DB.openDatabase();
	    DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
	    // Every existing row becomes unfixed, unchecked and hideable; the loop then inserts the
	    // built-ins with 1,1,1, so after this pass only they count as fixed.
	    DatabaseHelper.database.execSQL("update programlist set checked='0',fixed='0',canhide='1'");
	    // Each row is packageName, icon resource id as text, label, sort, fixed, canhide, checked,
	    // in the column order used by the insert below.
	    String[][] systemPackages = {
	    	    {"sms",String.valueOf(R.drawable.sms),getString(R.string.sms_name),"8","1","1","1"},	
	    	    {"soscall",String.valueOf(R.drawable.sos),getString(R.string.soscall),"7","1","1","1"},
	    	    {"mylocation",String.valueOf(R.drawable.location),getString(R.string.mylocation),"6","1","1","1"},
		        {"Magnifying",String.valueOf(R.drawable.magnifying),getString(R.string.magnifying),"5","1","1","1"},
		        {"sanyanggjbtn",String.valueOf(R.drawable.favicon),getString(R.string.sanyanggj),"4","1","1","1"},
		        {"jisuan",String.valueOf(R.drawable.jisuan),getString(R.string.jisuan),"3","1","1","1"},
   	            };
		    
		    // 循环插入系统软件的判断值及相应的排序字段
		    for (int i = 0; i < systemPackages.length; i++) {
		        String packageName = systemPackages[i][0];
		        String appIconfile = systemPackages[i][1];
		        String appName = systemPackages[i][2];
		        String sort = systemPackages[i][3];
		        String fixed = systemPackages[i][4];
		        String canhide=systemPackages[i][5];
		        String checked=systemPackages[i][6];
		        DB.openDatabase();
		        DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
		        DatabaseHelper.database.execSQL("insert into programlist (packageName,appIconfile,appName,sort,fixed,canhide,checked) values (?,?,?,?,?,?,?)",new String[]{packageName,appIconfile,appName,sort,fixed,canhide,checked});
		      
		    }
       }else{
    	    DB.openDatabase();
    	    DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
 	        DatabaseHelper.database.execSQL("delete from programlist where packageName=?", new String[]{"message"});	   
       }
       
       boolean haveNumsNewColumn =DB.columnExists("programlist", "numsNew");
       // numsNew is checked separately so tables upgraded in any earlier pass still receive it.
       if(!haveNumsNewColumn){
    	   DB.openDatabase();
    	   DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
	       DatabaseHelper.database.execSQL("alter table programlist  add column numsNew integer");
       }
       DB.checkOpen();
       // An empty slot 24 shows the badge on the settings button; opening settings hides it again.
       if (AppHelper.getSetupValue(24).equals("")){
			settingCount.setVisibility(View.VISIBLE);
	   }
       // Any value other than "0" is normalised to "1", so the agreement screen opens only when
       // slot 31 holds exactly "0", as the first-run defaults leave it.
       if (!(AppHelper.getSetupValue(31).equals("0"))){
		    AppHelper.saveSetupValue("1", 31);
	   }
	   if (!(AppHelper.getSetupValue(31).equals("1"))){
		  // While this is true, onResume skips its checks and case 20003 skips the overlay prompt;
		  // case 2 clears it.
		  agreeShowing=true;
		  Intent i=new Intent();
	      i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	      i.setClass(MainActivity.this,Agree.class);
	      // Request code 2 comes back to onActivityResult, where any result other than 2 finishes
	      // this activity.
	      startActivityForResult(i,2);
	   }
	   
       mainLayout=findViewById(R.id.mainlayout);  
       viewPager=findViewById(R.id.viewPager);
       pagerAdapter=new MainPagerAdapter(getSupportFragmentManager());
       viewPager.setAdapter(pagerAdapter);
       adManager = new AdManager();
       // Event 1 shows the settings badge and, when an upload is flagged and not yet done, opens a
       // dialog whose last argument 3 matches the default-branch case that launches Update.
       AdManager.adListener = new AdManager.AdListener() {
	     @Override
		 public void onAdEvent(int event, String packageName) {
		     if(event==1){
		    	 settingCount.setVisibility(View.VISIBLE);
		    	 if (AppConfig.uploadFlag.equals("Y") && !(AppConfig.uploadDone)){
		    		    PhoneHelper.startMessageBox(MainActivity.this,getString(R.string.upload_titletxt),AppConfig.uploadText ,getString(R.string.button_upload), getString(R.string.button_cancel), 2, String.valueOf(3),3);
		    			    
		         }
		     }
		 }
      };
      // Texture name 0 is enough because the texture only has to receive preview frames, never to
      // be drawn.
      surfaceTexture = new SurfaceTexture(0);
      serviceIntent=new Intent(this, phoneService.class); 
      startService(serviceIntent);  
      // Must run after mainLayout, viewPager and pagerAdapter are assigned, since it sets the
      // background and refreshes pages.
      updateBackground();
      PhoneHelper.messageListener = new HomeScreen(this);
      new SpeechHelper().init(this, "", 0.0F);
	   	   if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
	   		   try{
	            //重新设置通知监听
	            PackageManager pm = getPackageManager();
	            // The component is switched to disabled and then to enabled, with DONT_KILL_APP so
	            // this process keeps running during the toggle.
	            pm.setComponentEnabledSetting(
	                    new ComponentName(this, NotificationMonitor.class),
	                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
	                    PackageManager.DONT_KILL_APP);
	            pm.setComponentEnabledSetting(
	                    new ComponentName(this, NotificationMonitor.class),
	                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
	                    PackageManager.DONT_KILL_APP);
	            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
                  NotificationMonitor.callback = new MainNotificationHandler(this);
	            }
	   		 }catch(Exception e){}
	   	    }		   
	}
	
	/**
	 * Static entry point used by the torch button's click listener; it only forwards to
	 * toggleTorch.
	 */
	public static void handleLedClick(MainActivity act){
	    act.toggleTorch();
	}
	
    /**
     * Turns the flashlight on or off. It holds the camera open while lit and releases it when
     * switched off. The lit state is read from the camera's current flash mode, not from a stored
     * flag.
     */
    public final void toggleTorch(){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				ArrayList<String> perNames=new ArrayList<>();
				if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					perNames.add(Manifest.permission.CAMERA);
                }
				boolean granted;
                if(perNames.size()==0){
                	granted=true;
                }else{
                    String[] permissionnames=new String[perNames.size()];
                    perNames.toArray(permissionnames);
                    // The request is asynchronous; onRequestPermissionsResult with code 10 calls
                    // toggleTorch again once the permission is granted.
                    requestPermissions(permissionnames,10);
                    granted=false;
                }
				if(!granted){
					return;
				}
		  }
		        if(torchBusy){
		    	   return;
		        }
		        torchBusy=true;
		        // A camera already held from an earlier toggle is reused, and a failed open leaves
		        // camera null so the message box branch runs.
		        if(camera==null){
		        	try{
		               camera=Camera.open(0); 	  
		        	}catch(RuntimeException e){}
		        }
		        if(camera!=null){
		        	Camera.Parameters parameters = null;	
		        	try{
		              parameters = camera.getParameters();
		              // A torch that is already lit is switched off and the camera fully released,
		              // so the next tap opens it again.
		              if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)){
				           parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			               camera.setParameters(parameters);
		        	       camera.stopPreview();
		                   camera.release();
		                   camera=null;
		                   ledImage.setImageResource(R.drawable.torch_off);
		                   torchBusy=false;
			               return;
		              }
		        	}
		        	catch (RuntimeException t) {
	                    ledImage.setImageResource(R.drawable.torch_off);
	                     camera.release();
	                     camera=null;
			          
	                 torchBusy=false;
                	   return;
	                }
		            try {
		            	 // The preview is started on surfaceTexture with the flash mode set to
		            	 // torch; if any step throws, the camera is released and the icon keeps
		            	 // its previous image.
		            	 camera.setPreviewTexture(surfaceTexture);
		            	 parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	                     camera.setParameters(parameters);  
		                 camera.startPreview(); 
					     ledImage.setImageResource(R.drawable.torch);
		            } catch (Exception e) {
		                camera.release();
		                camera=null;
					}
		        }else{
				    PhoneHelper.startMessageBox(MainActivity.this,getString(R.string.MessageTitle),getString(R.string.camera_no), "", "", 1,"", 0);
		        }
			    // Reached on both the success path and the failure paths that don't return early,
			    // so the guard is always cleared.
			    torchBusy=false;
    }
    
    /**
     * Applies the background chosen in setup slot 6 and sets columnCount before rebuilding the
     * pages. Style "1" gives 3 columns and "2" gives 2 columns, both on a resource background.
     * Style "0", also used when the slot is empty, gives 3 columns on a saved or wallpaper image.
     * Any other value returns without refreshing.
     */
    public final void updateBackground(){  
       
       String desktopStyle=AppHelper.getSetupValue(6); //读取背景模式
       
	   if (desktopStyle.equals("")){
		   desktopStyle="0";
	   }
	   // 背景模式 1，2
	   if(desktopStyle.equals("1")||desktopStyle.equals("2")){
           //设置首页背景图
           if(desktopStyle.equals("1")){  
              columnCount=3;
           }else{
              columnCount=2;
           } 
           mainLayout.setBackgroundResource(AppConfig.backgroundRes(0));
       }else if (desktopStyle.equals("0")){
           // 背景模式为 0
           columnCount=3;
           //更新背景
           Drawable background=mainLayout.getBackground();   
           if (background!=null){
	           // Detaching the callback and clearing the old background before assigning a new one
	           // drops the view's hold on the previous drawable.
	           background.setCallback(null);
	           if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
	               mainLayout.setBackground(null);
		       }else{
	               mainLayout.setBackgroundDrawable(null);
		       }
           }
	 	   File sourceFile= new File(AppConfig.imageDir+"/screenimgae.jpg"); 
	 	   // A cached screenimgae.jpg from an earlier call is used first; otherwise the system
	 	   // wallpaper is read and cached under that name.
	 	   if(sourceFile.isFile() && sourceFile.exists()){
		       Drawable bitmapDrawable = Drawable.createFromPath(AppConfig.imageDir+"/screenimgae.jpg");
		          if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		              mainLayout.setBackground(bitmapDrawable);
		   		  }else{
		              mainLayout.setBackgroundDrawable(bitmapDrawable);
		   		  }
		   }else{
		    	   Bitmap bm=((BitmapDrawable) WallpaperManager.getInstance(this).getDrawable()).getBitmap();
	    		   if(bm != null){
	    			  // Only wallpapers larger than the screen in both dimensions are cropped,
	    			  // centred horizontally from the top: a 2160x2400 bitmap on a 1080x2340
	    			  // screen keeps x from 540 and y from 0, size 1080x2340.
	    			  if (bm.getWidth()>PhoneHelper.screenWidth && bm.getHeight()>PhoneHelper.screenHeight){
	    	            bm=Bitmap.createBitmap(bm,(bm.getWidth()-PhoneHelper.screenWidth)/2, 0, PhoneHelper.screenWidth, PhoneHelper.screenHeight);
	    			  } 
	                  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		                  mainLayout.setBackground(new BitmapDrawable(getResources(),bm));
		   		      }else{
		                  mainLayout.setBackgroundDrawable(new BitmapDrawable(getResources(),bm));
		   		      }
	    		   }
	               PhoneHelper.saveBitmap(bm,AppConfig.imageDir,"screenimgae.jpg");
		       }
       }else{
           return;
       }
	   // refreshPages recomputes pageCount for the new columnCount before the adapter is told to
	   // rebuild.
	   refreshPages();
	   pagerAdapter.notifyDataSetChanged();
    }
    
    /**
     * Supplies one DesktopFragment per page. The first page has 2 rows and every later page has 3,
     * all columnCount wide.
     */
    public class MainPagerAdapter extends FragmentStatePagerAdapter {
		 
    	public MainPagerAdapter( FragmentManager  fm){
    		super(fm);
        }
    	
    	@Override
        public void destroyItem(View container, int position, Object object) {
    		((ViewPager)container).removeAllViews();
        }
 
		@Override
		public int getCount() {
			return pageCount;
		}
		/**
		 * Returning POSITION_NONE for every object makes notifyDataSetChanged recreate all pages,
		 * so new counts and column widths take effect.
		 */
		@Override
		public int getItemPosition (Object object){
			return PagerAdapter.POSITION_NONE;
		}
			
		@Override
		public Fragment getItem(int position) {			
			// Clamps an out-of-range position to the first page, for example when pageCount
			// shrinks while the pager still asks for an old index.
			if (position>=pageCount){
				position=0;
			}
			int nums;
			int rows=(position == 0) ? 2 : 3; //顶部行数
			// Offsets count the 2 first-page rows and then 3 rows per later page: with 3 columns,
			// page 0 starts at 0 with 6 cells, page 1 at 6 with 9, and page 2 at 15 with 9.
			int startPos=(position > 0) ? (columnCount * 2 + (position-1) * (3 * columnCount)) : 0;
			if(position == 0){
			    nums=columnCount*2;
			}else{
			    nums=columnCount*3;
			}
			MainActivity.currentFragment = new DesktopFragment();
			Bundle bundle = new Bundle();  	  
	        bundle.putInt("pageindex",position);  
	        bundle.putInt("offset",startPos);  
	        bundle.putInt("nums",nums);
	        bundle.putInt("rows",rows);
	        bundle.putInt("cols",columnCount);
	        bundle.putInt("pagecount", MainActivity.pageCount);  
	        MainActivity.currentFragment.setArguments(bundle); 
		    return MainActivity.currentFragment;	
		}
		
		 /**
		  * Runs after each pager transaction and repaints the indicator dots only when the current
		  * item differs from currentPage.
		  */
		 @Override
		 public void finishUpdate(ViewGroup container) {
		        super.finishUpdate(container);
		        //获取当前页面
                int newPage=viewPager.getCurrentItem();
                 
		         if(currentPage==newPage){
		 		    	return;
		 		 }
		         //更新指示符颜色
		         if (pageIndicators!=null){
		              for(int i=0;i<pageIndicators.length;i++){
		                 // Orange marks the current page and F1F1F1 all the others.
		                 pageIndicators[i].setBackgroundResource(i==newPage ? R.color.Orange : R.color.F1F1F1);
			          }
		 		 }
		         currentPage=viewPager.getCurrentItem();
		 }
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){		 		        
			case 2:
				// Cleared first so that onResume and the overlay prompt in case 20003 can run
				// again.
				agreeShowing=false;
				if(resultCode !=  2){
					 finish();
				}
		 		 break; 
		    case 12:
		 		break;
	        case 14:
	            //权限开通返回
	            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
	            	// The 500 ms delay is given before canDrawOverlays is read after returning
	            	// from the overlay settings screen.
	            	new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
			                if(Settings.canDrawOverlays(MainActivity.this)){
	                               AppHelper.saveSetupValue("2", 17);
	                               AppHelper.saveSetupValue("1", 9);
	                               PhoneHelper.startMessageBox(MainActivity.this,getString(R.string.MessageTitle),"已成功开通", "", "", 2,"", 0);
			                }
						} }, 500);
			  }
	          break;
	         case 15 :
		       //关闭广告
                sendBroadcast(new Intent("com.example.oldmanphone.ACTION_ADoff"));
                
                // Result 1 or 3 stores today's day of month in slot 38, so onResume won't launch
                // this screen again that day; result 2 or 3 adds one to the slot 40 counter that
                // getPendingCount reads. For example, with slot 40 empty, result 3 writes 1.
                if(resultCode > 0){
        		    if(resultCode==1 ||resultCode==3){
        			    int todayInt=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        			    AppHelper.saveSetupValue(String.valueOf(todayInt),38);
        		    }
        		    if(resultCode == 2 || resultCode == 3){
                        String numsStr=AppHelper.getSetupValue(40);
                        AppHelper.saveSetupValue(String.valueOf(!numsStr.isEmpty() ? Integer.parseInt(numsStr) + 1 : 1), 40);
        		    }
                }
            	break;
		    case 20002 :
		 	    break;
		 	case 20003 :
		 		//只提示一次开通悬浮窗权限
		 		if (!AppHelper.getSetupValue(26).equals("1") && !agreeShowing){
		 			AppHelper.saveSetupValue("1", 26);
		 			boolean noOverlay = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !Settings.canDrawOverlays(this);
		 			String modeStr=AppHelper.getSetupValue(17);
		 			// The prompt is shown when slot 17 is empty or "0", or when on Android M and
		 			// later the overlay permission is missing; its last argument 13 matches the
		 			// default-branch case that opens the overlay permission screen.
		 			if(modeStr.equals("") || modeStr.equals("0") || noOverlay){
		 				PhoneHelper.startMessageBox(this,getString(R.string.MessageTitle),
		 						"\u4e3a\u4e86\u66f4\u597d\u4f7f\u7528\u7cfb\u7edf\uff0c\u5efa\u8bae\u5f00\u901a\u3010\u4e3b\u5c4f\u6a21\u5f0f\u3011\u53ca\u3010\u9501\u5c4f\u3011\u529f\u80fd,\u8fd9\u9700\u8981\u6743\u9650\u3010\u663e\u793a\u5728\u5176\u5b83\u5e94\u7528\u4e4b\u4e0a\u3011\u6216\u3010\u60ac\u6d6e\u7a97\u3011+\u3010\u5728\u9501\u5c4f\u4e0a\u663e\u793a\u3011\uff0c\u5982\u6709\u5176\u4e2d\u9879\u8bf7\u5141\u8bb8",
		 						"开通", "取消", 2, "", 13);
		 			}
		 		}
				//刷新Activity
				if(AppConfig.settingChanged){
					AppConfig.settingChanged=false;
			        refreshPages();
			        pagerAdapter.notifyDataSetChanged();
				}
				// A nonzero backgroundPending reapplies the background, which also refreshes the
				// pages, and is then reset.
				if(AppConfig.backgroundPending!=0){
					updateBackground();
					AppConfig.backgroundPending=0; 
				}
	            break;
		 	case 20004 : 
		 		//刷新Activity
				if(AppConfig.settingChanged){
					AppConfig.settingChanged=false;
					//自定义图表按钮已被移除进入设置页 设置后提示用户
				    if (!(AppHelper.getSetupValue(7).equals("1"))){
				    	AppHelper.saveSetupValue("1", 7);
				    	showInfoText(getString(R.string.selectprogram)+"图标已被移除，此功能可在[设置]中找到");
				    }
			        refreshPages();
			        pagerAdapter.notifyDataSetChanged();
				}
			    break;
	        default:
	        	//按对话框返回值处理
	        	switch(resultCode){
	        		case 3:
	        			Intent update = new Intent();
	        			update.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        			update.setClass(this, Update.class);
	        			startActivity(update);
	        			break;
	        		case 11:
	        			Intent settingsIntent = new  Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        			settingsIntent.setData(Uri.parse("package:" + getPackageName()));
	        			// Request code 12 comes back to an empty case; only the torch icon sync
	        			// below runs.
	        			startActivityForResult(settingsIntent,12);
	        			break;
	        		case 13:
	        			//浮窗
	        			Intent overlayIntent = new  Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
	        			overlayIntent.setData(Uri.parse("package:" + getPackageName()));
	        			startActivityForResult(overlayIntent,14);
	        			break;
	        		case 20000:
	        			//删除记录
	        			String delPackageName=data.getStringExtra("resultvalue");
	        			DatabaseHelper DB = new DatabaseHelper();  
	        			DB.openDatabase();
	        			DatabaseHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)"); 
	        			DatabaseHelper.database.execSQL("delete from programlist where packageName=? ", new String[]{delPackageName});
	        			refreshPages();
	        			pagerAdapter.notifyDataSetChanged();
	        			DB.checkOpen();
	        			break;
	        		default:
	        			break;
	        	}
		     break;
		 }
		// Syncs the torch icon with the camera after any returned activity; with no camera held
		// the call throws, and the catch shows the off icon.
		try{
		    if(camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)){
	             ledImage.setImageResource(R.drawable.torch);
	         }else{
	             ledImage.setImageResource(R.drawable.torch_off);
	         }
		}catch(RuntimeException e){
			ledImage.setImageResource(R.drawable.torch_off);
			if(camera!=null){
	             camera.release();
	             camera=null;
			}
			
		}
		   
		
	}
	@Override
	public void onResume() {	   
		try{
	    	  if(!(AppConfig.skipResume) && !agreeShowing){
		  		
			   String tempLastCheckTime= AppHelper.getSetupValue(15);
			   if (!tempLastCheckTime.isEmpty()){
				    lastCheckTime = Long.parseLong(tempLastCheckTime);
			   }
			   // The default interval is 2 hours, 7,200,000 ms; a stored value is clamped to 30
			   // minutes to 10 hours, so 600000 becomes 1,800,000.
			   checkInterval=(long)2*3600*1000;
			   //检查间隔不能小于30分钟,大于10小时
			   String tempTime=AppHelper.getSetupValue(30) ; //检查间隔
			   if(!tempTime.isEmpty()){
			       checkInterval=Long.parseLong(tempTime);
			       if(checkInterval < 30 * 60 * 1000){
				       checkInterval= 30 * 60 * 1000;
			       }else if(checkInterval > 10 * 3600 * 1000){				  
				       checkInterval= 10 * 3600 * 1000;
			       }
			   }
			   // A saved time later than the current clock is reset to now, so the elapsed time
			   // below is never negative.
			   if (System.currentTimeMillis()<lastCheckTime){
				   lastCheckTime=System.currentTimeMillis();
				   AppHelper.saveSetupValue(String.valueOf(lastCheckTime),15);
			   }
			   // Once the interval has elapsed, the timestamp is refreshed before the launch, so
			   // the next resume waits a full interval again.
			   if(((System.currentTimeMillis()-lastCheckTime) > checkInterval)){
				   lastCheckTime=System.currentTimeMillis();
				   AppHelper.saveSetupValue(String.valueOf(lastCheckTime),15);
			   		  //一天只提示一次
			   		  int todayInt=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			   		  
			   		  // Slot 38 holds the day of month written by case 15, so a screen closed with
			   		  // result 1 or 3 is not launched again that same day.
			   		  if(!AppHelper.getSetupValue(38).equals(String.valueOf(todayInt))){
			   			  // The remaining count from getPendingCount goes into the "oknums" extra,
			   			  // and the result returns to case 15.
			   			  int okNums=getPendingCount();
			   	          Intent i = new Intent("oldmanphoneAD");
			   	          i.putExtra("adname", AppHelper.getSetupValue(27));
			   	          i.putExtra("appid", AppHelper.getSetupValue(28));
			   	          i.putExtra("postid", AppHelper.getSetupValue(29));
		                  i.putExtra("oknums",okNums);
		   			      i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			   		      startActivityForResult(i,15);	 
			   		  }
			   }else if (!AppHelper.getSetupValue(22).equals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)))){
				    (new Handler()).postDelayed(new Runnable() {
		    		 @Override
			    	 public void run(){
		    			try{
			    		   // The delayed display is skipped while the settings badge is visible.
			    		   if (settingCount.getVisibility() != View.VISIBLE){
						       adManager.show(MainActivity.this);
		    		 	    }
		    		    }catch(Exception e){}
		    			 } },5000); 	
				 //提示过一次了,当天不再提示
				 AppHelper.saveSetupValue(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),22);
			   }	  
	      	    			    
		    }
	    } catch (Exception e) {
		}
		AppConfig.skipResume = false;
		super.onResume();
	}
	
	 /**
	  * Returns how many uses remain today: the allowance in slot 39 minus the uses counted in slot
	  * 40, with either defaulting to 1 when empty. Slot 41 records the day, and a new day of month
	  * resets slot 40 to 0. For example, an allowance of 3 with 1 used returns 2, and used >=
	  * allowed returns 0. Any exception, such as non-numeric text, returns 3.
	  */
	 public final int getPendingCount(){
		       try{		
		  	     if (!(AppHelper.getSetupValue(41).equals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))))){
                     AppHelper.saveSetupValue(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), 41);
		             AppHelper.saveSetupValue("0", 40); 	               
		  	     }
		         String s40=AppHelper.getSetupValue(40);
		         if(s40.isEmpty()){
		    	     s40="1";
		         }
		         String s39=AppHelper.getSetupValue(39);
		         if(s39.isEmpty()){
			         s39="1";
		         }
	             int usedTimes=Integer.parseInt(s40);
		         int canUsedTimes=Integer.parseInt(s39);
		         if (usedTimes >= canUsedTimes){
		    	     return 0;
		         }else{
		    	     return canUsedTimes - usedTimes;
	             }
		         
		       }catch(Exception e){
		    	    return 3;
		       }
	 }
	/**
	 * Counts the displayed shortcuts and derives pageCount from them: 2*columnCount cells on the
	 * first page, then 3*columnCount per page.
	 */
	public void refreshPages(){
		pageCount=1;
		DatabaseHelper DB = new DatabaseHelper();
		Cursor cursor = DB.queryWithExec("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
 		           "select count(*) from programlist where fixed!='1' or (fixed='1' and checked='1')");
		if(cursor.moveToFirst()) 
		{
		    int shortCutNum =cursor.getInt(0);
		    if (!(AppHelper.getSetupValue(7).equals("1"))){
		    	// While slot 7 isn't "1", one extra cell is reserved beyond the table rows.
		    	shortCutNum++;
		    }
		    if (shortCutNum > (columnCount * 2)){
		       // Worked case with 3 columns and 20 shortcuts: 14 cells are left after the first
		       // page, 14/9 adds 1, and the remainder 5 adds 1 more, so pageCount is 3.
		       pageCount += ((shortCutNum - (columnCount * 2)) / (3 * columnCount));  
		       if( (shortCutNum - (columnCount * 2)) % (3 * columnCount) > 0){
		     		pageCount++;
		       }
		    }
	    }
		cursor.close();
		//更新指示符
		if (pageCount>1){
		    indicatorLayout.removeAllViews();
		    // Each dot is 8x8 pixels with 10-pixel side margins; the first starts orange because a
		    // rebuild puts the grid back on its first page.
		    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(8, 8);
		    pageIndicators=new TextView[pageCount];
		    for(int i=0;i<pageIndicators.length;i++){
				pageIndicators[i]=new TextView(this);
				pageIndicators[i].setBackgroundResource(i==0 ? R.color.Orange : R.color.F1F1F1);
		        params.setMargins(10,0,10,0);
		        params.gravity=Gravity.CENTER_VERTICAL;
		        pageIndicators[i].setLayoutParams(params);
				indicatorLayout.addView(pageIndicators[i], i);	
				indicatorLayout.setVisibility(View.VISIBLE);
			}
	    }else{
			indicatorLayout.setVisibility(View.GONE);
		}		 
		DB.checkOpen();
	}
	
	/**
	 * Shows the text at the bottom info line and hides it after 5 seconds.
	 */
	public final void showInfoText(String textContent){
	    	infoText.setText(textContent);
	    	infoText.setVisibility(View.VISIBLE);
            (new Handler()).postDelayed(
			        new Runnable() {
			            @Override
			            public void run() {
			                infoText.setVisibility(View.GONE);
			            }
	        },5000);
	}

	@Override
	public void onDestroy() {
	    // Releases what onCreate acquired: the preview texture, a camera still held by a lit
	    // torch, the background service and the shared text-to-speech engine.
	    super.onDestroy(); 
	    surfaceTexture.release();
	    //关闭手电筒
	    if(camera!=null){
	        camera.release();
	        camera=null;
	    }
	    stopService(serviceIntent);   
	    //关闭TTS
		if(SpeechHelper.tts!=null){
			SpeechHelper.tts.stop();
			SpeechHelper.tts.shutdown();  
			SpeechHelper.tts = null;
		}
		System.gc();
	}
	
	@Override
	public  boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Menu and search are consumed and do nothing.
	    if(keyCode == KeyEvent.KEYCODE_MENU) {
	    	   
	    	   return true;
	    }else if(keyCode==KeyEvent.KEYCODE_BACK){
	    	   // Back never leaves this activity; it only returns the pager to its first page.
	    	   if(currentPage != 0){
	    		   viewPager.setCurrentItem(0);
	    	   }
	    	   return true;
	    }else if(keyCode==KeyEvent.KEYCODE_SEARCH){
	    	   return true;
		}
	    	return super.onKeyDown(keyCode, event);
	}
	 
    @Override
	public void  onPause(){
		 super.onPause();
		
	}		
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode){
		     case 10:
		    	 {
		            // A single denied entry makes granted false; an empty result array leaves it
		            // true and toggles the torch again.
		            boolean granted=true;
	                for(int grantResult : grantResults){
	                	if (grantResult==PackageManager.PERMISSION_DENIED){
	                		granted=false;
                               break;
	                	}else{
	                		granted=true;
	                	}
	                }
	                if(granted){
	                	toggleTorch();
	                }else{
                        //有权限不再询问时引导到设置页
                        boolean neverAskAgain=false;
	        		    for(String permissionname:permissions){
	        		        // If shouldShowRequestPermissionRationale returns false after a
	        		        // denial, the user has blocked further requests, so the dialog offers
	        		        // a settings button instead.
	        		        if(!ActivityCompat.shouldShowRequestPermissionRationale(this,permissionname)){
		                        neverAskAgain=true;
	        		      	    break;
	        		        }
                        }
	                	String okText="";
	    				String cancelText="";
			    		int resultCode=0;
			    	    if(neverAskAgain==true){
	                    	okText=getString(R.string.setpermission);
	        		        cancelText="取消";
		        		    // Result code 11 matches the default-branch case in onActivityResult
		        		    // that opens this app's details settings page.
		        		    resultCode=11;
	        		    }
	        		    PhoneHelper.startMessageBox(this,getString(R.string.MessageTitle),getString(R.string.camera_no), okText, cancelText, 1,"", resultCode);
	                }
	             }
		    	break;
		     default :
		    }
		
	}  	
 }
