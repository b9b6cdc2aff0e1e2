/*
 * A settings screen that builds a fixed list of rows from stored setup values and permission
 * checks, draws them with a five-type adapter, and sends clicks to sub-screens, toggles, cache
 * clearing or exit. Each row is a String array in items, and click handlers, tasks and
 * onActivityResult all reach rows by fixed positions, so the build order in onCreate defines those
 * positions. Toggles that need overlay or runtime permissions go through a message box;
 * onActivityResult turns that box's result code into a system settings screen, and a delayed
 * re-check then re-runs the toggle. onDestroy empties items, and the delayed callbacks, tasks and
 * setters test for an empty list before writing rows. The lock flag is loaded from setup value 45
 * and changed by the lock screens, and it blocks rows of type 1 and 2.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.text.TextHelper;
import app.core.AdManager;
import app.core.AppConfig;
import app.core.AppHelper;
import app.core.CacheUtils;
import app.core.PhoneHelper;
import app.core.SettingsStatusListener;

import java.util.ArrayList;

public class setting extends Activity {

	public ListView listView;
	public SettingAdapter adapter;
	/**
	 * The progress bar is shown only while CacheClearTask runs.
	 */
	public ProgressBar progressBar;

	/**
	 * Holder for separator rows, view type 0, whose entry in items is null.
	 */
	public static class ViewHolderNull {
		public TextView txt;
	}

	/**
	 * Holder for the version row, view type 3. updatebtn is shown exactly when newflag is.
	 */
	public static class ViewHolderUpdate {
		public TextView title;
		public TextView text;
		public ImageView newflag;
		public TextView updatebtn;
	}

	/**
	 * Holder for toggle rows, view type 1. cmdbtn carries its row position as its tag so the click
	 * listener can find the row.
	 */
	public static class ViewHolderLauncher {
		public TextView title;
		public TextView text;
		public ToggleButton cmdbtn;
		public ImageView newflag;
		public ImageView icon;
		public ImageView rightimage;
	}

	/**
	 * Holder shared by view types 2 and 4. arrowImage is hidden for the cache and exit rows, and
	 * rightimage is the lock marker, shown only on type 2 while locked.
	 */
	public static class ViewHolderItem {
		public TextView title;
		public TextView text;
		public ImageView arrowImage;
		public ImageView newflag;
		public ImageView rightimage;
		public ImageView icon;
	}

	/**
	 * Null entries are separators. Field 1 is "0" for off and counts as on for any other value.
	 * Field 2 is the view type as a decimal string, parsed by getItemViewType. Field 5 is a
	 * drawable id as a string, or empty to use the setup icon.
	 */
	public ArrayList<String[]> items = new ArrayList<String[]>(); // 0标题，1选择性，2类型，3文字，4是否new，5图标
	/**
	 * Set by the delayed start in onCreate; onDestroy cancels its task and drops the reference.
	 */
	public AdManager taskHolder = null;

	/**
	 * True while either cache task runs. Taps on row 18 are ignored while it is set, and onDestroy
	 * uses it to ask CacheUtils to stop.
	 */
	public boolean clearingCache = false;
	/**
	 * Set by CacheSizeTask when the cache is at least 2 MiB. Only then does tapping row 18 start
	 * CacheClearTask.
	 */
	public boolean tooMuchCaches = false;

	/**
	 * Set when setup value 45 is "1". While true, clicks on type 1 and 2 rows show a locked
	 * message instead of acting.
	 */
	public boolean locked = false;

	/**
	 * Measures the cache size off the UI thread and writes a summary into the text of row 18.
	 */
	public class CacheSizeTask extends AsyncTask {

		@Override
		public void onPostExecute(Object result) {
			// Cleared only after measuring ends, so a tap on row 18 during measurement is ignored.
			clearingCache = false;
			// An empty list means onDestroy has already run, so the adapter is left alone.
			if (items.size() > 0) {
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

		@Override
		public void onPreExecute() {
			clearingCache = true;
			super.onPreExecute();
		}

		@Override
		public Object doInBackground(Object... params) {
			try {
				// caches[0] is parsed as a byte count below, and caches[1] is the text placed in
				// the row.
				String[] caches = CacheUtils.getCacheSizes(setting.this);
				// Checked after measuring, because the screen may have closed in the meantime and
				// row 18 would no longer exist.
				if (items.size() == 0)
					return null;
				tooMuchCaches = false;
				// Integer.valueOf throws on a non-numeric count. The catch logs it and leaves the
				// row text unchanged.
				int size = Integer.valueOf(caches[0]);
				// The threshold is 2,097,152 bytes. Example: a count of "1048576" is below it, so
				// the row shows caches[1] plus the nocache text and tooMuchCaches stays false. A
				// count of "0" shows caches[1] alone.
				if (size < 1024 * 1024 * 2) {
					items.get(18)[3] = caches[1]
							+ ((caches[0].equals("0")) ? "" : " " + getString(R.string.nocache));
				} else {
					// At or above the threshold, the row invites a tap, and tooMuchCaches lets the
					// row 18 click start CacheClearTask.
					items.get(18)[3] = caches[1] + " " + getString(R.string.clicktoclear);
					tooMuchCaches = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			publishProgress(new Integer[]{0});
			return null;
		}

		@Override
		public void onProgressUpdate(Object[] values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Deletes the internal cache directory and, when external storage is mounted, the external
	 * one, and reports progress through row 18 and the progress bar.
	 */
	public class CacheClearTask extends AsyncTask {

		@Override
		public void onPostExecute(Object result) {
			clearingCache = false;
			if (items.size() > 0) {
				progressBar.setVisibility(View.GONE);
				items.get(18)[3] = getString(R.string.clearcacheok);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread from the row 18 click, so the busy bar and the row text change
			// before deletion starts.
			clearingCache = true;
			progressBar.setVisibility(View.VISIBLE);
			items.get(18)[3] = getString(R.string.clearcache);
			adapter.notifyDataSetChanged();
			super.onPreExecute();
		}

		@Override
		public Object doInBackground(Object... params) {
			// Failures during deletion are ignored, and onPostExecute still replaces the row text
			// with the success string.
			try {
				Context ctx = setting.this;
				CacheUtils.deleteRecursive(ctx.getCacheDir());
				// The external cache directory is only touched when the storage state equals
				// MEDIA_MOUNTED.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					CacheUtils.deleteRecursive(ctx.getExternalCacheDir());
				}
			} catch (Exception ex) {
			}

			if (items.size() == 0)
				return null;
			publishProgress(new Integer[]{0});
			return null;
		}

		@Override
		public void onProgressUpdate(Object[] values) {

			super.onProgressUpdate(values);
		}
	}

	/**
	 * Reads items directly. getItem returns the position rather than the row, so callers use
	 * items.get(position).
	 */
	public class SettingAdapter extends BaseAdapter {

		public LayoutInflater inflater;

		public SettingAdapter() {
			super();
			// 初始化listView适配器
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Five view types, 0 to 4, matching the values stored in field 2. ListView requires
			// getItemViewType to stay inside this range for view recycling.
			return (5);
		}

		@Override
		public int getItemViewType(int position) {
			// Separator rows are null and map to type 0.
			if ((items.get(position)) == null)
				return (0);
			// Parses field 2, so every non-null row needs a numeric type string here.
			return (Integer.parseInt(items.get(position)[2]));
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			View v = view;
			int type = getItemViewType(position);
			ViewHolderItem holderItem = null;
			ViewHolderUpdate holderUpdate = null;
			ViewHolderLauncher holderLauncher = null;
			ViewHolderNull holderNull = null;
			// A new view is inflated for its type and its holder is stored as the tag. Recycled
			// views are cast back to the holder for the same type, which relies on ListView
			// passing only views of the matching type.
			if (v == null) {
				switch (type) {
					case 0:
						holderNull = new ViewHolderNull();
						// 初始化匹配的layout
						v = inflater.inflate(R.layout.activity_null, parent, false);

						// 初始化controls
						holderNull.txt = v.findViewById(R.id.textView1);
						v.setTag(holderNull);
						break;
					case 1:
						holderLauncher = new ViewHolderLauncher();
						// 初始化匹配的layout
						v = inflater.inflate(R.layout.activity_setting__launcher, parent, false);

						// 初始化controls
						holderLauncher.title = v.findViewById(R.id.textView1);
						holderLauncher.text = v.findViewById(R.id.textView2);

						holderLauncher.cmdbtn = v.findViewById(R.id.toggleButton1);
						holderLauncher.newflag = v.findViewById(R.id.newflag);
						holderLauncher.icon = v.findViewById(R.id.indextxt);
						holderLauncher.rightimage = v.findViewById(R.id.lockview);

						// Text sizes come from AppConfig.getTextSize with offsets -6 and -10. They
						// are set once at inflation, so a recycled view keeps the sizes it was
						// created with.
						holderLauncher.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-6));
						holderLauncher.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-10));
						v.setTag(holderLauncher);
						break;
					case 2:
					// Types 2 and 4 share one layout. They differ only in the lock marker and in
					// whether clicks are blocked while locked.
					case 4:
						holderItem = new ViewHolderItem();
						// 初始化匹配的layout
						v = inflater.inflate(R.layout.activity_item, parent, false);

						// 初始化controls
						holderItem.title = v.findViewById(R.id.textView1);
						holderItem.text = v.findViewById(R.id.textView2);
						holderItem.arrowImage = v.findViewById(R.id.qrimage);

						holderItem.newflag = v.findViewById(R.id.newflag);
						holderItem.icon = v.findViewById(R.id.indextxt);
						holderItem.rightimage = v.findViewById(R.id.lockview);

						holderItem.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-6));
						holderItem.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-10));
						v.setTag(holderItem);
						break;
					case 3:
						holderUpdate = new ViewHolderUpdate();
						// 初始化匹配的layout
						v = inflater.inflate(R.layout.activity_item2, parent, false);

						// 初始化controls
						holderUpdate.title = v.findViewById(R.id.textView1);
						holderUpdate.text = v.findViewById(R.id.textView2);

						holderUpdate.newflag = v.findViewById(R.id.newflag);
						holderUpdate.updatebtn = v.findViewById(R.id.updatebtn);

						holderUpdate.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-6));
						holderUpdate.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(-10));
						v.setTag(holderUpdate);
						break;
				}
			} else {
				switch (type) {
					case 0:
						holderNull = (ViewHolderNull) v.getTag();
						break;
					case 1:
						holderLauncher = (ViewHolderLauncher) v.getTag();
						break;
					case 2:
					case 4:
						holderItem = (ViewHolderItem) v.getTag();
						break;
					case 3:
						holderUpdate = (ViewHolderUpdate) v.getTag();
						break;
				}
			}

			// 设置内容
			switch (type) {
				case 1:
					if (items.get(position)[4].equals("new")) {
						holderLauncher.newflag.setVisibility(View.VISIBLE);
					} else {
						holderLauncher.newflag.setVisibility(View.GONE);
					}
					holderLauncher.title.setText(items.get(position)[0]);
					holderLauncher.text.setText(items.get(position)[3]);
					// Field 5 holds a drawable id as a decimal string, and an empty value falls
					// back to the setup icon.
					if (items.get(position)[5].length() > 0) {
						holderLauncher.icon
								.setImageResource(Integer.parseInt(items.get(position)[5]));
					} else {
						holderLauncher.icon.setImageResource(R.drawable.setup);
					}
					holderLauncher.text.setVisibility(
							(items.get(position)[3].length() > 0) ? View.VISIBLE : View.GONE);
					// Any value other than "0" counts as on, so the "2" stored for row 0 also
					// shows as checked.
					if (!items.get(position)[1].equals("0")) {
						holderLauncher.cmdbtn.setChecked(true);
						holderLauncher.cmdbtn.setBackgroundResource(R.drawable.select);
					} else {
						holderLauncher.cmdbtn.setChecked(false);
						holderLauncher.cmdbtn.setBackgroundResource(R.drawable.noselect);
					}
					// The listener is reattached on every bind and reads the position from the
					// tag, so a recycled button acts on the row it currently shows.
					holderLauncher.cmdbtn.setTag(position);
					holderLauncher.cmdbtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int i = Integer.parseInt(v.getTag().toString());
							// Type "1" and "2" rows are blocked while locked, while type "4" rows
							// stay usable.
							if (locked && (items.get(i)[2].equals("1") || items.get(i)[2].equals("2"))) {
								PhoneHelper.startMessageBox(setting.this, "已锁定",
										getString(R.string.notset), "", "", 1, null, 0);
								return;
							}
							// Flips the stored state: "0" becomes "1", and anything else becomes
							// "0".
							String newvalue = "0";
							if (items.get(i)[1].equals("0")) {
								newvalue = "1";
							}
							// Row 0: on Android M and later, turning it on needs the overlay
							// permission. Without it, a message box with code 11 is shown, which
							// onActivityResult turns into the overlay settings screen under
							// request 100.
							if (i == 0) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (newvalue.equals("1")) {
										if (!Settings.canDrawOverlays(setting.this)) {
											PhoneHelper.startMessageBox(setting.this,
													getString(R.string.MessageTitle),
													getString(R.string.ALERT_WINDOW),
													getString(R.string.setpermission),
													getString(R.string.button_cancel), 1, "", 11);
											return;
										}
									}
								}
								// The on value for row 0 is stored as "2", not "1", under setup
								// key 17.
								newvalue = newvalue.equals("0") ? "0" : "2";
								AppHelper.saveSetupValue(newvalue, 17);
								items.get(i)[1] = newvalue;
								refreshItems();
							} else if (i == 1) {
								// Row 1 uses code 8 and request 40 for the same permission detour,
								// and stores "1" or "0" under key 9.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (newvalue.equals("1")) {
										if (!Settings.canDrawOverlays(setting.this)) {
											PhoneHelper.startMessageBox(setting.this,
													getString(R.string.MessageTitle),
													getString(R.string.ALERT_WINDOW),
													getString(R.string.setpermission),
													getString(R.string.button_cancel), 1, "", 8);
											return;
										}
									}
								}
								AppHelper.saveSetupValue(newvalue, 9);
								items.get(i)[1] = newvalue;
							} else if (i == 3) {
								// Rows 3 and 4 hand off to setters that check permissions, save,
								// update the row and refresh the list themselves, so this listener
								// returns early.
								setEnabledPhone(newvalue);
								return;
							} else if (i == 4) {
								setAnswerCall(newvalue);
								return;
							} else {
								// Toggle positions other than 0, 1, 3 and 4 do nothing and skip
								// the refresh.
								return;
							}
							adapter.notifyDataSetChanged();
						}
					});
					// On toggle rows the lock marker follows locked regardless of row type.
					holderLauncher.rightimage.setVisibility((locked) ? View.VISIBLE : View.INVISIBLE);
					break;
				case 4:
				case 2:
					// Row 20's new flag follows AppConfig.unreadCount instead of field 4, and
					// tapping that row resets the count.
					if (position == 20) {
						if (AppConfig.unreadCount > 0) {
							holderItem.newflag.setVisibility(View.VISIBLE);
						} else {
							holderItem.newflag.setVisibility(View.GONE);
						}
					} else {
						if (items.get(position)[4].equals("new")) {
							holderItem.newflag.setVisibility(View.VISIBLE);
						} else {
							holderItem.newflag.setVisibility(View.GONE);
						}
					}
					holderItem.title.setText(items.get(position)[0]);
					holderItem.text.setText(items.get(position)[3]);
					holderItem.text.setVisibility(
							(items.get(position)[3].length() > 0) ? View.VISIBLE : View.GONE);
					// Rows 18 (cache) and 22 (exit) act in place, so their arrow is made invisible
					// while keeping its space.
					if (position == 18 || position == 22) {
						holderItem.arrowImage.setVisibility(View.INVISIBLE);
					} else {
						holderItem.arrowImage.setVisibility(View.VISIBLE);
					}
					if (items.get(position)[5].length() > 0) {
						holderItem.icon
								.setImageResource(Integer.parseInt(items.get(position)[5]));
					} else {
						holderItem.icon.setImageResource(R.drawable.setup);
					}
					// Only type 2 shows the lock marker here, while the click check blocks both
					// types 1 and 2.
					holderItem.rightimage
							.setVisibility((type == 2 && locked) ? View.VISIBLE : View.INVISIBLE);
					break;
				case 3:
					holderUpdate.title.setText(items.get(position)[0]);
					holderUpdate.text.setText(items.get(position)[3]);
					holderUpdate.text
							.setVisibility((items.get(position)[3].length() > 0) ? View.VISIBLE : View.GONE);
					holderUpdate.newflag
							.setVisibility(items.get(position)[4].equals("new") ? View.VISIBLE : View.GONE);
					// The update button follows the new flag, so both show only when field 4 is
					// "new".
					holderUpdate.updatebtn.setVisibility(holderUpdate.newflag.getVisibility());
					break;
			}
			return (v);
		}
	}

	/**
	 * Dispatches on requestCode for screens started from here. The last else branch dispatches on
	 * resultCode instead, which carries the codes given to PhoneHelper.startMessageBox and the
	 * results of sub-screens started without a dedicated request branch. Any exception is
	 * swallowed. Only branches that fall through reach notifyDataSetChanged at the end.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			if (requestCode == 1) {
				// Request 1 returns from another launcher's app details screen. The step becomes
				// 101, so on older Android openHomeSettings takes its step != 1 path.
				openHomeSettings(requestCode + 100);
				return;
			} else if (requestCode == 3) {
				// ProgramList returns under request 3, and no row changes.
				return;
			} else if (requestCode == 6) {
				// An empty stored value counts as 0, and values outside 0 to 2 leave str empty,
				// giving an empty row text. Field 3 keeps only the first line of the window type
				// string.
				String v = AppHelper.getSetupValue(6);
				String str = "";
				switch (Integer.valueOf(v.equals("") ? "0" : v)) {
					case 0:
						str = getString(R.string.windowstype1);
						break;
					case 1:
						str = getString(R.string.windowstype2);
						break;
					case 2:
						str = getString(R.string.windowstype3);
						break;
				}
				items.get(10)[3] = str.split("\n")[0];
			} else if (requestCode == 40) {
				// Request 40 returns from the overlay settings opened for row 1. The permission is
				// re-read 500 ms later, and the row and key 9 follow it.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					return;
				Handler timer = new Handler();
				timer.postDelayed(new Runnable() {
					@Override
					public void run() {
						String newvalue = "0";
						if (Settings.canDrawOverlays(setting.this)) {
							newvalue = "1";
						}
						AppHelper.saveSetupValue(newvalue, 9);
						if (items.size() == 0)
							return;// 设置界面已关闭
						items.get(1)[1] = newvalue;
						adapter.notifyDataSetChanged();
					}
				}, 500);
				return;
			} else if (requestCode == 100) {
				// Same as request 40, but for row 0: "2" is stored under key 17 when overlay
				// drawing is allowed.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					return;
				Handler timer = new Handler();
				timer.postDelayed(new Runnable() {
					@Override
					public void run() {
						String newvalue = "0";
						if (Settings.canDrawOverlays(setting.this)) {
							newvalue = "2";
						}
						AppHelper.saveSetupValue(newvalue, 17);
						if (items.size() == 0)
							return;// 设置界面已关闭
						items.get(0)[1] = newvalue;
						refreshItems();
						adapter.notifyDataSetChanged();
					}
				}, 500);
				return;
			} else if (requestCode == 70) {
				// Request 70 retries enabling row 4 once overlay drawing is allowed. setAnswerCall
				// then goes on to request the runtime permissions.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					return;
				Handler timer = new Handler();
				timer.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (Settings.canDrawOverlays(setting.this)) {
							setAnswerCall("1");
						}
					}
				}, 500);
				return;
			} else if (requestCode == 110) {
				// Request 110 does the same for row 3 through setEnabledPhone.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					return;
				Handler timer = new Handler();
				timer.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (Settings.canDrawOverlays(setting.this)) {
							setEnabledPhone("1");
						}
					}
				}, 500);
				return;
			} else if (requestCode == 7) {
				// Request 7 returns from Baoshisetup, and the schedule summary is rebuilt from
				// setup values 12 and 13.
				items.get(14)[3] = getScheduleText();
			} else if (requestCode == 9) {
				// Request 9 returns from the system home settings, and row 0 is set from whether
				// this app is now the default home.
				String newvalue = "0";
				if (isDefaultLauncher()) {
					newvalue = "1";
				}
				items.get(0)[1] = newvalue;
				refreshItems();
			} else if (requestCode == 14) {
				// Request 14 returns from Update. Only while a download is running does the row
				// show the updating text and lose its new flag.
				if (!AppConfig.downloading)
					return;
				items.get(16)[3] = getString(R.string.updating);
				items.get(16)[4] = "";
			} else if (requestCode == 15) {

				// Request 15 returns from Locksel or Lockpassword. Result 1 locks and 22 unlocks.
				// Result 2 unlocks directly only when setup value 46 is empty; otherwise
				// Lockpassword opens with dotype 1 and reports back under 15 again. Result 3 opens
				// Lockpassword with dotype 2 without waiting for a result.
				if (resultCode == 1) {
					AppHelper.saveSetupValue("1", 45);
					locked = true;
				} else if (resultCode == 2) {
					if (!AppHelper.getSetupValue(46).equals("")) {
						Intent intent = new Intent();
						intent.putExtra("dotype", 1);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(this, Lockpassword.class);
						startActivityForResult(intent, 15);
						return;
					}
					AppHelper.saveSetupValue("0", 45);
					locked = false;
				} else if (resultCode == 22) {
					AppHelper.saveSetupValue("0", 45);
					locked = false;
				} else if (resultCode == 3) {
					Intent intent = new Intent();
					intent.putExtra("dotype", 2);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(this, Lockpassword.class);
					startActivity(intent);
					return;
				} else {
					return;
				}
			} else {
				// Result 5 comes from the exit confirmation box and closes both
				// PhoneHelper.currentActivity and this screen. Fontsize is started under request
				// 13, which lands in this branch, and is given returnvalue 13.
				if (resultCode == 5) {
					PhoneHelper.currentActivity.finish();
					finish();
				} else if (resultCode == 13) {
					finish();
				} else if (resultCode == 10 || resultCode == 11 || resultCode == 12 || resultCode == 8) {
					// Codes 8, 10, 11 and 12 are the ones given to the overlay permission boxes.
					// Each reopens the overlay settings for this package under the request whose
					// handler re-checks the permission: 8 to 40, 10 to 70, 11 to 100 and 12 to
					// 110.
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					if (resultCode == 8) {
						startActivityForResult(intent, 40);
					} else if (resultCode == 10) {
						startActivityForResult(intent, 70);
					} else if (resultCode == 11) {
						startActivityForResult(intent, 100);
					} else if (resultCode == 12) {
						startActivityForResult(intent, 110);
					}
				} else if (resultCode == 50 || resultCode == 60) {
					// Results 50 and 60 come from the denied-permission boxes in
					// onRequestPermissionsResult and open this app's details screen under request
					// 30, which has no branch of its own.
					Intent intent = new Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.parse("package:" + getPackageName());
					intent.setData(uri);
					startActivityForResult(intent, 30);
				}
				return;
			}
			// Reached only by requests 6, 7, 9 and 14, and by the lock results that change locked.
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView for the window feature to apply.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);

		findViewById(R.id.returnbtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.settingsbtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
			}
		});

		// Lock settings are opened for request 15, handled in onActivityResult.
		findViewById(R.id.locksettingbtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(setting.this, Locksel.class);
				startActivityForResult(intent, 15);
			}
		});

		listView = findViewById(R.id.listView1);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The null check comes first because separators are clickable positions too and
				// have no field 2.
				if (locked && items.get(position) != null
						&& (items.get(position)[2].equals("1") || items.get(position)[2].equals("2"))) {
					PhoneHelper.startMessageBox(setting.this, "已锁定",
							getString(R.string.notset), "", "", 1, null, 0);
					return;
				}
				Intent intent;
				// Toggle rows 0, 1, 3 and 4 act through their button, and any position not listed
				// does nothing.
				switch (position) {
					case 14:
						intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, Baoshisetup.class);
						startActivityForResult(intent, 7);
						break;
					case 16:
						intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, Update.class);
						startActivityForResult(intent, 14);
						break;
					case 22:// 退出系统
						// The box carries code 5, which onActivityResult treats as closing this
						// screen and PhoneHelper.currentActivity.
						PhoneHelper.startMessageBox(setting.this,
								getString(R.string.MessageTitle),
								getString(R.string.presskeyagaintoexit),
								getString(R.string.button_yes),
								getString(R.string.button_no),
								0, String.valueOf(5), 5);
						break;
					case 20:// 留言
						// The unread count is cleared right after Information starts, so the new
						// flag on row 20 disappears when the list redraws.
						intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, Information.class);
						startActivity(intent);
						AppConfig.unreadCount = 0;
						adapter.notifyDataSetChanged();
						break;
					case 6:// 铃声选择
						intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, Setupsound.class);
						startActivity(intent);
						break;
					case 8:// 定位
						intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, LocationSetup.class);
						startActivity(intent);
						break;
					case 5:// 电话选择
						intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, Telselect.class);
						startActivity(intent);
						break;
					case 10://窗口大小
						intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, Setupwindowstype.class);
						startActivityForResult(intent, 6);
						break;
					case 11:// 功能选择
						intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, ProgramList.class);
						startActivityForResult(intent, 3);
						break;
					case 12:// 字体大小、时间格式
						intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, Fontsize.class);
						intent.putExtra("returnvalue", 13);
						startActivityForResult(intent, 13);
						break;
					case 17:// 分享
						intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, Share.class);
						startActivity(intent);
						break;
					case 18:// 清除缓存
						// Clearing starts only when no cache task is running and the last
						// measurement found at least 2 MiB.
						if (clearingCache)
							return;
						if (!tooMuchCaches)
							return;
						new CacheClearTask().execute();
						break;
				}
			}
		});

		// The lock state is restored before rows are built, so the first draw already shows the
		// markers.
		if (AppHelper.getSetupValue(45).equals("1")) {
			locked = true;
		}
		// Each add(index, ...) below uses an index equal to the current size, so each one appends.
		// The positions used by handlers, tasks and onActivityResult depend on this exact order,
		// and inserting a row would shift all later ones.
		items.clear();

		String defaultlauncher = "0";
		// Row 0: if this app is the default home, "1" is saved under key 18 and shown on.
		// Otherwise key 17 is read, "2" is stored on first run, and the row shows "0" without
		// overlay permission on M and later.
		if (isDefaultLauncher()) {
			defaultlauncher = "1";
		}
		String setValue;
		if (defaultlauncher.equals("1")) {
			setValue = "1";
			AppHelper.saveSetupValue(setValue, 18);
		} else {
			setValue = AppHelper.getSetupValue(17);
			if (setValue.equals("")) {
				AppHelper.saveSetupValue("2", 17);
				setValue = "2";
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(this)) {
					setValue = "0";
				}
			}
		}
		items.add(0, new String[]{getString(R.string.setlauncher),
				setValue,// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"1", getString(R.string.setlaunchertxt), "", ""});

		// Row 1, key 9: the first run stores "1" and marks the row new. Without overlay permission
		// it shows "0", but that is not saved.
		setValue = AppHelper.getSetupValue(9);
		String newtxt = "";
		if (setValue.equals("")) {
			newtxt = "new";
			setValue = "1";
			AppHelper.saveSetupValue(setValue, 9);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				setValue = "0";
			}
		}
		items.add(1, new String[]{getString(R.string.lockscreen),
				setValue,// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"1", getString(R.string.lockscreentxt), newtxt, ""});

		// Separator at position 2.
		items.add(null);

		// Row 3, key 1: on M and later, an on value shows as off if phone state or contacts
		// permission is missing. justCheck is true, so no request is made here.
		setValue = AppHelper.getSetupValue(1);
		if (setValue.equals("")) setValue = "0";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (setValue.equals("1")) {
				String[] permissions = new String[]{
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.READ_CONTACTS};
				if (!checkPermissions(permissions, true, 0)) {
					setValue = "0";
				}
			}
		}
		items.add(3, new String[]{getString(R.string.enabledphone),
				setValue,// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"1", getString(R.string.enabledphonetxt), "", String.valueOf(R.drawable.setphone)});

		// Row 4, key 5: "0" is stored on first run. Any other value shows as off when overlay,
		// phone state or call log permission is missing.
		setValue = AppHelper.getSetupValue(5);
		newtxt = "";
		if (setValue.equals("")) {
			newtxt = "new";
			setValue = "0";
			AppHelper.saveSetupValue(setValue, 5);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!setValue.equals("0")) {
				if (!Settings.canDrawOverlays(this)) {
					setValue = "0";
				}
				String[] permissions = new String[]{
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.READ_CALL_LOG};
				if (!checkPermissions(permissions, true, 0)) {
					setValue = "0";
				}
			}
		}
		items.add(4, new String[]{getString(R.string.answerCall),
				setValue,// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"1", getString(R.string.answerCalltxt), newtxt, String.valueOf(R.drawable.setphone)});

		// Row 5, key 19, only drives the new flag; the value stored here is not placed in the row.
		newtxt = "";
		setValue = AppHelper.getSetupValue(19);
		if (setValue.equals("")) {
			newtxt = "new";
			setValue = "1";
			AppHelper.saveSetupValue(setValue, 19);
		}

		items.add(5, new String[]{getString(R.string.telselect),// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"2", getString(R.string.telselecttxt), newtxt, String.valueOf(R.drawable.ic_launcher_phone)});

		items.add(6, new String[]{getString(R.string.setupsound),// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"2", getString(R.string.definesoundtxt), "", String.valueOf(R.drawable.sound)});

		items.add(null);

		items.add(8, new String[]{getString(R.string.locationsetup),// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"2", getString(R.string.locationtxt), "", String.valueOf(R.drawable.location)});

		items.add(null);

		// Row 10, key 6: the stored value must be numeric for Integer.valueOf, and values other
		// than 0, 1 and 2 give an empty text.
		setValue = AppHelper.getSetupValue(6);
		newtxt = "";
		if (setValue.equals("")) {
			newtxt = "new";
			setValue = "0";
			AppHelper.saveSetupValue(setValue, 6);
		}
		String str = "";
		switch (Integer.valueOf(setValue)) {
			case 0:
				str = getString(R.string.windowstype1);
				break;
			case 1:
				str = getString(R.string.windowstype2);
				break;
			case 2:
				str = getString(R.string.windowstype3);
				break;
		}
		items.add(10, new String[]{getString(R.string.windowstype),// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"4", str.split("\n")[0], newtxt, ""});


		// Row 11 shows new while key 16 is empty, and nothing here stores it.
		setValue = AppHelper.getSetupValue(16);
		newtxt = (setValue.equals("")) ? "new" : "";
		items.add(11, new String[]{getString(R.string.selectprogram),// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"2", getString(R.string.selectprogramtxt), newtxt, String.valueOf(R.drawable.add)});

		// Row 12, key 24: the first run stores "20" and marks the row new.
		newtxt = "";
		setValue = AppHelper.getSetupValue(24);
		if (setValue.equals("")) {
			newtxt = "new";
			AppHelper.saveSetupValue("20", 24);
		}
		items.add(12, new String[]{getString(R.string.setshowformat),// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"2", getString(R.string.title_activity_fontsize) + "、"
				+ getString(R.string.timeformat), newtxt, String.valueOf(R.drawable.font)});


		items.add(null);

		newtxt = "";
		// Row 14, key 12, defaults to "1". getScheduleText reads it together with key 13.
		setValue = AppHelper.getSetupValue(12);
		if (setValue.equals("")) {
			newtxt = "new";
			setValue = "1";
			AppHelper.saveSetupValue(setValue, 12);
		}
		String deftext = getScheduleText();
		items.add(14, new String[]{getString(R.string.baoshi),// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"2", deftext, newtxt, String.valueOf(R.drawable.time)});

		// Separator at 15, followed by row 16, which has seven fields. Its field 4 is "0", so its
		// new flag and update button start hidden.
		items.add(null);
		// ************更新
		items.add(16, new String[]{getString(R.string.version) + AppConfig.versionName,// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"3", "", "0", "", ""});


		items.add(17, new String[]{getString(R.string.share),// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"4", getString(R.string.sharetext), "", String.valueOf(R.drawable.downloadapp)});

		// Row 18 starts with placeholder text that CacheSizeTask replaces.
		items.add(18, new String[]{getString(R.string.cache),// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"4", getString(R.string.getcachesize), "", ""});

		items.add(null);

		items.add(20, new String[]{getString(R.string.info_name),// 0标题，1选择性，2类型，3文字，4是否new，5图标
				"",
				"4", "", "", String.valueOf(R.drawable.message)});

		items.add(null);

		// The exit row and its trailing separator exist only when this app is not the default
		// home. Otherwise the list holds 22 rows and position 22 does not exist.
		if (!isDefaultLauncher()) {
			// ************退出系统
			items.add(22, new String[]{getString(R.string.exitsystem),// 0标题，1选择性，2类型，3文字，4是否new，5图标
					"", "2", "", "", String.valueOf(R.drawable.exit)});
			items.add(23, null);
		}
		// The adapter must exist before CacheSizeTask finishes, since its onPostExecute calls
		// notifyDataSetChanged.
		adapter = new SettingAdapter();
		listView.setAdapter(adapter);
		progressBar = findViewById(R.id.busyimage);
		progressBar.setVisibility(View.GONE);

		new CacheSizeTask().execute();
		// AdManager starts 200 ms later with a SettingsStatusListener bound to this activity in a
		// static field. The emptiness check skips the start if the screen closed within that time.
		Handler timer = new Handler();
		timer.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (items.size() == 0)
					return;// 设置界面已关闭
				taskHolder = new AdManager();
				AdManager.statusListener = new SettingsStatusListener(setting.this);
				taskHolder.start(setting.this);
			}
		}, 200);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Emptying items is the signal that delayed runnables, tasks and setters check to know the
		// screen is gone.
		items.clear();
		// 只清除本界面的监听（新打开的设置界面可能已换上自己的）
		if (AdManager.statusListener instanceof SettingsStatusListener
				&& ((SettingsStatusListener) AdManager.statusListener).activity == this)
			AdManager.statusListener = null;
		// Cancelling the task also resets AppConfig.taskRunning. Failures are ignored, and the
		// reference is dropped either way.
		if (taskHolder != null) {
			try {
				if (taskHolder.task != null) {
					taskHolder.task.cancel(true);
					AppConfig.taskRunning = false;
				}
			} catch (Exception e) {
			}
			taskHolder = null;
		}
		// A cache clear still running is asked to stop through the static CacheUtils.threadStop
		// flag.
		if (clearingCache) {
			CacheUtils.threadStop = true;
		}
		System.gc();
	}

	/**
	 * Returns true only when every listed permission is granted. With justCheck false, it also
	 * requests just the missing ones under the given request code, and the answer arrives in
	 * onRequestPermissionsResult. Example: if READ_PHONE_STATE is granted but READ_CALL_LOG is
	 * not, only READ_CALL_LOG is requested and false is returned.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	public final boolean checkPermissions(final String[] permissions, boolean justCheck, int request) {
		ArrayList<String> permissionList = new ArrayList<>();

		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permission);
			}
		}

		if (permissionList.size() == 0) return true;

		if (!justCheck) {
			String[] temp = new String[permissionList.size()];
			permissionList.toArray(temp);
			requestPermissions(temp, request);
		}
		return false;
	}

	public final void refreshItems() {
	}

	//判断当前应用程序处是否为“默认桌面”
	public final boolean isDefaultLauncher() {
		PackageManager pm = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);//获取默认launcher
		// Resolves the HOME intent with MATCH_DEFAULT_ONLY and compares the chosen activity's
		// package with this app's package.
		ResolveInfo launcherInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String currentLauncherName = launcherInfo.activityInfo.packageName;
		String setupLauncherName = getPackageName();
		return setupLauncherName.equals(currentLauncherName);
	}

	/**
	 * Returns the disabled text when key 12 is "0". Otherwise key 13 is a string of flags: a "1"
	 * at index i appends i, the hour string and a space. Example: "0011" gives "2" + hour + " 3" +
	 * hour + " ". An empty key 13 uses the built-in pattern.
	 */
	public final String getScheduleText() {
		String result = "";
		if (AppHelper.getSetupValue(12).equals("0")) {
			result = getString(R.string.disableuse);
		} else {
			String v = AppHelper.getSetupValue(13);
			if (v.isEmpty())
				v = "000000111111111111111110";
			for (int i = 0; i < v.length(); i++) {
				if (v.substring(i, i + 1).equals("1")) {
					result = TextHelper.newBuilderWithText(result)
							.append(String.valueOf(i)).append(getString(R.string.hour)).append(" ").toString();
				}
			}
		}
		return result;
	}

	/**
	 * Request 50 belongs to setEnabledPhone and 60 to setAnswerCall, and on full grant the setter
	 * is re-run with "1". On denial, nothing is shown while a rationale applies to every
	 * permission. Otherwise a box offers the settings screen, and its code 50 or 60 is handled in
	 * onActivityResult.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		String message;
		String okText;
		String cancelText;
		String title;
		int resultCode;
		switch (requestCode) {
			case 50:
				if (allGranted(grantResults)) {
					setEnabledPhone("1");
					return;
				} else {
					if (shouldShowRationale(permissions)) {
						return;
					}
					title = getString(R.string.MessageTitle);
					message = getString(R.string.read_Permissions_no);
					okText = getString(R.string.setpermission);
					cancelText = "取消";
					resultCode = 50;
				}
				break;
			case 60:
				if (allGranted(grantResults)) {
					setAnswerCall("1");
					return;
				} else {
					if (shouldShowRationale(permissions)) {
						return;
					}
					title = getString(R.string.MessageTitle);
					message = "开通此功能需要获得【读取通话状态、读取通话记录】这二个权限，请先授权";
					okText = getString(R.string.setpermission);
					cancelText = "取消";
					resultCode = 60;
				}
				break;
			default:
				return;
		}
		PhoneHelper.startMessageBox(setting.this, title, message, okText, cancelText, 1, "", resultCode);
		return;

	}

	/**
	 * Returns false at the first denied result, and true for an empty array.
	 */
	public final boolean allGranted(final int[] grantResults) {
		for (final int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when a rationale should be shown for every permission, and also true for an empty
	 * array.
	 */
	public final boolean shouldShowRationale(final String[] permissions) {
		for (final String perm : permissions) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Static so the delayed runnable reads the value captured before the home settings screen
	 * opened.
	 */
	public static boolean isDefaultHome;
	/**
	 * On Lollipop and later, opens the system home settings for request 9. 300 ms later it shows a
	 * hint chosen by whether this app was the default home beforehand. Older versions first clear
	 * the current default and then launch HOME so the user can choose.
	 */
	@SuppressLint("InlinedApi")
	public final void openHomeSettings(final int step) {
		try {
			isDefaultHome = isDefaultLauncher();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Intent homeActivity = new Intent(Settings.ACTION_HOME_SETTINGS);
				startActivityForResult(homeActivity, 9);
				Handler timer = new Handler();
				timer.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isDefaultHome) {
							PhoneHelper.startMessageBox(setting.this, getString(R.string.MessageTitle),
									"请选择桌面为老年人手机", "", "", 2, "", 0);
						} else {
							PhoneHelper.startMessageBox(setting.this, getString(R.string.MessageTitle),
									"请将桌面选择为原来默认的应用", "", "", 2, "", 0);
						}
					}
				}, 300);
			} else {
				PackageManager pm = getPackageManager();

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				String currentLauncherName = info.activityInfo.packageName;
				// When no default home is set, the resolved package is "android", the system
				// chooser, so nothing needs clearing.
				if (currentLauncherName.equals("android")) {

				} else {
					// Only step 1 goes on to clear a default. Any other step shows the
					// notcleardefault message and stops, and the call from onActivityResult passes
					// 101.
					if (step != 1) {
						PhoneHelper.startMessageBox(setting.this, getString(R.string.MessageTitle),
								getString(R.string.notcleardefault),
								"", "", -1, "", 0);
						return;
					}
					String packageName = getPackageName();
					// When another app is the default home, its details screen opens under request
					// 1 with the explanation screen on top. Returning calls back here through
					// onActivityResult with step 101.
					if (!packageName.equals(currentLauncherName)) {
						Intent temp = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + currentLauncherName));
						startActivityForResult(temp, 1);
						temp = new Intent();
						temp.setClass(this, Setexplain_launcherl.class);
						temp.putExtra("step", 1);
						startActivity(temp);
						return;
					} else {
						// When this app is the default home, its preferred activities are cleared
						// so the next HOME launch asks for a choice.
						pm.clearPackagePreferredActivities(currentLauncherName);
					}
				}
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				// Launched from PhoneHelper.currentActivity because this screen finishes right
				// after. The explanation gets step 3 if this app was the default home, and 2
				// otherwise.
				PhoneHelper.currentActivity.startActivityForResult(homeIntent, 20002);
				Intent intent1 = new Intent();
				intent1.setClass(this, Setexplain_launcherl.class);
				intent1.putExtra("step", isDefaultHome ? 3 : 2);
				PhoneHelper.currentActivity.startActivity(intent1);
				finish();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Enabling on M and later needs overlay permission (otherwise a box with code 10) and phone
	 * state plus call log (otherwise request 60). It returns false while either is pending, and
	 * the flow resumes through onActivityResult or onRequestPermissionsResult. Disabling, or
	 * running below M, always saves under key 5 and updates row 4.
	 */
	public final boolean setAnswerCall(String newvalue) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && newvalue.equals("1")) {
			if (!Settings.canDrawOverlays(setting.this)) {
				PhoneHelper.startMessageBox(setting.this,
						getString(R.string.MessageTitle),
						getString(R.string.ALERT_WINDOW),
						getString(R.string.setpermission),
						getString(R.string.button_cancel), 1, "", 10);
				return false;
			}
			String[] permissions = new String[]{
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_CALL_LOG};
			if (!checkPermissions(permissions, false, 60)) {
				return false;
			}
		}
		AppHelper.saveSetupValue(newvalue, 5);
		// The value is saved before this check, so a delayed retry that arrives after the screen
		// closed still persists it and returns true.
		if (items.size() == 0)
			return true;// 设置界面已关闭
		items.get(4)[1] = newvalue;
		adapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Same flow as setAnswerCall, but for row 3 under key 1. It uses code 12 and request 50 and
	 * needs contacts permission instead of the call log.
	 */
	public final boolean setEnabledPhone(String newvalue) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && newvalue.equals("1")) {
			if (!Settings.canDrawOverlays(setting.this)) {
				PhoneHelper.startMessageBox(setting.this,
						getString(R.string.MessageTitle),
						getString(R.string.ALERT_WINDOW),
						getString(R.string.setpermission),
						getString(R.string.button_cancel), 1, "", 12);
				return false;
			}

			String[] permissions = new String[]{
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_CONTACTS};
			if (!checkPermissions(permissions, false, 50)) {
				return false;
			}
		}
		AppHelper.saveSetupValue(newvalue, 1);
		if (items.size() == 0)
			return true;// 设置界面已关闭
		items.get(3)[1] = newvalue;
		adapter.notifyDataSetChanged();
		return true;
	}

}
