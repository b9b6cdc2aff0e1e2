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

    public RelativeLayout moneyLayout;
    public RelativeLayout priceLayout;
    public RelativeLayout numberLayout;
    public TextView exithint;

    public LinearLayout.LayoutParams moneyLayoutParams;
    public LinearLayout.LayoutParams priceLayoutParams;
    public LinearLayout.LayoutParams numberLayoutParams;

    public FragmentManager fragmentManager;
    public CalculatorFragment moneyFragment;
    public CalculatorFragment priceFragment;
    public CalculatorFragment numberFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jisuanmain);
        //初始化控件对象
        exithint = findViewById(R.id.exittishi);
        exithint.setVisibility(View.GONE);

        moneyLayout = findViewById(R.id.xuexi_layout);
        priceLayout = findViewById(R.id.detection_layout);
        numberLayout = findViewById(R.id.news_layout);

        moneyLayoutParams = (LinearLayout.LayoutParams) moneyLayout.getLayoutParams();
        priceLayoutParams = (LinearLayout.LayoutParams) priceLayout.getLayoutParams();
        numberLayoutParams = (LinearLayout.LayoutParams) numberLayout.getLayoutParams();

        fragmentManager = getSupportFragmentManager();
        //为每个标签绑定监听器
       moneyLayout.setOnClickListener(new JisuanModeClick0(this));
        priceLayout.setOnClickListener(new JisuanModeClick1(this));
        numberLayout.setOnClickListener(new JisuanModeClick2(this));
        selectTab(0);
    }

 public static void selectTabStatic(JisuanmainActivity jisuanmainActivity, int i,int i1) {
        jisuanmainActivity.selectTab(i);
    }
    public final void selectTab(int i) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        //先将各个标签重置为默认背景颜色，在根据i的值确定显示为白色的背景出
       moneyLayout.setBackgroundResource(R.color.F1F1F1);
        moneyLayoutParams.setMargins(0, 0, 2, 2);
        priceLayout.setBackgroundResource(R.color.F1F1F1);
        priceLayoutParams.setMargins(0, 0, 2, 2);
        numberLayout.setBackgroundResource(R.color.F1F1F1);
        numberLayoutParams.setMargins(0, 0, 2, 2);
        //重新设置布局的属性
        this.moneyLayout.setLayoutParams(moneyLayoutParams);
        priceLayout.setLayoutParams(priceLayoutParams);
        numberLayout.setLayoutParams(numberLayoutParams);
        //重置之后将所有的fragment重置为隐藏
        hideFragments(fragmentTransaction);
        switch (i) {
            case 0:
             moneyLayout.setBackgroundResource(R.color.white);
                moneyLayoutParams.setMargins(0, 0, 2, 0);
              this.moneyLayout.setLayoutParams(moneyLayoutParams);
                if (moneyFragment != null) {
                    fragmentTransaction.show(moneyFragment);
                } else {
                    moneyFragment = new CalculatorFragment();
                  moneyFragment.mode = "money";
                   fragmentTransaction.add(R.id.content, moneyFragment);
                }
                break;
          case 1:
                priceLayout.setBackgroundResource(R.color.white);
             priceLayoutParams.setMargins(0, 0, 2, 0);
             priceLayout.setLayoutParams(priceLayoutParams);
               if (priceFragment != null) {
                    fragmentTransaction.show(priceFragment);
              } else {
                   priceFragment = new CalculatorFragment();
                  priceFragment.mode = "price";
                  fragmentTransaction.add(R.id.content, priceFragment);
               }
                break;
      case 2:
                numberLayout.setBackgroundResource(R.color.white);
               numberLayoutParams.setMargins(0, 0, 2, 0);
                numberLayout.setLayoutParams(numberLayoutParams);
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
