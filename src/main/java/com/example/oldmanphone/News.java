/*
 * An activity that shows a paged news list fetched from the server through UploadTask. loadData
 * sends the request, and its callback turns response rows into NewsEntry objects, merges them into
 * itemList ordered by id, and records the lowest and highest ids in static fields. It then inserts
 * one ad slot and asks the ad SDK for an ad. NewsAdapter draws four row types: empty, image
 * article, text article and ad. The footer button's tag acts as a lock and end marker for "load
 * more". Newssort's result resets the list for a new category, and the ad callbacks swap the
 * loaded ad view into the ad row.
 */
package com.example.oldmanphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.ImageLoadCallback;
import app.core.ImageLoadTask;
import app.core.PhoneHelper;
import app.core.UploadTask;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class News extends Activity implements NativeExpressAD.NativeExpressADListener{
	/**
	 * This holds the latest request and is replaced on every loadData call.
	 */
	public UploadTask uploadTask = null;
	
	public TextView titleView;
	public Button noNetButton;
	public ProgressBar progressBar ;
	public ListView listView;
	public Button moreBtn;
	public ArrayList<NewsEntry> itemList = new ArrayList<NewsEntry>();
	public NewsAdapter adapter;
	
	/**
	 * These fields are static, so they keep their values across instances while the process lives.
	 * gettype 0 requests "new" items, and any other value requests "old" ones.
	 */
	public static int gettype;
	public static int sortid;
	/**
	 * minid and maxid are the lowest and highest item ids seen; 0 means unset. minid is sent as
	 * the vid for older pages, and only onActivityResult resets both fields.
	 */
	public static int minid;
	public static int maxid;
	
	public ImageLoadTask imgTask;
	public String cacheDir="";
	
	/**
	 * The "appid" and "postid" extras override these ids when the extras are non-empty.
	 */
	public String AppID = "YOUR_GDT_APP_ID";
	public String PosID = "YOUR_GDT_POS_ID";
	/**
	 * Ads are enabled only when this is "1"; the "adname" extra can change it.
	 */
	public String adName = "1";
	public NativeExpressAD nativeExpressAD;
	public NativeExpressADView nativeExpressADView=null;
	public boolean isNativeExpressADShow;
	
	/**
	 * There is one holder type per view type: 0 empty, 1 image, 2 text, 3 ad.
	 */
	public class EmptyHolder { }
	public class ImageItemHolder { public TextView titleView;public ImageView imageView; public TextView contentView; public ProgressBar progressBar; }
	public class TextItemHolder  { public TextView titleView; public TextView contentView; }
	public class AdHolder { public TextView markText; public ViewGroup adContainer; }
	
	/**
	 * type is the row's view type. fields is one server row: [0] id, [1] title, [4] image file
	 * name (empty means text-only), [5] summary, [6] optional external URL.
	 */
	public class NewsEntry{
		public int type=1;
		public String[] fields;
	}
	public class NewsAdapter extends BaseAdapter {
		public LayoutInflater listContainer;
		/**
		 * Only the most recently created ad row's holder is kept, and both releaseAd and getView
		 * use it.
		 */
		public AdHolder adHolder = null;
		
		NewsAdapter() {
			listContainer = (LayoutInflater)News.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		public void releaseAd(){
			// releaseAd acts only when the container holds the ad view: it empties and hides the
			// row and destroys that view. Any exception is ignored.
			try{
				
				if(adHolder!=null && adHolder.adContainer.getChildCount()>0){
					adHolder.adContainer.removeAllViews();
					adHolder.adContainer.setVisibility(View.GONE);
					adHolder.markText.setVisibility(View.GONE);
					if (nativeExpressADView != null) {
						nativeExpressADView.destroy();
						nativeExpressADView=null;
					}
				}
			}catch(Exception e){}
		}
		
		@Override
		public int getCount() {
			return itemList.size();
		}
		@Override
		public int getViewTypeCount() {
	       // ListView recycles views per type, so every type from getItemViewType must fall in the
	       // range 0 to 3.
	       return 4;
		 }
		@Override
		public int getItemViewType(int position) {
			// A null entry is drawn as the empty row.
			if(itemList.get(position)==null){
				return 0;
			}else{
				return itemList.get(position).type;
			}
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EmptyHolder emptyHolder=null;
			ImageItemHolder imageItemHolder=null;
			TextItemHolder textItemHolder=null;
			
			int tp = getItemViewType(position);
			// New views are inflated per type and keep their holder in the tag. Recycled views
			// come only from the same type, so the casts below hold.
			if (convertView == null) {
				if (tp==0){
					emptyHolder  = new EmptyHolder();
					convertView = listContainer.inflate(R.layout.activity_null, parent, false);
					convertView.setTag(emptyHolder);
				}else if (tp==1){
					textItemHolder=null;
					convertView = listContainer.inflate(R.layout.activity_news_item1, parent, false);
					imageItemHolder = new ImageItemHolder();
					imageItemHolder.titleView = convertView.findViewById(R.id.title);
					imageItemHolder.imageView = convertView.findViewById(R.id.imageView1);
					imageItemHolder.contentView = convertView.findViewById(R.id.content);
					imageItemHolder.progressBar =convertView.findViewById(R.id.progressBar1);
					convertView.setTag(imageItemHolder);
				}else if (tp==2){
					convertView = listContainer.inflate(R.layout.activity_news_item2, parent, false);
					textItemHolder  = new TextItemHolder();
					textItemHolder.titleView = convertView.findViewById(R.id.title);
					textItemHolder.contentView = convertView.findViewById(R.id.content);
					convertView.setTag(textItemHolder);
				}else{
					adHolder = new AdHolder();
					convertView = listContainer.inflate(R.layout.activity_ad_item, parent, false);
					adHolder.adContainer = convertView.findViewById(R.id.container);
					adHolder.markText =convertView.findViewById(R.id.marktext);
					// The ad container stays hidden until an ad view is attached in the bind step.
					adHolder.adContainer.setVisibility(View.GONE);
					adHolder.markText.setVisibility(View.GONE);
					convertView.setTag(adHolder);
				}
			}else{
				if (tp==0){
				emptyHolder = (EmptyHolder) convertView.getTag();
				}else if (tp==1){
					imageItemHolder = (ImageItemHolder) convertView.getTag();
				}else if (tp==2){
					textItemHolder  = (TextItemHolder) convertView.getTag();
				}else{
					adHolder = (AdHolder) convertView.getTag();
					
				}
			}
			
			if (tp==1){
				imageItemHolder.titleView.setText(itemList.get(position).fields[1]);
				imageItemHolder.contentView.setText(itemList.get(position).fields[5]);
				
				// For example, fields[4] "a.jpg" gives app_url + "uploadfile/s/a.jpg".
				final String url=getString(R.string.app_url)+"uploadfile/s/"+ itemList.get(position).fields[4];
				
				// A new ImageLoadTask starts on every bind, and imgTask keeps only the latest one.
				imgTask=new ImageLoadTask(imageItemHolder.imageView, cacheDir, false);
				
				imgTask.host = new ImageLoadCallback(News.this, imageItemHolder.imageView, imageItemHolder.progressBar);
				imgTask.execute(url);
				
			}else if (tp==2){
				textItemHolder.titleView.setText(itemList.get(position).fields[1]);
				textItemHolder.contentView.setText(itemList.get(position).fields[5]);
			}else if (tp==3){
				if(adHolder!=null){
					// The single ad view is added only to an empty container, so rebinding does
					// not add it twice; render() runs after it is attached.
					if(adHolder.adContainer.getChildCount()==0
							&& nativeExpressADView != null){
						adHolder.adContainer.setVisibility(View.VISIBLE);
						adHolder.markText.setVisibility(View.VISIBLE);
						adHolder.adContainer.addView(nativeExpressADView);
						nativeExpressADView.render();
					}
				}
			}
			return convertView;
		}
	}
	
	/**
	 * sort becomes sortid, tid is sent as "0-vid", and type becomes gettype.
	 */
	public final void loadData(int sort,int tid,int type){
		gettype=type;
		sortid=sort;
		
		// A negative network type is treated as offline. On the first load the retry button shows;
		// otherwise the footer shows an error and is unlocked with tag "0".
		if(PhoneHelper.getNetworkType(News.this)<0){
			if(itemList.size()==0){
				noNetButton.setText(getString(R.string.loadfail));
				noNetButton.setVisibility(View.VISIBLE);
			}else{
				moreBtn.setText(getString(R.string.connectionErr));
				moreBtn.setTag("0");
			}
			return;
		}
		
		// The spinner shows and the retry and footer buttons hide until a callback runs.
		progressBar.setVisibility(View.VISIBLE);
		noNetButton.setVisibility(View.GONE);
		moreBtn.setVisibility(View.GONE);
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("0-action", "getnewslist");
		params.put("0-vid", String.valueOf(tid));
		params.put("0-sid", String.valueOf(sortid));
		params.put("0-gettype", (gettype==0?"new":"old"));
		
		UploadTask.UploadCallback listener =new UploadTask.UploadCallback() {
			@Override
			public void onResult(ArrayList<String[]> list, String response) {
				try{
					// Row 0 is a status row. [0] "Y" means success, and otherwise [1] holds the
					// message to show; on success, [1] "ok" means more pages exist.
					if (list.size()>0){
						if(!list.get(0)[0].equals("Y")){
							noNetButton.setVisibility(View.VISIBLE);
							noNetButton.setText(list.get(0)[1]);
						}else{
							// Rows are read from last to index 1, skipping the status row. A row
							// goes to the end if its id is at most the first item's id, and
							// otherwise to the front. For example, with [9,8], id 10 gives
							// [10,9,8], and id 7 is appended.
							for (int i=list.size()-1;i>0;i--){
								NewsEntry entry=new NewsEntry();
								entry.type=1;
								if(list.get(i)[4].equals("")){
									entry.type=2;
								}
								entry.fields=list.get(i);
								
								if(itemList.size()==0 || (Integer.parseInt(entry.fields[0])<=Integer.parseInt(itemList.get(0).fields[0]))){								
									itemList.add(entry);
								}else{
									itemList.add(0,entry);
								}
								
								if (Integer.parseInt(entry.fields[0])>maxid){
									maxid=Integer.parseInt(entry.fields[0]);
								}
								// minid == 0 counts as unset, so the first row always sets it.
								if (Integer.parseInt(entry.fields[0])<minid || minid==0){
									minid=Integer.parseInt(entry.fields[0]);
								}
							}
							
							// Insert a single ad slot at position 5 once the list is long enough
							if(adName.equals("1")){
								// The list needs more than six entries, and the type check at
								// index 5 stops a second insert while the slot is still there. The
								// ad view itself arrives later in onADLoaded.
								if(itemList.size()>6 && itemList.get(5).type!=3){
									NewsEntry adentry=new NewsEntry();
									adentry.type=3;
									itemList.add(5,adentry);
									
									try {
										int width = ViewGroup.LayoutParams.MATCH_PARENT;
										int height = ViewGroup.LayoutParams.WRAP_CONTENT;
										// This activity is the listener, so results arrive in
										// onADLoaded and onNoAD.
										nativeExpressAD = new NativeExpressAD(News.this, new ADSize(width, height), PosID, News.this);
								        nativeExpressAD.setDownAPPConfirmPolicy(
												DownAPPConfirmPolicy.Default);
							            nativeExpressAD.loadAD(1);
							        } catch (NumberFormatException e) {
							        }
								}
							}
							
							adapter.notifyDataSetChanged();
							// Tag "0" unlocks the footer for another page; tag "1" keeps it inert
							// with the "no more" text.
							if(list.get(0)[1].equals("ok")){
								moreBtn.setText(getString(R.string.loadmore));
								moreBtn.setTag("0");
							}else{
								moreBtn.setText(getString(R.string.nomore));
								moreBtn.setTag("1");
							}
							moreBtn.setVisibility(View.VISIBLE);
						}
					}
				}catch(Exception e){
					
				}
				// This runs even after an exception is caught above, so the spinner always hides
				// once a response arrives.
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onFailure(String response) {
				progressBar.setVisibility(View.GONE);
				// With an empty list the retry button shows; otherwise the footer shows a
				// connection error and is unlocked.
				if(itemList.size()==0){
					noNetButton.setText(getString(R.string.loadfail));
					noNetButton.setVisibility(View.VISIBLE);
					moreBtn.setVisibility(View.GONE);
				}else{
					moreBtn.setText(getString(R.string.connectionErr));
					moreBtn.setTag("0");
					moreBtn.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// app_url is the base URL, and the script name is passed to execute.
		uploadTask=new UploadTask(getString(R.string.app_url));
		uploadTask.params=params;
		uploadTask.listener=listener;
		uploadTask.execute("adhtml_oldmanphone.php");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news);
		
		ImageButton returnBtn = findViewById(R.id.returnbtn);
		returnBtn.setOnClickListener( new Button.OnClickListener() { 
            public void onClick(View v) { 
            	finish();
            }}); 
		ImageButton sortBtn = findViewById(R.id.menubtn);
		sortBtn.setOnClickListener( new Button.OnClickListener() { 
            public void onClick(View v) {
            	Intent menuintent=new Intent(News.this,Newssort.class);
            	menuintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            	// Request code 1 is matched in onActivityResult.
            	startActivityForResult(menuintent,1);
            }});
		titleView = findViewById(R.id.navigationTitle);
		
		noNetButton=findViewById(R.id.noworknettext);
		noNetButton.setVisibility(View.GONE);
		noNetButton.setOnClickListener( new Button.OnClickListener() { 
            public void onClick(View v) { 
            	// Retry reuses the last sort, minid as the vid, and the last gettype.
            	loadData(sortid,minid,gettype);
            }}); 
		progressBar=findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		
		itemList.clear();
		listView = findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ad rows have no fields, so clicks on them are ignored.
				if(itemList.get(position).type==3){
					return;
				}
				
				// The default URL is built from the article id with font size 25; a non-empty
				// fields[6] replaces it.
				String url=getString(R.string.app_url)+"APP/apphtml.php?action=showhtml&vid="+itemList.get(position).fields[0]+"&fontsize=25";
				if (!itemList.get(position).fields[6].isEmpty()){
					url=itemList.get(position).fields[6];
				}
				Intent intent=new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("url", url);
	         	intent.setClass(News.this,Web.class);
	         	startActivity(intent);
			}
        });
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View footer = inflater.inflate(R.layout.activity_newsfooter, listView, false);
		listView.addFooterView(footer);
		moreBtn=footer.findViewById(R.id.button1);
		moreBtn.setVisibility(View.GONE);
		// Tag "1" keeps the footer inert until the first successful load sets "0".
		moreBtn.setTag("1");
		moreBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Tag "1" means a load is running or nothing more to load
				if (v.getTag().toString().equals("1")){
					return;
				}
				
				((Button) v).setText(getString(R.string.loading));
				v.setTag("1");
				
				// "More" asks for older items: gettype 1 sends "old", with minid as the vid.
				loadData(sortid,minid,1);
			}
		});
		
		
		cacheDir=getApplicationContext().getFilesDir().getAbsolutePath()+"/newsimage";
		
		// loadData touches adapter only inside the response callback; the adapter is assigned on
		// the next lines.
		loadData(0,0,0);
		adapter = new NewsAdapter();
		listView.setAdapter(adapter);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null){
			String u=bundle.getString("adname");
			if(!TextUtils.isEmpty(u)){
				adName=u;
			}
			u=bundle.getString("appid");
			if(!TextUtils.isEmpty(u)){
				AppID=u;
			}
			u=bundle.getString("postid");
			if(!TextUtils.isEmpty(u)){
				PosID=u;
			}
		}
		
		if(adName.equals("1")){
	        // The SDK is initialized only when ads are enabled, which may be after the extras
	        // above change adName.
	        GDTAdSdk.init(News.this, AppID);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (nativeExpressADView != null) {
			nativeExpressADView.destroy();
			nativeExpressADView=null;
		}
		
		System.gc();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			super.onActivityResult(requestCode, resultCode, data);
	
			// A null data means Newssort closed without a result, so nothing changes.
			if(data==null){
				return;
			}
			
			// Newssort returns the category title as "resultvalue" and the category id as
			// resultCode, which becomes the new sort. Any exception here is ignored by the
			// surrounding catch.
			if (requestCode==1 ){
				String sorttitle=data.getStringExtra("resultvalue").toString();
				titleView.setText(sorttitle);
				
				// The list, the ad and both id bounds are reset so the new category loads from its
				// newest items.
				itemList.clear();
				adapter.releaseAd();
				moreBtn.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				minid=0;
				maxid=0;
				loadData(resultCode,0,0);
			}
		}catch(Exception e){}
	}
	
	@Override
	public void onResume() {
		Intent intent = new Intent("com.example.oldmanphone.ACTION_ADoff");
		// This broadcast is sent every time the activity resumes.
		sendBroadcast(intent);
	    super.onResume();
	}
	
	@Override
	public void onADLoaded(List<NativeExpressADView> adList) {
		// The old ad view is destroyed and releaseAd empties the container, so getView attaches
		// the new view to an empty slot.
		if (nativeExpressADView != null) {
			nativeExpressADView.destroy();
			nativeExpressADView=null;
		}
		
		adapter.releaseAd();
		
		nativeExpressADView = adList.get(0);
		isNativeExpressADShow=false;
		
		nativeExpressADView.getBoundData().getAdPatternType();
		
		if (!isNativeExpressADShow) {
			// This notify call lets getView attach the new ad view to the ad row.
			adapter.notifyDataSetChanged();
        }
	}
	
	@Override
    public void onADExposure(NativeExpressADView adView) {
		
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {
		Intent intent = new Intent("com.example.oldmanphone.ACTION_ADCLICK");
		// An ad click is passed on as a broadcast.
		sendBroadcast(intent);
    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
    	// Closing the ad hides its row and destroys the view; the type 3 entry stays in itemList.
    	adapter.releaseAd();
    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {
    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {
    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {
    }

    @Override
    public void onNoAD(AdError error) {
    	
    }
}
