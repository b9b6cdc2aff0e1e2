/* Stand-in for the Tencent GDT ad SDK (an ad service): never has an ad. */
package com.qq.e.ads.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;

public class SplashAD {

    private final SplashADListener listener;

    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void setDeveloperLogo(int logoResId) {
    }

    public void setLoadAdParams(LoadAdParams params) {
    }

    public void fetchAdOnly() {
        postNoAd();
    }

    public void fetchFullScreenAdOnly() {
        postNoAd();
    }

    public void fetchAndShowIn(ViewGroup container) {
        postNoAd();
    }

    public void fetchFullScreenAndShowIn(ViewGroup container) {
        postNoAd();
    }

    private void postNoAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError());
            }
        });
    }
}
