/*
 * Static helpers shared by the app's activities, most of them reading the activity that
 * initEnvironment stores, so initEnvironment has to run first. Dialing sends emergency numbers
 * straight to the system emergency dialer. Other numbers are checked against a blacklist table and
 * the contacts provider, both matched on several spellings of the number from phoneVariants; the
 * call is then placed directly or a prompt activity opens. Other helpers save system messages to
 * SQLite and flag the home screen, show stored times relative to today, report the network type,
 * save bitmaps as JPEG and hex-encode MD5 digests.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.RequiresApi;

import app.text.TextHelper;

import com.example.oldmanphone.Messagebox;
import com.example.oldmanphone.R;
import com.example.oldmanphone.callblacktishi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PhoneHelper {
    /**
     * Context for checkPermissions, dial, lookupContact and formatMessageTime; it stays null until
     * initEnvironment sets it, and those methods dereference it without a null check.
     */
    public static Activity currentActivity=null;
    public static void vibrate(Activity act) {
        // Android reads the first value as a delay, so this waits 10 ms and then vibrates 100 ms;
        // the -1 repeat index plays the pattern once.
        long[] pattern = { 10, 100 };
        Vibrator vibrator = (Vibrator) act
                .getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);
    }
    public static interface MessageListener{ }
    /**
     * saveInfoMessage casts this to HomeScreen, so anything assigned here must be a HomeScreen or
     * that cast throws ClassCastException.
     */
    public static MessageListener messageListener;
    public static int screenWidth;//屏幕的宽，单位像素
    public static int screenHeight;//屏幕的高，单位像素
    public static void  initEnvironment(Activity act){
        // The database path and current activity are stored first, so helpers that open the
        // database or read currentActivity work once this method returns.
        DatabaseHelper.dbPath=act.getFilesDir().getPath();
        PhoneHelper.currentActivity=act;

        AppConfig.cachePath=act.getCacheDir().getPath();
        // Each folder sits directly under the internal files directory, so the single-level mkdir
        // calls below can create them.
        AppConfig.photoDir=act.getApplicationContext().getFilesDir().getAbsolutePath() +  "/photo";//照片文件保存目录
        AppConfig.voiceDir=act.getApplicationContext().getFilesDir().getAbsolutePath() +  "/voice";//声音文件保存目录
        AppConfig.appIconDir=act.getApplicationContext().getFilesDir().getAbsolutePath() +  "/appicon";//应用图标保存目录
        AppConfig.connactDir=act.getApplicationContext().getFilesDir().getAbsolutePath() +  "/connact";//联系人文件保存目录
        AppConfig.imageDir=act.getApplicationContext().getFilesDir().getAbsolutePath();//背景图及裁剪临时图目录
        //App的语音存放目录
        File voice=new File(AppConfig.voiceDir);
        if (!voice.exists())
        {
            // mkdir creates only the last path level and its boolean result is ignored, so a
            // failed creation goes unnoticed here.
            voice.mkdir();
        }
        //App的照片存放目录
        File photo=new File(AppConfig.photoDir);
        if (!photo.exists())
        {
            photo.mkdir();
        }
        //App的应用图标存放目录
        File application_photo=new File(AppConfig.appIconDir);
        if (!application_photo.exists())
        {
            application_photo.mkdir();
        }
        //App的联系人存放目录
        File connact_photo=new File(AppConfig.connactDir);
        if (!connact_photo.exists())
        {
            connact_photo.mkdir();
        }

        // Screen size is read once from the current window's default display; later rotations do
        // not refresh screenWidth and screenHeight.
        final DisplayMetrics dm = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        PhoneHelper.screenHeight=dm.heightPixels;
        PhoneHelper.screenWidth=dm.widthPixels;
    }

    //检查权限 - 23以上才检测
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean checkPermissions(String[] permissions) {
        // Stops at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            int res =currentActivity.checkSelfPermission(permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    //紧急电话都拨号,黑名单显示，交白名单直接拨号，其他显示拨号界面
    public static void dial(String tel) {
        Intent intent;
        //紧急电话
        if(Arrays.asList(AppConfig.emergencyNumbers()).contains(tel))
        {
            String pkg="com.android.phone";
            String cls="com.android.phone.EmergencyDialer";
            ComponentName component=new ComponentName(pkg,cls);
            // Emergency numbers skip the blacklist and contact checks and get an explicit
            // ACTION_CALL to the system phone app's emergency dialer component.
            intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));
            intent.setComponent(component);
            currentActivity.startActivity(intent);
            return;
        }
        boolean isblack=PhoneHelper.isBlacklisted(tel);
        if (!isblack)
        {
            // With sfrom true, lookupContact returns 1 whenever setup value 1 is not "1", so every
            // non-blacklisted number is then called directly; a failed directCall still falls
            // through to the prompt.
            int lr=PhoneHelper.lookupContact(tel, true);
            if (lr==1 && PhoneHelper.directCall(currentActivity,tel))//存在联系人则直接拨打，拨打失败时显示拨号提示界面
            {
                return;
            }
        }
        // Fallback for blacklisted, unknown or failed calls: the prompt activity gets the number
        // plus a text chosen by blacklist state, and REORDER_TO_FRONT brings an existing instance
        // forward instead of stacking a new one.
        intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("phoneNumber",tel);
        intent.putExtra("titext",currentActivity.getString(isblack? R.string.callblacktishi:R.string.callkunowtishi));
        intent.setClass(currentActivity, callblacktishi.class);
        currentActivity.startActivity(intent); //显示拨号提示界面
    }
    //实现拨打电话功能
    public static boolean directCall(Context context, String number) {
        try {
            // The runtime CALL_PHONE check goes through currentActivity, not the passed context;
            // any exception from startActivity also yields false, so dial can show its prompt.
            if(Build.VERSION.SDK_INT >= 23) {
                if (!checkPermissions(new String[]{Manifest.permission.CALL_PHONE})) {
                    return false;
                }
            }
            Uri uri = Uri.parse("tel:" + number);
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void startMessageBox(Activity act,String title,String tishitxt,String okbtntxt,String cancelbtntxt,int icontype,String resultvalue,int resultcode)
    {
        if (act==null)
        {
            // A null act falls back to the shared current activity.
            act=PhoneHelper.currentActivity;
        }
        Intent intent =new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(act, Messagebox.class);
        // Concatenating with "" turns a null argument into the text "null"; resultvalue is passed
        // as is, so a null there stays null.
        intent.putExtra("title",""+title);
        intent.putExtra("messagetxt",""+tishitxt);
        intent.putExtra("okbtntxt",""+okbtntxt);
        intent.putExtra("cancelbtntxt",""+cancelbtntxt);
        intent.putExtra("icontype",icontype);
        intent.putExtra("resultvalue",resultvalue);
        intent.putExtra("resultCode",resultcode);//返回标识
        //resultcode为0时使用默认请求码20000
        int requestcode=resultcode;
        // Zero is swapped for 20000, so a caller passing 0 must look for request code 20000 in
        // onActivityResult, while the resultCode extra still carries 0.
        if (resultcode==0)
        {
            requestcode=20000;
        }
        act.startActivityForResult(intent, requestcode);
    }
    public static void saveInfoMessage(String infotype,String title,String txt)
    {
        // Rows are stored with readyet 1 and a "yyyy-MM-dd HH:mm" time, the same pattern
        // formatMessageTime parses.
        DatabaseHelper db=new DatabaseHelper();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm", Locale.getDefault());
        Date curDate = new Date(System.currentTimeMillis());// 获取当前系统时间
        String time = dateFormat.format(curDate);
        String readyet="1";//0为未读，1为已读
        String sql="create table if not exists information" +
                "(ID integer primary key," +
                "infotype integer,title text,time text,txt text,readyet integer)";
        // The table is created on first use; openDatabase must come before the statements because
        // they run on the static DatabaseHelper.database.
        db.openDatabase();
        DatabaseHelper.database.execSQL(sql);
        DatabaseHelper.database.execSQL("insert into information (infotype,title," +
                        "txt,readyet,time) values (?,?,?,?,?)"
                ,new String[]{infotype,title,txt,readyet,time});
        db.checkOpen();
        //标记有新消息
        AppConfig.newMessageFlag=1;
        // When a home screen is registered, its settings badge is shown and an info line says a
        // new system message arrived.
        if (messageListener!=null)
        {
            HomeScreen homeScreen=(HomeScreen) messageListener;
            homeScreen.activity.settingCount.setVisibility(View.VISIBLE);
            homeScreen.activity.showInfoText("有新的系统消息");
        }
    }
    //目前网络的类型，如果没有网络，返回-1
    public static int getNetworkType(Activity act) {
        // Returns a ConnectivityManager type constant such as TYPE_WIFI or TYPE_MOBILE, or -1 when
        // there is no service, no active network or it is not available.
        int netType = -1;

        Context context =act.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return netType;
        }
        NetworkInfo networkInfo =cm.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isAvailable()) {
            return netType;
        }
        netType = networkInfo.getType();
        return netType;
    }
    public static String getDayPeriod(int hours)
    {
        String dayperiod="";
        // The hours 6, 12 and 18 each get their own label; 19 and above, 13–17, 7–11 and
        // everything below 6 (including negatives) fall into the ranges between them.
        if (hours>18)
        {
            dayperiod="晚上";
        }
        else if (hours==18)
        {
            dayperiod="傍晚";
        }
        else if (hours>12)
        {
            dayperiod="下午";
        }
        else if (hours==12)
        {
            dayperiod="中午";
        }
        else if (hours>6)
        {
            dayperiod="上午";
        }
        else if (hours==6)
        {
            dayperiod="早上";
        }
        else
        {
            dayperiod="凌晨";
        }
        return dayperiod;
    }

    //消息存放的時間
    public static String formatMessageTime(String time)//將时间日期格式变成“昨天、前天、几号”等
    {
        try {
            DateFormat formatter = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm", Locale.getDefault());
            // Parsing uses the pattern saveInfoMessage writes; other text throws ParseException
            // and the input is returned unchanged.
            Date date = formatter.parse(time);
            Calendar beforeday = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            Calendar daybyfore = Calendar.getInstance();
            beforeday.setTime(date);
            yesterday.setTime(date);
            // Shifting the message date forward one or two days and comparing with today finds
            // "yesterday" and "the day before"; Calendar rolls months and years, so a message on a
            // month's last day still matches a today in the next month.
            yesterday.add(Calendar.DAY_OF_MONTH, 1);
            daybyfore.setTime(date);
            daybyfore.add(Calendar.DAY_OF_MONTH, 2);
            //得到指定日期是哪一年
            int whatyear = beforeday.get(Calendar.YEAR);
            int whatmonth = beforeday.get(Calendar.MONTH)+1;
            int whatday = beforeday.get(Calendar.DAY_OF_MONTH);
            // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); subtracting one gives 0 to 6, which is
            // why case 0 maps to week7.
            int whatweek = beforeday.get(Calendar.DAY_OF_WEEK) - 1;
            String hour=String.valueOf(beforeday.get(Calendar.HOUR_OF_DAY));
            // Pads single digits, so hour 9 becomes "09".
            if (hour.length()==1)
            {
                hour="0"+hour;
            }
            String minute=String.valueOf(beforeday.get(Calendar.MINUTE));
            if (minute.length()==1)
            {
                minute="0"+minute;
            }
            //当前日期
            Calendar curbeforday = Calendar.getInstance();
            Date curdate = new Date();
            curbeforday.setTime(curdate);
            int curwhatyear = curbeforday.get(Calendar.YEAR);
            int curwhatmonth = curbeforday.get(Calendar.MONTH)+1;//月份是从0开始的，所以要加1
            int curwhatday = curbeforday.get(Calendar.DAY_OF_MONTH);
            String week="";
            switch (whatweek) {
                case 1:
                    week = currentActivity.getString(R.string.week1) ;
                    break;
                case 2:
                    week = currentActivity.getString(R.string.week2) ;
                    break;
                case 3:
                    week = currentActivity.getString(R.string.week3) ;
                    break;
                case 4:
                    week = currentActivity.getString(R.string.week4) ;
                    break;
                case 5:
                    week =currentActivity.getString(R.string.week5) ;
                    break;
                case 6:
                    week = currentActivity.getString(R.string.week6) ;
                    break;
                case 0:
                    week = currentActivity.getString(R.string.week7) ;
                    break;
                default:
                    break;
            }
            // A message from today shows only the time, with a leading space, for example "
            // 08:05".
            if (whatyear == curwhatyear && whatmonth == curwhatmonth && whatday == curwhatday)
            {
                return " "+hour+":"+minute;
            }
            else if (yesterday.get(Calendar.YEAR)==curwhatyear&&yesterday.get(Calendar.MONTH)+1==curwhatmonth&&yesterday.get(Calendar.DAY_OF_MONTH)==curwhatday)
            {
                return currentActivity.getString(R.string.yesterday) +" "+hour+":"+minute;//"昨天 23:04";
            }
            else if (daybyfore.get(Calendar.YEAR)==curwhatyear&&daybyfore.get(Calendar.MONTH)+1==curwhatmonth&&daybyfore.get(Calendar.DAY_OF_MONTH)==curwhatday)
            {
                return currentActivity.getString(R.string.daybefore) +" "+hour+":"+minute;//"前天 23:04";
            }
            else
            {
                String month=String.valueOf(whatmonth);
                if (month.length()==1)
                {
                    month="0"+month;
                }
                String day=String.valueOf(whatday);
                if (day.length()==1)
                {
                    day="0"+day;
                }
                // Older messages show "MM/dd HH:mm" within the current year and add the year
                // otherwise.
                if (whatyear==curwhatyear)
                {
                    return month+"/"+day+""+" "+hour+":"+minute;//"01/03 23:04";
                }
                else
                {
                    return whatyear+"/"+month+"/"+day+""+" "+hour+":"+minute;//"2017/01/03 23:04";
                }
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static boolean isBlacklisted(String tel)
    {
        DatabaseHelper db=new DatabaseHelper();
        // One "tel=?" placeholder is joined with "or" for each variant, so the five variants bind
        // to five placeholders.
        String[] teln=PhoneHelper.phoneVariants(tel);
        String fv="";
        for (int i=0;i<teln.length;i++)
            {
                if (!fv.isEmpty())
                {
                    fv = TextHelper.concatTwo(fv , " or ");
                }
            fv = TextHelper.concatTwo(fv , " tel=? ");
            }
        String sql="select tel from phoneblacklist where "+fv;
        // The create-table statement goes along with the query, so an empty install has the table
        // before it is searched.
        Cursor c=db.queryWithArgs("create table if not exists phoneblacklist(ID integer primary key,tel text)",
        sql,teln);
        // The cursor is closed before returning; any matching row makes the number blacklisted.
        int icount=c.getCount();
        c.close();
        if (icount>0)
        {
            return true;
        }
        else
        {
            db.checkOpen();
            return false;
        }
    }

    //查找该电话号码是否在通讯录中：1存在，0不存在，-1出错或无权限
    public static int lookupContact(String tel,boolean sfrom)
    {
        Cursor mCursor = null;
        try
        {
            //开关未开启时直接返回1
            if (!AppHelper.getSetupValue(1).equals("1"))
            {
                //開關沒開時
                if (sfrom)//開關沒開
                {
                    return 1;
                }
            }
            if(Build.VERSION.SDK_INT >= 23) {
                if (!checkPermissions(new String[]{Manifest.permission.READ_CONTACTS})) {
                    return -1;
                }
            }
            String[] proj = { ContactsContract.PhoneLookup.DISPLAY_NAME };
            String selection="";
            String[] selectionArgs=phoneVariants(tel);
            for (int i=0;i<selectionArgs.length;i++)
            {
                if (!selection.isEmpty()) {
                    selection = selection + " or ";
                }
                // data1 is compared with its spaces stripped, so stored numbers with spaces match
                // the variants, which have none except possibly the raw input.
                selection = selection + " REPLACE(data1,' ','') =?";
            }

            mCursor = currentActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj, selection, selectionArgs, null);
            if (mCursor != null) {
                // Only the display-name column was requested, so any other column count is treated
                // as an error: an info message of type "3" with the number is saved and -1
                // returned.
                if (1 != mCursor.getColumnCount()) {
                    // error...
                    mCursor.close();
                    PhoneHelper.saveInfoMessage("3","",tel);
                    return -1;
                }
                else if (mCursor.getCount()>0)
                {
                    mCursor.close();
                    return 1;
                }
                else
                {
                    mCursor.close();
                    return 0;
                }
            }
        }
        catch (Exception ee)
        {
            return -1;
        }
        // Reached only when the provider returns a null cursor, which is reported as not found.
        return 0;
    }
    //去掉号码中的-、空格及+86前缀
    public static String normalizeNumber(String tel)
    {
        if (tel==null)
        {
            return "";
        }
        // Example: "+86 123-4567-8901" becomes "+8612345678901" and then "12345678901"; the length
        // check keeps a bare "+86" unchanged.
        String number=tel.replace("-","").replace(" ","");
        if (number.length()>3&&number.substring(0,3).equals("+86"))
        {
            number=number.substring(3);
        }
        return number;
    }
    public static String[] phoneVariants(String tel)
    {
        String number=normalizeNumber(tel);
        String dashed,withPrefix,dashedWithPrefix;
        // Always returns five entries. An 11-digit number such as "12345678901" adds
        // "123-4567-8901", "+8612345678901" and "+86123-4567-8901"; any other length repeats the
        // normalized form three times, and the raw input comes last.
        if (number.length()==11)
        {
            //手机号码时处理
            dashed=number.substring(0,3)+"-"+number.substring(3,7)+"-"+number.substring(7);
            withPrefix=TextHelper.concatTwo("+86",number);
            dashedWithPrefix=TextHelper.concatTwo("+86",dashed);
        }
        else
        {
            dashed=number;
            withPrefix=dashed;
            dashedWithPrefix=withPrefix;
        }
        return new String[]{number,dashed,withPrefix,dashedWithPrefix,tel};
    }

    /**
     * 保存方法,返回文件路径
     */
    public static String saveBitmap(Bitmap bm,String picPath,String picName) {
        File folderFile =new File(picPath);
        if(!folderFile.exists()){
            // Only the last folder level is created, so picPath's parent must already exist or
            // opening the stream below throws.
            folderFile.mkdir();
        }
        try {
            File myCaptureFile = new File(picPath, picName);
            myCaptureFile.createNewFile();
            try (BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(myCaptureFile))) {
                // Writes JPEG at quality 80; try-with-resources closes the stream even when
                // compress or flush throws.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            }
            // The returned path joins the arguments with "/", and an IOException returns null
            // instead.
            return picPath+"/"+picName;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String md5(String string) {
        byte[] hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes; a null argument throws NullPointerException, which is not
            // caught here.
            digest.update(string.getBytes("UTF-8"));
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Each byte becomes two lowercase hex digits (0x0A gives "0a"), so the 16-byte digest
            // yields 32 characters.
            if ((0xFF & hash[i]) < 0x10) {
                hex.append("0"+Integer.toHexString((0xFF & hash[i])));
            } else {
                hex.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        return hex.toString();
    }
}
