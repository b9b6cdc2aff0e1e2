/*
 * Counts down on screen, then waits on the recording state kept in PlayStartStore and copies the
 * recorded temp file to the name passed in the "soundfile" extra. onCreate finishes if there are
 * no extras, asks for RECORD_AUDIO when it is missing, and otherwise starts tick. tick shows 3, 2
 * and 1 at one-second steps, then the microphone layout, then calls saveRecording. saveRecording
 * polls every 50 ms until its stop conditions hold, then stops the recording, copies the file,
 * stores the duration in the sound table and finishes. onDestroy sets destroyed, so later
 * callbacks do nothing, and stops any playback or recording.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.core.AppConfig;
import app.core.DatabaseHelper;
import app.core.PhoneHelper;
import app.core.PlayStartStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Record  extends Activity
{
	/** 声音文件名 */
	public static String  soundFileName;
	//倒数计时
	public int countdown=4;
	//是否长录音
	public boolean longRecording=false;
	//是否已销毁
	public boolean destroyed=false;
	/**
	 * This volume text view is passed to PlayStartStore.updateVolume once the countdown ends.
	 */
	public TextView tv_volume;
	//倒数布局
	public RelativeLayout countdownLayout = null;
	//倒数文本
	public TextView countdownText = null;
	//声音布局
	public RelativeLayout soundLayout = null;
	//定时器
	public final Handler handler = new Handler();
	/**
	 * Each run calls tick again, so the whole countdown runs through posts on handler.
	 */
	public Runnable mTasks = new Runnable()
	{
		@Override
		public void run()
		{
			tick();
		}
	};
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		//取消标题 
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_record);
		//倒数布局
		countdownLayout = findViewById(R.id.relativelayout1);
		//倒数文本
		countdownText = findViewById(R.id.textView1);
		countdownLayout.setVisibility(View.GONE);
		//音量文本
		tv_volume = findViewById(R.id.volume);
		soundLayout=findViewById(R.id.layouthuatong);
		soundLayout.setVisibility(View.GONE);
		//没有销毁
		destroyed=false;
				
		//取得参数
		Bundle b = this.getIntent().getExtras();
		// Without extras there is no target file name, so the activity closes at once.
		if(b!=null)
		{
			//声音文件名
			soundFileName=b.getString("soundfile");
			// 检查App权限
			boolean checkPermission = true;
			// Runtime permission checks apply only from Android M; on older versions
			// checkPermission stays true and the countdown starts directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				ArrayList<String> mPermissionList = new ArrayList<>();
				String[] permissions = new String[] { Manifest.permission.RECORD_AUDIO };
				for (int i = 0; i < permissions.length; i++)
				{
				    String permission = permissions[i];
				    //判断是否拥有对应的权限
				    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				    {
			        	mPermissionList.add(permission);
				    }
				}
				
				if (mPermissionList.size() != 0)
				{
			        String[] permissionsArray = new String[mPermissionList.size()];
			        mPermissionList.toArray(permissionsArray);
			        requestPermissions(permissionsArray, 10);
			        // The countdown is deferred until onRequestPermissionsResult receives request
			        // code 10.
			        checkPermission = false;
				}
			}

			// 判断是否允许进入
			if (checkPermission)
			{
				// 启动倒计时
				tick();
			}
		}
		else
		{
			this.finish();
		}
	} 
	
	//销毁资源
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		//不再播放
		destroyed = true;
		//停止放音
		if (PlayStartStore.playing)
		{
			// The player is stopped and released only while it is playing, but its reference is
			// cleared in every case; an IllegalStateException from the player is ignored.
			if(PlayStartStore.player!=null)
			{
		        try
		        {
		    	    if(PlayStartStore.player.isPlaying())
				    {
		    	    	PlayStartStore.player.stop();
					    PlayStartStore.player.release();
				    }
				}
		        catch(IllegalStateException e)
		        {
				}
			    PlayStartStore.player=null;
			}
		
		    PlayStartStore.playing=false;
		}
		//停止录音
		if (PlayStartStore.recording == true)
		{
			PlayStartStore.stopRecording();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) 
        {
            case 10:
            {
                boolean allGranted = true;
                for (int result : grantResults)
                {
                    if (result == PackageManager.PERMISSION_DENIED)
                    {
                        allGranted = false;
                        break;
                    }
                }
                // If every permission is granted, the deferred countdown starts.
                if (allGranted)
                {
                	tick();
                }
                else
                {
                    // 没有获取到权限，判断是否有被永久拒绝的权限
                    boolean deniedForever = false;
                    for (String permission : permissions)
                    {
                        // After a denial, a false rationale result means the user chose not to be
                        // asked again, so a message box offering the settings is shown; a plain
                        // denial just finishes.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                        {
                        	deniedForever = true;
                        	break;
                        }
                    }
                    
                    if (deniedForever)
                    {
                        // The 10 passed here matches the request code that onActivityResult
                        // handles.
                        PhoneHelper.startMessageBox(Record.this, 
	                			getString(R.string.MessageTitle), getString(R.string.read_Permissions_no), 
	                			getString(R.string.setpermission), 
	                			"取消", 1, "", 10);
                    }
                    else
                    {
                    	finish();
                    }
                }
            }

            break;
            default:
            {
            	break;
            }
        }
    }
	
	
	/**
	 * Re-enters saveRecording through delayHandler, which gives the 50 ms polling loop.
	 */
	public Runnable saveTaskDelay = new Runnable()
	{
		@Override
		public void run()
		{
			saveRecording();
		}
	};;

	//定时器
	public final Handler delayHandler = new Handler();
	
	//执行定时
	public final void tick()
	{
		//秒数-1
		countdown--;
		//判断是否已经倒数完成
		if(countdown>0)
		{
			// countdown starts at 4, so the first call shows 3. The calls then show 3, 2 and 1,
			// each for 1000 ms.
			countdownLayout.setVisibility(View.VISIBLE);
			//显示倒数数字
			countdownText.setText(String.valueOf(countdown));
			//延时1000毫秒执行
			handler.postDelayed(mTasks, 1000);
		}
		else if(countdown==0)
		{
			// At 0, the countdown is hidden, the microphone layout is shown, and tick runs once
			// more after 250 ms.
			countdownLayout.setVisibility(View.GONE);
			//显示话筒
			soundLayout.setVisibility(View.VISIBLE);
			//延时250毫秒
			handler.postDelayed(mTasks, 250);
		}
		else
		{
			// Below 0, the countdown posts are removed and saving begins, unless the activity has
			// already been destroyed.
			if(!destroyed)
			{
				//移除定时
				handler.removeCallbacks(mTasks);
				//刷新麦克风音量
				PlayStartStore.updateVolume(tv_volume);
				
				//开始后计时保存
				longRecording = false;
				
				// 检查录音状态
				saveRecording();
			}
		}
	}

	//保存录音
	public final void saveRecording()
	{
		//判断当前录音是否已经销毁
		if (destroyed)
		{
			return;
		}
		
		// 更新长录音标记
		if (longRecording == false)
		{
			// longRecording turns true once tryCount exceeds 1, and it is never reset in this
			// method.
			longRecording = (PlayStartStore.tryCount > 1);
		}
		// 判断是否可以继续计时
		if (System.currentTimeMillis() - PlayStartStore.startTime < 10000 && PlayStartStore.recording == true && (!longRecording || PlayStartStore.minTries >= 2))
		{
			// 50毫秒后再次检查
			delayHandler.postDelayed(saveTaskDelay, 50);
			// Polling continues while fewer than 10000 ms have passed since startTime, the
			// recording is still running, and either longRecording is false or minTries is at
			// least 2. As soon as any of these fails, for example after 10 s, the stop path below
			// runs.
			return;
		} 
		else
		{
			// 删除保存延时
			delayHandler.removeCallbacks(saveTaskDelay);
		}
		
		//判断是否正在录音
		if(PlayStartStore.recording==true)
		{
			//停止录音，判断是否录到声音
			if(PlayStartStore.stopRecording()!=0)
			{
				// A non-zero return from stopRecording leads to the save; zero shows the nosound
				// message.
				try 
				{
					//录音结束，开始保存
					String dstFileName =AppConfig.voiceDir
							+ "/" + soundFileName;
					//録音tmpファイル
					String srcFileName =AppConfig.voiceDir + "/soundtmp.amr";
					//判断之前的文件是否存在
					File srcFile = new File(srcFileName);
					// If the temp file is missing, the activity finishes with no message and no
					// result.
					if(!srcFile.exists())
					{
						this.finish();
						return;
					}
					//判断之前的文件是否存在
					File dstFile = new File(dstFileName);
					// Any existing target file is deleted before the copy writes a new one.
					if (dstFile.exists() == true)
					{
						//删除之前的文件
						dstFile.delete();
					}
					//原来的tmp文件来源
					FileInputStream srcFileStream = new FileInputStream(srcFileName);
					//保存的目标文件
					FileOutputStream dstFileStream = new FileOutputStream(dstFileName);
					//每次1024个字节读入
					byte[] buffer = new byte[1024];
					//读取的字节数
					int readSize = 0;
					//循环读取
					while ((readSize = srcFileStream.read(buffer)) > 0)
					{
						// The copy moves up to 1024 bytes per read and stops when read returns -1
						// at the end of the file.
						dstFileStream.write(buffer, 0, readSize);
					}
					//关闭打开的文件
					srcFileStream.close();
					dstFileStream.close();
					
					//数据库
					DatabaseHelper databaseHelper =new DatabaseHelper();
					//写入数据库
					String sql="select filename from sound where filename='"+String.valueOf(soundFileName).replace("'", "''")+"'";
					// Quotes in the file name are doubled for the literal; whether a row exists
					// decides between update and insert.
					Cursor cursor=databaseHelper.queryWithExec("create table if not exists sound("
						+ "ID integer primary key,"
						+ "filename text,"
						+ "playstarttime integer)", sql);
					if(cursor.getCount()>0)
					{
						sql="update sound set playstarttime=? where filename=?";
					}
					else
					{
						sql="insert into sound (playstarttime,filename) values (?,?)";
					}
					cursor.close();
					//SQL参数
					//JAVA的long相当于SQLite的integer
			        String args[] = { String.valueOf((int)(PlayStartStore.stopTime - PlayStartStore.startTime)), soundFileName };
			        //创建数据库（如果不存在）
					databaseHelper.openDatabase();
					// The table is ensured on the open database before the parameterised write.
					// The bound duration is stopTime minus startTime in milliseconds, cast to int;
					// for example, 3500 for a 3.5 s recording.
					DatabaseHelper.database.execSQL("create table if not exists sound(" 
						+ "ID integer primary key," 
						+ "filename text," 
						+ "playstarttime integer)");
			        //执行SQL语句
					DatabaseHelper.database.execSQL(sql, args);
					databaseHelper.checkOpen();
					
					//保存成功后的信息
					PhoneHelper.startMessageBox(Record.this, 
						getString(R.string.MessageTitle),
						getString(R.string.recorderok),
						"", 
						"", 
						2, 
						"",
						0);
					//
					Intent newIntent = new Intent();
					// Result code 1 is set only on a successful save; every other path finishes
					// without a result.
					setResult(1, newIntent);
				}
				catch (FileNotFoundException e)
				{
					// File errors print a trace and fall through to finish, with no message shown.
					e.printStackTrace(); 
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				//没有录到声音
				PhoneHelper.startMessageBox(Record.this, 
					getString(R.string.MessageTitle),
					getString(R.string.nosound), 
					"", 
					"", 
					1, 
					"",
					0);
			}
		}
		else
		{
			//录音失败
			PhoneHelper.startMessageBox(Record.this, 
				getString(R.string.MessageTitle), 
				getString(R.string.recorderfail), 
				"", 
				"", 
				1, 
				"",
				0);
		}
		//退出
		this.finish();
	}
	
	/**
	 * 处理权限对话框和设置页面的返回
	 */
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);
			// 判断返回的消息
			switch (requestCode)
			{
			// 权限设置返回
			case 10:
				// 判断返回的消息
				if (resultCode == 10)
				{
					// 设置将要返回的消息
					int returnCode = requestCode;
					// 取得包名
					String packageName = getPackageName();
					// 打开应用详情设置页面
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
					// Result 10 opens this app's details in the system settings under request 11,
					// and returning from there (case 11) finishes.
					startActivityForResult(intent, returnCode + 1);
				} 
				else
				{
					finish();
				}
				break;
			// 从设置页面返回后退出
			case 11:
				finish();
				break;
			default:
				break;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
