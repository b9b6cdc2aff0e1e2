package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.core.DatabaseHelper;
import app.core.LocationHelper;
import app.core.PhoneHelper;
import app.text.TextHelper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class myLocation extends Activity {
	
	public RelativeLayout frameLayout;
	public TextView addressText;
	public MapView mapView;//地图
	public ImageButton locationButton;//定位按钮
	public Marker marker=null;//当前定位标志
	public AMap aMap;
	public Circle circle;//定位圈
	public Button setButton;
	public double latitude=0;//纬度
	public double longitude=0;//经度
	public String locationName="";//地址名称
	public float accuracy=0;//精度
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//除去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_location);
		//进度条
		frameLayout=findViewById(R.id.FrameLayout2);		
		//地址
		addressText=findViewById(R.id.addresstext);

		addressText.setVisibility(View.GONE);
		//定位按钮
		locationButton=findViewById(R.id.button2);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
									restartLocating(myLocation.this);
			}
		});
		//返回按钮
		ImageButton btn = findViewById(R.id.returnbtn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		//地图类型转换		
		setButton=findViewById(R.id.setbtn);
		setButton.setTag("1");
		setButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String flag=v.getTag().toString();
				if(flag.equals("1")){
					//切换卫星图
					aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
					v.setTag("2");
					setButton.setText(R.string.MapType1);
				}else{
					//切换普通图:
					aMap.setMapType(AMap.MAP_TYPE_NORMAL);
					v.setTag("1");
					setButton.setText(R.string.MapType2);
				}
				
			}
		});
		
		//获取地图
		mapView=findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		
		if (aMap == null) {
		aMap=mapView.getMap();
		//地图设置初始化
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		aMap.getUiSettings().setScaleControlsEnabled(true);
		aMap.getUiSettings().setCompassEnabled(true);
		//设置初始点
		latitude=35.926033158;
		longitude=108.2080686;
		accuracy=0;
		moveCamera(latitude,longitude,3);
		//定位
		DatabaseHelper dbHelper = new DatabaseHelper();
		Cursor cursor = dbHelper.queryWithExec("create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)", "select Latitude,Longitude,locationtime,Accuracy,locationname from location limit 0,1");
		
	    if(cursor.getCount()>0){
	    	latitude = cursor.getDouble(0);
	    	longitude = cursor.getDouble(1);
        	accuracy = cursor.getFloat(3);
        	locationName = cursor.getString(4);
        	
        	moveCamera(latitude, longitude,17);
        	showMarker(latitude, longitude, -1, locationName, "");
	    }else{
	    	String[] values = new String[] {latitude+"",longitude+"","",accuracy+"",""};
	    	dbHelper.openDatabase();
	    	DatabaseHelper.database.execSQL("create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)");
	    	DatabaseHelper.database.execSQL("insert into location (Latitude,Longitude,locationtime,Accuracy,address) values (?,?,?,?,?)", values);
	    }
	    cursor.close();
	    dbHelper.checkOpen();
		}
		startLocating() ;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	//开始定位
	public final void startLocating() {
		// 获取权限
		 addressText.setVisibility(View.GONE);
		 frameLayout.setVisibility(View.GONE);
		 locationButton.setVisibility(View.GONE);
		 ((View) locationButton.getParent()).setVisibility(View.GONE);
		boolean permissionsOK=true;
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){ 
			String [] permissions={Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
			
			List<String> mPermissionList = new ArrayList<String>();
				for(int i=0;i<permissions.length;i++){
					if(checkSelfPermission(permissions[i])!= PackageManager.PERMISSION_GRANTED){
						mPermissionList.add(permissions[i]);
						permissionsOK=false;
					}
				}
				if(mPermissionList.size()>0){
					String [] newpermissions=new String[mPermissionList.size()];
					mPermissionList.toArray(newpermissions);
					requestPermissions(newpermissions, 10);
				}
		}
		//定位
		if(permissionsOK){
			frameLayout.setVisibility(View.VISIBLE);
			LocationHelper.requestLocation(this, false, new LocationHelper.LocationCallback() {
				
				@Override
				public void onLocated(int level, double latitude, double longitude,
						float accuracy, String address) {
					frameLayout.setVisibility(View.GONE);
					locationButton.setVisibility(View.VISIBLE);
					((View) locationButton.getParent()).setVisibility(View.VISIBLE);
					
	
			         switch (level) {      //level为错误码
			            case -1:
				         addressText.setText(getString(R.string.location_fail)+","+getString(R.string.nolocation));
				         addressText.setVisibility(View.VISIBLE);
				         break;
				     case 0:
				         addressText.setText(getString(R.string.location_fail)+","+getString(R.string.locationfail1));
				         addressText.setVisibility(View.VISIBLE);
				          break;
				              
				    case 1:            	 
				         //定位时间
				         String  date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
				         moveCamera(latitude, longitude,17);
				     	 showMarker(latitude, longitude, accuracy, date1, address);
				     	 //保存当前位置到数据库
						 DatabaseHelper dbHelper = new DatabaseHelper();
						 String  latitude1 = String.valueOf(latitude);
						 String  longitude1 = String.valueOf(longitude);
						 String  accuracy1 = String.valueOf(accuracy);
						 dbHelper.openDatabase();
						 DatabaseHelper.database.execSQL("create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)");
						 DatabaseHelper.database.execSQL("update location set Latitude=?,Longitude=?,locationtime=?,Accuracy=?,locationname=?,address=?",new String[] { latitude1,longitude1,date1,accuracy1,"",address});
						 dbHelper.checkOpen();                                    
				          break;
				             
				     default:
				         addressText.setText(getString(R.string.locationfail2));
				         addressText.setVisibility(View.VISIBLE);
				     }
				}
			});
		}
		
	
	}
	//坐标变换移动地图	
	public final void moveCamera(double latitude,double longitude,int zoom){
		LatLng newLocation=new LatLng(latitude, longitude);
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLocation, zoom));
	}
	//显示定位标志以及time转换
	public final void showMarker(double latitude,double longitude,float accuracy,String time,String address){
		
        if (null != marker){
        	marker.remove();
        	circle.remove();
        }
        addressText.setText("");      
        addressText.setVisibility(View.GONE);
        if(!address.equals("")){
        	try {
				String datetime=PhoneHelper.formatMessageTime(time);
				
				String lotext=(!datetime.equals(""))?datetime+" ":"";
				
				addressText.setText(lotext+address+"  "+((accuracy!=-1)?getString(R.string.Accuracy) + accuracy + getString(R.string.meter):""));
				
				addressText.setVisibility(View.VISIBLE);
			} catch (Throwable e) {
			}
        }
        
		LatLng newLocation=new LatLng(latitude, longitude);
		ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.location));
		final MarkerOptions mGpsMarkerOption = new MarkerOptions().position(newLocation).title("").snippet(null).icons(giflist).period(50);
		
        marker = aMap.addMarker(mGpsMarkerOption);
        
        //设置圆形景象
        circle= aMap.addCircle(new CircleOptions()
  				  .center(newLocation)
  				  .radius(accuracy*2)
  				  .strokeColor(Color.argb(10, 1, 1, 1))
  				  .fillColor(Color.argb(10, 1, 1, 1))
  				  .strokeWidth(1));
	}
	//重新开始定位
	public static void restartLocating( myLocation loc){	        	
    	loc.startLocating();
	}
	//监听权限设置
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    if (requestCode == 10) {
	        boolean isAllGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
            	startLocating() ;

            }else {
                // 是否永久拒绝权限
                boolean denied=false;
                for(String permission:permissions){
                    if (!ActivityCompat. shouldShowRequestPermissionRationale(this, permission)){
                        
                    	denied=true;
                        break;
                        
                    }
                }
                if (denied) {
                    //不再询问的情况处理
                	PhoneHelper.startMessageBox(this, getString(R.string.MessageTitle), getString(R.string.location_no), getString(R.string.setpermission), "取消", 
            				1, "",
            				11);
              
                    return;
                }
                finish();
            }
	    }
	}
	//设置权限
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 11||requestCode==12) {
			
			if(resultCode==11){
        		//将转向应用权限设置界面
        		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri. parse( TextHelper.newBuilderWithText( "package:").append(getPackageName()).toString()));
                startActivityForResult( intent, 12);
			}else if(requestCode==12){
				startLocating() ;
			}else{
				finish();
			}
		}
	}
}
