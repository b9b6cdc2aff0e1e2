package com.example.oldmanphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

@SuppressLint("SetJavaScriptEnabled")
public class Web extends Activity {
	
	public WebView webView;
	public ProgressBar progressBar;
	public Button noNetworkButton;
	public String url=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//除去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		
		//返回按钮
		ImageButton btn = findViewById(R.id.returnbtn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
			});
		//导航栏标题
		final TextView headTitle=findViewById(R.id.navigationTitle);
		// 无网络按钮
		noNetworkButton=findViewById(R.id.noworknettext);
		noNetworkButton.setVisibility(View.GONE);
		noNetworkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				noNetworkButton.setVisibility(View.GONE);
				webView.loadUrl(url);
			}
		});
		
		//进度条
		progressBar = findViewById(R.id.progressBar1);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		
		//加载网页
		webView=findViewById(R.id.webView1);
		WebSettings webSettings=webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			
			webView.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					progressBar.setProgress(newProgress);
										
				}
				
			});

			
			webView.setWebViewClient(new WebViewClient(){

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					progressBar.setVisibility(View.GONE);
					
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					progressBar.setVisibility(View.GONE);
					webView.loadUrl("file:///android_asset/404.html");
					noNetworkButton.setVisibility(View.VISIBLE);
					url=failingUrl;
					
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					progressBar.setProgress(0);
					progressBar.setVisibility(View.VISIBLE);
					return false;
					
				}
				
			});

		
		
		//传递参数
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		if(bundle!=null){
			url=bundle.getString("url");
			if (bundle.getString("headtitle")!=null) {
				headTitle.setText(bundle.getString("headtitle"));
				}

			}
		webView.loadUrl(url);
		
	}

	@Override
	public void onDestroy() {
		   super.onDestroy();
		   webView.clearCache(true);
		   webView.removeAllViews();
		   webView.clearHistory();
		   webView.clearAnimation();
		   webView.clearDisappearingChildren(); 
		   webView.clearFormData();
		   webView.clearMatches();
		   webView.destroy();
		   webView = null;
		   System.gc();
		   Process.killProcess(Process.myPid());
		}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
}
