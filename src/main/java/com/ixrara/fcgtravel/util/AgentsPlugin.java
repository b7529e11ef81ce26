/*
 * Builds the app's server endpoint URLs from string resources once, at construction, and then
 * offers HTTP calls through HttpBase. Each call returns the response text when the status is 200,
 * and null otherwise. Many of the calls repeat the request while HttpBase reports a response code
 * of -1. The class also has helpers that open the dialer, messaging and contacts screens.
 * checkUpdate and updateApk form the update flow: checkUpdate compares the installed version code
 * with the server's and broadcasts the TRAVLE_VERSION action. updateApk downloads the named APK
 * with a progress notification and reports the outcome on that same broadcast through an integer
 * "type" extra.
 */
package com.ixrara.fcgtravel.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixrara.android.util.HttpBase;
import com.ixrara.xytravel.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every method uses mContext, which the constructor sets and never replaces, so the context given
 * at construction must stay usable for as long as this object is.
 */
public class AgentsPlugin implements Serializable {

	/**
	 * Names the private SharedPreferences file where checkUpdate keeps the "checkTime" timestamp
	 * of the last check.
	 */
	private static final String VERSION_LAST_UPDATE_TIME = "com.ixrara.android.xytravel.VERSION_LAST_UPDATE_TIME";

	private static final long serialVersionUID = 1173624823980089059L;

	private static final String TAG = AgentsPlugin.class.getSimpleName();

	/**
	 * Prefix for most endpoint URLs, and also for APK downloads in updateApk, which appends the
	 * file name directly to it.
	 */
	private String baseUrl = null;// 基础地址;
	private String feeBackUrl = null;// 用户反馈地址;
	private String weatherUrl = null;// 天气地址;
	private Context mContext = null;// 主程序窗口
	private String imageUrl = null;// 图片下载地址;
	private String loadActiviteUrl = null;// 加载活动信息地址;
	private String versionUrl = null;// 客户端版本信息地址;
	private String loginUrl = null;// 用户登录地址;
	private String registerUrl = null;// 用户注册地址;
	private String searchAccessoryDataUrl = null;// 搜索地址;
	private String getAdListByTypeAndSizeUrl = null;// 分辨率和内容类型获取广告信息列表;
	private String getGuangXiCitysUrl = null;// (广西城市信息)
	private String setPasswordUrl = null;// 用户修改密码;
	private String setPersonMsgUrl = null;// 用户修改个人信息;
	private String ticketListUrl = null;// 景点门票基本信息
	/**
	 * Read from resources like the others, but it is the only URL with a setter, so callers can
	 * replace it at runtime.
	 */
	private String domainBaseUrl=null;//域名点
	private String installUrl = null;//新安装统计

	/**
	 * Held by reference exactly as passed to setCookie. login does not fill it; it copies cookies
	 * into the map its caller passes instead.
	 */
	private Map<String, List<String>> cookieMap = null;

	/**
	 * Created lazily on the main looper by updateApk, so the download thread can post notification
	 * changes onto that looper.
	 */
	private Handler mHandler = null;

	/*
	 * 构造函数
	 */
	public AgentsPlugin(Context context) {
		// initURL reads string resources, so the context must already be able to resolve resources
		// when the constructor runs.
		mContext = context;
		initURL();
	}

	public Map<String, List<String>> getCookies() {
		return cookieMap;
	}

	public List<String> getCookie(String cookieName) {
		// Null means either that no cookie map has been set or that the name has no entry.
		List<String> rt = null;
		if (cookieMap != null) {
			rt = cookieMap.get(cookieName);
		}
		return rt;
	}

	public void setCookie(Map<String, List<String>> cookies) {
		cookieMap = cookies;
	}

	/*
	 * 取得基础路径;
	 */
	public String getBaseUrl() {
		return baseUrl;
	}
	
	/*
	 * 取得图片路径
	 */
	public String getImageUrl(){
		return imageUrl;
	}
	
	/*
	 * 取得加载活动信息url地址
	 */
	public String getLoadActiviteUrl(){
		return loadActiviteUrl;
	}
	
	public String getDomainBaseUrl(){
		return domainBaseUrl;
	}

	public void setDomainBaseUrl(String domainBaseUrl){
		this.domainBaseUrl = domainBaseUrl;
	}

