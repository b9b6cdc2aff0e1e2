package com.example.oldmanphone;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.CalculatorFragment;
import app.core.JisuanModeClick0;
import app.core.JisuanModeClick1;
import app.core.JisuanModeClick2;

public class JisuanmainActivity extends FragmentActivity {

    public RelativeLayout studyLayout;
    public RelativeLayout detectionLayout;
    public RelativeLayout newsLayout;
    public TextView exithint;

    public LinearLayout.LayoutParams studyLayoutParams;
    public LinearLayout.LayoutParams detectionLayoutParams;
    public LinearLayout.LayoutParams newsLayoutParams;

    public FragmentManager fragmentManager;
    public CalculatorFragment moneyFragment;
    public CalculatorFragment priceFragment;
    public CalculatorFragment numberFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jisuanmain);
        //初始化控件对象
        exithint = (TextView) findViewById(R.id.exittishi);
        exithint.setVisibility(View.GONE);

        studyLayout = (RelativeLayout) findViewById(R.id.xuexi_layout);
        detectionLayout = (RelativeLayout) findViewById(R.id.detection_layout);
        newsLayout = (RelativeLayout) findViewById(R.id.news_layout);

        studyLayoutParams = (LinearLayout.LayoutParams) studyLayout.getLayoutParams();
        detectionLayoutParams = (LinearLayout.LayoutParams) detectionLayout.getLayoutParams();
        newsLayoutParams = (LinearLayout.LayoutParams) newsLayout.getLayoutParams();

        fragmentManager = getSupportFragmentManager();
        //为每个标签绑定监听器
       studyLayout.setOnClickListener(new JisuanModeClick0(this));
        detectionLayout.setOnClickListener(new JisuanModeClick1(this));
        newsLayout.setOnClickListener(new JisuanModeClick2(this));
        selectTab(0);
    }

 public static void selectTabStatic(JisuanmainActivity jisuanmainActivity, int i,int i1) {
        jisuanmainActivity.selectTab(i);
    }
    public final void selectTab(int i) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        //先将各个标签重置为默认背景颜色，在根据i的值确定显示为白色的背景出
       studyLayout.setBackgroundResource(R.color.F1F1F1);
        studyLayoutParams.setMargins(0, 0, 2, 2);
        detectionLayout.setBackgroundResource(R.color.F1F1F1);
        detectionLayoutParams.setMargins(0, 0, 2, 2);
        newsLayout.setBackgroundResource(R.color.F1F1F1);
        newsLayoutParams.setMargins(0, 0, 2, 2);
        //重新设置布局的属性
        this.studyLayout.setLayoutParams(studyLayoutParams);
        detectionLayout.setLayoutParams(detectionLayoutParams);
        newsLayout.setLayoutParams(newsLayoutParams);
        //重置之后将所有的fragment重置为隐藏
        hideFragments(fragmentTransaction);
        switch (i) {
            case 0:
             studyLayout.setBackgroundResource(R.color.white);
                studyLayoutParams.setMargins(0, 0, 2, 0);
              this.studyLayout.setLayoutParams(studyLayoutParams);
                if (moneyFragment != null) {
                    fragmentTransaction.show(moneyFragment);
                } else {
                    moneyFragment = new CalculatorFragment();
                  moneyFragment.mode = "money";
                   fragmentTransaction.add(R.id.content, moneyFragment);
                }
                break;
          case 1:
                detectionLayout.setBackgroundResource(R.color.white);
             detectionLayoutParams.setMargins(0, 0, 2, 0);
             detectionLayout.setLayoutParams(detectionLayoutParams);
               if (priceFragment != null) {
                    fragmentTransaction.show(priceFragment);
              } else {
                   priceFragment = new CalculatorFragment();
                  priceFragment.mode = "price";
                  fragmentTransaction.add(R.id.content, priceFragment);
               }
                break;
      case 2:
                newsLayout.setBackgroundResource(R.color.white);
               newsLayoutParams.setMargins(0, 0, 2, 0);
                newsLayout.setLayoutParams(newsLayoutParams);
                if (numberFragment != null) {
                  fragmentTransaction.show(numberFragment);
               } else {
                  numberFragment = new CalculatorFragment();
                  numberFragment.mode = "number";
                  fragmentTransaction.add(R.id.content, numberFragment);
              }
                break;
        }
        fragmentTransaction.commit();
    }



    private void hideFragments(FragmentTransaction fragmentTransaction) {
        if (moneyFragment != null) fragmentTransaction.hide(moneyFragment);
       if (priceFragment != null) fragmentTransaction.hide(priceFragment);
        if (numberFragment != null) fragmentTransaction.hide(numberFragment);
   }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (exithint.getVisibility() == View.GONE) {
                    //弹出退出提示
                    exithint.setVisibility(View.VISIBLE);
                    final Handler handler = new Handler();
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            exithint.setVisibility(View.GONE);
                            handler.removeCallbacks(this);
                        }
                    };
                    handler.postDelayed(run, 3000);
                } else {

                    break;

                }
                return true;

            case KeyEvent.KEYCODE_SEARCH:

         return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc(); //提醒系统及时回收
    }
}
