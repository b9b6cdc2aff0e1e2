/*
 * Shows a splash screen before returning to the caller: either a splash ad loaded through the ad
 * SDK or, when the adname extra is not "1", a plain timed wait. In ad mode the SDK is initialised,
 * permissions are checked on Android M and later when extras were passed, and fetchSplashAd starts
 * the request. The SDK callbacks then mark the ad as shown, update the skip text and end in
 * finishSplash. The readyToFinish flag, toggled by onResume, onPause and the finish paths, gates
 * closing. The result code reports whether an ad was shown and whether the checkbox was ticked.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LogoActivity extends Activity
        implements SplashADListener,View.OnClickListener {

  public ViewGroup splashContainer;
  public ImageView splashHolder;
  public TextView skipView;
  public CheckBox showAdCheckBox;
  public String appId="YOUR_APP_ID";
  public String posId="YOUR_POS_ID";
  public boolean hasExtras=false;
  public SplashAD splashAD;
  public boolean loadOnly = false; // 设置为true即为拉取开屏广告数据，而不进行展示。
  public boolean fullScreen = false; // 是否是全屏开屏
  public int splashTimeout=3000; //开屏界面最短停留的时间，单位毫秒。
  public long startTime=0;
  public Handler mainHandler= new Handler(Looper.getMainLooper());
  public boolean adClicked=false; //记录广告点击状态
  public boolean showAdChecked=false; //记录复选框勾选状态
  public boolean adPresented=false; //记录广告展示状态
  /**
   * 0 shows the checkbox at once and 1 shows it once an ad is presented. Bundle.getInt yields 0
   * for a missing key, so extras without oknums show it at once.
   */
  public int okNumbers=3;
  public Integer fetchDelay  = 0; // 拉取广告的超时时长，设为0表示使用SDK默认的超时时长。
  public boolean readyToFinish=false; //是否允许关闭开屏界面

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN); // 隐藏状态栏
    setContentView(R.layout.activity_logo);
    
    splashHolder = findViewById(R.id.splash_holder);
    splashContainer = findViewById(R.id.splash_container);
    skipView = findViewById(R.id.skip_view);
    skipView.setVisibility(View.INVISIBLE);
    
    showAdCheckBox = findViewById(R.id.Nshowadbtn);
    showAdCheckBox.setVisibility(View.INVISIBLE);
    showAdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        showAdChecked=isChecked;
      }
    });

    hasExtras=false;
    String adType="1";

    // Extras override the ad type, ids and okNumbers, while empty strings keep the defaults;
    // hasExtras enables the permission check below.
    Bundle bundle=getIntent().getExtras();
    if(bundle!=null) {
      //广告类型，1：开屏广告，其它：开屏倒计时。
      adType=bundle.getString("adname");
      if(TextUtils.isEmpty(adType)) adType="1";

      String _appid=bundle.getString("appid");
      if(!TextUtils.isEmpty(_appid)) appId=_appid;

      String _posid=bundle.getString("postid");
      if(!TextUtils.isEmpty(_posid)) posId=_posid;

      okNumbers=bundle.getInt("oknums");

      hasExtras=true;
    }
    
    if(okNumbers==0) showAdCheckBox.setVisibility(View.VISIBLE);

    if(adType.equals("1")){
      GDTAdSdk.init(this, appId);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasExtras) checkAndRequestPermission(savedInstanceState);
      else fetchSplashAd(this, splashContainer, posId, this);
    }
    else {
      //倒计时处理
      startTime=System.currentTimeMillis();
      // startTime was set just before, so the timed mode waits the full splashTimeout of 3000 ms.
      delayedJump();
    }
  }

  /**
   * 设置一个变量来控制当前开屏页面是否可以跳转。
   */
  @Override
  public void onResume() {
    super.onResume();
    // Finishes here only if readyToFinish is already true on resume; either way it is left true,
    // so a later finishSplash call closes the screen.
    if(readyToFinish) {
      finishSplash();
    }

    readyToFinish=true;
  }

  /**
   * 设置一个变量来控制当前开屏页面是否可以跳转。
   */
  public void onPause() {
    super.onPause();
    readyToFinish=false;
  }

  /**
   * 检查所需权限，缺少时申请；全部已授权则拉取开屏广告
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  private void checkAndRequestPermission(Bundle savedInstanceState) {
    String permissions[] = { Manifest.permission.READ_PHONE_STATE };
    // READ_PHONE_STATE is first only checked. If granted, any missing storage permissions are
    // requested; otherwise the phone permission itself is requested. The ad is fetched here only
    // when nothing needed requesting, otherwise from onRequestPermissionsResult.
    boolean grantAll=requestMissingPermissions(permissions,true,1024);
    if(grantAll) {
      String[] permissions1 = {
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE,
      };
      grantAll=requestMissingPermissions(permissions1,false,1024);
    }
    else grantAll=requestMissingPermissions(permissions,false,1024);
    if(grantAll) fetchSplashAd(this, splashContainer, posId, this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // The ad is fetched for request code 1024 whatever the user granted or denied.
    if(requestCode==1024) fetchSplashAd(this, splashContainer, posId, this);
  }


  @RequiresApi(api = Build.VERSION_CODES.M)
  public final boolean requestMissingPermissions(String[] permissions,boolean checkOnly,int requestCode) {
    List<String> permissionsList = new ArrayList<>();
    for (String permission:permissions) {
      if(checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED) permissionsList.add(permission);
    }

    if(permissionsList.size()==0) return true;

    if(!checkOnly) {
      String[] permissions1=new String[permissionsList.size()];
      permissionsList.toArray(permissions1);
      requestPermissions(permissions1,requestCode);
    }

    return false;
  }

  public final void fetchSplashAd(Activity activity, ViewGroup adContainer, String posId, SplashADListener adListener) {
    // Resetting startTime here lets delayedJump keep the screen up for splashTimeout counted from
    // the fetch if no ad arrives.
    startTime=System.currentTimeMillis();
    //获取一个的SplashAD实例
    splashAD = new SplashAD(activity, posId, adListener, fetchDelay == null ? 0 : fetchDelay);
    if (fullScreen) {
      //设置开发者logo
      splashAD.setDeveloperLogo(getIntent().getIntExtra("developer_logo", 0));
    }

    // 设置广告自定义参数
    HashMap<String, String> extraInfo = new HashMap();
    extraInfo.put("custom_key", "splash");
    LoadAdParams loadAdParams = new LoadAdParams();
    loadAdParams.setDevExtra(extraInfo);
    splashAD.setLoadAdParams(loadAdParams);

    // With the defaults, loadOnly and fullScreen both false, fetchAndShowIn loads the ad and shows
    // it in the container.
    if (loadOnly) {
      if (fullScreen) {
        splashAD.fetchFullScreenAdOnly();
      } else {
        splashAD.fetchAdOnly();
      }
    } else {
      if (fullScreen) {
        splashAD.fetchFullScreenAndShowIn(adContainer);
      } else {
        splashAD.fetchAndShowIn(adContainer);
      }
    }
  }
  
  /**
   * 广告拉取成功
   */
  @Override
  public void onADLoaded(long expireTimestamp) {
    splashHolder.setVisibility(View.INVISIBLE);
    if (loadOnly) {
      if (fullScreen) {
        splashAD.fetchFullScreenAdOnly();
      } else {
        splashAD.fetchAdOnly();
      }
    }
    onSplashReady();
  }

  public final void onSplashReady() {
  }

  /**
   * 广告展示
   */
  @Override
  public void onADPresent() {
    splashHolder.setVisibility(View.INVISIBLE);
    adPresented=true;
    // With okNumbers 1 the checkbox only appears after an ad is actually displayed.
    if(okNumbers==1) showAdCheckBox.setVisibility(View.VISIBLE);
  }

  /**
   * 倒计时回调，返回广告还将被展示的剩余时间。
   *
   * @param millisUntilFinished：剩余的毫秒数
   */
  @Override
  public void onADTick(long millisUntilFinished) {
    // Rounds the remaining time to whole seconds, e.g. 2400 ms gives 2.4, shown as 2.
    skipView.setText(String.format("跳过 %d", Math.round(millisUntilFinished / 1000f)));
  }

  /**
   * 广告被点击
   */
  @Override
  public void onADClicked() {
    adClicked = true;
    sendBroadcast(new Intent("com.example.oldmanphone.ACTION_ADCLICK"));
  }

  /**
   * 广告曝光
   */
  @Override
  public void onADExposure() {
    splashHolder.setVisibility(View.INVISIBLE);
  }
  
  /**
   * 广告消失。
   */
  @Override
  public void onADDismissed() {
    // Setting readyToFinish first makes finishSplash close the screen even if onPause cleared the
    // flag while the ad was up.
    readyToFinish=true;
    finishSplash();
  }
  
  /**
   * 展示广告的过程中出错
   */
  @Override
  public void onNoAD(AdError adError) {
    //加载广告失败时，延迟关闭开屏界面
    delayedJump();
  }

  /**
   * 至少停留最短时间后关闭开屏界面
   */
  public final void delayedJump() {
    long elapsedTime=System.currentTimeMillis()-startTime;
    // Waits out the rest of splashTimeout, at least 1 ms: after 1200 ms elapsed the delay is 1800
    // ms, after 3500 ms it is 1 ms.
    long delay=elapsedTime>splashTimeout?1:(splashTimeout-elapsedTime);

    mainHandler.postDelayed(new Runnable(){
      public void run() {
        readyToFinish=true;
        finishSplash();
      }
    },delay);
  }

  /**
   * 检查是否允许关闭开屏界面，关闭后返回状态
   */
  public final void finishSplash() {
    // Result bits: 1 when the checkbox is ticked and 2 when an ad was presented, so both give 3
    // and an ad alone gives 2; with neither, no result is set.
    if(readyToFinish) {
      int result=showAdChecked?1:0;
      if(adPresented) result+=2;
      if(showAdChecked || adPresented) setResult(result);
      finish();
      LogoActivity.this.overridePendingTransition(-1,-1);
    }
    else readyToFinish=true;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back and Home are consumed, so the splash cannot be left early by either key.
    if (keyCode == KeyEvent.KEYCODE_BACK) { // 开屏页面不响应Back键
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_HOME) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();

    // Dropping pending callbacks stops a delayed finish from running after destruction.
    mainHandler.removeCallbacksAndMessages(null);
    splashContainer.removeAllViews();
    splashContainer=null;
    splashAD=null;
    System.gc();
  }

  @Override
  public void onClick(View view) {

  }
}
