/*
 * Runs as a bound and started Android service that drives in-app updates, push notifications and
 * install reporting. onCreate registers a receiver for the version, push and push-bind actions,
 * takes the plugin from the application and reads the device identifiers. onStart then asks the
 * plugin for updates on a background thread and, three seconds later, reports the install through
 * checkUpload. Version events show a dialog once an activity has supplied winContext through
 * setWinContext, and otherwise fall back to a notification or a direct install intent. onDestroy
 * broadcasts SHUTDOWN_ACTION, which BootBroadcastReceiver answers by starting the service again.
 */
package com.ixrara.fcgtravel.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixrara.android.util.ComUtil;
import com.ixrara.fcgtravel.MainActivity;
import com.ixrara.xytravel.R;

import java.io.File;

public class AgentsService extends Service {
	private static final String TAG = AgentsService.class.getSimpleName();
	public static final String SHUTDOWN_ACTION = "com.ixrara.android.xygtravel.SHUTDOWN_ACTION";
	public static final String PUSH_ACTION = "com.ixrara.android.xytravel.PUSH_ACTION";
	public static final String PUSH_ONBIND_ACTION = "com.ixrara.android.xytravel.PUSH_ONBIND_ACTION";
	public static final String BAI_DU_MAP_KEY = "YOUR_BAIDU_MAP_KEY";
	protected static final String VERSION_ACTION = "com.ixrara.android.fcgtravel.TRAVLE_VERSION";
	/**
	 * Preferences file used by checkUpload: isupdate, vercode, vername and isuploadpush record
	 * what was last reported successfully, and the bdpush ids are read from it.
	 */
	public static final String SETTING_PREFS_NAME = "com.ixrara.android.xygtravel.SETTING_PREFS_NAME";
	private AgentsPlugin plugin;
	/**
	 * Activity context used for dialogs; while it is null, version events produce a notification
	 * or an install intent instead of a dialog.
	 */
	private Context winContext = null;
	private NotificationManager mNotificationManager;
	/**
	 * Shared by update and push notifications, so a newer notification of either kind replaces
	 * whichever one is showing.
	 */
	public static final int NOTIFY_ID = 200000;
	private LocalBinder binder = new LocalBinder();
	private Context mContext = this;
	/**
	 * Device identifiers read once in onCreate from TelephonyManager and forwarded to the plugin
	 * by checkUpload.
	 */
	private String imei;
	private String imsi;
	private String iccid;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind()..." + this);
		return binder;
	}

	/**
	 * Until an activity calls this, the receiver never builds dialogs; passing null switches it
	 * back to notifications.
	 */
	public void setWinContext(Context winContext) {
		this.winContext = winContext;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// plugin is set in onCreate; if the application returned null, no update check or install
		// report starts here.
		if (plugin != null) {
			new Thread() {
				public void run() {
					plugin.checkUpdate(true, AgentsService.this);
					try {
						// The pause separates the update check from the install report; an
						// interruption is only logged and the upload still runs.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					checkUpload(imei, imsi, iccid);
				}
			}.start();
		}

		Log.d(TAG, "onStart()..." + this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind()...");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver was registered in onCreate and must be removed here; the broadcast that
		// follows lets BootBroadcastReceiver schedule a restart.
		unregisterReceiver(baseReceiver);
		Intent i = new Intent();
		i.setAction(SHUTDOWN_ACTION);
		sendBroadcast(i);
		Log.d(TAG, "onDestroy()...");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(VERSION_ACTION);
		filter.addAction(PUSH_ACTION);
		filter.addAction(PUSH_ONBIND_ACTION);
		// Only senders holding the package's BROADCAST permission reach baseReceiver, so the
		// update and push senders must hold it.
		registerReceiver(baseReceiver, filter, getPackageName() + ".permission.BROADCAST", null);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The cast requires the application class to be AgentsApplication.
		plugin = ((AgentsApplication) this.getApplication()).getPlugin();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		imsi = tm.getSubscriberId();
		iccid = tm.getSimSerialNumber();
		Log.e(TAG, "onCreate()...");
	}

	/**
	 * Returned by onBind so a bound client can call getService and then setWinContext on the
	 * running instance.
	 */
	public class LocalBinder extends Binder {

		public AgentsService getService() {
			return AgentsService.this;
		}
	}

	/**
	 * Dispatches on the action: VERSION_ACTION by its int extra type (0 builds the new-version
	 * prompt, 1 offers installing a downloaded file, 2 comes from tapping the update
	 * notification), PUSH_ACTION shows a notification, and PUSH_ONBIND_ACTION triggers a fresh
	 * install report.
	 */
	private BroadcastReceiver baseReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(VERSION_ACTION)) {
				Bundle bundle = intent.getExtras();
				// A missing type extra reads as 0 and takes the new-version path.
				int type = bundle.getInt("type");
				if (type == 0) {
					String verName = bundle.getString("verName");
					String newVerName = bundle.getString("lastName");
					final String apkFile = bundle.getString("apkFile");
					String force = bundle.getString("force");
					String msg = bundle.getString("msg");
					StringBuffer sb = new StringBuffer();
					sb.append("当前版本:").append(verName);
					sb.append("\n新版本:").append(newVerName);
					if (msg != null) {
						sb.append("\n").append("版本更新内容:\n").append(msg);
					}
					sb.append("\n是否更新?");
					if (winContext != null) {
						// Only the exact string true makes the update mandatory: the negative
						// button then finishes MainActivity instead of just closing the dialog.
						if (!TextUtils.isEmpty(force) && force.equals("true")) {
							new AlertDialog.Builder(winContext).setTitle("软件更新").setMessage(sb.toString()).setPositiveButton("更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									plugin.updateApk(apkFile);
									Toast.makeText(winContext, "请稍等,系统正在下载新版本..", Toast.LENGTH_SHORT).show();
								}
							}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (winContext instanceof MainActivity) {
										((MainActivity) winContext).finish();
									}
								}
							}).show();
						} else {
							new AlertDialog.Builder(winContext).setTitle("软件更新").setMessage(sb.toString()).setPositiveButton("更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									plugin.updateApk(apkFile);
									Toast.makeText(winContext, "请稍等,系统正在下载新版本..", Toast.LENGTH_SHORT).show();
								}
							}).setNegativeButton("暂不更新", null).show();
						}
					} else {
						// Without a window the shorter text leaves out the change notes; tapping
						// the notification re-broadcasts VERSION_ACTION with type 2, which starts
						// the download in the branch further down.
						StringBuffer noticeBuf = new StringBuffer();
						noticeBuf.append("当前版本:").append(verName);
						noticeBuf.append("\n新版本:").append(newVerName);
						Intent versionIntent = new Intent(VERSION_ACTION);
						versionIntent.putExtra("type", 2);
						versionIntent.putExtra("apkFile", apkFile);
						// Request code 0 with FLAG_UPDATE_CURRENT means a later notice overwrites
						// the apkFile extra of an earlier pending one.
						PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, versionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						String title = mContext.getString(R.string.app_name) + "有新版本";
						Notification notification = createNotification(title, title, noticeBuf.toString(), contentIntent);
						mNotificationManager.notify(NOTIFY_ID, notification);
					}
				} else if (type == 1) {
					final String apkFile = bundle.getString("apkFile");
					// A null path ignores the event; with a window the user confirms first,
					// otherwise the package installer opens at once.
					if (apkFile != null) {
						if (winContext != null) {
							new AlertDialog.Builder(winContext).setTitle("软件更新").setMessage("新版本下载完成!是否立即更新").setPositiveButton("更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent("android.intent.action.VIEW");
									// FLAG_ACTIVITY_NEW_TASK is needed because startActivity is
									// called from a service context, not an activity.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
									startActivity(intent);
								}
							}).setNegativeButton("暂不更新", null).show();
						} else {
							Intent installIntent = new Intent("android.intent.action.VIEW");
							installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							installIntent.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
							startActivity(installIntent);
						}
					}
				} else if (type == 2) {
					final String apkFile = bundle.getString("apkFile");
					// Empty paths are skipped as well as null ones.
					if (apkFile != null && apkFile.length()>0) {
						plugin.updateApk(apkFile);
					}
				}
			} else if (intent.getAction().equals(PUSH_ACTION)) {
				String title = intent.getStringExtra("title");
				String content = intent.getStringExtra("content");
				String url = intent.getStringExtra("url");
				// The url travels through createNotificationForMsg to the application rather than
				// in the notification's intent.
				Notification notification = createNotificationForMsg(url, title, content);
				mNotificationManager.notify(NOTIFY_ID, notification);
			} else if (intent.getAction().equals(PUSH_ONBIND_ACTION)) {
				Log.e(TAG, "百度推送绑定成功");
				// Rerunning the report lets the bdpush ids in preferences be sent, since
				// isuploadpush stays false until one of them is non-empty.
				checkUpload(imei, imsi, iccid);
			}
		}
	};

	/**
	 * Reports the install on a new thread. It sends when no report has succeeded yet, when the
	 * installed versionCode exceeds the stored one, or while isuploadpush is false. Example:
	 * stored vercode 5 and installed 6 sends oldVercode 5 with the stored vername; installed 5
	 * with isuploadpush true sends nothing.
	 */
	public void checkUpload(final String imei, final String imsi, final String iccid) {
		new Thread() {
			public void run() {
				SharedPreferences settings = mContext.getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
				boolean isupdate = settings.getBoolean("isupdate", false);
				String ver = "";
				String oldVer = "";
				int vercode = 0;
				int oldVercode = 0;
				long lastTime = 0;
				try {
					PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					// lastTime is the installed APK file's modification time, or 0 when the file
					// is missing or the package lookup fails.
					File file = new File(packageInfo.applicationInfo.sourceDir);
					if (file.exists()) {
						lastTime = file.lastModified();
					}
					vercode = packageInfo.versionCode;
					ver = packageInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.d(TAG, null, e);
				}
				boolean update = false;
				// On a first report oldVercode and oldVer stay 0 and empty.
				if (!isupdate) {
					update = true;
				} else {
					oldVercode = settings.getInt("vercode", 0);
					if (oldVercode < vercode) {
						oldVer = settings.getString("vername", "");
						update = true;
					}
				}
				boolean isuploadpush = settings.getBoolean("isuploadpush", false);
				// A null ver cancels the version reason, but a pending push upload still sends.
				if ((update && ver != null) || !isuploadpush) {
					int oscode = Build.VERSION.SDK_INT;
					String osver = Build.VERSION.RELEASE;
					String model = Build.MODEL;
					String brand = Build.BRAND;
					String bdpush_channelId = settings.getString("bdpush_channelId", "");
					String bdpush_userId = settings.getString("bdpush_userId", "");
					String userChannel = ComUtil.getMetaValue(mContext, "UMENG_CHANNEL");
					String result = plugin.updateInstall(imei, imsi, iccid, model, brand, oscode, osver, vercode, ver, oldVercode, oldVer, lastTime, bdpush_userId, bdpush_channelId, userChannel);
					if (result != null && result.startsWith("{") && result.endsWith("}")) {
						// Any occurrence of true inside the braces counts as success; otherwise
						// nothing is stored and the next call sends again.
						if (result.indexOf("true") != -1) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("isupdate", true);
							editor.putInt("vercode", vercode);
							editor.putString("vername", ver);
							// isuploadpush is set only when a push id was actually sent, so
							// reports repeat until one is available.
							if ((bdpush_channelId != null && bdpush_channelId.length() > 0) || (bdpush_userId != null && bdpush_userId.length() > 0)) {
								editor.putBoolean("isuploadpush", true);
							}
							editor.commit();
						}
					}
				}
			}
		}.start();
	}

	private Notification createNotification(String ticker, String title, String contentText, PendingIntent contentIntent) {
		// A null contentIntent is replaced by an activity PendingIntent wrapping an empty Intent.
		PendingIntent intent=(contentIntent==null)?PendingIntent.getActivity(mContext, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK):contentIntent;
		return new NotificationCompat.Builder(mContext).setTicker(ticker).setSmallIcon(R.drawable.logo).setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(title).setContentText(contentText).setContentIntent(intent).build();
	}
	
	protected Notification createNotificationForMsg(String url, String title, String content) {
		// The tap opens MainActivity with no extras; the url is kept on the application instead,
		// and a later push overwrites it even while the earlier notification is still showing.
		Intent intent=new Intent(this,MainActivity.class);
		PendingIntent contentIntent=PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AgentsApplication app=(AgentsApplication) getApplication();
		app.setPushUrl(url);
		return new NotificationCompat.Builder(mContext).setTicker(title).setSmallIcon(R.drawable.logo).setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(title).setContentText(content).setContentIntent(contentIntent).build();
	}
}
