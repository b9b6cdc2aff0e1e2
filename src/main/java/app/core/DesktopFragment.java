/*
 * Shows one page of a launcher-style grid of app shortcuts, read from the programlist SQLite
 * table. The first page also has a clock, date and weekday header. onCreateView reads the paging
 * arguments, selects one window of rows with LIMIT, builds the items list and pads it with null
 * cells, then hands it to DesktopAdapter for drawing. Taps go either to built-in screens, chosen
 * by a fixed pseudo package name, or to the installed app's launch intent. On page 0, updateClock
 * re-posts itself through handler every 8 seconds; onResume starts it, and onPause and onDestroy
 * remove the pending callback.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.text.TextHelper;

import com.example.oldmanphone.Huangli;
import com.example.oldmanphone.JisuanmainActivity;
import com.example.oldmanphone.Magnifying;
import com.example.oldmanphone.ProgramList;
import com.example.oldmanphone.R;
import com.example.oldmanphone.Sms;
import com.example.oldmanphone.SmsReceiver;
import com.example.oldmanphone.Sos;
import com.example.oldmanphone.myLocation;

import java.util.ArrayList;
import java.util.Calendar;

public class DesktopFragment extends Fragment
{
    /**
     * Created in onCreateView; the click handler, onResume and onDestroy call notifyDataSetChanged
     * on it to redraw tiles and badges.
     */
    public DesktopAdapter adapter;
    /**
     * One entry per grid cell, where the list index equals the grid position; null entries are
     * blank padding cells.
     */
    public ArrayList<DesktopItem> items = new ArrayList<DesktopItem>();
    public GridView gridView;
    /**
     * Row count for the LIMIT clause of the page query.
     */
    public int nums;
    /**
     * Number of rows skipped by the page query, so each page shows its own slice of programlist.
     */
    public int offset;
    public int pageIndex = 0;
    /**
     * Columns of the grid; it also decides the padding size and the background pattern in getView.
     */
    public int cols;
    /**
     * Grid rows, used to divide the grid height into cell heights.
     */
    public int rows;
    public RelativeLayout timeLayout = null;
    public TextView clockText;//时间文本
    public TextView dateText;//日期文本
    public TextView weekText;//星期文本
    /**
     * 1 selects 12-hour display; onResume re-reads it from setup value 32.
     */
    public int use12Hour = 0;
    /**
     * Scratch value that getView sets before picking a themed background.
     */
    public int columnIndex = 0;
    public TextView timeName;//上下午
    public String timeString;
    /**
     * Index 0 holds the week7 string because Calendar.DAY_OF_WEEK is 1 for Sunday, and updateClock
     * subtracts 1 from it.
     */
    public static String[] weekNames;
    /**
     * "0" means the default theme; an empty setup value is turned into "0" in onCreateView.
     */
    public String themeFlag;
    /**
     * Compared with pageIndex to put the edit tile only on the last page.
     */
    public int pageCount;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request code 1 is used only when opening the Sms screen. On return, an AdapterRefresher
    	// for this fragment is set again as SmsReceiver.listener so that new messages refresh the
    	// grid.
    	if(requestCode==1)
    		SmsReceiver.listener = new AdapterRefresher(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.activity_desktoplist, container, false);
        //GridView
        gridView = view.findViewById(R.id.gridView1);
        // A ColorDrawable of 0 is fully transparent, so a tapped cell shows no highlight.
        gridView.setSelector(new ColorDrawable(0));
        // 点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) 
			{
                // Null padding cells ignore taps.
                if(items.get(position)==null)
                    return;
                Intent intent = new Intent();
                // Built-in features use fixed pseudo package names. Branches that return start
                // their own activity; the rest fall through to startActivity at the end.
                if(items.get(position).packageName.equals("sanyanggjbtn"))
                {
                    // Builds a "news" action intent whose extras come from setup values 27, 28 and
                    // 44.
                    intent = new Intent("news");
            		intent.putExtra("adname", AppHelper.getSetupValue(27));
            		intent.putExtra("appid", AppHelper.getSetupValue(28)); 
            		intent.putExtra("postid", AppHelper.getSetupValue(44));
            		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                else if(items.get(position).packageName.equals("editdesktopbtn"))
                {
                    intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), ProgramList.class);
                    // Started through PhoneHelper.currentActivity with code 20004, so this
                    // fragment's onActivityResult does not receive the result.
                    PhoneHelper.currentActivity.startActivityForResult(intent,20004);
                    return;
                }
                else if(items.get(position).packageName.equals("sms"))
                {
                	intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                	intent.setClass(getActivity(), Sms.class);
                	// Started from the fragment with code 1 so that onActivityResult re-registers
                	// the SMS listener. The unread count is then zeroed and the grid redrawn to
                	// hide the badge.
                	DesktopFragment.this.startActivityForResult(intent,1);
                	AppConfig.newSmsCount=0;
                	adapter.notifyDataSetChanged();
                	return;
                }
                else if(items.get(position).packageName.equals("mylocation"))
                {
                	intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                	intent.setClass(getActivity(), myLocation.class);
                }
                else if(items.get(position).packageName.equals("soscall"))
                {
                	intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                	intent.setClass(getActivity(), Sos.class);
                }
                else if(items.get(position).packageName.equals("Magnifying"))
                {
                	intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                	intent.setClass(getActivity(), Magnifying.class);
                	// Code 200 gets no special handling in onActivityResult.
                	DesktopFragment.this.startActivityForResult(intent,200);
                	return ;
                	
                }
                else if(items.get(position).packageName.equals("jisuan"))
                {
                	intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                	intent.setClass(getActivity(), JisuanmainActivity.class);
                }                
                else
                {
                    // getLaunchIntentForPackage returns null for a package with no launch
                    // activity. addFlags then throws, the catch logs it, and the failure message
                    // box below is shown.
                    try
                    {
                        PackageManager packageManager = getActivity().getPackageManager();
                        intent = packageManager.getLaunchIntentForPackage(items.get(position).packageName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        if(intent.resolveActivity(packageManager) != null)
                        {
                            startActivity(intent);
                            //此处表示用户正在使用，设置推送状态为无新数据
                            DatabaseHelper mydbHelper = new DatabaseHelper();
                            mydbHelper.openDatabase();
                            // Creates the table if it is missing so the following UPDATE cannot
                            // fail on an absent table.
                            mydbHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text"
                    				+ ",versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer"
                    				+ ",numsNew integer)");
                            // Clears the stored push count and the in-memory flag, so the badge
                            // disappears now and on the next load.
                            mydbHelper.database.execSQL("update programlist set numsNew=0 where packageName=?"
        						, new String[]{items.get(position).packageName});
                            items.get(position).hasNewItems=false;
                            adapter.notifyDataSetChanged();
                            return ;
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    // Reached when the launch intent could not be built or resolved; the message
                    // box receives the package name.
                    PhoneHelper.startMessageBox(getActivity()
    						,getString(R.string.MessageTitle)
    						,getString(R.string.runappfail)
    						,getString(R.string.button_yes)
    						,getString(R.string.button_no)
    						, 0,items.get(position).packageName,0);
                    return;
                }
                // Shared start for the news, mylocation, soscall and jisuan branches.
                startActivity(intent);
			}
        }
        );
        // The adapter constructor calls getActivity(), so it must run while the fragment is
        // attached.
        adapter = new DesktopAdapter();
        gridView.setAdapter(adapter);

        //获取参数
        pageIndex = getArguments().getInt("pageindex");
        offset = getArguments().getInt("offset");
        nums = getArguments().getInt("nums");
        rows = getArguments().getInt("rows");
        cols = getArguments().getInt("cols");
    	pageCount = getArguments().getInt("pagecount");
        gridView.setNumColumns(cols);

        timeLayout = view.findViewById(R.id.timelayout);
        // Only the first page shows the clock header.
        if (pageIndex == 0) 
            timeLayout.setVisibility(RelativeLayout.VISIBLE);
        else
        	timeLayout.setVisibility(RelativeLayout.GONE);
        
        timeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
                Intent intent = new Intent();
                // Passes the weekday text that updateClock displayed.
                intent.putExtra("week",weekText.getText());
            	intent.setClass(DesktopFragment.this.getActivity(), Huangli.class);
            	DesktopFragment.this.startActivity(intent);
			}
        }
        );

        // These statics are shared by all instances. Resetting them makes the next updateClock
        // redraw even if another page already showed this minute.
        lastDay = -1;
        lastMinute = -1;
        if (pageIndex == 0) 
        {
            // Clock views are bound only on page 0; on other pages they stay null, which is why
            // all clock work checks pageIndex == 0.
            weekNames = new String[]{
                    getString(R.string.week7)
                    , getString(R.string.week1)
                    , getString(R.string.week2)
                    , getString(R.string.week3)
                    , getString(R.string.week4)
                    , getString(R.string.week5)
                    , getString(R.string.week6)};

            // 初始化时间控件
            clockText = view.findViewById(R.id.digitalClock1);
            dateText = view.findViewById(R.id.datetext1);
            weekText = view.findViewById(R.id.weektext);
            timeName = view.findViewById(R.id.timename);
        } 
        
        // 查询
        String sql = "select * from programlist";
        // Rows with fixed='1' appear only when checked='1'. For example, fixed=1 with checked=0 is
        // left out.
        sql += " where fixed!='1' or (fixed='1' and checked='1')";
        // SQLite reads "LIMIT a,b" as offset a, count b. With offset 8 and nums 8, this page gets
        // the 9th to 16th rows in descending sort order.
        sql += " order by sort desc limit " + offset + "," + nums;
        DatabaseHelper dbHelper = new DatabaseHelper();
        Cursor cursor = dbHelper.queryWithExec("create table if not exists programlist(ID integer primary key,appName text,packageName text"
				+ ",versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer"
				+ ",numsNew integer)",sql);
        // 获取数据
        items.clear();
        while (!cursor.isAfterLast()) 
        {
            DesktopItem item = new DesktopItem();
            item.packageName =  cursor.getString(cursor.getColumnIndex("packageName"));
            // A row with an empty appName keeps a null label and iconPath, so getView loads both
            // from PackageManager.
            item.label = null;
            item.iconPath = null;
            // A positive numsNew turns on the badge in getView.
            item.hasNewItems = cursor.getInt(cursor.getColumnIndex("numsNew"))>0;
            if(cursor.getString(cursor.getColumnIndex("appName"))!=null 
            		&& !cursor.getString(cursor.getColumnIndex("appName")).equals(""))
            {
                item.label = cursor.getString(cursor.getColumnIndex("appName"));
                String confile = "";
                // Built-in tiles store a drawable resource id as a string. getView passes any
                // non-null iconPath to Integer.valueOf, so appIconfile must also hold a numeric
                // resource id.
                if(item.packageName.equals("sms"))
                {
                	confile = String.valueOf(R.drawable.sms);
                	// Registering here lets incoming SMS refresh this page's grid.
                	SmsReceiver.listener = new AdapterRefresher(this);//收到短信刷新界面 
                }
                else if(item.packageName.equals("soscall"))
                {
                	confile = String.valueOf(R.drawable.sos);                	                	
                }
                else if(item.packageName.equals("mylocation"))
                {
                	confile = String.valueOf(R.drawable.location);
                }
                else if(item.packageName.equals("sanyanggjbtn"))
                {
                	confile = String.valueOf(R.drawable.favicon);
                }
                else if(item.packageName.equals("Magnifying"))
                {
                	confile = String.valueOf(R.drawable.magnifying);
                }
                else if(item.packageName.equals("jisuan"))
                {
                	confile = String.valueOf(R.drawable.jisuan);
                }
                else
                {
                	confile = cursor.getString(cursor.getColumnIndex("appIconfile"));
                }
                item.iconPath = confile;
            }
            items.add(item);
            // A null sort is saved as 0 for later queries; the rows already in this cursor are not
            // reordered.
            if(cursor.getString(cursor.getColumnIndex("sort"))==null)
            {
                dbHelper.openDatabase();
	            dbHelper.database.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text"
	    				+ ",versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer"
	    				+ ",numsNew integer)");
	            dbHelper.database.execSQL("update programlist set sort=0 where packageName=?"
					, new String[]{item.packageName});                   	
            }            
            cursor.moveToNext();
        }
        cursor.close();
        // Adds the edit tile to the last page unless setup value 7 is "1".
        if(!AppHelper.getSetupValue(7).equals("1")&&pageIndex==pageCount-1)
        {
	        // 添加删除添加新的应用
	        DesktopItem item = new DesktopItem();
			item.label = getString(R.string.selectprogram);
	        item.packageName = "editdesktopbtn";
			item.iconPath = String.valueOf(R.drawable.add);
	        items.add(item);
        }
        // 填补格子
        for(int i=items.size();i<(pageIndex==0?cols*2:cols*3);i++)
            items.add(null);
        adapter.notifyDataSetChanged();
        
    	dbHelper.checkOpen();
		themeFlag = AppHelper.getSetupValue(6);
		
		// An unset theme value counts as the default theme.
		if(themeFlag.equals("")){
			themeFlag = "0";
		}
		
		// Non-default themes recolour the header and grid and show the divider view.
		if(!themeFlag.equals("0")){
			timeLayout.setBackgroundResource(R.color.help_view);
			gridView.setBackgroundResource(R.color.black);
			TextView tt = view.findViewById(R.id.line);
			tt.setVisibility(View.VISIBLE);
		}
		
        return view;
    }

	/**
	 * 关闭窗体
	 */
    @Override
    public void onDestroy() 
    {
        // Removing tickRunnable stops the 8-second loop. The static SMS listener is then cleared,
        // and the list emptied and redrawn.
        super.onDestroy();
        // 注销计时器
        if(pageIndex==0)
        	handler.removeCallbacks(tickRunnable);
    	SmsReceiver.listener = null;
    	items.clear();
    	adapter.notifyDataSetChanged();
    	System.gc();
    }

    @Override
    public void onResume()
    {
        // 重启计时器
        if(pageIndex==0)
        {
	        // Re-reads the 12-hour setting on each resume. The updateClock call draws at once and
	        // schedules the next tick.
	        use12Hour = 0;
			if(AppHelper.getSetupValue(32).equals("1"))
				use12Hour = 1;
	        updateClock();
	        // Redraws so a pending SMS badge shows after returning.
	        if(AppConfig.newSmsCount>0)
	        	adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * A Handler made with no Looper argument binds to the creating thread's Looper, so the ticks
     * run on that thread.
     */
    public final Handler handler = new Handler();
    public Runnable tickRunnable = new Runnable() 
    {
        @Override
        public void run() 
        {
        	updateClock();
        }
    };

    public static int currentHour;
    /**
     * -1 never equals a real minute or day, so it forces a redraw on the next tick.
     */
    public static int lastMinute=-1;
    public static int lastDay=-1;
    /**
     * 计时器更新方法
     */
    public final void updateClock() 
    {
        // The whole update is wrapped in a catch that ignores exceptions, so postDelayed below
        // still runs and the loop keeps going.
        try
    	{
    		// Text is rebuilt only when the minute changes. With an 8-second tick, the display
    		// lags a minute change by at most about 8 seconds.
    		if(lastMinute!=Calendar.getInstance().get(Calendar.MINUTE))
    		{
    		    lastMinute = Calendar.getInstance().get(Calendar.MINUTE);
                timeString = "";
                // In 12-hour mode, hour 13 gives "01", hour 0 gives "12" and hour 12 stays "12";
                // minutes are always two digits.
                currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (use12Hour == 1) 
                {
                	timeName.setText(PhoneHelper.getDayPeriod(currentHour));
                    if (currentHour > 12) 
                    {
                        // 格式化时间为00:00
                        timeString = String.format("%02d", currentHour - 12)
                                + ":" + String.format("%02d", lastMinute);
                    } 
                    else
                        timeString = String.format("%02d", currentHour == 0 ? 12 : currentHour) + ":"
                                + String.format("%02d", lastMinute);
                } 
                else 
                {
                	timeName.setText("");
                    timeString = String.format("%02d", currentHour) + ":"
                            + String.format("%02d", lastMinute);
                }
                // 更新time
                clockText.setText(timeString);
                // Weekday and date are rebuilt only when the day of the month changes.
                if(lastDay!=Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                {
	                // 更新Date
	                lastDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	                CalendarDate date=new CalendarDate(Calendar.getInstance());  
	                // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives indexes 0 to 6 into
	                // weekNames.
	                weekText.setText(weekNames[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
	                // Calendar.MONTH is zero-based, so March (2) shows as 3; the CalendarDate text
	                // is appended after two spaces.
	                dateText.setText(Calendar.getInstance().get(Calendar.MONTH) + 1 + getString(R.string.month)
	                        + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)+ getString(R.string.day)
	                        + "  " + date.toString());
                }
    		}
    	}
    	catch(Exception ex){}

        // 8秒后再执行
        handler.postDelayed(tickRunnable, 8000);
    }

    @Override
    public void onPause()
    {
		super.onPause();
        // 暂停计时器
        if(pageIndex==0)
        {
	        handler.removeCallbacks(tickRunnable);
	        // Resetting lastMinute makes the next resume redraw the time even within the same
	        // minute.
	        lastMinute=-1;
        }
    }

    /**
     * 适配器
     */
    public class DesktopAdapter extends BaseAdapter
    {
        public LayoutInflater inflater;
        public PackageManager packageManager;
        public ApplicationInfo appInfo;

        public DesktopAdapter()
        {
            // Caches the PackageManager and inflater from the host activity, so the adapter must
            // be built while attached.
            this.packageManager = getActivity().getPackageManager();
            this.inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself rather than the DesktopItem; callers use the items list
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = null;
            ItemViewHolder holder = null;
            // New views are inflated only when nothing is recycled. Themed font size and
            // background are applied only at that point, so a recycled view keeps the styling
            // chosen for the position it was first made for.
            if(convertView==null)
            {
                holder = new ItemViewHolder();
                v = inflater.inflate(R.layout.activity_programitem_grid, null);                
                holder.container = v.findViewById(R.id.mainlayout);
                holder.icon = v.findViewById(R.id.imageView1);
                holder.title = v.findViewById(R.id.textView1);
                holder.countText = v.findViewById(R.id.counttext);
                // 非默认主题时设置字号和背景
                if (!themeFlag.equals("0")) {
                	if(cols==3)
                	{
                		// With 3 columns, backgrounds alternate by position % 2; for example,
                		// position 4 gives 0.
                		columnIndex = position%(cols-1);
                		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-4));
                	}
                	else
                	{
                		// Otherwise position % 4 % 3 is used; for example, position 5 gives 1 and
                		// position 3 gives 0.
                		columnIndex = position%4%3;
                		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(0));
                	}
                	holder.container.setBackgroundResource(AppConfig.getItemBackground(columnIndex));
                }
                
                
                v.setTag(holder);
            }
            else
            {
                v = convertView;
                holder = (ItemViewHolder)v.getTag();
            }
            // 重新计算高度
            android.view.ViewGroup.LayoutParams params = holder.container.getLayoutParams();
            // Cell height is grid height / rows minus the spacing. For example, 1200 / 4 - 10 =
            // 290. getHorizontalSpacing needs API 16, so older versions subtract 2.
            if(Build.VERSION.SDK_INT>=16)
            	params.height = DesktopFragment.this.gridView.getHeight()/rows-DesktopFragment.this.gridView.getHorizontalSpacing();
            else
            	params.height = DesktopFragment.this.gridView.getHeight()/rows-2;
            if(items.get(position)!=null)
            {
	            //初始化
	            if(items.get(position).iconPath==null)
	            {
	            	try
	    			{
				        appInfo = packageManager.getPackageInfo(items.get(position).packageName, 0).applicationInfo;
		        		holder.title.setText(appInfo.loadLabel(packageManager).toString());
		                holder.icon.setImageDrawable(appInfo.loadIcon(packageManager));
	    			}
	    			catch(NameNotFoundException ex)
	    			{
	    				holder.icon.setImageResource(R.drawable.noexists);
	                    holder.title.setText(getString(R.string.appnoexists));
	    			}
	            }
	            else
	            {
                    // iconPath is parsed as a drawable resource id.
                    holder.icon.setImageResource(Integer.valueOf(items.get(position).iconPath));
                    holder.title.setText(items.get(position).label);
	            }
                // The message and sms tiles use global unread counters; other tiles use their own
                // hasNewItems flag.
                if(items.get(position).packageName.equals("message"))
                {
                	holder.countText.setVisibility(AppConfig.newMessageCount>0?View.VISIBLE:View.GONE);
                }
                else if(items.get(position).packageName.equals("sms"))
                {
                	holder.countText.setVisibility(AppConfig.newSmsCount>0?View.VISIBLE:View.GONE);
                }
                //有新推送，显示标记
                else if(items.get(position).hasNewItems==true) 
                {
                	holder.countText.setVisibility(View.VISIBLE);
                }
                else
                	holder.countText.setVisibility(View.GONE);
            }
            else
            {
                // Padding cells get an empty icon and title.
                holder.icon.setImageDrawable(null);
                holder.title.setText("");
            }
            return v;
        }
    }

    /**
     * Item类
     */
    public class DesktopItem
    {
        /**
         * iconPath is left null, which getView treats as "load from the package".
         */
        public DesktopItem()
        {
            label = "";
            packageName = "";
            hasNewItems = false;
        }

        public String label;
        public String packageName;
        public String iconPath;
        public boolean hasNewItems;
    }

    /**
     * ItemViewHolder类
     */
    public static class ItemViewHolder
    {
    	/**
    	 * The cell root whose height and themed background getView sets.
    	 */
    	public RelativeLayout container;
        public ImageView icon;
        public TextView title;
        public TextView countText;
    }
}
