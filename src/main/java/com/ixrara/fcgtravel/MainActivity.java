/*
 * Hosts a single fragment container with a home web fragment, a four-tab footer, a weather header,
 * hooks for the navigation, push and analytics services, and acts as the Cordova host for plugins.
 * onCreate adds the home fragment, wires the footer, starts the navigation engine and starts a
 * background weather fetch whose result reaches the header through mHandler. onStart starts and
 * binds AgentsService, and onStop unbinds it; while bound, the service holds this activity as its
 * window context. Back presses go through doCustomBack to the current BaseFragment, and at the
 * root a second press within two seconds finishes the activity.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.routeplan.BNRoutePlaner;
import com.baidu.navisdk.ui.routeguide.BNavigator;
import com.baidu.navisdk.util.verify.BNKeyVerifyListener;
import com.ixrara.fcgtravel.util.AgentsApplication;
import com.ixrara.fcgtravel.util.AgentsPlugin;
import com.ixrara.fcgtravel.util.AgentsService;
import com.ixrara.xytravel.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements CordovaInterface{
	public static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Holds the value keepRunning had before the last plugin-launched activity; it is saved in
	 * startActivityForResult.
	 */
	protected boolean activityResultKeepRunning; 

	private AgentsService agentsService;
	// 底部栏Fragment列表
	private SparseArray<BaseFragment> bottomMap;
	// 中部菜单Fragment列表
	private SparseArray<BaseFragment> menuMap;
	// 回撤按钮堆栈
	private Stack<Fragment> historyMap = null;
	private boolean isExit = false;// 返回退出标志
	private boolean mBound = false;// 服务绑定控制
	/**
	 * The root fragment is created once in onCreate, and every footer tab either loads a URL into
	 * it or brings it back into the container.
	 */
	private HomeFragment homeFragment;
	private SharedPreferences sp;
	private TextView weatherView;
	private TextView tempView;
	private AgentsPlugin plugin;
	/**
	 * The weather thread fills this with the keys temp and weather, and mHandler reads it on the
	 * main thread.
	 */
	private Map<String, String> weatherMap;
	private boolean mIsEngineInitSuccess = false;
	private Map<String, List<String>> cookieMap = null;
	public SparseArray<BaseFragment> getMenuMap() {
		return menuMap;
	}

	public SparseArray<BaseFragment> getBottomMap() {
		return bottomMap;
	}

	
	public HomeFragment getHomeFragment() {
		return homeFragment;
	}

	
	public void setHomeFragment(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	/**
	 * 天气数据显示
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// What 1 and 2 are handled alike; the weather thread sends 1 after filling weatherMap,
			// and the size check skips the update while no data has arrived.
			switch (msg.what) {
			case 1:
			case 2:
				// 显示天气数据
				if (weatherMap != null && weatherMap.size() > 0) {
					tempView.setText(weatherMap.get("temp"));
					weatherView.setText(weatherMap.get("weather"));
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fragments are not restored: the screen starts again from a new home fragment.
		super.onCreate(null);
		setContentView(R.layout.main);
		Log.d(TAG, "MainActivity.onCreate(),this="+this);
		historyMap = new Stack<Fragment>();
		FragmentManager fm = getSupportFragmentManager();
		// setRoot(true) makes doCustomBack treat this fragment as the exit point rather than
		// asking it for a previous fragment.
		if (homeFragment == null) {
			homeFragment = new HomeFragment();
			homeFragment.setRoot(true);
		}
		// The home fragment must be set before createBottom, which wires the footer only when
		// homeFragment is non-null.
		fm.beginTransaction().add(R.id.fragment_container, homeFragment)
				.commit();
		bottomMap = new SparseArray<BaseFragment>();
		createBottom();

		// The engine gets the external storage path, or null when storage is not mounted; init
		// results only reach mNaviEngineInitListener, and a key failure is only logged.
		BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(),
				mNaviEngineInitListener, "YOUR_BAIDU_API_KEY",
				new BNKeyVerifyListener() {

					@Override
					public void onVerifySucc() {
					}

					@Override
					public void onVerifyFailed(int arg0, String arg1) {
						Log.e(TAG, "百度地图密钥错误！");
					}

				});
		plugin=new AgentsPlugin(getApplicationContext());
		weatherMap = new HashMap<>();
		tempView = (TextView) findViewById(R.id.textView_main_temp);
		weatherView = (TextView) findViewById(R.id.textView_main_weather);
		// Weather is fetched off the main thread; optString stores an empty string for a missing
		// key, and a null result leaves the header unchanged.
		new Thread() {
			public void run() {
				try {
					String result = plugin.getWeather("UTF-8");
					if (result != null) {
						JSONObject weather = new JSONObject(result);
						weatherMap.put("temp", weather.optString("temp"));
						weatherMap.put("weather", weather.optString("weather"));
						mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					Log.d(TAG, null, e);
				}
			}
		}.start();
		
		// 启动百度推送
		PushSettings.enableDebugMode(this.getApplicationContext(), true);
		PushManager.startWork(getApplicationContext(),
				0, "YOUR_BAIDU_API_KEY");

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onPause() {
		BNavigator.getInstance().pause();
		super.onPause();
		BNMapController.getInstance().onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		BNavigator.getInstance().resume();
		super.onResume();
		BNMapController.getInstance().onResume();
		MobclickAgent.onResume(this);
		// A URL stored in the application by a push notification is consumed once: it is read,
		// cleared so a later resume does not reload it, then loaded in the home fragment.
		if(this.homeFragment!=null){
			AgentsApplication app=(AgentsApplication) getApplication();
			if(!TextUtils.isEmpty(app.getPushUrl())){
				String url=app.getPushUrl();
				app.setPushUrl(null);
				this.homeFragment.loadUrl(url);
			}
		}
		
	}
	@Override
	public void onStart() {
		super.onStart();
		// The service is started as well as bound, so it stays running after onStop unbinds it.
		Intent intent = new Intent(this, AgentsService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		Log.d(TAG, "onStart()...");
	}

	@Override
	public void onStop() {
		super.onStop();
		// mBound becomes true only after onServiceConnected receives a non-null service, so this
		// skips unbinding when that never happened.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		Log.d(TAG, "MainActivity.onStop()");
	}

	/**
	 * 服务连接
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires AgentsService to return its LocalBinder from onBind.
			AgentsService.LocalBinder binder = (AgentsService.LocalBinder) service;
			agentsService = binder.getService();
			if (agentsService != null) {
				agentsService.setWinContext(MainActivity.this);
				mBound = true;
			}
			Log.d(TAG, "MainActivity,onServiceConnected()");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Runs when the service connection is lost; the window context is cleared so the
			// service keeps no reference to this activity.
			mBound = false;
			if (agentsService != null) {
				agentsService.setWinContext(null);
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		BNavigator.getInstance().onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		BNavigator.getInstance().onBackPressed();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Service and navigator teardown are wrapped so that a failure is only logged; stopping
		// push sits outside the try and runs either way.
		try {
			if (agentsService != null) {
				agentsService.setWinContext(null);
			}
			BNavigator.destory();
			BNRoutePlaner.getInstance().setObserver(null);
		} catch (Exception ex) {
			Log.d(TAG, null, ex);
		}
		// 取消百度推送注册
		PushManager.stopWork(getApplicationContext());
		Log.d(TAG, "MainActivity.onDestroy()");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// moduleId is always saved as 0, and onCreate passes null to super, so the saved bundle is
		// not used for restoring.
		outState.putInt("moduleId", 0);
		super.onSaveInstanceState(outState);
	}

	public Stack<Fragment> getHistoryMap() {
		return historyMap;
	}

	public AgentsService getAgentsService() {
		return agentsService;
	}

	/**
	 * 返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed when doCustomBack reports it handled; any other key, or a
		// container without a BaseFragment, falls through to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK
				&& doCustomBack() ? true : super.onKeyDown(keyCode, event);
	}

	

	/**
	 * 返回处理事件
	 */
	public synchronized boolean doCustomBack() {
		// This starts as handled, so when the fragment reports canBack() as true nothing is done
		// here and the key is still consumed.
		boolean handled = true;
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_container);
		if (fragment != null && (fragment instanceof BaseFragment)) {
			BaseFragment bf = (BaseFragment) fragment;
			if (!bf.canBack()) {
				// At the root fragment, back means exit, which needs a second press; elsewhere
				// goBack supplies the target, and a null target or the same fragment means no
				// switch.
				if (bf.isRoot()) {
					exitApp();
				} else {
					Fragment tof = bf.goBack();
					if (tof != null && tof != bf) {
						bf.startFragment(tof, true);
					}
				}
			}
		} else {
			handled = false;
		}
		return handled;
	}

	

	/**
	 * 退出应用程序
	 */
	private void exitApp() {
		// Two-press exit: the first press sets isExit and shows a toast, and a timer clears the
		// flag after 2000 ms; a second press before then clears the login user and finishes. For
		// example, presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s only show the
		// toast twice.
		if (isExit == false) {
			isExit = true;
			Toast.makeText(this, "再按一次后退键退出应用程序",
					Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		} else {
			AgentsApplication application=(AgentsApplication) getApplication();
			application.setLoginUser(null);
			this.finish();
			
		}
	}

	

	/**
	 * 底部栏生成
	 */
	private void createBottom() {
		// All four tabs reuse the one home fragment and differ only in the path appended to
		// plugin.getBaseUrl().
		if (homeFragment != null) {
			final RadioButton homeRadioBtn = (RadioButton) findViewById(R.id.radioButton_main_home);
			resetTopImg(homeRadioBtn, R.drawable.tab_home);
			final RadioButton nearbyRadioBtn = (RadioButton) findViewById(R.id.radioButton_main_nearby);
			resetTopImg(nearbyRadioBtn, R.drawable.tab_nearby);
			final RadioButton myRadioBtn = (RadioButton) findViewById(R.id.radioButton_main_my);
			resetTopImg(myRadioBtn, R.drawable.tab_my);
			final RadioButton contactRadioBtn = (RadioButton) findViewById(R.id.radioButton_main_contact);
			resetTopImg(contactRadioBtn, R.drawable.tab_contact);
			RadioGroup footerRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_main_footer);
			
			footerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
							Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
							RadioButton radioButton = null;
							if(homeRadioBtn.getId()==checkedId){
								String url = plugin.getBaseUrl()+"webAllApp/index.do";
								// When the home fragment is showing, its page is switched in
								// place; otherwise the URL is set first so the fragment opens on
								// it when the current BaseFragment starts it.
								if(curFragment instanceof HomeFragment){
									homeFragment.loadUrl(url);
								}else{
									homeFragment.setUrl(url);
									BaseFragment baseFragment = (BaseFragment) curFragment;
									baseFragment.startFragment(homeFragment, false);
								}
								radioButton = homeRadioBtn;
							}else if(nearbyRadioBtn.getId()==checkedId){
								String url = plugin.getBaseUrl()+"webAllApp/destination/index.do";
								if(curFragment instanceof HomeFragment){
									homeFragment.loadUrl(url);
								}else{
									homeFragment.setUrl(url);
									BaseFragment baseFragment = (BaseFragment) curFragment;
									baseFragment.startFragment(homeFragment, false);
								}
								radioButton = nearbyRadioBtn;
							}else if(myRadioBtn.getId()==checkedId){
								String url = plugin.getBaseUrl()+"webAllApp/personalCentre/list.do";
								if(curFragment instanceof HomeFragment){
									homeFragment.loadUrl(url);
								}else{
									homeFragment.setUrl(url);
									BaseFragment baseFragment = (BaseFragment) curFragment;
									baseFragment.startFragment(homeFragment, false);
								}
								radioButton = myRadioBtn;
							}else if(contactRadioBtn.getId()==checkedId){
								String url = plugin.getBaseUrl()+"webAllApp/findTravel/index.do";
								if(curFragment instanceof HomeFragment){
									homeFragment.loadUrl(url);
								}else{
									homeFragment.setUrl(url);
									BaseFragment baseFragment = (BaseFragment) curFragment;
									baseFragment.startFragment(homeFragment, false);
								}
								radioButton = contactRadioBtn;
							}
							// Unchecking the chosen tab leaves no button selected, so tapping the
							// same tab again is a fresh change and reloads its page.
							if(radioButton!=null){
								radioButton.setChecked(false);
							}
						}
					});
		}
	}

	/**
	 * 修改RadioButton图片大小
	 */
	private void resetTopImg(RadioButton radioBtn, int ResId) {
		// Index 1 of getCompoundDrawables is the top drawable; it is resized to a square of
		// tab_icon_size pixels and set back as the only compound drawable, and buttons without a
		// top image are left alone.
		Drawable drawable = radioBtn.getCompoundDrawables()[1];
		if (drawable != null) {
			int w = getResources().getDimensionPixelOffset(R.dimen.tab_icon_size);
			drawable.setBounds(0, 0, w, w);
			radioBtn.setCompoundDrawables(null, drawable, null, null);
		}
	}

	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
		@Override
		public void engineInitSuccess() {
			// Set only by this success callback.
			mIsEngineInitSuccess = true;
			Log.e("----------------", "初始化导航成功");
		}

		@Override
		public void engineInitStart() {
			Log.e("----------------", "初始化导航...");
		}

		@Override
		public void engineInitFail() {
			Log.e("----------------", "初始化导航失败");
		}
	};

	private String getSdcardDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}
	
	// 以下为Cordova相关
	
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	
	@Override
	public Activity getActivity() {
		return this;   
	}

	
	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}


	@Override
	public Object onMessage(String arg0, Object arg1) {
		// Cordova messages are ignored, and every id returns null.
		return null;
	}


	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		activityResultCallback = plugin;
	}


	protected CordovaPlugin activityResultCallback = null;

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// The plugin is remembered so that onActivityResult can route the result back; only the
		// most recent one is kept.
		this.activityResultCallback = command;
		this.activityResultKeepRunning = this.keepRunning;

		// If multitasking turned on, then disable it for activities that return results
		if (command != null) {
			this.keepRunning = false;
		}

		// Start activity
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The result goes to the plugin that launched the last activity; the reference is not
		// cleared here, so a later result with no new launcher also reaches it.
		CordovaPlugin callback = this.activityResultCallback;
		
		if (callback != null) {
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}
	/**
	 * Only startActivityForResult changes this within the class, setting it to false whenever a
	 * plugin launches an activity.
	 */
	protected boolean keepRunning = true;
}