	private void initURL() {
		imageUrl= mContext.getString(R.string.imageUrl);
		// Must be assigned before the concatenations below, because they read baseUrl. imageUrl,
		// domainBaseUrl and weatherUrl are used as full addresses and do not take this prefix.
		baseUrl = mContext.getString(R.string.baseUrl);
		loginUrl = baseUrl + mContext.getString(R.string.loginUrl);
		registerUrl = baseUrl + mContext.getString(R.string.registerUrl);
		domainBaseUrl = mContext.getString(R.string.domainBaseUrl);
		versionUrl = baseUrl + mContext.getString(R.string.versionUrl);
		feeBackUrl = baseUrl + mContext.getString(R.string.feedBackUrl);
		weatherUrl=mContext.getString(R.string.weatherUrl);//天气信息
		loadActiviteUrl=baseUrl + mContext.getString(R.string.loadActiviteUrl);//当前活动信息
		searchAccessoryDataUrl=baseUrl + mContext.getString(R.string.searchAccessoryDataUrl);//搜索接口
		getAdListByTypeAndSizeUrl = baseUrl + mContext.getString(R.string.getAdListByTypeAndSizeUrl);//广告信息列表接口
		getGuangXiCitysUrl = baseUrl + mContext.getString(R.string.getGuangXiCitysUrl);//广西城市信息接口
		setPasswordUrl = baseUrl + mContext.getString(R.string.setPasswordUrl); //修改密码
		setPersonMsgUrl = baseUrl + mContext.getString(R.string.setPersonMsgUrl); //修改用户信息
		ticketListUrl=baseUrl + mContext.getString(R.string.ticketListUrl);//景点信息
		installUrl=baseUrl + mContext.getString(R.string.installUrl);//新安装统计
	}
	
	/*
	 * 拨打电话
	 */
	public void call(String mobile){
		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
		// FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
		Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mobile));
	    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    mContext.startActivity(callIntent);   
	}
	
	/*
	 * 发短信
	 */
	public void sendsms(String mobile){
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+mobile));
		smsIntent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(smsIntent);
	}
	/*
	 * 发短信
	 */
	public void sendsms(String mobile,String content){
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+mobile));
		// "sms_body" pre-fills the message text in the messaging screen that opens.
		sendIntent.putExtra("sms_body", content);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(sendIntent);
	}
	
	/*
	 * 发彩信
	 */
	public void sendmms(String mobile){
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mmsto:"+mobile));
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(sendIntent);
	}
	/*
	 * 添加联系人
	 */
	public void addContact(String name,String mobile){
		// Opens the contact editor with the name and phone filled in; the user still has to save
		// it.
		Intent intent = new Intent(Intent.ACTION_INSERT,ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, mobile);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	/*
	 * 获取最新版本信息;
	 */
	public String getLastVersion(String charSet) {
		String rt = null;
		// Sends a single GET with no retry. checkUpdate calls this with "GBK" from its background
		// thread.
		HttpBase base = new HttpBase(versionUrl);
		base.setCharset(charSet);
		base.get();

		Log.e(TAG, "ResponseCode=" + base.getResponseCode());
		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
			Log.e(TAG, "result="+rt);
		}
		return rt;
	}

	/*
	 * 用户登录;
	 */
	public String login(String username, String password,
			Map<String, List<String>> cookies, String imei) {
		String rt = null;
		HttpBase base = new HttpBase(loginUrl);
		base.setCharset("UTF-8");
		base.addParam("username", username);
		base.addParam("password", password);
		base.addParam("imei", imei);
		base.post();

		int err = 0;// 错误次数
		// Repeats the post while the code stays -1, up to three times, so there are at most four
		// posts. For example, codes -1, -1, 200 stop after the third post.
		while (base.getResponseCode() == -1 && err < 3) {
			base.post();
			err++;
		}

		if (base.getResponseCode() == 200) {
			// Cookies are copied only on a 200 reply and only when both maps exist. putAll
			// replaces any cookie of the same name already in the caller's map.
			if (cookies != null && base.getCookies() != null) {
				cookies.putAll(base.getCookies());

				for (Map.Entry<String, List<String>> entry : base.getCookies()
						.entrySet()) {
					Log.d("ucCookies:", entry.getKey());
				}
			}
			rt = base.getResponseText();
			Log.d("ucapp", "请求结果内容:" + base.getResponseText());
		}
		return rt;
	}

	/*
	 * 用户注册;
	 */
	public String register(String username, String password, String pwd,String email,
			String imei) {
		String rt = null;
		HttpBase base = new HttpBase(registerUrl);
		base.setCharset("UTF-8");
		base.addParam("username", username);
		base.addParam("password", password);
		// Sends both password and pwd exactly as given; this method does not compare them.
		base.addParam("pwd", pwd);
		base.addParam("email", email);
		base.addParam("imei", imei);
		base.post();

		int err = 0;// 错误次数
		while (base.getResponseCode() == -1 && err < 3) {
			base.post();
			err++;
		}

		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
			Log.d("ucapp", "请求结果内容:" + base.getResponseText());
		}
		return rt;
	}
	
	/*
	 * 提交意见反馈信息;
	 */
	public String postFeedBack(String content,String email,String charSet){
		// Makes a single attempt with no retry, unlike login and register.
		String rt = null;
		HttpBase base = new HttpBase(feeBackUrl);
		base.setCharset(charSet);
		base.addParam("content", content);
		base.addParam("email", email);
		base.post();
		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
		}
		return rt;
	}

	/*
	 * 取得指定地区天气
	 */
	
	public String getWeather(String charSet) {
		// Uses the fixed weatherUrl and makes one attempt. The overload below takes any address
		// and retries.
		String rt = null;
		HttpBase base = new HttpBase(weatherUrl);
		base.setCharset(charSet);
		base.get();
		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
		}
		return rt;
	}
	//从指定地址获取天气信息
	public String getWeather(String charSet, String ul) {
		String rt = null;
		HttpBase base = new HttpBase(ul);
		base.setCharset(charSet);
		
		base.get();

		int err = 0;// 错误次数
		while (base.getResponseCode() == -1 && err < 3) {
			base.get();
			err++;
		}
		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
		}
		return rt;
	}
	
	//广西城市信息
	public String getGuangXiCitys(String charSet) {
		String rt = null;
		HttpBase base = new HttpBase(getGuangXiCitysUrl);
		base.setCharset(charSet);

		// Posts with no parameters; the endpoint URL alone selects the data.
		base.post();

		int err = 0;// 错误次数
		while (base.getResponseCode() == -1 && err < 3) {
			base.post();
			err++;
		}
		Log.d(TAG, "请求结果:" + base.getResponseCode());
		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
		}
		return rt;
	}
	
	//修改密码
	public String updatePwd(String old,String password,Integer id,String charSet) {
		String rt = null;
		HttpBase base = new HttpBase(setPasswordUrl);
		base.setCharset(charSet);
		base.addParam("old", old);
		base.addParam("password", password);
		// ""+id turns a null Integer into the text "null" rather than failing.
		base.addParam("id", ""+id);
		base.post();
		int err = 0;// 错误次数
		while (base.getResponseCode() == -1 && err < 3) {
			base.post();
			err++;
		}
		Log.e(TAG, "请求结果:" + base.getResponseCode());
		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
			 Log.e(TAG, "result:"+rt);
		}
		return rt;
	}
	//修改用户信息
		public String setMobile(String mobile,Integer id,String charSet) {
			// setMobile and setEmail both post to setPersonMsgUrl, and each sends only its own
			// field plus id.
			String rt = null;
			HttpBase base = new HttpBase(setPersonMsgUrl);
			base.setCharset(charSet);
			base.addParam("mobile", mobile);
			base.addParam("id", ""+id);
			base.post();
			int err = 0;// 错误次数
			while (base.getResponseCode() == -1 && err < 3) {
				base.post();
				err++;
			}
			Log.e(TAG, "请求结果:" + base.getResponseCode());
			if (base.getResponseCode() == 200) {
				rt = base.getResponseText();
				 Log.e(TAG, "result:"+rt);
			}
			return rt;
		}
		public String setEmail(String email,Integer id,String charSet) {
			String rt = null;
			HttpBase base = new HttpBase(setPersonMsgUrl);
			base.setCharset(charSet);
			base.addParam("email", email);
			base.addParam("id", ""+id);
			base.post();
			int err = 0;// 错误次数
			while (base.getResponseCode() == -1 && err < 3) {
				base.post();
				err++;
			}
			Log.e(TAG, "请求结果:" + base.getResponseCode());
			if (base.getResponseCode() == 200) {
				rt = base.getResponseText();
				 Log.e(TAG, "result:"+rt);
			}
			return rt;
		}

	/*
	 * 检测是否有新版本;有新版本后通过广播发布
	 * TRAVLE_VERSION
	 */
	public void checkUpdate(boolean limit,Context winContext) {
		try {
			// The preference file and key are shared across calls, so the throttle also holds
			// across restarts of the app.
			SharedPreferences settings = mContext.getSharedPreferences(VERSION_LAST_UPDATE_TIME, Context.MODE_PRIVATE);
			long lastTime = settings.getLong("checkTime", -1);
			
			long currentTime = System.currentTimeMillis();
			
			// Skips the check when limit is set and the last check was at most 2*60*60*1000 =
			// 7,200,000 ms (two hours) ago. A stored value of -1 means no check has happened yet,
			// so the first check always runs.
			if(limit && lastTime != -1 && (currentTime - lastTime) <= 2 * 60 * 60 * 1000){
				return;
			}
			
			// The timestamp is saved before the server is asked, so a check whose request fails
			// still starts a new two-hour window.
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("checkTime", currentTime);
			editor.commit();
			
			final PackageInfo info=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);  
			if(info!=null){
				final int versionCode=info.versionCode;
				final String verName=info.versionName;
				// Runs the version request on a new thread. The method returns straight away, and
				// results arrive only as a broadcast or a toast.
				new Thread(){
					public void run(){
						String result= getLastVersion("GBK");
						if(result!=null){
							// The reply is expected as pipe-separated fields:
							// code|name|apk[|msg[|force]]. For example, "12|2.1|a.apk" gives three
							// fields and lastCode 12.
							String[] tmps = result.replace("\n", "").replace("\r","").split("\\|");
							if(tmps.length>=3){
								int lastCode = 0;
								try{
									// If the first field is not a number, lastCode stays 0, so no
									// update is announced and the check falls through to the
									// already-latest branch.
									lastCode = Integer.parseInt(tmps[0]);
								}catch(Exception e){
									Log.d(TAG,null, e);
								}
								String lastName = tmps[1];
								String apkFile = tmps[2];
								
								// A newer server code sends type 0 with the installed name, the
								// new name and the APK name. With an installed code of 10 and
								// "12|..." the broadcast is sent.
								if(versionCode < lastCode){
									Intent intent = new Intent();  
									intent.setAction("com.ixrara.android.fcgtravel.TRAVLE_VERSION");  
									intent.putExtra("type", 0);
									intent.putExtra("verName",verName);
									intent.putExtra("lastName",lastName);
									intent.putExtra("apkFile",apkFile);
									if(tmps.length>3){
										// Turns the two-character sequence backslash-n in the
										// server message into real line breaks.
										intent.putExtra("msg",tmps[3].replace("\\n","\n"));
									}
									if(tmps.length>4){
										intent.putExtra("force",tmps[4]);
									}
									mContext.sendBroadcast(intent);
									Log.d(TAG, "sendBroadcast new version!");
								}else if(winContext!=null&&!limit){
										Handler mHandler = new Handler(winContext.getMainLooper());
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(winContext, "当前已经是最新版本", Toast.LENGTH_SHORT).show();
											}
										});
								}
							}
						}
					}
				}.start();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG,"checkUpdate exception:"+e.getMessage());
		}  
	}
	
	/*
	 * 更新apk文件;
	 */
	public void updateApk(final String apkName){
		// The handler is created before the null check, so a null apkName returns quietly without
		// any broadcast.
		if(mHandler==null)mHandler = new Handler(mContext.getMainLooper());
		if(apkName==null)return;
		final Thread newThread = new Thread() {  
            @Override  
            public void run() {  
            	
            	File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
            	//保存路径
            	final File pathDir = new File(sdDir,".ucdata/xytravel");
    			if(!pathDir.exists()){
    				pathDir.mkdirs();
    			}
    			final File file = new File(pathDir.getPath(),apkName);
    			// A name that resolves outside pathDir stops the download and broadcasts type -1,
    			// the same type the download-error path sends.
    			if(!isInsideDir(pathDir, file)){
    				Log.d(TAG, "invalid apk file name:" + apkName);
    				Intent intent = new Intent();
    				intent.setAction("com.ixrara.android.fcgtravel.TRAVLE_VERSION");
    				intent.putExtra("type", -1);
    				mContext.sendBroadcast(intent);
    				return;
    			}
    			// Removes any earlier file with the same name before the new download writes to
    			// that path.
    			if(file.exists()){
    				file.delete();
    			}
            	
    			// An empty Intent is used so the notification has a content intent while
    			// downloading; onComplete replaces it with the install intent.
    			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            	
                final RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),R.layout.down_item); 
                remoteViews.setProgressBar(R.id.progressBar_down_item, 100, 0, false);  
                final Notification notification =new NotificationCompat.Builder(mContext)
        		.setTicker("正在下载...")
        		.setSmallIcon(R.drawable.logo)
        		.setWhen(System.currentTimeMillis())
        		.setContent(remoteViews)
        		.setContentTitle(mContext.getString(R.string.app_name))
        		.setContentIntent(contentIntent).build();
                // FLAG_NO_CLEAR keeps the notification while the download runs. Both the error
                // path and the completion path switch it to FLAG_AUTO_CANCEL.
                notification.flags=Notification.FLAG_NO_CLEAR;  
                
                final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);  
                // Reusing this one id makes every later notify call update the same notification
                // instead of adding new ones.
                int notifyId = 200300;
                notificationManager.notify(notifyId, notification);  
            	
            	// The APK is fetched from baseUrl plus the file name, not from versionUrl or
            	// imageUrl.
            	HttpBase httpBase = new HttpBase(getBaseUrl()+apkName);
            	httpBase.setListen(new HttpBase.DownListener() {
        			@Override
        			public void progress(final long total, final long down) {
        				
        				// Percent of bytes received, truncated to an int. For example, down 512000
        				// of total 2048000 gives 0.25*100 = 25.
        				final int per = (int)(down*1.0/total*100);
        				// The RemoteViews change and notify call are posted to mHandler, so they
        				// run on the main looper rather than the download thread.
        				mHandler.post(new Runnable() {
        					
        					@Override
        					public void run() {
        						remoteViews.setTextViewText(R.id.textView_down_item,mContext.getString(R.string.app_name)+"("+per+"%)"); 
        						remoteViews.setProgressBar(R.id.progressBar_down_item, 100, per, false);
        						notification.contentView = remoteViews;
        						notificationManager.notify(notifyId, notification);
        					}
        				});
        			}
        			@Override
        			public void onError(int errCode) {
        				
        				// The notification change is posted to the main looper, but the type -1
        				// broadcast below is sent directly from the listener's thread.
        				mHandler.post(new Runnable() {
        					@Override
        					public void run() {
        						notification.tickerText = "下载失败!";
        						remoteViews.setTextViewText(R.id.textView_down_item,"更新下载失败,请稍后再试！"); 
        						remoteViews.setViewVisibility(R.id.progressBar_down_item, View.GONE);
        						notification.flags = Notification.FLAG_AUTO_CANCEL;
        						notification.contentView = remoteViews;
        						notificationManager.notify(notifyId, notification);
        					}
        				});
        				
        				Intent intent = new Intent();  
        				intent.setAction("com.ixrara.android.fcgtravel.TRAVLE_VERSION");  
        				intent.putExtra("type", -1);
        				mContext.sendBroadcast(intent);
        			}
        			@Override
        			public void onComplete() {
        				Log.d(TAG, "down new verson file complete!this="+this);
        				notification.tickerText="下载完成!";
        				
        				// Builds the install intent from the same pathDir and apkName the file was
        				// saved under, and makes it the notification's click action.
        				Intent intentapk = new Intent(Intent.ACTION_VIEW);  
               	 		intentapk.setDataAndType(Uri.fromFile(new File(pathDir.getPath(),apkName)),"application/vnd.android.package-archive");  
               	 		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,intentapk, PendingIntent.FLAG_UPDATE_CURRENT);
               	 		notification.contentIntent = contentIntent;
               	 		
               	 		mHandler.post(new Runnable() {
							@Override
							public void run() {
								remoteViews.setTextViewText(R.id.textView_down_item, "下载完成点击安装");
								remoteViews.setProgressBar(R.id.progressBar_down_item, 100, 100, false); 
		        				
								notification.flags=Notification.FLAG_AUTO_CANCEL;
		        				notification.contentView = remoteViews;
		        				notificationManager.notify(notifyId, notification);
							}
						});
        				

        				// Type 1 carries the full saved path, whereas type 0 from checkUpdate
        				// carries only the server's file name.
        				Intent intent = new Intent();
        				intent.setAction("com.ixrara.android.fcgtravel.TRAVLE_VERSION");
        				intent.putExtra("type",1);
        				intent.putExtra("apkFile", new File(pathDir.getPath(),apkName).getPath());
        				mContext.sendBroadcast(intent);
        			}
        			@Override
        			public void onCancel() {
        			}
        		});
        		// Starts writing the download to the checked file path; the listener above drives
        		// the notification and the broadcasts.
        		httpBase.getFileAndSave(file.getPath(),0L);
            }  
        };  
        newThread.start();  
		
	}
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. Adding the separator
	 * means a sibling folder such as xytravel2 does not match. For example, "../x.apk" resolves
	 * into .ucdata and fails the test. Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/*
	 * 根据尺寸和类型获取广告信息列表 type 　整型　　资源内容类型 size 　整型　　分辨率类型
	 */
	public String getAdListByTypeAndSize(int type,int size, String charSet){
		// The int arguments are sent as decimal text; there is a single attempt with no retry.
		String rt = null;
		HttpBase base = new HttpBase(getAdListByTypeAndSizeUrl);
		base.setCharset(charSet);
		base.addParam("type", ""+type);
		base.addParam("size", ""+size);
		base.post();
		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
		}
		return rt;
	}
	/*
	 * 获取搜索数据
	 */
	public  String searchAccessoryData(double latitude,double longitude){
		String rt = null;
		HttpBase base = new HttpBase(searchAccessoryDataUrl);
		System.out.println(searchAccessoryDataUrl);
		base.setCharset("utf-8");
		// Coordinates go out as Double.toString text, for example 22.8 becomes "22.8".
		base.addParam("latitude", Double.toString(latitude));//纬度
		base.addParam("longitude", Double.toString(longitude));//经度
	    base.post();
	    int err = 0;// 错误次数
		while (base.getResponseCode() == -1 && err < 3) {
			base.post();
			err++;
		}
		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
			 Log.e(TAG, "result:"+rt);
		}
		return rt;
	}
	
	
	/*
	 * 获取门票数据
	 */
	public  String findTicketList(String charSet,Integer cityId,Integer sort,Integer page){
		String rt = null;
		HttpBase base = new HttpBase(ticketListUrl);
		base.setCharset(charSet);
		// String.valueOf on a null Integer sends the text "null" for that field.
		base.addParam("cityId",String.valueOf(cityId));//城市ID
		base.addParam("sort", String.valueOf(sort));//排序
		base.addParam("page", String.valueOf(page));  
	    base.post();
	    int err = 0;// 错误次数
		while (base.getResponseCode() == -1 && err < 3) {
			base.post();
			err++;
		}
		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
		}
		return rt;
	}
	
	/*
	 * 新安装统计;
	 */
	public String updateInstall(String imei, String imsi, String iccid, String phoneModel, String phoneBrand, 
			int osvercode, String osver, int vercode, String vername, int oldVercode,
			String oldVername, long installTime,String push_userId,String push_chanelId,String userchannel) {
		String rt = null;
		HttpBase base = new HttpBase(installUrl);
		Log.e(TAG, "url="+installUrl);
		base.setCharset("UTF-8");
		base.addParam("imei", imei);
		base.addParam("imsi", imsi);
		base.addParam("iccid", iccid);
		base.addParam("phoneModel", phoneModel);
		base.addParam("phoneBrand", phoneBrand);
		base.addParam("osvercode", Integer.toString(osvercode));
		base.addParam("osver", osver);
		base.addParam("vercode", Integer.toString(vercode));
		base.addParam("vername", vername);
		base.addParam("oldVercode", Integer.toString(oldVercode));
		base.addParam("oldVername", oldVername);
		// bptype is always sent as "0"; callers cannot change it.
		base.addParam("bptype", "0");
		base.addParam("push_userId", push_userId);
		base.addParam("push_chanelId", push_chanelId);
		// Both timestamps are formatted in the device's default time zone. Locale.CHINA affects
		// only locale-dependent formatting, not the zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// installTime is sent only when positive, so passing 0 or a negative value leaves the
		// field out.
		if(installTime > 0){
			base.addParam("installTime", sdf.format(new Date(installTime)) );
		}
		base.addParam("userchannel", userchannel);
		base.addParam("uploadTime", sdf.format(new Date()));
		base.post();

		int err = 0;// 错误次数
		// Retries the same way as login: up to three more posts while the code is -1.
		while (base.getResponseCode() == -1 && err < 3) {
			base.post();
			err++;
		}

		if (base.getResponseCode() == 200) {
			rt = base.getResponseText();
		}
		return rt;
	}
}
